package com.tellanix.uim.manager.realm.viewmodel

import com.tellanix.uim.manager.realm.entities.Room

/**
 * What RoomViewModel reports about its room: deleted, the forbid-talking switch changed, or new data.
 */
interface RoomViewModelListener {

    fun deletedRoom()

    fun changedForbidsTalking()

    fun onRoomData(room: Room)
}
