package com.tellanix.uim.manager.realm.viewmodel

import androidx.recyclerview.widget.ListUpdateCallback

/**
 * Turns DiffUtil's updates into ViewModelApprise calls for one section: the section goes in the
 * first argument, then position and count (moved: the section, then both positions), as the
 * adapters read them.
 */
class ViewModelUtils {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun updateCallback(section: Int = 0, apprise: ViewModelApprise<*>?): ListUpdateCallback {
            return object : ListUpdateCallback {
                override fun onInserted(position: Int, count: Int) {
                    apprise?.inserted(section, position, count)
                }

                override fun onRemoved(position: Int, count: Int) {
                    apprise?.removed(section, position, count)
                }

                override fun onMoved(fromPosition: Int, toPosition: Int) {
                    apprise?.moved(section, fromPosition, toPosition)
                }

                override fun onChanged(position: Int, count: Int, payload: Any?) {
                    apprise?.changed(section, position, count)
                }
            }
        }

        @JvmName("sectionUpdateCallback")
        fun Int.updateCallback(apprise: ViewModelApprise<*>?): ListUpdateCallback = updateCallback(this, apprise)
    }
}
