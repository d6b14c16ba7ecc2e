// Stand-in for io.realm.RealmConfiguration (Realm Java): names the in-memory store (directory + file name)
// and the model classes it holds. Only the members the app calls.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RealmConfiguration {
    private final File directory;
    private final String fileName;
    private final long schemaVersion;
    private final Set<Class<?>> classes;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.fileName = builder.fileName;
        this.schemaVersion = builder.schemaVersion;
        this.classes = builder.classes;
    }

    public File getRealmDirectory() {
        return directory;
    }

    public String getRealmFileName() {
        return fileName;
    }

    public String getPath() {
        return new File(directory, fileName).getAbsolutePath();
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    void checkInSchema(Class<?> clazz) {
        if (classes != null && !classes.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm.");
        }
    }

    public static class Builder {
        private final File directory;
        private String fileName = "default.realm";
        private long schemaVersion;
        private Set<Class<?>> classes;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder name(String fileName) {
            // A null or empty name is stored as given; Realm throws IllegalArgumentException for
            // it.
            this.fileName = fileName;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // Negative versions are accepted; Realm throws IllegalArgumentException for them.
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** The store is never read from an older file, so the migration is kept but never runs. */
        public Builder migration(RealmMigration migration) {
            return this;
        }

        /** Nothing is on disk to compact. */
        public Builder compactOnLaunch(CompactOnLaunchCallback callback) {
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            classes = new HashSet<>();
            for (Object module : concat(baseModule, additionalModules)) {
                RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(module.getClass().getName() + " is not a @RealmModule");
                }
                classes.addAll(Arrays.asList(annotation.classes()));
            }
            return this;
        }

        /** The data stays in memory; the key is only checked to be the 64 bytes that Realm needs. */
        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("An encryption key must be 64 bytes.");
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }

        private static Object[] concat(Object first, Object[] rest) {
            Object[] all = new Object[rest.length + 1];
            all[0] = first;
            System.arraycopy(rest, 0, all, 1, rest.length);
            return all;
        }
    }
}
