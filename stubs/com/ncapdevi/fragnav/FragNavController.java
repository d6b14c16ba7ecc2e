/*
 * Stand-in for FragNav's FragNavController (com.ncapdevi.fragnav), which no package registry serves. Only the
 * members the app calls: one stack of fragments per tab in a container of the FragmentManager. The top of the
 * selected tab's stack is attached; every other fragment stays added but detached, so switching back to a tab
 * shows the fragment that was on top of it. The stacks are kept by fragment tag across saved state.
 */
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class FragNavController {
    private static final String KEY_TAB = "fragnav:tab";
    private static final String KEY_COUNTER = "fragnav:counter";
    private static final String KEY_STACK = "fragnav:stack:";

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final RootFragmentListener rootFragmentListener;
    private final TransactionListener transactionListener;
    private final List<List<String>> stacks = new ArrayList<>();
    private int selectedTab;
    private int tagCounter;

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    public enum TransactionType {
        PUSH,
        POP,
        REPLACE
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    public static class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private RootFragmentListener rootFragmentListener;
        private int numberOfTabs;
        private TransactionListener transactionListener;

        Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder rootFragmentListener(RootFragmentListener listener, int numberOfTabs) {
            this.rootFragmentListener = listener;
            this.numberOfTabs = numberOfTabs;
            return this;
        }

        public Builder transactionListener(TransactionListener listener) {
            this.transactionListener = listener;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }

    private FragNavController(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        rootFragmentListener = builder.rootFragmentListener;
        transactionListener = builder.transactionListener;
        for (int i = 0; i < builder.numberOfTabs; i++) {
            stacks.add(new ArrayList<>());
        }
        if (!restore(builder.savedInstanceState) && !stacks.isEmpty()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(containerId, rootOf(selectedTab), top(selectedTab));
            commit(transaction);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TAB, selectedTab);
        outState.putInt(KEY_COUNTER, tagCounter);
        for (int i = 0; i < stacks.size(); i++) {
            outState.putStringArrayList(KEY_STACK + i, new ArrayList<>(stacks.get(i)));
        }
    }

    public void switchTab(int index) {
        // An index that is negative or not below the number of tabs is ignored here; FragNav's
        // switchTab throws IndexOutOfBoundsException when the index is not below the number of
        // tabs.
        if (index == selectedTab || index < 0 || index >= stacks.size()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        detachCurrent(transaction);
        selectedTab = index;
        Fragment shown;
        if (stacks.get(index).isEmpty()) {
            shown = rootOf(index);
            transaction.add(containerId, shown, top(index));
        } else {
            shown = fragmentManager.findFragmentByTag(top(index));
            transaction.attach(shown);
        }
        commit(transaction);
        if (transactionListener != null) {
            transactionListener.onTabTransaction(shown, index);
        }
    }

    public void pushFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        detachCurrent(transaction);
        transaction.add(containerId, fragment, pushTag());
        commit(transaction);
        notifyTransaction(fragment, TransactionType.PUSH);
    }

    public void popFragment() {
        // At the root, this stub returns without any change or listener call; FragNav's
        // popFragment throws UnsupportedOperationException there and points to replaceFragment
        // instead.
        if (isRootFragment()) {
            return;
        }
        List<String> stack = stacks.get(selectedTab);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment popped = fragmentManager.findFragmentByTag(stack.remove(stack.size() - 1));
        if (popped != null) {
            transaction.remove(popped);
        }
        Fragment shown = fragmentManager.findFragmentByTag(top(selectedTab));
        if (shown != null) {
            transaction.attach(shown);
        }
        commit(transaction);
        notifyTransaction(shown, TransactionType.POP);
    }

    public void replaceFragment(Fragment fragment) {
        List<String> stack = stacks.get(selectedTab);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!stack.isEmpty()) {
            Fragment replaced = fragmentManager.findFragmentByTag(stack.remove(stack.size() - 1));
            if (replaced != null) {
                transaction.remove(replaced);
            }
        }
        transaction.add(containerId, fragment, pushTag());
        commit(transaction);
        notifyTransaction(fragment, TransactionType.REPLACE);
    }

    /** Pops the selected tab down to its root fragment. */
    public void clearStack() {
        List<String> stack = stacks.get(selectedTab);
        if (stack.size() <= 1) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        while (stack.size() > 1) {
            Fragment popped = fragmentManager.findFragmentByTag(stack.remove(stack.size() - 1));
            if (popped != null) {
                transaction.remove(popped);
            }
        }
        Fragment root = fragmentManager.findFragmentByTag(top(selectedTab));
        if (root != null) {
            transaction.attach(root);
        }
        commit(transaction);
        notifyTransaction(root, TransactionType.POP);
    }

    public Fragment getCurrentFrag() {
        if (stacks.isEmpty() || stacks.get(selectedTab).isEmpty()) {
            return null;
        }
        return fragmentManager.findFragmentByTag(top(selectedTab));
    }

    public boolean isRootFragment() {
        return stacks.isEmpty() || stacks.get(selectedTab).size() <= 1;
    }

    private boolean restore(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_TAB)) {
            return false;
        }
        for (int i = 0; i < stacks.size(); i++) {
            List<String> saved = savedInstanceState.getStringArrayList(KEY_STACK + i);
            if (saved != null) {
                stacks.get(i).addAll(saved);
            }
        }
        selectedTab = savedInstanceState.getInt(KEY_TAB);
        tagCounter = savedInstanceState.getInt(KEY_COUNTER);
        return selectedTab < stacks.size() && !stacks.get(selectedTab).isEmpty();
    }

    private Fragment rootOf(int index) {
        Fragment root = rootFragmentListener.getRootFragment(index);
        stacks.get(index).add(newTag(index));
        return root;
    }

    private String pushTag() {
        String tag = newTag(selectedTab);
        stacks.get(selectedTab).add(tag);
        return tag;
    }

    private String newTag(int index) {
        return "fragnav:" + index + ":" + (tagCounter++);
    }

    private String top(int index) {
        List<String> stack = stacks.get(index);
        return stack.get(stack.size() - 1);
    }

    private void detachCurrent(FragmentTransaction transaction) {
        Fragment current = getCurrentFrag();
        if (current != null) {
            transaction.detach(current);
        }
    }

    private void commit(FragmentTransaction transaction) {
        transaction.commit();
        fragmentManager.executePendingTransactions();
    }

    private void notifyTransaction(Fragment fragment, TransactionType type) {
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(fragment, type);
        }
    }
}
