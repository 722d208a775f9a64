// Stand-in for the Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database):
// a copy of the value at a path of the in-memory tree.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * A Map, String, Number or Boolean, or null where nothing is stored.
     */
    public Object getValue() {
        // Integer-keyed maps stay Maps here; Firebase may return a List.
        return value;
    }

    /**
     * A stored map is read onto valueType; a value that doesn't fit throws DatabaseException.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(Values.fromTree(value, valueType));
    }
}
