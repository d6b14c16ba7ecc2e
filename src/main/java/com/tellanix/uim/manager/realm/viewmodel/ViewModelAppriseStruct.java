/*
 * Pairs a main collection and a sub collection, possibly of different types. It keeps the
 * references it is given, so later changes to them show through the getters.
 */
package com.tellanix.uim.manager.realm.viewmodel;

import java.util.Collection;

public class ViewModelAppriseStruct<T, Z> {

    private Collection<T> datas;
    private Collection<Z> subDatas;

    public ViewModelAppriseStruct(Collection<T> datas, Collection<Z> subDatas) {
        this.datas = datas;
        this.subDatas = subDatas;
    }

    public Collection<T> getDatas() {
        return datas;
    }

    public Collection<Z> getSubDatas() {
        return subDatas;
    }
}
