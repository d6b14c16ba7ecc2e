/*
 * Routes Realm persistence operations for seven entity model classes to their helper types (l1,
 * f1, h1, d1, b1, j1, n1) by comparing a Class against each model in one fixed order. A static,
 * unmodifiable set lists the models. The schema info, column info, instance, copy, insert, JSON
 * import and detached-copy methods each repeat the same seven-way chain, and the class-dispatching
 * ones end in getMissingProxyClassException when no branch matches. Methods that receive an object
 * first resolve it to its model class, taking the superclass when the object is a
 * RealmObjectProxy. Adding or removing a model means updating the set and every chain together;
 * otherwise one operation will throw for that model while others succeed.
 */
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
@RealmModule
class DBModulesMediator extends io.realm.internal.RealmProxyMediator {
    /**
     * Built once in the static block below and wrapped with Collections.unmodifiableSet, so every
     * caller of getModelClasses shares this one instance and any add or remove on it throws
     * UnsupportedOperationException.
     */
    private static final Set<Class<? extends RealmModel>> modelClasses;
    static {
        // The initial capacity of 7 matches the seven classes added below; a repeated add would be
        // ignored by the HashSet, so the size always equals the number of distinct model classes.
        Set<Class<? extends RealmModel>> modelClassSet = new HashSet<Class<? extends RealmModel>>(7);
        modelClassSet.add(com.tellanix.uim.manager.realm.entities.ServerDomain.class);
        modelClassSet.add(com.tellanix.uim.manager.realm.entities.Message.class);
        modelClassSet.add(com.tellanix.uim.manager.realm.entities.Newsletter.class);
        modelClassSet.add(com.tellanix.uim.manager.realm.entities.CallRecord.class);
        modelClassSet.add(com.tellanix.uim.manager.realm.entities.Attachment.class);
        modelClassSet.add(com.tellanix.uim.manager.realm.entities.Room.class);
        modelClassSet.add(com.tellanix.uim.manager.realm.entities.User.class);
        modelClasses = Collections.unmodifiableSet(modelClassSet);
    }

