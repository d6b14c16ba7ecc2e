// Stand-in for the QuickBlox Android SDK (com.quickblox.core.model): a custom object's typed fields.
package com.quickblox.core.model;

import java.util.HashMap;
import java.util.Map;

public class QBBaseCustomObject {
    protected String className;
    protected final Map<String, Object> fields = new HashMap<>();

    public QBBaseCustomObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void putBoolean(String key, boolean value) {
        fields.put(key, value);
    }

    public Boolean getBoolean(String key) {
        Object value = fields.get(key);
        if (value == null) return null;
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }
}
