package com.tellanix.uim.manager.realm.viewmodel

import androidx.recyclerview.widget.ListUpdateCallback

/**
 * Turns DiffUtil's updates into ViewModelApprise calls for one section: positions go in the first
 * argument and the section in the last (moved gets both positions, then the section).
 */
class ViewModelUtils {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun updateCallback(section: Int = 0, apprise: ViewModelApprise<*>?): ListUpdateCallback {
            return object : ListUpdateCallback {
                override fun onInserted(position: Int, count: Int) {
                    apprise?.inserted(position, count, section)
                }

                override fun onRemoved(position: Int, count: Int) {
                    apprise?.removed(position, count, section)
                }

                override fun onMoved(fromPosition: Int, toPosition: Int) {
                    apprise?.moved(fromPosition, toPosition, section)
                }

                override fun onChanged(position: Int, count: Int, payload: Any?) {
                    apprise?.changed(position, count, section)
                }
            }
        }

        @JvmName("sectionUpdateCallback")
        fun Int.updateCallback(apprise: ViewModelApprise<*>?): ListUpdateCallback = updateCallback(this, apprise)
    }
}
