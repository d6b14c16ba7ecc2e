/*
 * Shows call history rows in a RecyclerView and relays taps on them to a CallRecordListener. A
 * view model pushes updates through the ViewModelApprise callbacks. newDatas refills the records
 * and the set of peer users in place, while changed, inserted, moved and removed only forward the
 * matching range notifications, so they must come after a newDatas that already holds the new
 * rows. Each bound row gets an icon from the call's direction and whether it was missed, the
 * peer's login when a matching user is in the set (else the peer id), and a relative time.
 */
package com.tellanix.uim.adapter;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.entities.CallRecord;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.manager.realm.viewmodel.ViewModelApprise;
import com.tellanix.uim.manager.realm.viewmodel.ViewModelAppriseStruct;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallRecordAdapter extends RecyclerView.Adapter<CallRecordAdapter.CallRecordViewHolder>
        implements ViewModelApprise<ViewModelAppriseStruct<CallRecord, User>>
{

    /**
     * Holds one row's views plus the id of the record last bound to it, which both click handlers
     * read at click time.
     */
    class CallRecordViewHolder extends RecyclerView.ViewHolder {

        private Button rootButton;
        private ImageView avatarView;
        private TextView nameView;
        private TextView dateView;
        private ImageButton detailButton;

        /**
         * Null until the first bind; while it is empty, clicks and long presses are ignored.
         */
        private String recordId = null;

        public CallRecordViewHolder(View v){
            super(v);
            this.rootButton = null;

            this.avatarView = (ImageView)v.findViewById(R.id.view_avatar);
            this.nameView = (TextView)v.findViewById(R.id.view_name);
            this.dateView = (TextView)v.findViewById(R.id.view_date);
            this.detailButton = (ImageButton)v.findViewById(R.id.view_detail);
            this.rootButton = (Button)v.findViewById(R.id.layout_root);

            // Returning true only when a record and a listener exist consumes the long press;
            // otherwise the event is left for other handling.
            this.rootButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(!TextUtils.isEmpty(recordId) && null != listener){
                        listener.longClickRecord(recordId);
                        return true;
                    }
                    return false;
                }
            });
            this.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!TextUtils.isEmpty(recordId) && null != listener){
                        listener.clickDetail(recordId);
                    }
                }
            });

        }

    }

    /**
     * The list and the set are created in the constructor and afterwards only cleared and
     * refilled, so getItemCount and binding never see null.
     */
    private List<CallRecord> records = null;
    private Set<User> peers = null;
    private CallRecordListener listener = null;


    /**
     * The section argument is ignored in every notification callback; positions map straight to
     * adapter positions.
     */
    @Override
    public void changed(int section, int position, int count) {
        this.notifyItemRangeChanged(position, count);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void inserted(int section, int position, int count) {
        this.notifyItemRangeInserted(position, count);
    }

    @Override
    public void moved(int section, int fromPosition, int toPosition) {
        this.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onBindViewHolder(CallRecordViewHolder holder, int position) {

        final CallRecord record = records.get(position);

        holder.recordId = record.getId();

        // Icon by direction and outcome: outgoing and missed gives missed_local, outgoing and
        // answered gives called, incoming and missed gives missed_peer, incoming and answered
        // gives picked.
        if(record.isOutGoing() == true){
            holder.avatarView.setImageResource(record.isMiss() == true ? R.mipmap.icon_call_missed_local : R.mipmap.icon_call_called);
        }
        else{
            holder.avatarView.setImageResource(record.isMiss() == true ? R.mipmap.icon_call_missed_peer : R.mipmap.icon_call_picked);
        }

        // The numeric peer id is set first, so a peer missing from the set still leaves a readable
        // name.
        holder.nameView.setText(String.valueOf(record.getPeerId()));

        // Linear scan for the first user whose id matches the record's peer id; with peers 3 and
        // 7, a record for peer 7 shows user 7's login, while one for peer 9 keeps the text "9".
        User peer = Iterables.getFirst(Collections2.filter(peers, new Predicate<User>() {
            @Override
            public boolean apply(User user) {
                return user.getId() == record.getPeerId();
            }
        }), null);
        if(null != peer){
            holder.nameView.setText(peer.getLogin());
        }

        // The text is relative to the current time, such as "5 minutes ago", and only updates when
        // the row is rebound.
        // Rows written without a start date (saveMissedCall) show their end date, which the list
        // requires.
        Date at = record.getStartAt() != null ? record.getStartAt() : record.getEndAt();
        CharSequence dateText = DateUtils.getRelativeTimeSpanString(at.getTime());
        holder.dateView.setText(dateText);


    }

    @Override
    public CallRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_call_record, parent, false);
        return new CallRecordViewHolder(v);
    }

    @Override
    public void newDatas(int position, ViewModelAppriseStruct<CallRecord, User> data) {
        // Refills the same list and set rather than replacing them; nothing is notified here, so
        // the RecyclerView learns of the change only through the range callbacks.
        records.clear();
        peers.clear();
        records.addAll(data.getDatas());
        peers.addAll(data.getSubDatas());
    }

    @Override
    public void removed(int section, int position, int count) {
        this.notifyItemRangeRemoved(position, count);
    }

    public CallRecordAdapter(){
        this.records = new ArrayList<>();
        this.peers = new HashSet<>();
    }

    public void setListener(CallRecordListener listener){
        this.listener = listener;
    }

    /**
     * Callbacks receive only the record id, not the adapter position, so the id stays meaningful
     * after rows shift.
     */
    public interface CallRecordListener{
        void clickDetail(String recordId);
        void longClickRecord(String recordId);
    }
}
