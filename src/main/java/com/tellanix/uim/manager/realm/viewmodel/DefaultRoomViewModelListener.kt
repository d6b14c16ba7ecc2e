/*
 * Supplies empty bodies for deletedRoom, changedForbidsTalking and onRoomData, so subclasses
 * override only the callbacks they use.
 */
package com.tellanix.uim.manager.realm.viewmodel

import com.tellanix.uim.manager.realm.entities.Room

abstract class DefaultRoomViewModelListener : RoomViewModelListener {

    override fun deletedRoom() {}

    override fun changedForbidsTalking() {}

    override fun onRoomData(room: Room) {}
}
