/*
 * An overflow menu for a chat room. It inflates its button layout, shows or hides buttons by room
 * type and ownership, and forwards taps to a listener. bindRoom reads the room from the user's
 * Realm store and needs the views bound. click is reached through the generated binding's
 * listeners and routes by view id. Every constructor binds the views, and onAttachedToWindow binds
 * again after a detach, because detaching nulls all button fields. expand and collapse only toggle
 * the inner container and the expanded flag.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.DialogType;

public class MoreMenu extends ConstraintLayout {
    TextView btnNavInvite;
    TextView btnNavMember;
    TextView btnNavLeave;
    TextView btnNavSetting;
    ConstraintLayout chatMenuMore;
    TextView btnNavDelete;

    private Unbinder unbinder;
    private boolean expanded = false;
    private MoreMenuListener listener;
    private boolean allowInvite = false;
    private boolean allowNotification = true;
    private int menuMaxHeight;
    private boolean isGroup = false;
    /**
     * Stays null until bindRoom finds a room. The leave branch of click unboxes it, so that branch
     * needs a prior successful bindRoom.
     */
    private Boolean isOwner;
    TextView btnNavMute;
    TextView btnNavBlock;

    public MoreMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bindViews();
    }

    public MoreMenu(Context context) {
        super(context);
        this.bindViews();
    }

    public MoreMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.bindViews();
    }


    private void bindViews() {
        // Inflates with this view as parent, so the layout's views become children of the menu and
        // ButterKnife finds them through the returned view.
        View view = inflate(getContext(), R.layout.chat_menu_more, this);
        unbinder = ButterKnife.bind(this, view);
    }

    public void bindRoom(String roomId, String userId) {
        Room room = RealmManager.getInstance(userId).getRoom(roomId);
        // If the room is unknown, nothing changes and the previous visibility and flags stay in
        // place.
        if (room == null) return;
        isGroup = DialogType.fromString(room.getRoomType()) == DialogType.Group;
        allowInvite = room.isAllowInvite();
        allowNotification = room.isAllowNotification();

        // The creator id is cast to int before comparing it with the logged-in user's id.
        // Ownership enables invite and swaps the leave label.
        isOwner = (int) room.getCreater() == QuickbloxManagerBase.getOrCreate(userId).getUserId().intValue();

        if (isGroup) {
            btnNavMember.setVisibility(VISIBLE);
            btnNavLeave.setVisibility(VISIBLE);
            btnNavSetting.setVisibility(VISIBLE);
            btnNavBlock.setVisibility(GONE);


            // In groups, invite is usable when the user owns the room or the room allows invites;
            // otherwise it is disabled and drawn at half opacity. click repeats this check using
            // the cached flags.
            btnNavInvite.setClickable(isOwner || room.isAllowInvite());

            btnNavInvite.setEnabled(isOwner || room.isAllowInvite());
            btnNavInvite.setAlpha((isOwner || room.isAllowInvite()) ? 1.0f : .5f);

        } else {
            btnNavMember.setVisibility(GONE);
            btnNavLeave.setVisibility(GONE);
            btnNavSetting.setVisibility(GONE);
            btnNavBlock.setVisibility(VISIBLE);
            // One-to-one rooms cap the whole menu at the inner container's minimum height.
            menuMaxHeight = chatMenuMore.getMinHeight();
            setMaxHeight(menuMaxHeight);
        }


        // These three buttons show for every room type. When notifications are allowed, the mute
        // button is selected and offers "mute"; otherwise it offers "unmute".
        btnNavInvite.setVisibility(VISIBLE);
        btnNavDelete.setVisibility(VISIBLE);
        btnNavMute.setVisibility(VISIBLE);
        btnNavMute.setSelected(room.isAllowNotification());
        btnNavMute.setText(room.isAllowNotification() ? R.string.text_mute : R.string.text_unmute);

        btnNavLeave.setText(isOwner ? R.string.text_dismiss_room : R.string.text_leave);
    }


    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        this.expanded = true;
        chatMenuMore.setVisibility(VISIBLE);
    }

    public void collapse() {
        this.expanded = false;
        chatMenuMore.setVisibility(GONE);
    }

    public void setMoreMenuListener(MoreMenuListener moreMenuListener) {
        this.listener = moreMenuListener;
    }

    public void setBlocked(boolean blocked) {
        btnNavBlock.setActivated(blocked);
        btnNavBlock.setText(blocked ? R.string.text_un_block : R.string.text_block);
    }

    /**
     * Receives the tapped button from the generated binding's debounced listeners and switches on
     * its id.
     */
    public void click(View v) {
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.btn_nav_invite: {
                // One-to-one rooms always forward invite. Groups need allowInvite or ownership,
                // read from the values cached by bindRoom.
                if (!isGroup) {
                    listener.invite();
                    return;
                }

                if (!allowInvite && !isOwner) {
                    return;
                }

                listener.invite();
                break;
            }

            case R.id.btn_nav_setting: {
                listener.setting();
                break;
            }
            case R.id.btn_nav_mute: {
                if (btnNavMute != null) {
                    // The label and selected state are set to the opposite of the cached
                    // allowNotification, and then the listener is notified. The cached value
                    // itself is refreshed only by bindRoom.
                    btnNavMute.setText(allowNotification ? R.string.text_unmute : R.string.text_mute);
                    btnNavMute.setSelected(!allowNotification);
                    listener.mute();
                }
                break;
            }
            case R.id.btn_nav_member:
                listener.showMembers();
                break;

            case R.id.btn_nav_leave: {
                if (!isOwner)
                    listener.leave();
                else
                    listener.dismissRoom();
                break;
            }

            case R.id.btn_nav_block: {
                if (listener != null) {
                    // Asks for the opposite of the current blocked state, which setBlocked stores
                    // as the button's activated flag.
                    listener.block(!btnNavBlock.isActivated());
                }
                break;
            }
            case R.id.btn_nav_delete: {
                listener.delete_all();
                break;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds only when onDetachedFromWindow has cleared the unbinder. On the first attach,
        // the constructor's binding is kept.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this, this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Afterwards the bound fields are null until the view is attached again and rebinds.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * Callbacks for each menu action. For owners, dismissRoom replaces leave, and block receives
     * the desired new state.
     */
    public interface MoreMenuListener {
        void invite();

        void showMembers();

        void leave();


        void mute();

        void dismissRoom();

        void setting();

        void block(boolean block);

        void delete_all();
    }
}
