/*
 * Lists APIUser search results in a sticky-header list, sorted by full name, and lets the user act
 * on each entry according to its friend status. Each row looks up the matching local User by
 * remote id in the account's Realm store, and the derived FriendStatus picks the info text, the
 * action button and whether a stored avatar file is loaded. Headers and their ids come from the
 * first character of the display name, and SectionIndexer answers from the sectionTitles and
 * sectionStarts arrays. A click on a row or its button travels through the holder's
 * StatusClickListener to the SelectionCallback with the row's last bound position and status.
 */
package com.tellanix.uim.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;
import com.bumptech.glide.Glide;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    /**
     * Selects which account's Realm store getUser reads.
     */
    private String accountId;
    private boolean showHeaders;
    /**
     * Parallel arrays: sectionStarts[i] is the first list position of the section titled
     * sectionTitles[i]. Both start empty.
     */
    private Character[] sectionTitles = new Character[0];
    private int[] sectionStarts = new int[0];
    private List<APIUser> contacts;
    private com.bumptech.glide.request.RequestOptions imageOptions;

    private SelectionCallback listener;
    public interface SelectionCallback {
        void selectedAction(FriendStatus type, int position);
    }

    public ContactListAdapter(List<APIUser> users, boolean showHeaders, SelectionCallback listener, String accountId) {
        this.accountId = accountId;
        configure(users, showHeaders, listener);
    }

    private void configure(List<APIUser> users, boolean showHeaders, SelectionCallback listener) {
        this.showHeaders = showHeaders;
        this.listener = listener;

        // No disk cache: avatars are local files loaded on each bind, circle-cropped, with the
        // default person image shown while loading.
        this.imageOptions = new com.bumptech.glide.request.RequestOptions()
                .circleCrop()
                .placeholder(R.mipmap.icon_personphoto_big_default_person)
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        setContacts(users);
    }

    public User getUser(int position) {
        // Remote ids are held as strings; Integer.valueOf throws NumberFormatException if one is
        // not numeric.
        Integer userID = Integer.valueOf(contacts.get(position).getRemoteID());
        return RealmManager.getInstance(accountId).findUser(userID);
    }

    public String getDisplayName(int position) {
        String name = contacts.get(position).getDisplay();
        // A display name that is only "()" after trimming is replaced by the remote id, so " () "
        // for remote id "1042" shows "1042". Null or empty names are returned unchanged.
        if (!TextUtils.isEmpty(name) && TextUtils.equals(name.trim(), "()")) {
            name = contacts.get(position).getRemoteID();
        }
        return name;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        // With no sections, every section maps to position 0.
        if(sectionStarts.length==0){
            return 0;
        }
        // Out-of-range sections are clamped: with starts {0, 5, 12}, section 7 becomes 2 and
        // returns 12, and section -1 becomes 0 and returns 0.
        if (section >= sectionStarts.length) {
            section = sectionStarts.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionStarts[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the index just before the first section that starts after position. With starts
        // {0, 5, 12}, position 6 stops at i = 2 and returns 1, and position 15 passes every start
        // and returns 2. With no sections the result is -1.
        for (int i = 0; i < sectionStarts.length; i++) {
            if (position < sectionStarts[i]) {
                return i - 1;
            }
        }
        return sectionStarts.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ContactViewHolder holder;
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.stickylist_item_search_layout, parent, false);
            holder = new ContactViewHolder(v);
            v.setTag(holder);
            // Set once per new view; it uses the position and status the holder passes in, so it
            // stays correct when the view is recycled for another row.
            holder.statusListener = (pos, type) -> listener.selectedAction(type, pos);
        } else {
            holder = (ContactViewHolder) v.getTag();
        }

        holder.nameView.setText(getDisplayName(position));
        holder.nameView.setTextSize(18);
        User contact = getUser(position);
        FriendStatus relation = getRelation(contact);
        // Each bind clears any pending avatar load and resets the default image, so a recycled row
        // never keeps another contact's avatar; only Contact rows then load a new one.
        Glide.with(holder.avatarView).clear(holder.avatarView);
        holder.avatarView.setImageResource(R.mipmap.icon_personphoto_big_default_person);
        switch (relation) {
            case Contact:
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(R.string.text_already_friends);
                holder.statusView.setBackgroundResource(R.drawable.btn_chatroom_members);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.avatarView.setImageResource(R.mipmap.icon_personphoto_big_default_person);
                // contact is non-null in this case, because getRelation maps a missing user to
                // Member; the avatar value is read as a local file path.
                if (!TextUtils.isEmpty(contact.getAvatar())) {
                    Glide.with(holder.avatarView)
                            .load(new File(contact.getAvatar()))
                            .apply(imageOptions)
                            .into(holder.avatarView);
                }
                break;
            case Pending:
            case Invite:
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(R.string.text_being_confirmed);
                holder.statusView.setVisibility(View.GONE);
                break;
            case Member:
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(R.string.text_send_invite);
                holder.statusView.setBackgroundResource(R.drawable.btn_chatroom_invite);
                holder.statusView.setVisibility(View.VISIBLE);
                break;
            case Me:
            case UnKnown:
                holder.infoView.setVisibility(View.GONE);
                break;
        }
        // Stored after binding so the shared click handler reports this row and its status.
        holder.position = position;
        holder.relation = relation;
        return v;
    }

    public FriendStatus getRelation(User contact) {
        // No local user means the person is only a member of the service; otherwise the stored
        // type code decides the status.
        return (contact == null) ? FriendStatus.Member : FriendStatus.fromCode(contact.getType());
    }

    // Setting the contacts sorted by full name and alerting the set adapter change
    public void setContacts(List<APIUser> contacts) {
        // Collections.sort works in place, so the caller's list is reordered too, and the adapter
        // keeps that same list.
        this.contacts = contacts;

        Collections.sort(this.contacts, new NameComparator());

        notifyDataSetChanged();
    }

    public class NameComparator implements Comparator<APIUser> {
        @Override
        public int compare(APIUser lhs, APIUser rhs) {
            // Plain String ordering, so uppercase letters sort before lowercase ones.
            return lhs.getFullName().compareTo(rhs.getFullName());
        }
    }

    class HeaderViewHolder {
        TextView headerText;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        // With headers off, a hidden empty view is returned, and getHeaderId gives 0 for every
        // row, so all rows share one header.
        if (!showHeaders) {
            View v = new View(parent.getContext());
            v.setVisibility(View.GONE);
            return v;
        }

        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stickylist_item_header, parent, false);
            holder.headerText = (TextView) view.findViewById(R.id.txt_header);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        // set header text as first char in name
        CharSequence headerChar = getDisplayName(position).subSequence(0, 1);
        holder.headerText.setText(headerChar);
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        if (!showHeaders) {
            return 0;
        }
        // return the first character of the display name as ID because this is what headers are based upon
        return getDisplayName(position).subSequence(0, 1).charAt(0);
    }

    /**
     * Inner class for the contact list item
     */
    private class ContactViewHolder {

        private ViewGroup rootLayout;
        private TextView nameView;
        private TextView infoView;
        private ImageView statusView;
        private CircleImageView avatarView;

        /**
         * -1 until the first bind; clicks before then are ignored.
         */
        private int position = -1;
        private FriendStatus relation = FriendStatus.UnKnown;
        private StatusClickListener statusListener;
        private View.OnClickListener clickListener;


        ContactViewHolder(View v){

            rootLayout = v.findViewById(R.id.layout_root);
            nameView = v.findViewById(R.id.txt_display_name);
            infoView = v.findViewById(R.id.txt_display_info);
            avatarView = v.findViewById(R.id.view_avatar);
            statusView = v.findViewById(R.id.btn_status);

            // One listener serves the root layout and the status button, so either click reports
            // the same position and status.
            clickListener = view -> {
                if (position < 0) {
                    return;
                }
                statusListener.onStatusClick(position, relation);
            };

            rootLayout.setOnClickListener(clickListener);
            statusView.setOnClickListener(clickListener);

        }

    }

    /**
     * Private bridge from holder to adapter, taking position first, while SelectionCallback takes
     * the status first.
     */
    private interface StatusClickListener {

        void onStatusClick(int position, FriendStatus type);

    }
}
