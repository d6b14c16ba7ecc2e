/*
 * Lists the configured server accounts, opens one for editing, adds a new one and toggles an
 * account's active state from the list. onCreate builds the list adapter and passes it to a
 * ServerDomainViewModel made by a custom factory in a private ViewModelStore, which onDestroy
 * clears. Row clicks and the add action both push AccountEditingFragment and hide the bottom bar;
 * the switch stores the new state and may reset the chat connection.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.DomainListAdapter;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.viewmodel.ServerDomainViewModel;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ChatConnector;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class AccountSettingFragment extends BaseFragment {
    static final String TAG = "AccountSetting";

    private Handler mHandler;
    private DomainListAdapter serverDomainAdapter;
    private ServerDomainViewModel serverDomainViewModel;
    /**
     * A store owned by this fragment rather than the activity's or fragment's default, so the
     * ViewModel lives until onDestroy clears it.
     */
    private final ViewModelStore serverDomainViewModelStore = new ViewModelStore();

    RecyclerView recyclerView;

    @Override
    protected int layoutRes() {
        return R.layout.fragment_account_setting;
    }

    public static AccountSettingFragment newInstance() {
        return new AccountSettingFragment();
    }
    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = this.viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mHandler = new Handler();
        this.serverDomainAdapter = new DomainListAdapter();
        this.serverDomainAdapter.setListener(new DomainListAdapter.DomainActionListener() {
            @Override
            public void onClickDomain(String realmIdentifier) {
                showAccountEditing(realmIdentifier);
            }

            @Override
            public void onSwitchDomainActive(String realmIdentifier, boolean active) {
                // After the flag is stored, the chain fails and stops if the selected domain is
                // already connected; otherwise the current chat session is disconnected and, only
                // if that succeeds, reconnected.
                serverDomainViewModel.setActive(realmIdentifier, active).continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                        if(checkSelectedIsLogged()) {
                            throw new Exception();
                        }
                        return QuickbloxManagerBase.getOrCreate().disconnect();
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ChatConnector.connect();
                    }
                });
            }
        });

        // A custom factory is needed because this ViewModel takes the adapter as a constructor
        // argument, which the default factory cannot supply.
        ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                //noinspection unchecked
                return (T) new ServerDomainViewModel(serverDomainAdapter);
            }
        };
        this.serverDomainViewModel = new ViewModelProvider(this.serverDomainViewModelStore, factory).get(ServerDomainViewModel.class);
        this.serverDomainViewModel.observe(true);
    }

    @Override
    public void onDestroy() {
        // Clearing the store calls onCleared on its ViewModel.
        this.serverDomainViewModelStore.clear();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_account_setting, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add: {
                // A null identifier opens the editor in add mode, as newInstance leaves its
                // arguments empty.
                showAccountEditing(null);
            }   return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter created in onCreate is attached here; the ViewModel built with it supplies
        // the list.
        this.recyclerView.setAdapter(this.serverDomainAdapter);
    }

    private boolean checkSelectedIsLogged() {
        ServerDomain selectedServerDomain = this.serverDomainViewModel.fetchSelected();
        if (selectedServerDomain == null) {
            return false;
        }
        return QuickbloxManagerBase.isConnectedTo(selectedServerDomain.getId());
    }

    private void showAccountEditing(String realmIdentifier) {
        // The editor is pushed on the navigation stack and the bottom bar set to View.GONE.
        this.mFragmentNavigation.pushFragment(AccountEditingFragment.newInstance(realmIdentifier));
        this.mFragmentNavigation.showBottomBar(View.GONE);
    }
}
