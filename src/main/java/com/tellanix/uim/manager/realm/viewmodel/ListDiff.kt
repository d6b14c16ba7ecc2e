/*
 * Records whether a diff produced any change at all: every insert, removal, move or change sets
 * isUpdate, and nothing here resets it.
 */
package com.tellanix.uim.manager.realm.viewmodel

import androidx.recyclerview.widget.ListUpdateCallback

class ListDiff : ListUpdateCallback {
    var isUpdate: Boolean = false

    override fun onChanged(position: Int, count: Int, payload: Any?) {
        isUpdate = true
    }

    override fun onInserted(position: Int, count: Int) {
        isUpdate = true
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        isUpdate = true
    }

    override fun onRemoved(position: Int, count: Int) {
        isUpdate = true
    }
}
