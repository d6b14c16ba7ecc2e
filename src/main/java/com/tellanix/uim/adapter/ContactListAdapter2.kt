/*
 * Backs a five-section expandable contact list: sections 0, 1, 3 and 4 hold User lists and section
 * 2 holds Rooms, with header titles taken from a string-array resource. Data arrives through the
 * ViewModelApprise callbacks. newDatas replaces one section's list, while changed, inserted,
 * removed and moved only redraw, and every one of these ends in notifyDataSetChanged plus the
 * optional GroupRefreshListener call for that section. The list widget then pulls counts, headers
 * and rows, and row rendering routes through getChild to read names, crown tags and avatar paths
 * from whichever entity sits at that position. Sections with no children render as an empty
 * FrameLayout header.
 */
package com.tellanix.uim.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.FrameLayout
import android.widget.ImageView

import com.tellanix.uim.R
import com.tellanix.uim.ResourceIds
import com.tellanix.uim.manager.realm.RealmStatus
import com.tellanix.uim.manager.realm.entities.Room
import com.tellanix.uim.manager.realm.entities.User
import com.tellanix.uim.manager.realm.viewmodel.ViewModelApprise
import com.tellanix.uim.ui.FontSizeTextView
import com.bumptech.glide.load.engine.DiskCacheStrategy

import de.hdodenhof.circleimageview.CircleImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import io.realm.RealmObject

import java.io.File

