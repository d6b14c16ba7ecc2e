/*
 * Lets the contact list adapter tell its owner which section changed.
 */
package com.tellanix.uim.adapter

interface GroupRefreshListener {
    fun refreshGroup(group: Int)
}
