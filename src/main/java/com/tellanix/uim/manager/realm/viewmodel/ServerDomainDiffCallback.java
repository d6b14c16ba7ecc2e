/*
 * Tells DiffUtil how two snapshots of server domains differ, and ServerDomainViewModel builds one
 * on every Realm change. Servers are matched by id. A matched pair counts as changed when domain,
 * account, password, display name or active flag differ.
 */
package com.tellanix.uim.manager.realm.viewmodel;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.tellanix.uim.manager.realm.entities.ServerDomain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServerDomainDiffCallback extends DiffUtil.Callback {

    /**
     * Copies taken at construction keep the positions fixed while DiffUtil runs, even if the
     * passed collections change.
     */
    private final List<ServerDomain> olds = new ArrayList<>();
    private final List<ServerDomain> news = new ArrayList<>();

    public ServerDomainDiffCallback(Collection<ServerDomain> olds, Collection<ServerDomain> news) {
        this.olds.addAll(olds);
        this.news.addAll(news);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ServerDomain oldServerDomain = olds.get(oldItemPosition);
        ServerDomain newServerDomain = news.get(newItemPosition);
        final boolean b1 = TextUtils.equals(oldServerDomain.getDomain(), newServerDomain.getDomain());
        final boolean b2 = TextUtils.equals(oldServerDomain.getAccount(), newServerDomain.getAccount());
        final boolean b3 = TextUtils.equals(oldServerDomain.getPassword(), newServerDomain.getPassword());
        final boolean b4 = TextUtils.equals(oldServerDomain.getDisplayName(), newServerDomain.getDisplayName());
        final boolean b6 = oldServerDomain.isActive() == newServerDomain.isActive();
        // Fields left out here, such as the selected and delete flags, never mark a row as changed
        // on their own.
        return b1 && b2 && b3 && b4 && b6;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ServerDomain oldServerDomain = olds.get(oldItemPosition);
        ServerDomain newServerDomain = news.get(newItemPosition);
        // Null-safe: two servers whose ids are both null count as the same item.
        return TextUtils.equals(oldServerDomain.getId(), newServerDomain.getId());
    }

    @Override
    public int getNewListSize() {
        return news.size();
    }

    @Override
    public int getOldListSize() {
        return olds.size();
    }
}
