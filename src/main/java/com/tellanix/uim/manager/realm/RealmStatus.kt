/*
 * Two-state status whose string form is its lowercase name, crown or unknown.
 */
package com.tellanix.uim.manager.realm

enum class RealmStatus {
    Crown,
    Unknown;

    override fun toString(): String {
        return if (this == Crown) {
            "crown"
        } else {
            "unknown"
        }
    }

    companion object
}
