/*
 * Binds the ServerDomain entity to a Realm table: l1 subclasses ServerDomain and sends each field
 * read and write to a table row through a ProxyState, using column indices held in the nested
 * class a. Static methods describe the 13-column schema and build a from a schema. They also move
 * data four ways: from JSON into a managed row, from a plain object into a new or existing row
 * through OsObjectBuilder, straight into the table through native setters, and from a managed row
 * back into a plain ServerDomain. Proxies are made by filling the BaseRealm object context,
 * constructing l1, then calling objectContext.a(); a() reads that context, so the context must be
 * filled first. The string column id is the primary key, and rows are looked up by it before any
 * update.
 */
package io.realm;

import com.tellanix.uim.manager.realm.entities.ServerDomain;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Row;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Once bound, l1 keeps no field values of its own: each realmGet$/realmSet$ override reads or
 * writes the row held in f at the column index held in e. Both must be set by a() before any
 * accessor runs, since every accessor dereferences f at once.
 */
public class l1 extends ServerDomain
    implements RealmObjectProxy, m1 {

    // Column indices of the ServerDomain table.
    static final class a extends ColumnInfo {
        /**
         * Each long holds the index that addColumnDetails returned for one column: f id, g domain,
         * h account, i userId, j password, k displayName, l alias, m active, n createAt, o
         * sdkParameter, p delete, q verification, r selected. Field e instead holds
         * objectSchemaInfo.a(), which is later handed to every OsObjectBuilder.
         */
        long f;
        long g;
        long h;
        long i;
        long j;
        long k;
        long l;
        long m;
        long n;
        long o;
        long p;
        long q;
        long r;
        long e;

        /**
         * super(13) equals the number of addColumnDetails calls; e is extra and not one of them.
         * The first name of each pair is the Java field name and the second the stored name, so
         * userId, displayName and createAt map to user_id, display_name and create_at, while the
         * other ten keep one name for both.
         */
        a(OsSchemaInfo schemaInfo) {
            super(13);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("ServerDomain");
            this.f = addColumnDetails("id", "id", objectSchemaInfo);
            this.g = addColumnDetails("domain", "domain", objectSchemaInfo);
            this.h = addColumnDetails("account", "account", objectSchemaInfo);
            this.i = addColumnDetails("userId", "user_id", objectSchemaInfo);
            this.j = addColumnDetails("password", "password", objectSchemaInfo);
            this.k = addColumnDetails("displayName", "display_name", objectSchemaInfo);
            this.l = addColumnDetails("alias", "alias", objectSchemaInfo);
            this.m = addColumnDetails("active", "active", objectSchemaInfo);
            this.n = addColumnDetails("createAt", "create_at", objectSchemaInfo);
            this.o = addColumnDetails("sdkParameter", "sdkParameter", objectSchemaInfo);
            this.p = addColumnDetails("delete", "delete", objectSchemaInfo);
            this.q = addColumnDetails("verification", "verification", objectSchemaInfo);
            this.r = addColumnDetails("selected", "selected", objectSchemaInfo);
            this.e = objectSchemaInfo.a();
        }

        /**
         * Both arguments are cast to a, so any other ColumnInfo subclass fails with
         * ClassCastException. All fourteen fields, e included, are copied; a column added in the
         * constructor must also be copied here, or the destination keeps its old index for it.
         */
        @Override
        protected final void copyColumnInfoFromTo(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final a src = (a) rawSrc;
            final a dst = (a) rawDst;
            dst.f = src.f;
            dst.g = src.g;
            dst.h = src.h;
            dst.i = src.i;
            dst.j = src.j;
            dst.k = src.k;
            dst.l = src.l;
            dst.m = src.m;
            dst.n = src.n;
            dst.o = src.o;
            dst.p = src.p;
            dst.q = src.q;
            dst.r = src.r;
            dst.e = src.e;
        }
    }

    /**
     * Column indices for this proxy; null until a() assigns it from the object context.
     */
    private a e;
    /**
     * Set in a() with the realm, row, default-value flag and excluded fields from the context;
     * every accessor goes through it.
     */
    private ProxyState<ServerDomain> f;

    l1() {
        f.i();
    }

    @Override
    public void a() {
        // Returns at once when f is already set, so a second call keeps the first binding.
        // Otherwise it reads the object context from BaseRealm.m.get(), which the static factories
        // below fill with objectContext.set just before constructing l1 and follow with
        // objectContext.a() just after.
        if (this.f != null) {
            return;
        }

        final BaseRealm.RealmObjectContext context = BaseRealm.m.get();
        // The cast to a means the context must carry this class's column info; the factories pass
        // realm.u().a(ServerDomain.class) or the caller's columnInfo.
        this.e = (a) context.c();
        this.f = new ProxyState<ServerDomain>(this);
        f.setRealm$realm(context.e());
        f.setRow$realm(context.f());
        f.setAcceptDefaultValue$realm(context.b());
        f.setExcludeFields$realm(context.d());
    }

    @Override
    public String realmGet$id() {
        // Every getter follows the same two steps: call f.c().n(), then read from f.d() at the
        // column index held in e, here e.f for the id column.
        f.c().n();
        return f.d().n(e.f);
    }

    @Override
    public void realmSet$id(String value) {
        // id is the primary key. When f.f() is true the value is dropped, as the key reaches the
        // row through createObjectInternal or OsObjectBuilder instead; otherwise the call always
        // ends in RealmException after f.c().n().
        if (f.f()) {
            // ignored while the object is being constructed
            return;
        }

        f.c().n();
        throw new RealmException("Primary key field 'id' cannot be changed after object was created.");
    }

    @Override
    public String realmGet$domain() {
        f.c().n();
        return f.d().n(e.g);
    }

    @Override
    public void realmSet$domain(String value) {
        // String setters have two paths. When f.f() is true, the value is written only if f.a() is
        // also true, through the row's table at row.a() with a final true argument, null going to
        // setNull; this path skips f.c().n(). Otherwise f.c().n() runs first, then null goes to
        // f.d().i(column) and text to setString. The same shape repeats for account, password,
        // displayName, alias, createAt and sdkParameter.
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            if (value == null) {
                row.e().setNull(e.g, row.a(), true);
                return;
            }
            row.e().setString(e.g, row.a(), value, true);
            return;
        }

        f.c().n();
        if (value == null) {
            f.d().i(e.g);
            return;
        }
        f.d().setString(e.g, value);
    }

    @Override
    public String realmGet$account() {
        f.c().n();
        return f.d().n(e.h);
    }

    @Override
    public void realmSet$account(String value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            if (value == null) {
                row.e().setNull(e.h, row.a(), true);
                return;
            }
            row.e().setString(e.h, row.a(), value, true);
            return;
        }

        f.c().n();
        if (value == null) {
            f.d().i(e.h);
            return;
        }
        f.d().setString(e.h, value);
    }

    @Override
    public long realmGet$userId() {
        f.c().n();
        // user_id is a required INTEGER column, so the getter returns a primitive long and the
        // setter below has no null branch.
        return f.d().b(e.i);
    }

    @Override
    public void realmSet$userId(long value) {
        // Same two paths as the string setters, with row.e().b and f.d().b taking the long value.
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            row.e().b(e.i, row.a(), value, true);
            return;
        }

        f.c().n();
        f.d().b(e.i, value);
    }

    @Override
    public String realmGet$password() {
        f.c().n();
        return f.d().n(e.j);
    }

    @Override
    public void realmSet$password(String value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            if (value == null) {
                row.e().setNull(e.j, row.a(), true);
                return;
            }
            row.e().setString(e.j, row.a(), value, true);
            return;
        }

        f.c().n();
        if (value == null) {
            f.d().i(e.j);
            return;
        }
        f.d().setString(e.j, value);
    }

    @Override
    public String realmGet$displayName() {
        f.c().n();
        return f.d().n(e.k);
    }

    @Override
    public void realmSet$displayName(String value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            if (value == null) {
                row.e().setNull(e.k, row.a(), true);
                return;
            }
            row.e().setString(e.k, row.a(), value, true);
            return;
        }

        f.c().n();
        if (value == null) {
            f.d().i(e.k);
            return;
        }
        f.d().setString(e.k, value);
    }

    @Override
    public String realmGet$alias() {
        f.c().n();
        return f.d().n(e.l);
    }

    @Override
    public void realmSet$alias(String value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            if (value == null) {
                row.e().setNull(e.l, row.a(), true);
                return;
            }
            row.e().setString(e.l, row.a(), value, true);
            return;
        }

        f.c().n();
        if (value == null) {
            f.d().i(e.l);
            return;
        }
        f.d().setString(e.l, value);
    }

    @Override
    public boolean realmGet$active() {
        f.c().n();
        // active, delete, verification and selected are required BOOLEAN columns read with f.d().a
        // as primitives, so none of them can come back null.
        return f.d().a(e.m);
    }

    @Override
    public void realmSet$active(boolean value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            row.e().setBoolean(e.m, row.a(), value, true);
            return;
        }

        f.c().n();
        f.d().setBoolean(e.m, value);
    }

    @Override
    public java.util.Date realmGet$createAt() {
        f.c().n();
        // createAt is the only getter with a separate check: when f.d().e(e.n) is true it returns
        // null, and only otherwise does it read the Date with f.d().d.
        if (f.d().e(e.n)) {
            return null;
        }
        return f.d().d(e.n);
    }

    @Override
    public void realmSet$createAt(java.util.Date value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            // In both paths null dates go to setNull and other dates to setDate, matching
            // create_at, the one non-string column that is not required.
            if (value == null) {
                row.e().setNull(e.n, row.a(), true);
                return;
            }
            row.e().setDate(e.n, row.a(), value, true);
            return;
        }

        f.c().n();
        if (value == null) {
            f.d().i(e.n);
            return;
        }
        f.d().setDate(e.n, value);
    }

    @Override
    public String realmGet$sdkParameter() {
        f.c().n();
        return f.d().n(e.o);
    }

    @Override
    public void realmSet$sdkParameter(String value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            if (value == null) {
                row.e().setNull(e.o, row.a(), true);
                return;
            }
            row.e().setString(e.o, row.a(), value, true);
            return;
        }

        f.c().n();
        if (value == null) {
            f.d().i(e.o);
            return;
        }
        f.d().setString(e.o, value);
    }

    @Override
    public boolean realmGet$delete() {
        f.c().n();
        return f.d().a(e.p);
    }

    @Override
    public void realmSet$delete(boolean value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            row.e().setBoolean(e.p, row.a(), value, true);
            return;
        }

        f.c().n();
        f.d().setBoolean(e.p, value);
    }

    @Override
    public boolean realmGet$verification() {
        f.c().n();
        return f.d().a(e.q);
    }

    @Override
    public void realmSet$verification(boolean value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            row.e().setBoolean(e.q, row.a(), value, true);
            return;
        }

        f.c().n();
        f.d().setBoolean(e.q, value);
    }

    @Override
    public boolean realmGet$selected() {
        f.c().n();
        return f.d().a(e.r);
    }

    @Override
    public void realmSet$selected(boolean value) {
        if (f.f()) {
            if (!f.a()) {
                return;
            }
            Row row = f.d();
            row.e().setBoolean(e.r, row.a(), value, true);
            return;
        }

        f.c().n();
        f.d().setBoolean(e.r, value);
    }

    @Override
    public ProxyState<?> c() {
        // Other code reads c().c() and c().d() on the returned state to find an object's realm and
        // row, as b() and the insert methods below do.
        return f;
    }

    /**
     * Returns the schema that K() builds once at class initialisation and stores in g; every call
     * returns that same instance.
     */
    public static OsObjectSchemaInfo L() {
        return g;
    }

    /**
     * Declares table ServerDomain with 13 properties, one per addPersistedProperty call, each
     * using the stored name such as user_id. Only id is primary key and indexed, and it is not
     * required, so a null id is allowed. The five required columns are user_id and the four
     * booleans; the JSON path rejects null for each of them.
     */
    private static OsObjectSchemaInfo K() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("ServerDomain", 13, 0);
        // name, type, primary key, indexed, required
        builder.addPersistedProperty("id", RealmFieldType.STRING, true, true, false);
        builder.addPersistedProperty("domain", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("account", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("user_id", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("password", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("display_name", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("alias", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("active", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("create_at", RealmFieldType.DATE, false, false, false);
        builder.addPersistedProperty("sdkParameter", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("delete", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("verification", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("selected", RealmFieldType.BOOLEAN, false, false, true);
        return builder.a();
    }

    /**
     * Built once when the class initialises; L() hands out this instance.
     */
    private static final OsObjectSchemaInfo g = K();

    /**
     * Builds fresh column info for ServerDomain from a schema; each call returns a new a.
     */
    public static a a(OsSchemaInfo schemaInfo) {
        return new a(schemaInfo);
    }

    // Creates or updates a managed object from the given JSON object.
    public static ServerDomain a(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Unlike the copy path, this path creates new rows through createObjectInternal, with an
        // empty list of excluded fields.
        final List<String> excludeFields = Collections.<String> emptyList();
        l1 obj = null;
        // With update true an existing row is looked up by key. JSONObject.isNull is true both for
        // an explicit null and for a missing key, so JSON without id is looked up with
        // table.b(pkColumnIndex) instead of table.a(pkColumnIndex, id); if that yields a row index
        // other than -1, the row is updated and no exception is raised.
        if (update) {
            Table table = realm.a(ServerDomain.class);
            a columnInfo = (a) realm.u().a(ServerDomain.class);
            long pkColumnIndex = columnInfo.f;
            long rowIndex;
            if (json.isNull("id")) {
                rowIndex = table.b(pkColumnIndex);
            } else {
                rowIndex = table.a(pkColumnIndex, json.getString("id"));
            }
            // -1 means no row matched; obj then stays null and a new object is created below.
            if (rowIndex != -1L) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.m.get();
                // objectContext.a() sits in finally, so it runs even when the constructor throws.
                try {
                    objectContext.set(realm, table.g(rowIndex), realm.u().a(ServerDomain.class), false, Collections.<String> emptyList());
                    obj = new l1();
                } finally {
                    objectContext.a();
                }
            }
        }
        if (obj == null) {
            // New objects need the id key: present with null creates an object keyed by null,
            // present with a string uses that string, absent throws. Example: {"domain":"x"} with
            // update false fails here before any field is set.
            if (json.has("id")) {
                if (json.isNull("id")) {
                    obj = (l1) realm.createObjectInternal(ServerDomain.class, null, true, excludeFields);
                } else {
                    obj = (l1) realm.createObjectInternal(ServerDomain.class, json.getString("id"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
            }
        }
        // Each key below is applied only when present, so an absent key leaves an updated row's
        // value as it was; nullable fields accept an explicit null.
        if (json.has("domain")) {
            if (json.isNull("domain")) {
                obj.realmSet$domain(null);
            } else {
                obj.realmSet$domain(json.getString("domain"));
            }
        }
        if (json.has("account")) {
            if (json.isNull("account")) {
                obj.realmSet$account(null);
            } else {
                obj.realmSet$account(json.getString("account"));
            }
        }
        // userId is required, so an explicit null throws; by then the object is already created
        // and the fields above are already written.
        if (json.has("userId")) {
            if (json.isNull("userId")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'userId' to null.");
            } else {
                obj.realmSet$userId(json.getLong("userId"));
            }
        }
        if (json.has("password")) {
            if (json.isNull("password")) {
                obj.realmSet$password(null);
            } else {
                obj.realmSet$password(json.getString("password"));
            }
        }
        if (json.has("displayName")) {
            if (json.isNull("displayName")) {
                obj.realmSet$displayName(null);
            } else {
                obj.realmSet$displayName(json.getString("displayName"));
            }
        }
        if (json.has("alias")) {
            if (json.isNull("alias")) {
                obj.realmSet$alias(null);
            } else {
                obj.realmSet$alias(json.getString("alias"));
            }
        }
        if (json.has("active")) {
            if (json.isNull("active")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'active' to null.");
            } else {
                obj.realmSet$active(json.getBoolean("active"));
            }
        }
        if (json.has("createAt")) {
            if (json.isNull("createAt")) {
                obj.realmSet$createAt(null);
            } else {
                // createAt accepts two forms: a string, handed to JsonUtils.b, or a number, read
                // with getLong and turned into a Date by new Date(long) as milliseconds since the
                // epoch, so 1000 gives one second after the epoch.
                Object timestamp = json.get("createAt");
                if (timestamp instanceof String) {
                    obj.realmSet$createAt(JsonUtils.b((String) timestamp));
                } else {
                    obj.realmSet$createAt(new java.util.Date(json.getLong("createAt")));
                }
            }
        }
        if (json.has("sdkParameter")) {
            if (json.isNull("sdkParameter")) {
                obj.realmSet$sdkParameter(null);
            } else {
                obj.realmSet$sdkParameter(json.getString("sdkParameter"));
            }
        }
        // delete, verification and selected follow the same rule as userId and active: an explicit
        // null throws and a missing key is skipped.
        if (json.has("delete")) {
            if (json.isNull("delete")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'delete' to null.");
            } else {
                obj.realmSet$delete(json.getBoolean("delete"));
            }
        }
        if (json.has("verification")) {
            if (json.isNull("verification")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'verification' to null.");
            } else {
                obj.realmSet$verification(json.getBoolean("verification"));
            }
        }
        if (json.has("selected")) {
            if (json.isNull("selected")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'selected' to null.");
            } else {
                obj.realmSet$selected(json.getBoolean("selected"));
            }
        }
        return obj;
    }

    // Copies the object into the realm, or updates the row with the same primary key when requested.
    public static ServerDomain b(Realm realm, a columnInfo, ServerDomain object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A proxy already bound to a realm is checked first: if its realm's e field differs from
        // this realm's it throws, and if the paths match it is returned as is, with no copy and no
        // cache entry. Proxies from a realm at another path fall through and are copied.
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
            if (realmObjectProxy.c().c() != null) {
                BaseRealm otherRealm = realmObjectProxy.c().c();
                if (otherRealm.e != realm.e) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.m.get();
        // A cache hit returns the proxy already made for this same source object during the
        // current copy, so an object reached twice maps to one row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (ServerDomain) cachedRealmObject;
        }

        l1 realmObject = null;
        boolean canUpdate = update;
        // Only with update true is the table searched by id, using table.b for a null id and
        // table.a otherwise. When nothing matches (-1), canUpdate turns false and the object is
        // inserted as new; when a row matches, a proxy for it is built and cached before its
        // fields are written.
        if (canUpdate) {
            Table table = realm.a(ServerDomain.class);
            long pkColumnIndex = columnInfo.f;
            String value = object.realmGet$id();
            long rowIndex;
            if (value == null) {
                rowIndex = table.b(pkColumnIndex);
            } else {
                rowIndex = table.a(pkColumnIndex, value);
            }
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                try {
                    objectContext.set(realm, table.g(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new l1();
                    cache.put(object, realmObject);
                } finally {
                    objectContext.a();
                }
            }
        }

        ServerDomain finalObject = null;
        if (canUpdate) {
            // Existing row: overwrite it from object. No row found, or update false: create a new
            // row, still passing update on.
            finalObject = a(realm, columnInfo, realmObject, object, cache, flags);
        } else {
            finalObject = a(realm, columnInfo, object, update, cache, flags);
        }
        return finalObject;
    }

    // Creates a new managed copy of the object.
    public static ServerDomain a(Realm realm, a columnInfo, ServerDomain newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Being public, this method can be reached without b(), so it checks the cache itself.
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (ServerDomain) cachedRealmObject;
        }

        // The builder gets the ServerDomain table, columnInfo.e and the import flags; all thirteen
        // values, id included, are collected into it, primitives boxed with Long.valueOf and
        // Boolean.valueOf, and builder.a() then returns the Row of the new object.
        OsObjectBuilder builder = new OsObjectBuilder(realm.a(ServerDomain.class), columnInfo.e, flags);

        // Add all non-"object reference" fields
        builder.a(columnInfo.f, newObject.realmGet$id());
        builder.a(columnInfo.g, newObject.realmGet$domain());
        builder.a(columnInfo.h, newObject.realmGet$account());
        builder.a(columnInfo.i, Long.valueOf(newObject.realmGet$userId()));
        builder.a(columnInfo.j, newObject.realmGet$password());
        builder.a(columnInfo.k, newObject.realmGet$displayName());
        builder.a(columnInfo.l, newObject.realmGet$alias());
        builder.a(columnInfo.m, Boolean.valueOf(newObject.realmGet$active()));
        builder.a(columnInfo.n, newObject.realmGet$createAt());
        builder.a(columnInfo.o, newObject.realmGet$sdkParameter());
        builder.a(columnInfo.p, Boolean.valueOf(newObject.realmGet$delete()));
        builder.a(columnInfo.q, Boolean.valueOf(newObject.realmGet$verification()));
        builder.a(columnInfo.r, Boolean.valueOf(newObject.realmGet$selected()));

        // The new proxy is cached under the source object, so later lookups for that source in the
        // same copy return it.
        Row row = builder.a();
        l1 realmObjectCopy = a(realm, row);
        cache.put(newObject, realmObjectCopy);

        return realmObjectCopy;
    }

    // Wraps the given row in a new proxy.
    private static l1 a(BaseRealm realm , Row row) {
        // Fills the context with this realm, the row and ServerDomain column info with no excluded
        // fields, constructs l1 so a() can read them, then calls objectContext.a().
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.m.get();
        objectContext.set(realm, row, realm.u().a(ServerDomain.class), false, Collections.<String>emptyList());
        l1 obj = new l1();
        objectContext.a();
        return obj;
    }

    // Writes the object straight into the table and returns its row index.
    public static long a(Realm realm, ServerDomain object, Map<RealmModel,Long> cache) {
        // A proxy already bound to a realm at this path is not written again; its current row
        // index is returned.
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy)object;
            if (proxy.c().c() != null && proxy.c().c().getPath().equals(realm.getPath())) {
                return ((RealmObjectProxy)object).c().d().a();
            }
        }
        Table table = realm.a(ServerDomain.class);
        long tableNativePtr = table.getNativePtr();
        a columnInfo = (a) realm.u().a(ServerDomain.class);
        long pkColumnIndex = columnInfo.f;
        String value = object.realmGet$id();
        long rowIndex;
        if (value == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, value);
        }
        // The native finders give -1 when no row holds the id. Example: id "abc" already at row 5
        // gives 5 and that row is overwritten; an id not found makes createRowWithPrimaryKey add a
        // row holding that id.
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, value);
        }
        // The row index is cached under the source object before the columns are written.
        cache.put(object, rowIndex);
        // Every non-key column is written, null ones through nativeSetNull, so a found row is
        // fully overwritten rather than merged. Dates are stored as getTime() milliseconds, and
        // every native setter here gets a trailing false.
        String realmGet$domain = object.realmGet$domain();
        if (realmGet$domain != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.g, rowIndex, realmGet$domain, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.g, rowIndex, false);
        }
        String realmGet$account = object.realmGet$account();
        if (realmGet$account != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.h, rowIndex, realmGet$account, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.h, rowIndex, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.i, rowIndex, object.realmGet$userId(), false);
        String realmGet$password = object.realmGet$password();
        if (realmGet$password != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.j, rowIndex, realmGet$password, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.j, rowIndex, false);
        }
        String realmGet$displayName = object.realmGet$displayName();
        if (realmGet$displayName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.k, rowIndex, realmGet$displayName, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.k, rowIndex, false);
        }
        String realmGet$alias = object.realmGet$alias();
        if (realmGet$alias != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.l, rowIndex, realmGet$alias, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.l, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.m, rowIndex, object.realmGet$active(), false);
        java.util.Date realmGet$createAt = object.realmGet$createAt();
        if (realmGet$createAt != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.n, rowIndex, realmGet$createAt.getTime(), false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.n, rowIndex, false);
        }
        String realmGet$sdkParameter = object.realmGet$sdkParameter();
        if (realmGet$sdkParameter != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.o, rowIndex, realmGet$sdkParameter, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.o, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.p, rowIndex, object.realmGet$delete(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.q, rowIndex, object.realmGet$verification(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.r, rowIndex, object.realmGet$selected(), false);
        return rowIndex;
    }

    // Writes all given objects straight into the table.
    public static void a(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        // Table, column info and key index are read once and reused for every object. Objects
        // already in cache are skipped, so one repeated in the iterator is written once; a proxy
        // from a realm at this path is only recorded with its own row index.
        Table table = realm.a(ServerDomain.class);
        long tableNativePtr = table.getNativePtr();
        a columnInfo = (a) realm.u().a(ServerDomain.class);
        long pkColumnIndex = columnInfo.f;
        ServerDomain object = null;
        while (objects.hasNext()) {
            // The cast means any other model type in the iterator throws ClassCastException.
            object = (ServerDomain) objects.next();
            if (!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy) {
                    RealmObjectProxy proxy = (RealmObjectProxy)object;
                    if (proxy.c().c() != null && proxy.c().c().getPath().equals(realm.getPath())) {
                        cache.put(object, proxy.c().d().a());
                        continue;
                    }
                }
                // The rest of the loop body repeats the single-object insert: find or create the
                // row by id, cache its index, then overwrite every column.
                String value = object.realmGet$id();
                long rowIndex;
                if (value == null) {
                    rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
                } else {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, value);
                }
                if (rowIndex == -1L) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, value);
                }
                cache.put(object, rowIndex);
                String realmGet$domain = object.realmGet$domain();
                if (realmGet$domain != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.g, rowIndex, realmGet$domain, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.g, rowIndex, false);
                }
                String realmGet$account = object.realmGet$account();
                if (realmGet$account != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.h, rowIndex, realmGet$account, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.h, rowIndex, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.i, rowIndex, object.realmGet$userId(), false);
                String realmGet$password = object.realmGet$password();
                if (realmGet$password != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.j, rowIndex, realmGet$password, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.j, rowIndex, false);
                }
                String realmGet$displayName = object.realmGet$displayName();
                if (realmGet$displayName != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.k, rowIndex, realmGet$displayName, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.k, rowIndex, false);
                }
                String realmGet$alias = object.realmGet$alias();
                if (realmGet$alias != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.l, rowIndex, realmGet$alias, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.l, rowIndex, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.m, rowIndex, object.realmGet$active(), false);
                java.util.Date realmGet$createAt = object.realmGet$createAt();
                if (realmGet$createAt != null) {
                    Table.nativeSetTimestamp(tableNativePtr, columnInfo.n, rowIndex, realmGet$createAt.getTime(), false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.n, rowIndex, false);
                }
                String realmGet$sdkParameter = object.realmGet$sdkParameter();
                if (realmGet$sdkParameter != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.o, rowIndex, realmGet$sdkParameter, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.o, rowIndex, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.p, rowIndex, object.realmGet$delete(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.q, rowIndex, object.realmGet$verification(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.r, rowIndex, object.realmGet$selected(), false);
            }
        }
    }

    // Creates an unmanaged copy of the object.
    public static ServerDomain a(ServerDomain realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Returns null past maxDepth or for null input. Example: with maxDepth 0 a call at depth 0
        // copies, while one at depth 1 returns null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        ServerDomain unmanagedObject;
        // cache pairs each managed object with the depth its copy was made at and the copy itself.
        // A copy made at depth 3 is returned unchanged for a call at depth 3 or deeper, while a
        // call at depth 1 reuses it, lowers its depth to 1 and copies every field again.
        if (cachedObject == null) {
            unmanagedObject = new ServerDomain();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            if (currentDepth >= cachedObject.a) {
                return (ServerDomain)cachedObject.b;
            }
            unmanagedObject = (ServerDomain)cachedObject.b;
            cachedObject.a = currentDepth;
        }
        unmanagedObject.realmSet$id(realmObject.realmGet$id());
        unmanagedObject.realmSet$domain(realmObject.realmGet$domain());
        unmanagedObject.realmSet$account(realmObject.realmGet$account());
        unmanagedObject.realmSet$userId(realmObject.realmGet$userId());
        unmanagedObject.realmSet$password(realmObject.realmGet$password());
        unmanagedObject.realmSet$displayName(realmObject.realmGet$displayName());
        unmanagedObject.realmSet$alias(realmObject.realmGet$alias());
        unmanagedObject.realmSet$active(realmObject.realmGet$active());
        unmanagedObject.realmSet$createAt(realmObject.realmGet$createAt());
        unmanagedObject.realmSet$sdkParameter(realmObject.realmGet$sdkParameter());
        unmanagedObject.realmSet$delete(realmObject.realmGet$delete());
        unmanagedObject.realmSet$verification(realmObject.realmGet$verification());
        unmanagedObject.realmSet$selected(realmObject.realmGet$selected());
        return unmanagedObject;
    }

    // Overwrites the existing row with the values of newObject.
    static ServerDomain a(Realm realm, a columnInfo, ServerDomain realmObject, ServerDomain newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Collects every column of newObject, id included, into a builder over the existing table
        // and calls builder.n(); realmObject itself is returned, so no new proxy is built and the
        // cache is not touched here.
        OsObjectBuilder builder = new OsObjectBuilder(realm.a(ServerDomain.class), columnInfo.e, flags);

        // Add all non-"object reference" fields
        builder.a(columnInfo.f, newObject.realmGet$id());
        builder.a(columnInfo.g, newObject.realmGet$domain());
        builder.a(columnInfo.h, newObject.realmGet$account());
        builder.a(columnInfo.i, Long.valueOf(newObject.realmGet$userId()));
        builder.a(columnInfo.j, newObject.realmGet$password());
        builder.a(columnInfo.k, newObject.realmGet$displayName());
        builder.a(columnInfo.l, newObject.realmGet$alias());
        builder.a(columnInfo.m, Boolean.valueOf(newObject.realmGet$active()));
        builder.a(columnInfo.n, newObject.realmGet$createAt());
        builder.a(columnInfo.o, newObject.realmGet$sdkParameter());
        builder.a(columnInfo.p, Boolean.valueOf(newObject.realmGet$delete()));
        builder.a(columnInfo.q, Boolean.valueOf(newObject.realmGet$verification()));
        builder.a(columnInfo.r, Boolean.valueOf(newObject.realmGet$selected()));

        builder.n();
        return realmObject;
    }

    @Override
    public String toString() {
        // An object for which RealmObject.isValid is false prints "Invalid object" and no field is
        // read.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        // Output looks like ServerDomain = proxy[{id:a1},{domain:null},...,{selected:false}], with
        // null strings and dates shown as null; nullable getters are called twice when their value
        // is not null.
        StringBuilder stringBuilder = new StringBuilder("ServerDomain = proxy[");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id() != null ? realmGet$id() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{domain:");
        stringBuilder.append(realmGet$domain() != null ? realmGet$domain() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{account:");
        stringBuilder.append(realmGet$account() != null ? realmGet$account() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{userId:");
        stringBuilder.append(realmGet$userId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{password:");
        stringBuilder.append(realmGet$password() != null ? realmGet$password() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{displayName:");
        stringBuilder.append(realmGet$displayName() != null ? realmGet$displayName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{alias:");
        stringBuilder.append(realmGet$alias() != null ? realmGet$alias() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{active:");
        stringBuilder.append(realmGet$active());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{createAt:");
        stringBuilder.append(realmGet$createAt() != null ? realmGet$createAt() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sdkParameter:");
        stringBuilder.append(realmGet$sdkParameter() != null ? realmGet$sdkParameter() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{delete:");
        stringBuilder.append(realmGet$delete());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{verification:");
        stringBuilder.append(realmGet$verification());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{selected:");
        stringBuilder.append(realmGet$selected());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

}
