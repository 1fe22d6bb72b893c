/*
 * Loads every stored voice message when the view is created and shows them in a vertical list, or
 * shows a placeholder view when there are none. onViewCreated runs initObjects, bindListeners and
 * getFilesList in that order, because the views and adapter must exist before data is loaded into
 * them. The fragment itself is the adapter's click listener, and tapping a row opens MusicActivity
 * with that message.
 */
package org.valmenix.app.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import org.valmenix.app.R;
import org.valmenix.app.db.CupboardHelper;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.ui.activities.MusicActivity;
import org.valmenix.app.ui.adapters.MessagesListAdapter;
import org.valmenix.app.utils.UiUtils;

public class MessagesListFragment extends Fragment
		implements AdapterView.OnItemClickListener {
	public static final String TAG = MessagesListFragment.class.getSimpleName();

	private View mNoDataView;
	private RecyclerView mRecyclerView;
	private MessagesListAdapter mAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_messages, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initObjects(view);
		bindListeners(view);
		getFilesList();
	}

	protected void initObjects(View root) {
		mNoDataView = UiUtils.getView(root, R.id.MESSAGES_no_data);

		mRecyclerView = UiUtils.getView(root, R.id.MESSAGES_recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(layoutManager);

		// An adapter built for an earlier view of this fragment instance is reused and attached to
		// the newly inflated RecyclerView.
		if (mAdapter == null) {
			mAdapter = new MessagesListAdapter();
		}
		mAdapter.setOnItemClickListener(this);
		mRecyclerView.setAdapter(mAdapter);
	}

	/**
	 * Empty hook that runs after initObjects, so a subclass can attach listeners to views that
	 * already exist.
	 */
	protected void bindListeners(View root) {
	}

	private void getFilesList() {
		// Reads from the database on the thread that calls onViewCreated. The placeholder check
		// below needs a non-null list.
		List<VoiceMessage> voiceMessages = CupboardHelper.getAll(VoiceMessage.class);
		mAdapter.setData(voiceMessages);

		// update no data view visibility
		mNoDataView.setVisibility(voiceMessages.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MusicActivity.start(getActivity(), mAdapter.getItem(position));
	}
}
