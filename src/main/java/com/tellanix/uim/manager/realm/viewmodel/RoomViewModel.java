package com.tellanix.uim.manager.realm.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;

/**
 * One chat room of an account, kept up to date from Realm. The listener hears when the room is
 * deleted, when its forbid-talking switch changes, and gets every other change as new data.
 */
public class RoomViewModel extends ViewModel {
    private final String realmIdentifier;
    private final RoomViewModelListener listener;
    private final Realm realm;
    private String roomId;
    private RealmResults<Room> results;
    private Room room;

    public RoomViewModel(String realmIdentifier, String roomId, RoomViewModelListener listener) {
        this.realmIdentifier = realmIdentifier;
        this.listener = listener;
        this.realm = RealmManager.getInstance(realmIdentifier).openRealm();
        setRoomId(roomId);
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Follows another room from now on.
     */
    public void setRoomId(String roomId) {
        if (results != null) {
            results.removeAllChangeListeners();
        }
        this.roomId = roomId;
        results = realm.where(Room.class).equalTo("id", roomId).findAll();
        room = fetchRoom();
        results.addChangeListener(this::onRoomChanged);
    }

    private void onRoomChanged(RealmResults<Room> rooms) {
        Room previous = room;
        room = fetchRoom();
        if (room == null || room.isDelete()) {
            listener.deletedRoom();
        } else if (previous != null && previous.isForbidsTalking() != room.isForbidsTalking()) {
            listener.changedForbidsTalking();
        } else {
            listener.onRoomData(room);
        }
    }

    /**
     * A detached copy of the room as stored now; null when it is not stored.
     */
    public Room fetchRoom() {
        Room stored = results.isEmpty() ? null : results.first();
        return stored != null ? realm.copyFromRealm(stored) : null;
    }

    /**
     * The room's name; a private room without one (as accepting a friend request makes it) is
     * titled with the other occupant's name, as the chat list shows it.
     */
    public String getRoomName() {
        if (room != null && TextUtils.isEmpty(room.getName()) && !isGroup()) {
            User me = RealmManager.getInstance(realmIdentifier).getUserByType(FriendStatus.Me);
            for (User user : room.getOccupants()) {
                User peer = me != null && user.getId() == me.getId() ? null : RealmManager.getInstance(realmIdentifier).getUser(user.getId());
                if (peer != null && !TextUtils.isEmpty(peer.getName())) {
                    return peer.getName();
                }
            }
        }
        return room != null ? room.getName() : null;
    }

    public ArrayList<Long> getOccupantIds() {
        ArrayList<Long> ids = new ArrayList<>();
        if (room != null) {
            for (User user : room.getOccupants()) {
                ids.add(user.getId());
            }
        }
        return ids;
    }

    /**
     * When the room last changed: its update date, else its date.
     */
    public Date getLastUpdate() {
        if (room == null) {
            return new Date(0);
        }
        return room.getUpdateDate() != null ? room.getUpdateDate() : (room.getDate() != null ? room.getDate() : new Date(0));
    }

    public boolean isGroup() {
        return room != null && room.getRoomType() != null && DialogType.fromString(room.getRoomType()) == DialogType.Group;
    }

    /**
     * In a private room, whether the other occupant is a contact or favorite.
     */
    public boolean isPeerFriend() {
        if (room == null) {
            return false;
        }
        User me = RealmManager.getInstance(realmIdentifier).getUserByType(FriendStatus.Me);
        for (User user : room.getOccupants()) {
            if (me != null && user.getId() == me.getId()) {
                continue;
            }
            User peer = RealmManager.getInstance(realmIdentifier).getUser(user.getId());
            int type = peer != null ? peer.getType() : user.getType();
            if (type == FriendStatus.Contact.toCode() || type == FriendStatus.Favorite.toCode()) {
                return true;
            }
        }
        return false;
    }

    public boolean isOwner() {
        User me = RealmManager.getInstance(realmIdentifier).getUserByType(FriendStatus.Me);
        return room != null && me != null && room.getCreater() == me.getId();
    }

    public boolean isNotifyOn() {
        return room != null && room.isAllowNotification();
    }

    public boolean isAllowAddFriends() {
        return room != null && room.isAllowAddFriends();
    }

    public boolean isAllowInvite() {
        return room != null && room.isAllowInvite();
    }

    public boolean isForbidsTalking() {
        return room != null && room.isForbidsTalking();
    }

    @Override
    protected void onCleared() {
        results.removeAllChangeListeners();
        realm.close();
    }
}
