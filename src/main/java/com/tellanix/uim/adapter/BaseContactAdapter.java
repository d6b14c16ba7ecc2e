/*
 * Base for RecyclerView adapters that show contact rows. It owns a raw item list for subclasses to
 * fill and bind, and creates each row from the contact item layout wrapped in a ContactHolder.
 * Binding is left to subclasses, which can record the user or room a row shows on the holder.
 */
package com.tellanix.uim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public abstract class BaseContactAdapter extends RecyclerView.Adapter<BaseContactAdapter.ContactHolder> {

    /**
     * Raw, untyped list. getItems returns this same instance, so a caller that changes it must
     * also notify the adapter.
     */
    protected ArrayList items = new ArrayList();

    public ArrayList getItems() {
        return items;
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false applies the parent's layout params,
        // while RecyclerView attaches the view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_contact, parent, false);
        return new ContactHolder(view);
    }

    public class ContactHolder extends RecyclerView.ViewHolder {
        /**
         * Left null here; subclasses set user or room while binding so click handling can tell
         * what the row shows.
         */
        public User user;
        public Room room;
        public final View itemView;
        public final CircleImageView avatarView;
        public final TextView nameView;
        public final View dividerView;

        public ContactHolder(View view) {
            super(view);
            this.itemView = view;
            this.avatarView = (CircleImageView) view.findViewById(R.id.view_avatar);
            this.nameView = (TextView) view.findViewById(R.id.view_name);
            this.dividerView = view.findViewById(R.id.divider);
        }
    }
}
