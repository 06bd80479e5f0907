package com.zenmevia.android.tablet.fragment;

public abstract class SearchListFragment extends ConversationListFragment {
}
