/*
 * Keeps the UI in step with the server domain records in Realm and writes changes to them. observe
 * runs one query and holds an unmanaged copy in datas. On each change of the live results it hands
 * the new copy to apprise, diffs it against the old one and tells the listener when the list
 * changed or emptied. Writes run as async transactions whose Task completes on success, and delete
 * and setActive pick a selected server when none is left. onCleared detaches the listener and
 * closes the Realm.
 */
package com.tellanix.uim.manager.realm.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.DiffUtil;

import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServerDomainViewModel extends ViewModel {

    /**
     * Taken from RealmManager in init and closed in onCleared.
     */
    private Realm realm;
    /**
     * Unmanaged copy of the last results and the old side of the next diff. The change listener
     * replaces the list instead of editing it.
     */
    private List<ServerDomain> datas = new ArrayList<>();
    private RealmResults<ServerDomain> sources;
    private ViewModelApprise<Collection<ServerDomain>> apprise;
    private ViewModelListener modelListener;

    public ServerDomainViewModel() {
        init();
    }

    public ServerDomainViewModel(ViewModelApprise<Collection<ServerDomain>> apprise) {
        this.apprise = apprise;
        init();
    }

    /**
     * Called only from the first run of observe. It keeps the live results in sources, appends a
     * detached copy to the still empty datas and sends it to apprise with source id 0.
     */
    private void fetchAll(boolean only_selected) {
        final Boolean aFalse = false;
        if (only_selected) {
            // All servers that are not deleted, oldest first
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("delete", aFalse);
            query.sort("createAt", Sort.ASCENDING);
            sources = query.findAll();
        } else {
            // Active servers only, the selected one first
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("delete", aFalse);
            query.equalTo("active", true);
            query.sort("selected", Sort.DESCENDING);
            sources = query.findAll();
        }
        datas.addAll(realm.copyFromRealm((Iterable<ServerDomain>) sources));
        if (apprise != null) {
            apprise.newDatas(0, datas);
        }
    }

    private void init() {
        this.realm = RealmManager.getInstance().getRealm();
    }

    /**
     * Soft delete: the row stays but is flagged deleted, inactive and unselected, so the queries
     * here skip it. An empty id completes the task at once; otherwise the data RealmManager holds
     * for the id is cleared before the transaction.
     */
    public Task<Void> delete(final String id) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (TextUtils.isEmpty(id)) {
            source.trySetResult((Void) null);
            return source.getTask();
        }
        RealmManager.getDataFor(id).clear();
        realm.executeTransactionAsync((transaction) -> {
            RealmQuery<ServerDomain> query = transaction.where(ServerDomain.class);
            query.equalTo("id", id);
            final RealmResults<ServerDomain> results = query.findAll();
            for (ServerDomain data : results) {
                data.setActive(false);
                data.setDelete(true);
                data.setSelected(false);
            }

            // Keep one active server selected
            final RealmQuery<ServerDomain> query1 = transaction.where(ServerDomain.class);
            query1.equalTo("delete", false);
            query1.equalTo("active", true);
            final RealmResults<ServerDomain> servers = query1.findAll();
            RealmQuery<ServerDomain> sel = servers.where();
            sel.equalTo("selected", true);
            // Example: A is selected and B is active. Deleting A leaves none selected, so B, the
            // first active one, is selected. With no active server left, nothing is.
            if (sel.findAll().size() == 0) {
                sel = servers.where();
                ServerDomain result = sel.findFirst();
                if (result != null) {
                    result.setSelected(true);
                }
            }
        }, () -> source.trySetResult((Void) null));
        return source.getTask();
    }

    /**
     * Matches non-deleted servers with this exact domain and account, whether active or not.
     */
    public boolean exist(String domain, String account) {
        RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
        query.equalTo("domain", domain);
        query.equalTo("account", account);
        query.equalTo("delete", false);
        List<ServerDomain> r = query.findAll();
        return r.size() > 0;
    }

    public ServerDomain fetchEntity(String id) {
        return fetchEntity(id, true);
    }

    public ServerDomain fetchSelected() {
        final RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
        query.equalTo("delete", false);
        query.equalTo("active", true);
        query.equalTo("selected", true);
        final ServerDomain r = query.findFirst();
        // Detached copy: changes to it are not saved unless written back, for example through
        // insert.
        return r == null ? null : realm.copyFromRealm(r);
    }

    public Task<Void> insert(ServerDomain domain) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // insertOrUpdate writes by primary key, so an existing id replaces the stored row.
        realm.executeTransactionAsync((transaction) -> transaction.insertOrUpdate(domain), () -> source.trySetResult((Void) null));
        return source.getTask();
    }

    public void observe() {
        observe(false);
    }

    @Override
    protected void onCleared() {
        modelListener = null;
        if (datas != null) {
            datas.clear();
        }

        if (sources != null) {
            sources.removeAllChangeListeners();
        }

        if (realm != null) {
            realm.close();
        }
        super.onCleared();
    }

    /**
     * Sets one server's active flag and clears its selection when switching it off. The check
     * after it looks over all non-deleted servers and, if none is selected, selects the first
     * active one, never this id when deactivating. Example: A is selected and B is active.
     * setActive(A, false) unselects A, finds none selected and selects B.
     */
    public Task<Void> setActive(String id, boolean active) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        realm.executeTransactionAsync((transaction) -> {
            RealmQuery<ServerDomain> query = transaction.where(ServerDomain.class);
            query.equalTo("id", id);
            ServerDomain result = query.findFirst();
            if (result != null) {
                result.setActive(active);
                // A deactivated server gives up the selection, so an active one is selected below
                result.setSelected(result.isSelected() && active);
            }
            // Without a selected server, select an active one (not this one if it was just deactivated)
            final RealmQuery<ServerDomain> query1 = transaction.where(ServerDomain.class);
            query1.equalTo("delete", false);
            final RealmResults<ServerDomain> servers = query1.findAll();
            RealmQuery<ServerDomain> sel = servers.where();
            sel.equalTo("selected", true);
            if (sel.findAll().size() == 0) {
                sel = servers.where();
                sel.equalTo("active", true);
                if (!active) {
                    sel.notEqualTo("id", id);
                }
                result = sel.findFirst();
                if (result != null) {
                    result.setSelected(true);
                }
            }
        }, () -> source.setResult((Void) null));
        return source.getTask();
    }

    public void setListener(ViewModelListener listener) {
        this.modelListener = listener;
    }

    public Task<Void> setSelected(String id) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        realm.executeTransactionAsync((transaction) -> {
            RealmQuery<ServerDomain> query = transaction.where(ServerDomain.class);
            query.equalTo("delete", false);
            final RealmResults<ServerDomain> servers = query.findAll();
            for (ServerDomain server : servers) {
                // Exactly the matching server ends up selected. An id that matches no non-deleted
                // server leaves none selected.
                server.setSelected(TextUtils.equals(id, server.getId()));
            }
        }, () -> source.setResult((Void) null));
        return source.getTask();
    }

    public ServerDomain fetchEntity(String id, boolean createIfEmpty) {
        final RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
        query.equalTo("id", id);
        ServerDomain r = query.findFirst();
        // Creation runs a synchronous transaction on the calling thread and uses the id as primary
        // key. Null comes back only when the row is missing and createIfEmpty is false.
        if (r == null && createIfEmpty) {
            realm.beginTransaction();
            r = realm.createObject(ServerDomain.class, id);
            realm.commitTransaction();
        }
        return r == null ? null : realm.copyFromRealm(r);
    }

    public void observe(boolean only_selected) {
        // Only the first call takes effect. A later call returns at once, whatever its
        // only_selected.
        if (sources != null) return;
        fetchAll(only_selected);
        sources.addChangeListener((results) -> {
            final List<ServerDomain> olds = new ArrayList<>(datas);
            final List<ServerDomain> news = realm.copyFromRealm((Iterable<ServerDomain>) results);
            if (modelListener != null &&
                    (news.isEmpty() && olds.size() != 0)) {
                modelListener.emptied();
            }

            this.datas = news;
            if (apprise != null) {
                apprise.newDatas(0, datas);
            }

            // Moves are not detected, so a reordered server comes out as a removal plus an
            // insertion.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ServerDomainDiffCallback(olds, news), false);
            if (modelListener != null) {
                final ListDiff diff = new ListDiff();
                // The diff goes out twice: first to a ListDiff only to decide on changed, then to
                // the apprise callback.
                diffResult.dispatchUpdatesTo(diff);
                if (diff.isUpdate()) {
                    modelListener.changed();
                }
            }

            diffResult.dispatchUpdatesTo(ViewModelUtils.updateCallback(apprise));
        });
    }
}
