/*
 * Shows voice messages in a RecyclerView, one row per message with its name and, when an alarm
 * time is stored for the message's path, a time of day. setData replaces the whole list and
 * redraws every row. A row click goes to an AdapterView-style listener with the row position, and
 * the fragment uses that position with getItem.
 */
package org.valmenix.app.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.valmenix.app.R;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.utils.PreferenceHelper;
import org.valmenix.app.utils.UiUtils;
import org.valmenix.app.utils.Utilities;

public class MessagesListAdapter extends RecyclerView.Adapter<MessagesListAdapter.ViewHolder> {
	public static final String TAG = MessagesListAdapter.class.getSimpleName();

	/**
	 * Starts empty, so getItemCount is 0 before setData. setData keeps the caller's list reference
	 * rather than a copy, and the list must not be null because getItemCount and binding use it.
	 */
	private List<VoiceMessage> mData = new ArrayList<>();

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		final View itemView = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.row_message, viewGroup, false);

		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, final int position) {
		final VoiceMessage voiceMessage = mData.get(position);
		viewHolder.mNameTxt.setText(voiceMessage.getName());

		// getAlarmTime gives -1 when nothing is stored for this path, and then the text is
		// cleared. Both branches set the text because recycled rows would otherwise keep an
		// earlier message's time. The shown time comes from the message's play time; the stored
		// value only decides whether a time is shown.
		if (PreferenceHelper.getAlarmTime(voiceMessage.getPath()) == -1) {
			viewHolder.mAlarmTxt.setText("");
		} else {
			viewHolder.mAlarmTxt.setText(Utilities.getDateStr("hh:mm aaa",
					voiceMessage.getPlayTime()));
		}

		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					// No AdapterView exists here, so parent is null and id is the clicked view's
					// id, not an item id. The position is the one captured when the row was bound.
					mItemClickListener.onItemClick(null, v, position, v.getId());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	public void setData(List<VoiceMessage> data) {
		mData = data;
		notifyDataSetChanged();
	}

	public VoiceMessage getItem(int position) {
		return mData.get(position);
	}

	private AdapterView.OnItemClickListener mItemClickListener;

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		mItemClickListener = onItemClickListener;
	}

	protected class ViewHolder extends RecyclerView.ViewHolder {

		TextView mNameTxt, mAlarmTxt;

		public ViewHolder(View itemView) {
			super(itemView);

			this.mNameTxt = UiUtils.getView(itemView, R.id.MSG_ITEM_name);
			this.mAlarmTxt = UiUtils.getView(itemView, R.id.MSG_ITEM_alarm_time);
		}
	}
}