    /**
     * Builds a new HashMap on every call, pairing each model class with the OsObjectSchemaInfo
     * returned by the static L() of its helper type; a caller that modifies the returned map
     * changes only its own copy.
     */
    @Override
    public java.util.Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        java.util.Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(7);
        infoMap.put(com.tellanix.uim.manager.realm.entities.ServerDomain.class, io.realm.l1.L());
        infoMap.put(com.tellanix.uim.manager.realm.entities.Message.class, io.realm.f1.L());
        infoMap.put(com.tellanix.uim.manager.realm.entities.Newsletter.class, io.realm.h1.L());
        infoMap.put(com.tellanix.uim.manager.realm.entities.CallRecord.class, io.realm.d1.L());
        infoMap.put(com.tellanix.uim.manager.realm.entities.Attachment.class, io.realm.b1.L());
        infoMap.put(com.tellanix.uim.manager.realm.entities.Room.class, io.realm.j1.L());
        infoMap.put(com.tellanix.uim.manager.realm.entities.User.class, io.realm.n1.L());
        return infoMap;
    }

    /**
     * Returns a fixed simple-name string per model, e.g. Room.class yields "Room"; checkClass runs
     * first, and any class outside the seven reaches the missing-proxy exception instead of
     * returning null.
     */
    @Override
    public String b(Class<? extends RealmModel> clazz) {
        io.realm.internal.RealmProxyMediator.checkClass(clazz);
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.ServerDomain.class)) {
            return "ServerDomain";
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Message.class)) {
            return "Message";
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Newsletter.class)) {
            return "Newsletter";
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.CallRecord.class)) {
            return "CallRecord";
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Attachment.class)) {
            return "Attachment";
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Room.class)) {
            return "Room";
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.User.class)) {
            return "User";
        }
        // Reached only for a class that matched none of the seven comparisons above.
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * Hands schemaInfo to the static a(OsSchemaInfo) of the matching helper type and returns that
     * ColumnInfo; the branches test the same classes in the same order as b above.
     */
    @Override
    public io.realm.internal.ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        io.realm.internal.RealmProxyMediator.checkClass(clazz);
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.ServerDomain.class)) {
            return io.realm.l1.a(schemaInfo);
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Message.class)) {
            return io.realm.f1.a(schemaInfo);
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Newsletter.class)) {
            return io.realm.h1.a(schemaInfo);
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.CallRecord.class)) {
            return io.realm.d1.a(schemaInfo);
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Attachment.class)) {
            return io.realm.b1.a(schemaInfo);
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Room.class)) {
            return io.realm.j1.a(schemaInfo);
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.User.class)) {
            return io.realm.n1.a(schemaInfo);
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * Returns the shared unmodifiable set itself rather than a copy, so repeated calls yield the
     * same instance.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    /**
     * Stores realm, row, columnInfo, the default-value flag and the excluded fields in the
     * thread-local objectContext before the helper's no-argument constructor runs, then clears it
     * in finally so the context does not outlive this call, even when the BaseRealm cast,
     * checkClass or the missing-proxy exception throws.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, io.realm.internal.Row row, io.realm.internal.ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            io.realm.internal.RealmProxyMediator.checkClass(clazz);
            if (clazz.equals(com.tellanix.uim.manager.realm.entities.ServerDomain.class)) {
                return clazz.cast(new io.realm.l1());
            }
            if (clazz.equals(com.tellanix.uim.manager.realm.entities.Message.class)) {
                return clazz.cast(new io.realm.f1());
            }
            if (clazz.equals(com.tellanix.uim.manager.realm.entities.Newsletter.class)) {
                return clazz.cast(new io.realm.h1());
            }
            if (clazz.equals(com.tellanix.uim.manager.realm.entities.CallRecord.class)) {
                return clazz.cast(new io.realm.d1());
            }
            if (clazz.equals(com.tellanix.uim.manager.realm.entities.Attachment.class)) {
                return clazz.cast(new io.realm.b1());
            }
            if (clazz.equals(com.tellanix.uim.manager.realm.entities.Room.class)) {
                return clazz.cast(new io.realm.j1());
            }
            if (clazz.equals(com.tellanix.uim.manager.realm.entities.User.class)) {
                return clazz.cast(new io.realm.n1());
            }
            throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
        } finally {
            objectContext.clear();
        }
    }

    /**
     * Resolves the model class, then passes realm, the value of realm.u().a(model class) cast to
     * the helper's nested a type, the object cast to its model type, update, cache and flags to
     * the helper's static b, and casts the result back to E.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, java.util.Map<RealmModel, io.realm.internal.RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A proxy's runtime class is a subclass of the model, so without getSuperclass a managed
        // Message would match no branch and throw; an unmanaged Message is compared by its own
        // class.
        Class clazz = (obj instanceof io.realm.internal.RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(com.tellanix.uim.manager.realm.entities.ServerDomain.class)) {
            return (E) clazz.cast(io.realm.l1.b(realm, (io.realm.l1.a) realm.u().a(com.tellanix.uim.manager.realm.entities.ServerDomain.class), (com.tellanix.uim.manager.realm.entities.ServerDomain) obj, update, cache, flags));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Message.class)) {
            return (E) clazz.cast(io.realm.f1.b(realm, (io.realm.f1.a) realm.u().a(com.tellanix.uim.manager.realm.entities.Message.class), (com.tellanix.uim.manager.realm.entities.Message) obj, update, cache, flags));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Newsletter.class)) {
            return (E) clazz.cast(io.realm.h1.b(realm, (io.realm.h1.a) realm.u().a(com.tellanix.uim.manager.realm.entities.Newsletter.class), (com.tellanix.uim.manager.realm.entities.Newsletter) obj, update, cache, flags));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.CallRecord.class)) {
            return (E) clazz.cast(io.realm.d1.b(realm, (io.realm.d1.a) realm.u().a(com.tellanix.uim.manager.realm.entities.CallRecord.class), (com.tellanix.uim.manager.realm.entities.CallRecord) obj, update, cache, flags));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Attachment.class)) {
            return (E) clazz.cast(io.realm.b1.b(realm, (io.realm.b1.a) realm.u().a(com.tellanix.uim.manager.realm.entities.Attachment.class), (com.tellanix.uim.manager.realm.entities.Attachment) obj, update, cache, flags));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Room.class)) {
            return (E) clazz.cast(io.realm.j1.b(realm, (io.realm.j1.a) realm.u().a(com.tellanix.uim.manager.realm.entities.Room.class), (com.tellanix.uim.manager.realm.entities.Room) obj, update, cache, flags));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.User.class)) {
            return (E) clazz.cast(io.realm.n1.b(realm, (io.realm.n1.a) realm.u().a(com.tellanix.uim.manager.realm.entities.User.class), (com.tellanix.uim.manager.realm.entities.User) obj, update, cache, flags));
        }
        // clazz here is the resolved model class, not the proxy type, so the exception reports the
        // class that was actually compared.
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * Single-object insert: resolves the model class the same way as copyOrUpdate and calls the
     * helper's static a(realm, object, cache) with the caller's map; nothing is returned, and an
     * unknown class throws from the final else.
     */
    @Override
    public void a(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        Class clazz = (object instanceof io.realm.internal.RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(com.tellanix.uim.manager.realm.entities.ServerDomain.class)) {
            io.realm.l1.a(realm, (com.tellanix.uim.manager.realm.entities.ServerDomain) object, cache);
        } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Message.class)) {
            io.realm.f1.a(realm, (com.tellanix.uim.manager.realm.entities.Message) object, cache);
        } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Newsletter.class)) {
            io.realm.h1.a(realm, (com.tellanix.uim.manager.realm.entities.Newsletter) object, cache);
        } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.CallRecord.class)) {
            io.realm.d1.a(realm, (com.tellanix.uim.manager.realm.entities.CallRecord) object, cache);
        } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Attachment.class)) {
            io.realm.b1.a(realm, (com.tellanix.uim.manager.realm.entities.Attachment) object, cache);
        } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Room.class)) {
            io.realm.j1.a(realm, (com.tellanix.uim.manager.realm.entities.Room) object, cache);
        } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.User.class)) {
            io.realm.n1.a(realm, (com.tellanix.uim.manager.realm.entities.User) object, cache);
        } else {
            throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
        }
    }

    /**
     * Bulk insert: one cache map, sized to objects.size(), is shared by every helper call for this
     * collection. An empty collection does nothing. The first element alone selects the helper,
     * and the partly consumed iterator is handed on for the rest, so every remaining element is
     * routed by the first element's class.
     */
    @Override
    public void a(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        java.util.Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            RealmModel object = iterator.next();
            Class clazz = (object instanceof io.realm.internal.RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            if (clazz.equals(com.tellanix.uim.manager.realm.entities.ServerDomain.class)) {
                io.realm.l1.a(realm, (com.tellanix.uim.manager.realm.entities.ServerDomain) object, cache);
            } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Message.class)) {
                io.realm.f1.a(realm, (com.tellanix.uim.manager.realm.entities.Message) object, cache);
            } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Newsletter.class)) {
                io.realm.h1.a(realm, (com.tellanix.uim.manager.realm.entities.Newsletter) object, cache);
            } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.CallRecord.class)) {
                io.realm.d1.a(realm, (com.tellanix.uim.manager.realm.entities.CallRecord) object, cache);
            } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Attachment.class)) {
                io.realm.b1.a(realm, (com.tellanix.uim.manager.realm.entities.Attachment) object, cache);
            } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Room.class)) {
                io.realm.j1.a(realm, (com.tellanix.uim.manager.realm.entities.Room) object, cache);
            } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.User.class)) {
                io.realm.n1.a(realm, (com.tellanix.uim.manager.realm.entities.User) object, cache);
            } else {
                throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
            }
            // Reached only with at least two elements: for three Message objects, the first went
            // to f1.a(realm, object, cache) above, and the iterator, now positioned at the second,
            // goes to f1.a(realm, iterator, cache) here with the same cache.
            if (iterator.hasNext()) {
                if (clazz.equals(com.tellanix.uim.manager.realm.entities.ServerDomain.class)) {
                    io.realm.l1.a(realm, iterator, cache);
                } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Message.class)) {
                    io.realm.f1.a(realm, iterator, cache);
                } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Newsletter.class)) {
                    io.realm.h1.a(realm, iterator, cache);
                } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.CallRecord.class)) {
                    io.realm.d1.a(realm, iterator, cache);
                } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Attachment.class)) {
                    io.realm.b1.a(realm, iterator, cache);
                } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.Room.class)) {
                    io.realm.j1.a(realm, iterator, cache);
                } else if (clazz.equals(com.tellanix.uim.manager.realm.entities.User.class)) {
                    io.realm.n1.a(realm, iterator, cache);
                } else {
                    // clazz has not changed since the first chain, which already threw for any
                    // class this chain would reject.
                    throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * checkClass runs, then json and update go to the matching helper's static a(realm, json,
     * update) and the result is cast to E; nothing here catches, so a JSONException from the
     * helper reaches the caller unchanged.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        io.realm.internal.RealmProxyMediator.checkClass(clazz);
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.ServerDomain.class)) {
            return clazz.cast(io.realm.l1.a(realm, json, update));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Message.class)) {
            return clazz.cast(io.realm.f1.a(realm, json, update));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Newsletter.class)) {
            return clazz.cast(io.realm.h1.a(realm, json, update));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.CallRecord.class)) {
            return clazz.cast(io.realm.d1.a(realm, json, update));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Attachment.class)) {
            return clazz.cast(io.realm.b1.a(realm, json, update));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Room.class)) {
            return clazz.cast(io.realm.j1.a(realm, json, update));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.User.class)) {
            return clazz.cast(io.realm.n1.a(realm, json, update));
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * Takes getSuperclass with no RealmObjectProxy test, so a branch matches only when the
     * object's direct superclass is one of the seven models; the helper's static a receives the
     * object, a starting value of 0, maxDepth and the caller's cache.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, java.util.Map<RealmModel, io.realm.internal.RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((E) realmObject).getClass().getSuperclass();

        if (clazz.equals(com.tellanix.uim.manager.realm.entities.ServerDomain.class)) {
            return clazz.cast(io.realm.l1.a((com.tellanix.uim.manager.realm.entities.ServerDomain) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Message.class)) {
            return clazz.cast(io.realm.f1.a((com.tellanix.uim.manager.realm.entities.Message) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Newsletter.class)) {
            return clazz.cast(io.realm.h1.a((com.tellanix.uim.manager.realm.entities.Newsletter) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.CallRecord.class)) {
            return clazz.cast(io.realm.d1.a((com.tellanix.uim.manager.realm.entities.CallRecord) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Attachment.class)) {
            return clazz.cast(io.realm.b1.a((com.tellanix.uim.manager.realm.entities.Attachment) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.Room.class)) {
            return clazz.cast(io.realm.j1.a((com.tellanix.uim.manager.realm.entities.Room) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.tellanix.uim.manager.realm.entities.User.class)) {
            return clazz.cast(io.realm.n1.a((com.tellanix.uim.manager.realm.entities.User) realmObject, 0, maxDepth, cache));
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * Constant true, independent of the arguments or the registered model classes.
     */
    @Override
    public boolean c() {
        return true;
    }
}
