/*
 * Callbacks for a change of selected domain id, or for the selected domain's active state.
 */
package com.tellanix.uim.selection

public open interface SelectionListener {
    public abstract fun changedSelect(oldId: String?, newId: String?)

    public abstract fun changedSelect(active: Boolean)
}
