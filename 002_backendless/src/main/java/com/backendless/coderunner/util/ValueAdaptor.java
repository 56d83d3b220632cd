/*
 * Converts text into a value of a named Java type by looking the type name up in a fixed map of
 * conversion functions keyed by primitive names and boxed class names. One shared instance builds
 * the map once and exposes it read-only. adapt throws IllegalStateException for any type name that
 * is not in the map.
 */
package com.backendless.coderunner.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ValueAdaptor {

    final public Map<String, ValueAdaptorFunction> adaptorMap;
    private static final ValueAdaptor HOLDER = new ValueAdaptor();

    private ValueAdaptor() {
        Map<String, ValueAdaptorFunction> adaptorMap = new HashMap<>();
        // Boolean.valueOf never throws: any text other than true, ignoring case, gives false.
        adaptorMap.put("boolean", Boolean::valueOf);
        adaptorMap.put("java.lang.Boolean", Boolean::valueOf);


        // The numeric parsers throw NumberFormatException for non-numeric or out-of-range text,
        // e.g. 200 for byte.
        adaptorMap.put("byte", Byte::valueOf);
        adaptorMap.put("java.lang.Byte", Byte::valueOf);

        adaptorMap.put("double", Double::valueOf);
        adaptorMap.put("java.lang.Double", Double::valueOf);

        adaptorMap.put("float", Float::valueOf);
        adaptorMap.put("java.lang.Float", Float::valueOf);

        adaptorMap.put("int", Integer::valueOf);
        adaptorMap.put("java.lang.Integer", Integer::valueOf);

        adaptorMap.put("long", Long::valueOf);
        adaptorMap.put("java.lang.Long", Long::valueOf);

        adaptorMap.put("short", Short::valueOf);
        adaptorMap.put("java.lang.Short", Short::valueOf);

        adaptorMap.put("java.lang.String", s -> s);
        // Dates are given as epoch milliseconds, so "0" is the start of the epoch.
        adaptorMap.put("java.util.Date", this::adaptDate);

        adaptorMap.put("char", this::adaptChar);
        adaptorMap.put("java.lang.Character", this::adaptChar);

        // Wrapped so that callers reading the public field cannot change the mapping.
        this.adaptorMap = Collections.unmodifiableMap(adaptorMap);

    }

    public static ValueAdaptor getInstance() {
        return HOLDER;
    }

    public Object adapt(String type, String value) {
        ValueAdaptorFunction adaptor = adaptorMap.get(type);
        if (adaptor == null) {
            throw new IllegalStateException("Adapter for " + type + " type is not available.");
        }
        return adaptor.adapt(value);
    }

    /**
     * Non-numeric text throws NumberFormatException from Long.parseLong.
     */
    private Date adaptDate(String value){
        Long time = Long.parseLong(value);
        return new Date(time);
    }

    private Character adaptChar(String value){
        // only the first character is used
        if (value.isEmpty()) {
            // Empty text has no first character and is rejected; "abc" gives 'a'.
            throw new IllegalArgumentException("Value is empty");
        }
        return value.charAt(0);
    }


    /**
     * Each conversion in the map has this type; the map uses it raw, so adapt returns Object.
     */
    @FunctionalInterface
    interface ValueAdaptorFunction<F> {
        F adapt(String v);
    }
}
