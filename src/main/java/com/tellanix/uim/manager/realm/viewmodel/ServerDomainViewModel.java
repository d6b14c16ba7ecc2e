package com.tellanix.uim.manager.realm.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.DiffUtil;

import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;

import e.h.a.b.h.h_2;
import e.h.a.b.h.i_2;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServerDomainViewModel extends ViewModel {

    private Realm realm;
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

    private void fetchAll(boolean only_selected) {
        final Boolean aFalse = false;
        if (only_selected) {
            // All servers that are not deleted, oldest first
            RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
            query.a("delete", aFalse);
            query.a("createAt", Sort.ASCENDING);
            sources = query.e();
        } else {
            // Active servers only, the selected one first
            RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
            query.a("delete", aFalse);
            query.a("active", true);
            query.a("selected", Sort.DESCENDING);
            sources = query.e();
        }
        datas.addAll(realm.a((Iterable<ServerDomain>) sources));
        if (apprise != null) {
            apprise.newDatas(0, datas);
        }
    }

    private void init() {
        this.realm = RealmManager.getInstance().getRealm();
    }

    public h_2<Void> delete(final String id) {
        final i_2<Void> source = new i_2<>();
        if (TextUtils.isEmpty(id)) {
            source.b((Void) null);
            return source.a();
        }
        RealmManager.getDataFor(id).clear();
        realm.a((transaction) -> {
            RealmQuery<ServerDomain> query = transaction.b(ServerDomain.class);
            query.a("", id);
            final RealmResults<ServerDomain> results = query.e();
            for (ServerDomain data : results) {
                data.setActive(false);
                data.setDelete(true);
                data.setSelected(false);
            }

            // Keep one active server selected
            final RealmQuery<ServerDomain> query1 = transaction.b(ServerDomain.class);
            query1.a("delete", false);
            query1.a("active", true);
            final RealmResults<ServerDomain> servers = query1.e();
            RealmQuery<ServerDomain> sel = servers.m();
            sel.a("selected", true);
            if (sel.e().size() == 0) {
                sel = servers.m();
                ServerDomain result = sel.g();
                if (result != null) {
                    result.setSelected(true);
                }
            }
        }, () -> source.b((Void) null));
        return source.a();
    }

    public boolean exist(String domain, String account) {
        RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
        query.a("domain", domain);
        query.a("account", account);
        query.a("delete", false);
        List<ServerDomain> r = query.e();
        return r.size() > 0;
    }

    public ServerDomain fetchEntity(String id) {
        return fetchEntity(id, true);
    }

    public ServerDomain fetchSelected() {
        final RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
        query.a("delete", false);
        query.a("active", true);
        query.a("selected", true);
        final ServerDomain r = query.g();
        return r == null ? null : realm.a(r);
    }

    public h_2<Void> insert(ServerDomain domain) {
        final i_2<Void> source = new i_2<>();
        realm.a((transaction) -> transaction.b(domain), () -> source.b((Void) null));
        return source.a();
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
            sources.l();
        }

        if (realm != null) {
            realm.close();
        }
        super.onCleared();
    }

    public h_2<Void> setActive(String id, boolean active) {
        final i_2<Void> source = new i_2<>();
        realm.a((transaction) -> {
            RealmQuery<ServerDomain> query = transaction.b(ServerDomain.class);
            query.a("", id);
            ServerDomain result = query.g();
            if (result != null) {
                result.setActive(active);
            }
            // Without a selected server, select an active one (not this one if it was just deactivated)
            final RealmQuery<ServerDomain> query1 = transaction.b(ServerDomain.class);
            query1.a("delete", false);
            final RealmResults<ServerDomain> servers = query1.e();
            RealmQuery<ServerDomain> sel = servers.m();
            sel.a("selected", true);
            if (sel.e().size() == 0) {
                sel = servers.m();
                sel.a("active", true);
                if (!active) {
                    sel.b("", id);
                }
                result = sel.g();
                if (result != null) {
                    result.setSelected(true);
                }
            }
        }, () -> source.a((Void) null));
        return source.a();
    }

    public void setListener(ViewModelListener listener) {
        this.modelListener = listener;
    }

    public h_2<Void> setSelected(String id) {
        final i_2<Void> source = new i_2<>();
        realm.a((transaction) -> {
            RealmQuery<ServerDomain> query = transaction.b(ServerDomain.class);
            query.a("delete", false);
            final RealmResults<ServerDomain> servers = query.e();
            for (ServerDomain server : servers) {
                server.setSelected(TextUtils.equals(id, server.getId()));
            }
        }, () -> source.a((Void) null));
        return source.a();
    }

    public ServerDomain fetchEntity(String id, boolean createIfEmpty) {
        final RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
        query.a("", id);
        ServerDomain r = query.g();
        if (r == null && createIfEmpty) {
            realm.beginTransaction();
            r = realm.a(ServerDomain.class, id);
            realm.q();
        }
        return r == null ? null : realm.a(r);
    }

    public void observe(boolean only_selected) {
        if (sources != null) return;
        fetchAll(only_selected);
        sources.a((results) -> {
            final List<ServerDomain> olds = new ArrayList<>(datas);
            final List<ServerDomain> news = realm.a((Iterable<ServerDomain>) results);
            if (modelListener != null &&
                    (news.isEmpty() && olds.size() != 0)) {
                modelListener.emptied();
            }

            this.datas = news;
            if (apprise != null) {
                apprise.newDatas(0, datas);
            }

            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ServerDomainDiffCallback(olds, news), false);
            if (modelListener != null) {
                final ListDiff diff = new ListDiff();
                diffResult.dispatchUpdatesTo(diff);
                if (diff.isUpdate()) {
                    modelListener.changed();
                }
            }

            diffResult.dispatchUpdatesTo(ViewModelUtils.updateCallback(apprise));
        });
    }
}
