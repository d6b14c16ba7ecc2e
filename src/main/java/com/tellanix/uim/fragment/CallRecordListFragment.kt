/*
 * Shows one list of call records in a RecyclerView. The adapter reports taps back to this
 * fragment, and the view model built around the adapter loads the chosen set of records and
 * deletes them. Which set is loaded is fixed by the boolean argument that newInstance stores.
 */
package com.tellanix.uim.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellanix.uim.BaseFragment
import com.tellanix.uim.R
import com.tellanix.uim.adapter.CallRecordAdapter
import com.tellanix.uim.getCurrentDomainId
import com.tellanix.uim.manager.realm.viewmodel.CallRecordViewModel

/**
 * One page of the call records screen: every call, or only the missed incoming ones
 * (CallRecordViewModel.fetchAll / fetchMissedIncoming). A long press deletes the record.
 */
class CallRecordListFragment : BaseFragment(), CallRecordAdapter.CallRecordListener {
    /**
     * Null until the view has been created, so a long press before then does nothing.
     */
    private var viewModel: CallRecordViewModel? = null

    override fun layoutRes(): Int = R.layout.fragment_call_record_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = CallRecordAdapter()
        adapter.setListener(this)
        val list: RecyclerView = view.findViewById(R.id.recycler_call_record)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        viewModel = CallRecordViewModel(adapter).apply {
            // Missing arguments or a missing key count as all calls; only an explicit false
            // selects the missed incoming ones.
            if (arguments?.getBoolean(ARG_ALL_CALLS, true) != false) fetchAll() else fetchMissedIncoming()
        }
    }

    override fun selectedRealmIdentifier(): String = getCurrentDomainId()

    override fun clickDetail(recordId: String) {
    }

    override fun longClickRecord(recordId: String) {
        viewModel?.delete(recordId)
    }

    companion object {
        private const val ARG_ALL_CALLS = "all_calls"

        @JvmStatic
        fun newInstance(allCalls: Boolean): CallRecordListFragment = CallRecordListFragment().apply {
            // The flag lives in the arguments so it is still there when the system recreates the
            // fragment.
            arguments = Bundle().apply { putBoolean(ARG_ALL_CALLS, allCalls) }
        }
    }
}
