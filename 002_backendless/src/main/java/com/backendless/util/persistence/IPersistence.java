package com.backendless.util.persistence;

/**
 * Persistence of one type of object, made by an IPersistenceFactory.
 */
public interface IPersistence {
}
