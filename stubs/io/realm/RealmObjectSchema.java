// Stand-in for io.realm.RealmObjectSchema (Realm Java): one class's fields as a migration edits them, and
// transform() over its stored rows.
package io.realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {
    private final String className;
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();
    private final Set<String> indexed = new HashSet<>();
    private final List<DynamicRealmObject> rows = new ArrayList<>();
    private String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    private void checkHas(String fieldName) {
        if (!fields.containsKey(fieldName)) {
            throw new IllegalStateException("Field '" + fieldName + "' does not exist in " + className);
        }
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, fieldType);
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.PRIMARY_KEY) {
                primaryKey = fieldName;
            } else if (attribute == FieldAttribute.INDEXED) {
                indexed.add(fieldName);
            }
        }
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        // The element type is dropped and the field recorded as a plain RealmList, while Realm
        // records a list of that primitive type.
        return addField(fieldName, RealmList.class);
    }

    public RealmObjectSchema addIndex(String fieldName) {
        checkHas(fieldName);
        indexed.add(fieldName);
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        checkHas(fieldName);
        // Replaces any earlier primary key; Realm throws IllegalStateException if one exists.
        primaryKey = fieldName;
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema removeField(String fieldName) {
        checkHas(fieldName);
        fields.remove(fieldName);
        indexed.remove(fieldName);
        for (DynamicRealmObject row : rows) {
            row.values.remove(fieldName);
        }
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        checkHas(currentFieldName);
        // An existing field of the new name is overwritten; Realm throws IllegalArgumentException.
        fields.put(newFieldName, fields.remove(currentFieldName));
        if (indexed.remove(currentFieldName)) {
            indexed.add(newFieldName);
        }
        for (DynamicRealmObject row : rows) {
            row.values.put(newFieldName, row.values.remove(currentFieldName));
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject row : rows) {
            function.apply(row);
        }
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
