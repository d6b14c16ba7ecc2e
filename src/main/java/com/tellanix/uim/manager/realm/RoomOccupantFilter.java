/*
 * Guava predicate that findRoomByOccupants applies to each room: it maps the room's occupants to
 * their ids and accepts the room when every one is in the given list and the counts match.
 */
package com.tellanix.uim.manager.realm;

import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.List;

// Matches rooms whose occupants are exactly the given user ids
class RoomOccupantFilter implements Predicate<Room> {
    final List occupantIds;

    RoomOccupantFilter(BaseRealmManager realmManager, List occupantIds) {
        // The realmManager argument is not kept.
        this.occupantIds = occupantIds;
    }

    @Override
    public boolean apply(Room room) {
        Collection<Long> memberIds = Collections2.transform(room.getOccupants(), new Function<User, Long>() {
            @Override
            public Long apply(User user) {
                return user.getId();
            }
        });
        // Example: ids [5, 7] with occupants 5 and 7 give 2 matches and equal sizes, so true;
        // occupants 5, 7 and 9 give 2 matches but 3 members, so false.
        return Collections2.filter(memberIds, new OccupantIdPredicate(this)).size() == occupantIds.size() && occupantIds.size() == memberIds.size();
    }
}
