/*
 * Backs a sticky-header list that shows one user's details as four fixed rows (name, cellphone,
 * e-mail and note), each under its own header. The constructor attaches a listener to the Realm
 * query of all users for the server key. Any change to that collection refreshes the list and
 * re-reads the user, and rebuildDetails regenerates the row strings. Rows with empty text are
 * hidden together with their headers. The edit icons on the name and note rows show only for
 * contacts and call back through ContactInfoListener.
 */
package com.tellanix.uim.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactInfoAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    /**
     * Both the section offsets and letters start empty and are never filled here, so the indexer
     * methods see no sections.
     */
    private int[] sectionOffsets = new int[0];
    private Character[] sectionLetters = new Character[0];
    private User initialUser;
    private User currentUser;
    private String serverKey;
    private io.realm.OrderedRealmCollectionChangeListener<RealmResults<User>> changeListener;
    private ContactInfoListener listener;
    private RealmResults<User> userResults;
    /**
     * Callbacks from the edit icons: changeUserName from the name row, setUserNote from the note
     * row.
     */
    public interface ContactInfoListener{
        void changeUserName();
        void setUserNote();
    }
    public ContactInfoAdapter(Context c, String serverKey, User user, ContactInfoListener listener) {
        this.serverKey = serverKey;
        LayoutInflater inflater = LayoutInflater.from(c);
        this.listener = listener;
        this.initialUser = user;
        // userId is declared further down with an initializer of 0. Field initializers run before
        // the constructor body, so this assignment is the value that holds.
        userId = (int)user.getId();
        changeListener = new io.realm.OrderedRealmCollectionChangeListener<RealmResults<User>>() {
            @Override
            public void onChange(RealmResults<User> element, io.realm.OrderedCollectionChangeSet changeSet) {
                ContactInfoAdapter.this.notifyDataSetChanged();
                reloadUser();
            }
        };
        userResults = RealmManager.getInstance(this.serverKey).findAllUsers();
        // A change to any stored user, not only this one, triggers a full refresh and reload.
        userResults.addChangeListener(changeListener);
        reloadUser();
    }
    private List<String> details;

    // Rows: name, cellphone, e-mail and note of the shown user.
    private void rebuildDetails() {
        details = new ArrayList<>();
        // A failed lookup or a user with an empty name falls back to the constructor's user, so
        // currentUser is non-null afterwards as long as that user was.
        if (currentUser == null || TextUtils.isEmpty(currentUser.getName())) {
            currentUser = initialUser;
        }
        details.add(0, currentUser.getName());
        // The cellphone and e-mail rows are filled with empty strings, so getView and
        // getHeaderView hide them with GONE.
        details.add(1, "");
        details.add(2, "");
        details.add(3, currentUser.getNote());
    }

    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.stickylist_contact_info_header, null);
        }
        TextView txtHeaderView = convertView.findViewById(R.id.txt_header);
        switch (position){
            case 0:
                txtHeaderView.setText(R.string.text_name);
                break;
            case 1:
                txtHeaderView.setText(R.string.text_cellphone);
                // The header is hidden along with its row when the row's text is empty.
                txtHeaderView.setVisibility(TextUtils.isEmpty(details.get(position)) ? View.GONE : View.VISIBLE);
                convertView.setVisibility(TextUtils.isEmpty(details.get(position)) ? View.GONE : View.VISIBLE);
                break;
            case 2:
                txtHeaderView.setText(R.string.text_email);
                txtHeaderView.setVisibility(TextUtils.isEmpty(details.get(position)) ? View.GONE : View.VISIBLE);
                convertView.setVisibility(TextUtils.isEmpty(details.get(position)) ? View.GONE : View.VISIBLE);
                break;
            case 3:
                txtHeaderView.setText(R.string.title_set_note);
                break;
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Each row's header id equals its position, so every row sits under a separate header; any
        // other position maps to 0.
        long headerId = 0;
        switch (position){
            case 0:
                headerId = 0;
                break;
            case 1:
                headerId = 1;
                break;
            case 2:
                headerId = 2;
                break;
            case 3:
                headerId = 3;
        }
        return headerId;
    }

    @Override
    public int getPositionForSection(int section) {
        if (sectionOffsets.length == 0) {
            return 0;
        }

        // Out-of-range sections are clamped to the first or last section instead of throwing.
        if (section >= sectionOffsets.length) {
            section = sectionOffsets.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionOffsets[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the index of the last offset not greater than position. Example: offsets [0, 3,
        // 5] with position 4 stop at i = 2, since 4 < 5, giving section 1. A position before the
        // first offset gives -1, and empty offsets give -1.
        for (int i = 0; i < sectionOffsets.length; i++) {
            if (position < sectionOffsets[i]) {
                return i - 1;
            }
        }
        return sectionOffsets.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionLetters;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stickylist_contact_info_layout, null);
        }
        TextView txtDisplayName = convertView.findViewById(R.id.txt_display_name);
        ImageView imgEditor = convertView.findViewById(R.id.img_editor);
        ImageView imgCall = convertView.findViewById(R.id.img_call);
        txtDisplayName.setText(details.get(position));
        switch (position){
            case 0:
                // INVISIBLE rather than GONE keeps the space the icon takes in the row layout.
                imgEditor.setVisibility(FriendStatus.fromCode(currentUser.getType()) == FriendStatus.Contact ? View.VISIBLE : View.INVISIBLE);
                imgEditor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.changeUserName();
                    }
                });
                break;
            case 1:
                // A hidden row still occupies an adapter position; only its view is set to GONE.
                convertView.setVisibility(TextUtils.isEmpty(details.get(position)) ? View.GONE : View.VISIBLE);
                imgCall.setVisibility(FriendStatus.fromCode(currentUser.getType()) == FriendStatus.Contact ? View.VISIBLE : View.INVISIBLE);
                break;
            case 2:
                convertView.setVisibility(TextUtils.isEmpty(details.get(position)) ? View.GONE : View.VISIBLE);
                break;
            case 3:
                imgEditor.setVisibility(FriendStatus.fromCode(currentUser.getType()) == FriendStatus.Contact ? View.VISIBLE : View.INVISIBLE);
                imgEditor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.setUserNote();
                    }
                });
                break;
        }

        return convertView;
    }

    private int userId = 0;
    public void reloadUser(){
        // The lookup uses the id taken from the constructor's user, and rebuildDetails handles a
        // null result.
        currentUser = RealmManager.getInstance(serverKey).findUser(userId);
        rebuildDetails();
    }
}
