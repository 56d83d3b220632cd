/*
 * Describes one entity as a name plus a field map. Jackson serializes the map through getFields
 * and ignores the listed properties, including name and id. Callers can prefix the name with a
 * namespace. They can read a String field as an id with everything from the first dot removed.
 * They can also replace collections of Primitive wrappers with the wrapped values.
 */
package com.backendless.services.persistence.common;

import com.backendless.commons.persistence.IEntityDescription;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties({"field", "fieldsKeys", "name", "id"})
public class EntityDescription implements IEntityDescription {
    protected String name;
    protected Map<String, Object> fields;

    

    public EntityDescription() {
        this.fields = new HashMap<String, Object>();

    }

    public EntityDescription(String name) {
        this();
        this.name = name;
    }

    public EntityDescription(String entityName, Map<String, Object> entity) {
        this();
        this.name = entityName;
        if (entity != null) {
            // A non-null map is used as is, so changes made by the caller and by this object are
            // shared. A null map keeps the empty HashMap.
            this.fields = entity;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addField(String name, Object value) {
        this.fields.put(name, value);
    }

    @Override
    public Map<String, Object> getFields() {
        return fields;
    }

    public Object getField(String key) {
        return fields.get(key);
    }

    // The argument is the field key, not the id. That field must be present and hold a String, for
    // example "abc.123" yields "abc".
    public Object getId(String objectId) {
        String id = (String) getField(objectId);
        int delimiterIndex = id.indexOf(".");

        if (delimiterIndex != -1) {
            id = id.substring(0, delimiterIndex);
        }

        return id;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public String getName() {
        return name;
    }

    public EntityDescription withNamespace(String namespace) {
        if (namespace != null && !namespace.isEmpty()) {
            // With namespace "app" and name "Person" the name becomes "app.Person". Each further
            // call adds the prefix again.
            this.setName(namespace + "." + name);
        }
        return this;
    }

    public void cleanUpPrimitives() {
        // Replacements are collected here and merged after the loop, because putting into fields
        // while iterating its keySet could throw ConcurrentModificationException.
        Map<String, Object> tempMap = new HashMap<String, Object>();

        for (String key : fields.keySet()) {
            Object value = fields.get(key);
            List<Object> values = new ArrayList<Object>();

            if (value instanceof Collection) {
                Collection collection = (Collection) value;
                for (Object o : collection) {
                    if (o instanceof Primitive) {
                        values.add(((Primitive) o).value);
                    }
                }
            }

            // A value with no Primitive elements is left unchanged. In a mixed collection the
            // other elements are dropped, so [Primitive(1,"a"), "b"] becomes ["a"].
            if (!values.isEmpty()) {
                tempMap.put(key, values);
            }
        }

        fields.putAll(tempMap);
    }

}
