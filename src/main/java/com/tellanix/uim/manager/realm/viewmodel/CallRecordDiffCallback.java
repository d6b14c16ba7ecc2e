/*
 * Compares two snapshots of call records for DiffUtil. The constructor copies both collections
 * into private lists. DiffUtil then reads the two sizes and matches records by id through
 * areItemsTheSame. Only for matched pairs does it ask areContentsTheSame whether the compared
 * fields changed.
 */
package com.tellanix.uim.manager.realm.viewmodel;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.tellanix.uim.manager.realm.entities.CallRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class CallRecordDiffCallback extends DiffUtil.Callback {

    /**
     * These are own lists, so later changes to the collections passed in cannot shift the
     * positions DiffUtil reads. The records themselves are shared, not copied.
     */
    private final List<CallRecord> olds = new ArrayList<>();
    private final List<CallRecord> news = new ArrayList<>();

    public CallRecordDiffCallback(Collection<CallRecord> olds, Collection<CallRecord> news) {
        this.olds.addAll(olds);
        this.news.addAll(news);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        CallRecord record1 = olds.get(oldItemPosition);
        CallRecord record2 = news.get(newItemPosition);
        final boolean b1 = record1.getPeerId() == record2.getPeerId();
        final boolean b2 = Objects.equals(record1.getStartAt(), record2.getStartAt());
        final boolean b3 = record1.getEndAt().compareTo(record2.getEndAt()) == 0;
        final boolean b4 = record1.isOutGoing() == record2.isOutGoing();
        final boolean b5 = record1.isMiss() == record2.isMiss();
        // A matched record counts as changed when any one of peer id, start time, end time,
        // direction or missed flag differs.
        return b1 && b2 && b3 && b4 && b5;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        CallRecord record1 = olds.get(oldItemPosition);
        CallRecord record2 = news.get(newItemPosition);
        // TextUtils.equals treats two null ids as equal, so two records without an id are matched
        // as the same item.
        return TextUtils.equals(record1.getId(), record2.getId());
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
