/*
 * List adapter that shows transfer rows, each with a title, status text and a 0–100 progress bar.
 * getView inflates task_list_item when no recycled view is given and binds it only for in-range
 * positions; populateView picks the status from the item's error flag and transfer state. Items
 * are cast to TransferItem, so the list must hold only those.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class TaskListAdapter extends BaseAdapter {
	List<ListItem> items;
	private Context context;
	private final LayoutInflater inflater;

	public TaskListAdapter(Context context, List<ListItem> items) {
		this.items = items;
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Checks run in order: above 1000 is an application error, 4xx a client error, 598 a timeout
	 * (tested before the 5xx rule), other 5xx a server error, and anything else, such as 0, 302 or
	 * exactly 1000, falls to other.
	 */
	private String getStatusText(Context context, int code) {
		if (code > 1000) {
			return context.getString(R.string.error_application);
		}

		if (code / 100 == 4) {
			return context.getString(R.string.error_client);
		}

		if (code == 598) {
			return context.getString(R.string.error_timeout);
		}

		if (code / 100 == 5) {
			return context.getString(R.string.error_server);
		}
		return context.getString(R.string.error_other);
	}

	protected View createView(ViewGroup parent) {
		View view = inflater.inflate(R.layout.task_list_item, parent, false);
		return view;
	}

	@Override
	public ListItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Changes the item only; the row repaints the next time the list binds it, for example after
	 * notifyDataSetChanged.
	 */
	public void updateProgress(int position, int progress) {
		TransferItem ti = (TransferItem)getItem(position);
		ti.setProgress(progress);
	}

	public final void bindView(int position, View view, ViewGroup parent) {
		TransferItem item = (TransferItem)getItem(position);

		if (item != null && view != null && parent != null)
			populateView(view, item, position);
	}

	protected void populateView(View view, TransferItem item, int position) {
		TextView titleText = (TextView)view.findViewById(R.id.task_title);
		TextView statusText = (TextView)view.findViewById(R.id.task_status);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.task_progress);

		titleText.setText(item.getTitle());
		progressBar.setMax(100);

		// An error takes priority over the state and shows the category text followed by the code,
		// as in "(503)", with an empty bar; the final branch covers RUNNING and uses the stored
		// percentage.
		if (item.isErrored()) {
			statusText.setText(getStatusText(this.context, item.getErrorCode()) + "(" + item.getErrorCode() + ")");
			progressBar.setProgress(0);
		} else if (item.getState() == TransferItem.TransferState.CANCELED) {
			statusText.setText(R.string.status_canceled);
			progressBar.setProgress(0);
		} else if (item.getState() == TransferItem.TransferState.SUCCEEDED) {
			statusText.setText(R.string.status_succeeded);
			progressBar.setProgress(100);
		} else if (item.getState() == TransferItem.TransferState.WAITING) {
			statusText.setText(R.string.status_waiting);
			progressBar.setProgress(0);
		} else if (item.getState() == TransferItem.TransferState.CANCELED) {
			statusText.setText(R.string.status_canceled);
			progressBar.setProgress(0);
		} else {
			statusText.setText(item.getProgress() + "%");
			progressBar.setProgress(item.getProgress());
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = createView(parent);
		}

		if (position >= 0 && position < getCount())
			bindView(position, view, parent);

		return view;
	}
}
