/*
 * Shows call records in two tabs, all calls and missed incoming calls, below a spinner that picks
 * the server domain. A ServerDomainViewModel held in a store owned by this fragment fills the
 * spinner adapter. Its changed callback and onResume both move the spinner back to the first
 * entry. Choosing a different domain asks the view model to select it and, once that succeeds,
 * schedules a fetch for that domain. The delete menu action asks for confirmation and then deletes
 * records from the realm of the current domain.
 */
package com.tellanix.uim.fragment

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.viewpager.widget.ViewPager
import com.tellanix.uim.BaseFragment
import com.tellanix.uim.R
import com.tellanix.uim.ResourceIds
import com.tellanix.uim.adapter.DomainSpinnerAdapter
import com.tellanix.uim.adapter.TabPagerAdapter
import com.tellanix.uim.getCurrentDomainId
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.manager.realm.viewmodel.ServerDomainViewModel
import com.tellanix.uim.manager.realm.viewmodel.ViewModelListener
import com.tellanix.uim.utils.DialogManager
import com.tellanix.uim.work.WorkScheduler
import com.google.android.material.tabs.TabLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.OnSuccessListener

class CallRecordFragment : BaseFragment() {
    private var fragmentAdapter: TabPagerAdapter? = null
    /**
     * It is lazy so that it is first created inside the view model factory in onCreate, and the
     * same instance is later attached to the spinner.
     */
    private val spinnerAdapter: DomainSpinnerAdapter by lazy {
        DomainSpinnerAdapter()
    }
    private var serverDomainViewModel: ServerDomainViewModel? = null
    /**
     * The store belongs to this fragment rather than the activity, so the view model lives only as
     * long as the fragment and is cleared in onDestroy.
     */
    private val serverDomainViewModelStore = ViewModelStore()

    override fun layoutRes(): Int {
        return R.layout.fragment_callrecord
    }

    override fun configureActionBar() {
        super.configureActionBar()
        toolbar = viewFragment.findViewById<View>(R.id.toolbar) as Toolbar
        toolbar!!.title = ""
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory ignores modelClass and always builds a ServerDomainViewModel around the
        // spinner adapter; get creates it only when the store holds none yet.
        serverDomainViewModel = ViewModelProvider(serverDomainViewModelStore, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ServerDomainViewModel(spinnerAdapter) as T
            }
        }).get(ServerDomainViewModel::class.java).also {
            it.observe()
        }
        serverDomainViewModel?.setListener(object : ViewModelListener {
            override fun changed() {
                // The spinner moves to position 0 only when fetchSelected returns a value and the
                // view still exists.
                serverDomainViewModel?.fetchSelected()?.also {
                    this@CallRecordFragment.view?.findViewById<AppCompatSpinner>(ResourceIds.view_spinner)?.setSelection(0)
                }
            }

            override fun emptied() {
            }
        })
        // The pages are child fragments: tab 0 is newInstance(true) under the all-calls title, and
        // tab 1 is newInstance(false) under the missed-incoming title.
        fragmentAdapter = TabPagerAdapter(childFragmentManager).apply {
            addFragment(resources.getString(R.string.text_all_call), CallRecordListFragment.newInstance(true))
            addFragment(resources.getString(R.string.text_miss_incomming_call), CallRecordListFragment.newInstance(false))
        }
    }

    override fun onDestroy() {
        // Clearing the store before super.onDestroy releases the view model together with this
        // fragment.
        serverDomainViewModelStore.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.action_bar_call_record, menu)
        // This calls the base configureActionBar and skips this class's override, which sets the
        // toolbar as the support action bar.
        super.configureActionBar()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_delete -> {
                clickDelete()
                return true
            }

            else -> return false
        }
    }

    // LifeCycle
    override fun onResume() {
        super.onResume()
        // With an empty adapter there is no position 0, so the selection is skipped.
        if (spinnerAdapter.count > 0) {
            requireView().findViewById<AppCompatSpinner>(ResourceIds.view_spinner)?.setSelection(0)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatSpinner>(ResourceIds.view_spinner).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (activity as? Activity)?.also {
                    spinnerAdapter.getItem(position).also { item ->

                        if (getCurrentDomainId() == item.id) {
                            return
                        }

                        // The fetch is queued only after setSelected succeeds. The listener is
                        // bound to the activity, so Play Services drops it when that activity
                        // stops.
                        serverDomainViewModel?.setSelected(item.id)?.addOnSuccessListener(it, object : OnSuccessListener<Void> {
                            override fun onSuccess(result: Void?) {
                                WorkScheduler.enqueueFetchDialog(item.id, true)
                            }
                        })
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })
        requireView().findViewById<AppCompatSpinner>(ResourceIds.view_spinner).setAdapter(spinnerAdapter)

        // Tabs and pager are linked both ways: swiping a page moves the tab indicator, and tapping
        // a tab moves the pager.
        requireView().findViewById<ViewPager>(ResourceIds.view_viewpager).setAdapter(fragmentAdapter)
        requireView().findViewById<TabLayout>(ResourceIds.tablayout).setupWithViewPager(requireView().findViewById(ResourceIds.view_viewpager))
        requireView().findViewById<ViewPager>(ResourceIds.view_viewpager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(requireView().findViewById<TabLayout>(ResourceIds.tablayout)))
        requireView().findViewById<TabLayout>(ResourceIds.tablayout).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(requireView().findViewById(ResourceIds.view_viewpager)))
    }

    private fun clickDelete() {
        DialogManager.getInstance().showDeleteCallRecordDialog(activity, object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                // Any action other than the negative button goes on to delete.
                if (which === DialogAction.NEGATIVE) {
                    return
                }
                // The realm is looked up when the button is pressed, so it follows the domain that
                // is current at that moment.
                val realm = RealmManager.getRealm(getCurrentDomainId())
                realm.deleteRecords(null)
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(): CallRecordFragment {
            return CallRecordFragment()
        }
    }
}
