/*
 * Shows the members of one room as a list under a single sticky header that displays the member
 * count. The constructor runs a Realm query for the room with the given id and copies that room's
 * users into a local list once. Every count, item and row afterwards reads from that list. getView
 * binds each user's name and avatar, and getHeaderId returns the same id for every row, so all
 * rows sit under the one header built by getHeaderView.
 */
package com.tellanix.uim.adapter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactInfoAdapter2 extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer
{
    public interface ContactListener
    {
        void setUserNote();

        void changeRoomName();
    }
    
    /**
     * Filled once in the constructor; the list itself is not refreshed when the store changes
     * later.
     */
    private List<User> users = new ArrayList<>();
    private RealmResults<Room> rooms;
    
    /**
     * Start position of each section, kept in step with sectionLabels; getSectionForPosition's
     * scan relies on ascending order, and empty arrays mean there are no sections.
     */
    private int[] sectionPositions = new int[0];
    private Character[] sectionLabels = new Character[0];
    
    public ContactInfoAdapter2(String currentUserId, String roomId, ContactListener listener)
    {
        RealmQuery<Room> roomQuery = RealmManager.getInstance().getRooms().where();
        roomQuery.equalTo("id", roomId);
        // The result is only used to check whether the room exists, in getHeaderView.
        rooms = roomQuery.findAll();
        
        users.addAll(RealmManager.getUserStore(currentUserId).getRoomUsers(roomId));
    }
    
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stickylist_contact_info_header, null);
        }
        
        final TextView textView = (TextView) convertView.findViewById(R.id.txt_header);
        
        // Without a matching room the header is returned as inflated or recycled, with its text
        // and visibility left untouched.
        if (rooms.size() > 0)
        {
            final Resources resources = convertView.getResources();
            // For example, a room with three members fills the count placeholder of the members
            // string with 3.
            textView.setText(String.format(resources.getString(R.string.text_members), users.size()));
            textView.setVisibility(users.size() > 0 ? View.VISIBLE : View.GONE);
            
            // Hides the whole header, not just its text, when the room has no members.
            convertView.setVisibility(users.size() > 0 ? View.VISIBLE : View.GONE);
        }
        
        return convertView;
    }
    
    @Override
    public int getCount()
    {
        return users.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return users.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they are not stable when the data changes.
        return position;
    }
    
    @Override
    public int getPositionForSection(int section)
    {
        // With no sections, every section maps to position 0.
        if (sectionPositions.length == 0)
        {
            return 0;
        }
        // Out-of-range section indexes are clamped; with three sections, 5 becomes 2 and -1
        // becomes 0.
        if (section >= sectionPositions.length)
        {
            section = sectionPositions.length - 1;
        }
        else if (section < 0)
        {
            section = 0;
        }
        return sectionPositions[section];
    }
    
    @Override
    public int getSectionForPosition(int position)
    {
        // Returns the section just before the first start greater than position. With starts {0,
        // 4, 9}, position 6 stops at i = 2 and gives 1, a position past the last start gives the
        // last section, and with no sections the result is -1.
        for (int i = 0; i < sectionPositions.length; i++)
        {
            if (position < sectionPositions[i])
            {
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }
    
    @Override
    public Object[] getSections()
    {
        return sectionLabels;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        
        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stickylist_contact_info_layout, null);
        }
        
        User user = users.get(position);
        final CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.view_avatar);
        final TextView textView = (TextView) convertView.findViewById(R.id.txt_display_name);
        final ImageView imgEditor = (ImageView) convertView.findViewById(R.id.img_editor);
        final View divider = convertView.findViewById(R.id.divider);
        
        textView.setText(user.getName());
    
        // Cancels any pending load on a recycled avatar so the previous user's image cannot land
        // on this row, then shows the default picture until the new load finishes.
        Glide.with(avatar.getContext()).clear(avatar);
        avatar.setImageResource(R.mipmap.icon_personphoto_big_default_person);
        if (!TextUtils.isEmpty(user.getAvatar()))
        {
            // The avatar string is read as a local file path, and disk caching is off, so each
            // bind reads the file again.
            Glide.with(avatar.getContext())
                .load(new File(user.getAvatar()))
                .apply(((com.bumptech.glide.request.RequestOptions) new com.bumptech.glide.request.RequestOptions().circleCrop().placeholder(R.mipmap.icon_personphoto_big_default_person))
                    .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(avatar);
        }
        
        avatar.setVisibility(View.VISIBLE);
        // The last row has no divider.
        divider.setVisibility(position == users.size() - 1 ? View.GONE : View.VISIBLE);
        
        imgEditor.setVisibility(View.GONE);
        
        return convertView;
    }
    
    
    @Override
    public long getHeaderId(int position)
    {
        // One header id for all rows, so a single header covers the whole list.
        return 0;
    }
    
}