class ContactListAdapter2(
    private val context: Context,
    private val refreshListener: GroupRefreshListener?
) : BaseExpandableListAdapter(),
    ViewModelApprise<Collection<RealmObject>> {
    /**
     * getGroupCount follows this array's length, so the number of sections comes from the resource
     * rather than from the five lists. An entry past index 4 gets zero children and therefore an
     * empty header.
     */
    private val mGroupStrings: Array<String> =
        context.resources.getStringArray(R.array.contact_list_sections) ?: emptyArray()
    /**
     * Each list is replaced wholesale by newDatas and never mutated in place. Sections map to
     * lists in the order of the when branches, so thirdGroupUsers and fourthGroupUsers sit at
     * sections 3 and 4, after the rooms.
     */
    private var firstGroupUsers: List<User> = emptyList()
    private var secondGroupUsers: List<User> = emptyList()
    private var roomList: List<Room> = emptyList()
    private var thirdGroupUsers: List<User> = emptyList()
    private var fourthGroupUsers: List<User> = emptyList()

    /**
     * A section outside 0–4 yields a bare Any, which the private helpers treat as no data because
     * it is not a RealmObject. A childPosition past the end of a valid section throws
     * IndexOutOfBoundsException.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return when (groupPosition) {
            0 -> firstGroupUsers[childPosition]
            1 -> secondGroupUsers[childPosition]
            2 -> roomList[childPosition]
            3 -> thirdGroupUsers[childPosition]
            4 -> fourthGroupUsers[childPosition]
            else -> Any()
        }
    }

    /**
     * Users give their numeric id and rooms give the hashCode of their id. Because hasStableIds
     * returns true, the list relies on these values to keep expansion and selection across
     * redraws.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return when (groupPosition) {
            0 -> firstGroupUsers[childPosition].id.toLong()
            1 -> secondGroupUsers[childPosition].id.toLong()
            2 -> roomList[childPosition].id.hashCode().toLong()
            3 -> thirdGroupUsers[childPosition].id.toLong()
            4 -> fourthGroupUsers[childPosition].id.toLong()
            else -> 0
        }
    }

    // Rooms (group 2) use their own child view type
    override fun getChildType(groupPosition: Int, childPosition: Int): Int {
        // Values must stay below getChildTypeCount (2), and any section outside 0–4 falls through
        // to type 0. The type keeps room rows and user rows in separate recycling pools, even
        // though getChildView inflates the same layout for both.
        when (groupPosition) {
            0 -> return 0
            1 -> return 0
            2 -> return 1
            3 -> return 0
            4 -> return 0
        }

        return 0
    }

    override fun getChildTypeCount(): Int {
        return 2
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        val contentView: View
        // The widget only hands back a convertView of the same child type, so a recycled room row
        // is never rebound as a user row. New rows are inflated without a parent.
        if (convertView == null) {
            contentView = LayoutInflater.from(context).inflate(
                R.layout.stickylist_item_layout, null
            )
        } else {
            contentView = convertView
        }

        val txtDisplayName = contentView.findViewById<FontSizeTextView>(ResourceIds.txt_display_name)
        txtDisplayName.text = getChildName(groupPosition, childPosition)

        var txtGroupSize = contentView.findViewById<FontSizeTextView>(ResourceIds.txt_group_size)
        // Group ids equal positions, so the count label shows only in the rooms section. Every row
        // there shows the section's total, not a per-room figure: with three rooms each row reads
        // " (3)".
        val visible = if (getGroupId(groupPosition) == 2L) {
            View.VISIBLE
        } else {
            View.GONE
        }
        txtGroupSize.visibility = visible
        txtGroupSize = contentView.findViewById(ResourceIds.txt_group_size)
        txtGroupSize.text = String.format(" (%d)", getChildrenCount(groupPosition))

        val crownView = contentView.findViewById<ImageView>(ResourceIds.view_crown)
        val visibility =
            if (isCrownChild(groupPosition, childPosition)) View.VISIBLE else View.GONE
        crownView.visibility = visibility

        val avatarView = contentView.findViewById<CircleImageView>(ResourceIds.view_avatar)
        // Clearing any pending load for this recycled view keeps an earlier row's avatar request
        // from landing here. The default image is then set, and it stays if the child has no path.
        Glide.with(context).clear(avatarView)
        avatarView.setImageResource(R.mipmap.icon_personphoto_big_default_person)
        // Users supply avatar and rooms supply photoPath. The string is opened as a local file,
        // not as a URL.
        val displayUrl = getChildAvatar(groupPosition, childPosition)
        if (displayUrl != null) {
            Glide.with(context)
                .load(File(displayUrl))
                .apply(requestOptions)
                .into(contentView.findViewById<CircleImageView>(ResourceIds.view_avatar))
        }
        return contentView
    }

    /**
     * Built once on first use and shared by all rows. It gives a circular crop, the default-person
     * placeholder while loading, and no disk caching.
     */
    private val requestOptions by lazy {
        RequestOptions().circleCrop().placeholder(R.mipmap.icon_personphoto_big_default_person).diskCacheStrategy(DiskCacheStrategy.NONE)
    }

    /**
     * Sections outside 0–4 report zero children, which also makes getGroupView draw them empty.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return when (groupPosition) {
            0 -> firstGroupUsers.size
            1 -> secondGroupUsers.size
            2 -> roomList.size
            3 -> thirdGroupUsers.size
            4 -> fourthGroupUsers.size
            else -> 0
        }
    }

    override fun getGroup(groupPosition: Int): Any {
        return mGroupStrings[groupPosition]
    }

    override fun getGroupCount(): Int {
        return mGroupStrings.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * Each section is its own header type, matching getGroupTypeCount of 5, so a recycled header
     * only comes back to the same section.
     */
    override fun getGroupType(groupPosition: Int): Int {
        return groupPosition
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        var contentView: View
        // An empty section gets a bare FrameLayout so it takes no visible space. Any convertView
        // is ignored in that case.
        if (getChildrenCount(groupPosition) == 0) {
            contentView = FrameLayout(context)
            return contentView
        } else {
            contentView = convertView ?: LayoutInflater.from(context).inflate(
                R.layout.stickylist_item_header, null
            )

            // A recycled header for this section may be the FrameLayout left from a time when the
            // section was empty. That view lacks the header views, so a fresh header is inflated
            // in its place.
            if (contentView is FrameLayout) {
                contentView = LayoutInflater.from(context).inflate(
                    R.layout.stickylist_item_header, null
                )
            }
            val lblListHeader = contentView.findViewById<FontSizeTextView>(ResourceIds.txt_header)
            // For example, a title T with 4 children reads "T (4)".
            lblListHeader.text = String.format(
                "%s (%d)", getGroup(groupPosition),
                getChildrenCount(groupPosition)
            )

            val groupIndicator = contentView.findViewById<ImageView>(ResourceIds.arrow)
            groupIndicator.setImageResource(if (isExpanded) R.mipmap.arrow_expand_more else R.mipmap.arrow_expand_less)
        }

        return contentView
    }

    override fun getGroupTypeCount(): Int {
        return 5
    }

    /**
     * This depends on getChildId and getGroupId returning the same value for the same item between
     * refreshes.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * A null collection clears the section. Items of the wrong type for the section are dropped:
     * non-Users in user sections and non-Rooms in section 2. The result is a new list, so later
     * membership changes in the source collection appear only after another newDatas call.
     */
    override fun newDatas(group: Int, arrays: Collection<RealmObject>?) {
        fun realmListToArrayList(arrays: Collection<RealmObject>): List<User> {
            val array = mutableListOf<User>()
            for (item in arrays.iterator()) {
                if (item is User) {
                    array.add(item)
                }
            }
            return array.toList()
        }
        fun realmListToRoomArrayList(arrays: Collection<RealmObject>): List<Room> {
            val array = mutableListOf<Room>()
            for (item in arrays.iterator()) {
                if (item is Room) {
                    array.add(item)
                }
            }
            return array.toList()
        }
        // A group number outside 0–4 stores nothing, yet the notification below still runs.
        when (group) {
            0 -> firstGroupUsers = realmListToArrayList(arrays ?: emptyList())
            1 -> secondGroupUsers = realmListToArrayList(arrays ?: emptyList())
            2 -> roomList = realmListToRoomArrayList(arrays ?: emptyList())
            3 -> thirdGroupUsers = realmListToArrayList(arrays ?: emptyList())
            4 -> fourthGroupUsers = realmListToArrayList(arrays ?: emptyList())
        }
        notifyGroupChanged(group)
    }

    /**
     * The fine-grained callbacks ignore their other arguments and only redraw. The stored lists
     * change solely through newDatas, so these calls refresh what the existing objects display.
     */
    override fun changed(group: Int, indexes: Int, cs: Int) {
        notifyGroupChanged(group)
    }

    override fun inserted(group: Int, indexes: Int, cs: Int) {
        notifyGroupChanged(group)
    }

    override fun removed(group: Int, indexes: Int, cs: Int) {
        notifyGroupChanged(group)
    }

    override fun moved(group: Int, indexes: Int, cs: Int) {
        notifyGroupChanged(group)
    }

    /**
     * Redraws every section, not only group, then lets the listener react to the named group.
     */
    private fun notifyGroupChanged(group: Int) {
        notifyDataSetChanged()
        refreshListener?.refreshGroup(group)
    }

    /**
     * Only a User can show the crown, so a Room or the non-Realm placeholder gives false. The test
     * is whether tags contains the string form of RealmStatus.Crown.
     */
    private fun isCrownChild(groupPosition: Int, childPosition: Int): Boolean {
        val obj = getChild(groupPosition, childPosition)
        if (obj is RealmObject) {
            val user = obj as? User
            val tags = user?.tags
            if (tags != null) {
                return tags.contains(RealmStatus.Crown.toString())
            }
        }
        return false
    }

    /**
     * Users give displayName and rooms give name. A user with a null displayName falls through to
     * the Room cast, which fails, so the row shows an empty string.
     */
    private fun getChildName(groupPosition: Int, childPosition: Int): String {
        val obj = getChild(groupPosition, childPosition)
        if (obj is RealmObject) {
            val contact = obj as? User
            val name = contact?.displayName ?: (obj as? Room)?.name
            return name ?: ""
        }

        return ""
    }

    /**
     * The fallback works as in getChildName: a user with no avatar yields null, which leaves the
     * default image in place.
     */
    private fun getChildAvatar(groupPosition: Int, childPosition: Int): String? {
        val obj = getChild(groupPosition, childPosition)
        if (obj is RealmObject) {
            val user = obj as? User
            return user?.avatar ?: (obj as? Room)?.photoPath
        }

        return null
    }
}
