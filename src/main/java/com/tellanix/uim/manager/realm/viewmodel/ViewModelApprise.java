/*
 * Callback for a whole data set under a source id, and for item-level change, insert, move and
 * remove notices.
 */
package com.tellanix.uim.manager.realm.viewmodel;

public interface ViewModelApprise<T> {

    void changed(int index, int fromId, int toId);
    void inserted(int index, int fromId, int toId);
    void moved(int fromPosition, int toPosition, int parentId);
    void newDatas(int sourceId, T datas);
    void removed(int index, int fromId, int toId);
}
