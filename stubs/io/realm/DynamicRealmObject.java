// Stand-in for io.realm.DynamicRealmObject (Realm Java): one row seen by name during a migration.
package io.realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicRealmObject {
    /**
     * Unknown fields read null or false here; Realm throws instead.
     */
    final Map<String, Object> values = new HashMap<>();

    DynamicRealmObject() {
    }

    public String getString(String fieldName) {
        return (String) values.get(fieldName);
    }

    public Date getDate(String fieldName) {
        return (Date) values.get(fieldName);
    }

    public boolean getBoolean(String fieldName) {
        return Boolean.TRUE.equals(values.get(fieldName));
    }

    public void set(String fieldName, Object value) {
        values.put(fieldName, value);
    }
}
