/*
 * Routes Realm persistence operations for the single AppSetting model to its helper type p1, with
 * one branch in each dispatching method where a multi-model mediator would have a chain. A static,
 * unmodifiable set holds only AppSetting. Each class-dispatching method either matches AppSetting
 * or throws getMissingProxyClassException. Methods that receive an object first resolve it to its
 * model class, taking the superclass when it is a RealmObjectProxy.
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
class SettingModulesMediator extends io.realm.internal.RealmProxyMediator {
    /**
     * Holds only AppSetting and is wrapped unmodifiable, so getModelClasses can hand out the same
     * instance on every call.
     */
    private static final Set<Class<? extends RealmModel>> modelClasses;
    static {
        Set<Class<? extends RealmModel>> modelClassSet = new HashSet<Class<? extends RealmModel>>(1);
        modelClassSet.add(com.tellanix.uim.manager.setting.AppSetting.class);
        modelClasses = Collections.unmodifiableSet(modelClassSet);
    }

    /**
     * Fresh one-entry HashMap on each call, pairing AppSetting with the OsObjectSchemaInfo
     * returned by p1.Q().
     */
    @Override
    public java.util.Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        java.util.Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(1);
        infoMap.put(com.tellanix.uim.manager.setting.AppSetting.class, io.realm.p1.Q());
        return infoMap;
    }

    /**
     * Returns "AppSetting" for the model class; checkClass runs first, and any other class throws
     * instead of yielding null.
     */
    @Override
    public String b(Class<? extends RealmModel> clazz) {
        io.realm.internal.RealmProxyMediator.checkClass(clazz);
        if (clazz.equals(com.tellanix.uim.manager.setting.AppSetting.class)) {
            return "AppSetting";
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    @Override
    public io.realm.internal.ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        io.realm.internal.RealmProxyMediator.checkClass(clazz);
        if (clazz.equals(com.tellanix.uim.manager.setting.AppSetting.class)) {
            return io.realm.p1.a(schemaInfo);
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    /**
     * Fills the thread-local objectContext before p1 is constructed and clears it in finally, so a
     * thrown cast or missing-proxy exception still leaves the context empty for the next call on
     * this thread.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, io.realm.internal.Row row, io.realm.internal.ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            io.realm.internal.RealmProxyMediator.checkClass(clazz);
            if (clazz.equals(com.tellanix.uim.manager.setting.AppSetting.class)) {
                return clazz.cast(new io.realm.p1());
            }
            throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
        } finally {
            objectContext.clear();
        }
    }

    /**
     * A managed AppSetting arrives as a RealmObjectProxy subclass, so its superclass is compared;
     * the value of realm.u().a(AppSetting.class) is cast to p1.a and passed with the object,
     * update, cache and flags to p1.b.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, java.util.Map<RealmModel, io.realm.internal.RealmObjectProxy> cache, Set<ImportFlag> flags) {
        Class clazz = (obj instanceof io.realm.internal.RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(com.tellanix.uim.manager.setting.AppSetting.class)) {
            return (E) clazz.cast(io.realm.p1.b(realm, (io.realm.p1.a) realm.u().a(com.tellanix.uim.manager.setting.AppSetting.class), (com.tellanix.uim.manager.setting.AppSetting) obj, update, cache, flags));
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    @Override
    public void a(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        Class clazz = (object instanceof io.realm.internal.RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(com.tellanix.uim.manager.setting.AppSetting.class)) {
            io.realm.p1.a(realm, (com.tellanix.uim.manager.setting.AppSetting) object, cache);
        } else {
            throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
        }
    }

    /**
     * Nothing runs for an empty collection; with one element only p1.a(realm, object, cache) runs;
     * with more, the remaining elements go through the same iterator to p1.a(realm, iterator,
     * cache), all sharing the one cache sized to objects.size().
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
            if (clazz.equals(com.tellanix.uim.manager.setting.AppSetting.class)) {
                io.realm.p1.a(realm, (com.tellanix.uim.manager.setting.AppSetting) object, cache);
            } else {
                throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
            }
            if (iterator.hasNext()) {
                if (clazz.equals(com.tellanix.uim.manager.setting.AppSetting.class)) {
                    io.realm.p1.a(realm, iterator, cache);
                } else {
                    // clazz has not changed since the first check, which already threw for any
                    // class other than AppSetting.
                    throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        io.realm.internal.RealmProxyMediator.checkClass(clazz);
        if (clazz.equals(com.tellanix.uim.manager.setting.AppSetting.class)) {
            return clazz.cast(io.realm.p1.a(realm, json, update));
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * Compares the object's superclass with no proxy test, so only an object whose direct
     * superclass is AppSetting matches; p1.a receives the object, a starting value of 0, maxDepth
     * and the cache.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, java.util.Map<RealmModel, io.realm.internal.RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((E) realmObject).getClass().getSuperclass();

        if (clazz.equals(com.tellanix.uim.manager.setting.AppSetting.class)) {
            return clazz.cast(io.realm.p1.a((com.tellanix.uim.manager.setting.AppSetting) realmObject, 0, maxDepth, cache));
        }
        throw io.realm.internal.RealmProxyMediator.getMissingProxyClassException(clazz);
    }

    /**
     * Constant true, regardless of the arguments or the single registered model.
     */
    @Override
    public boolean c() {
        return true;
    }
}
