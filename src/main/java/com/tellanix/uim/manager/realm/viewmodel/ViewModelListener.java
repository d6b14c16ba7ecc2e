/*
 * Coarse notices from ServerDomainViewModel: something changed, or a non-empty list became empty.
 */
package com.tellanix.uim.manager.realm.viewmodel;

public interface ViewModelListener {

    void changed();
    void emptied();
}
