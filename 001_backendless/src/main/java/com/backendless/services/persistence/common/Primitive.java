/*
 * Pairs a long id with a value. EntityDescription reads the value field directly within the
 * package.
 */
package com.backendless.services.persistence.common;

public class Primitive {
    long id;
    Object value;

    public Primitive(long id, Object value) {
        this.id = id;
        this.value = value;
    }
}
