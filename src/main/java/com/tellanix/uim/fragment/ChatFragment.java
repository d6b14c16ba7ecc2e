package com.tellanix.uim.fragment;

/**
 * The chat list tab; its behaviour comes from BaseChatFragment.
 */
public class ChatFragment extends BaseChatFragment {
}
