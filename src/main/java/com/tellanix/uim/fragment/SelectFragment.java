/*
 * Shows one selectable list, either of contacts or of chat rooms, inside the tab picker and
 * exposes the adapter's items to it. newInstance packs the list, a mode and an optional realm id
 * into the arguments, and onCreate reads the realm id back. onCreateView fills the RecyclerView
 * with the adapter that matches the mode and shows the connection state. onViewCreated then shows
 * or hides the empty prompt based on the adapter's item count.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.BaseContactAdapter;
import com.tellanix.uim.adapter.ContactSelectAdapter;
import com.tellanix.uim.adapter.RoomSelectAdapter;
import com.tellanix.uim.call.model.ConnectionState;

import java.util.ArrayList;

public class SelectFragment extends BaseFragment {

    RecyclerView recyclerView;
    TextView networkStatus;
    TextView emptyPrompt;

    private BaseContactAdapter adapter;
    private String realmIdentifier;
    /**
     * SelecTabFragment passes 0 or 1; any value other than 0 is treated as chat rooms.
     */
    final int MODE_FRIENDS = 0;
    final int MODE_CHATROOM = 1;

    public static SelectFragment newInstance(ArrayList list, int mode, String realmIdentifier) {

        Bundle args = new Bundle();
        args.putSerializable("list", list);
        args.putInt("list_mode", mode);
        if (!TextUtils.isEmpty(realmIdentifier)) {
            args.putString("user_selected_realm_identifier", realmIdentifier);
        }
        SelectFragment fragment = new SelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_contact_list;
    }

    @Override
    protected String selectedRealmIdentifier() {
        return ExtensionsKt.getCurrentDomainId();
    }

    private void setupList() {
        // Mode 0 expects the list to hold Long user ids and any other mode String room ids; the
        // casts are unchecked, so the element type is not verified here.
        if (getArguments().getInt("list_mode") == MODE_FRIENDS) {
            adapter = new ContactSelectAdapter((ArrayList<Long>) getArguments().getSerializable("list"), realmIdentifier);
        } else {
            adapter = new RoomSelectAdapter((ArrayList<String>) getArguments().getSerializable("list"), realmIdentifier);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void didChangedConnectionState(ConnectionState connectionState) {
        super.didChangedConnectionState(connectionState);
        // Posts to the main thread so that the status label is only touched there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshConnectState(connectionState, networkStatus);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // setupList needs recyclerView, so it runs only after super.onCreateView has returned the
        // view.
        setupList();

        refreshConnectState(networkStatus);
        return view;
    }

    public ArrayList getSelectedIDs() {
        // Returns whatever the adapter's getItems gives, and SelecTabFragment adds that into its
        // selection lists.
        return adapter.getItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (emptyPrompt != null) {
            // Example: an empty list argument gives an item count of 0, so the prompt shows; one
            // or more items hide it.
            emptyPrompt.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            realmIdentifier = getArguments().getString("user_selected_realm_identifier");
        }
    }

}
