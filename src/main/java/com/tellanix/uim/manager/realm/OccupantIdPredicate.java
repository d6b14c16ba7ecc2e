/*
 * Guava predicate for RoomOccupantFilter: true when the filter's id list contains the occupant id,
 * tested with List.contains, so a list holding Integer values never matches a Long.
 */
package com.tellanix.uim.manager.realm;

import com.google.common.base.Predicate;

class OccupantIdPredicate implements Predicate<Long> {
    final RoomOccupantFilter filter;

    OccupantIdPredicate(RoomOccupantFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean apply(Long occupantId) {
        return this.filter.occupantIds.contains(occupantId);
    }
}
