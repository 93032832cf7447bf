/*
 * Adapter built on ItemAdapter that inflates the layout id passed in and, for each item, shows its
 * bitmap or a fallback drawable together with a selection mark.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.List;

public class ThumbnailListAdapter extends ItemAdapter {

	private final int layoutId;
	private final LayoutInflater inflater;

	public ThumbnailListAdapter(Context context, int viewId, List<? extends ListItem> items) {
		super(context, items);
		this.layoutId = viewId;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected View createView(ViewGroup parent) {
		View view = inflater.inflate(layoutId, parent, false);
		return view;
	}

	@Override
	protected void bindItem(View view, ListItem item, int position) {
		ImageView imageView = (ImageView)view.findViewById(R.id.item_image);
		ImageView checkView = (ImageView)view.findViewById(R.id.item_check);

		// Thumbnails fill the view by cropping while icons are fitted whole; without a bitmap, the
		// drawable id from getViewType() is shown fitted.
		if (item.getIcon() != null) {
			imageView.setScaleType(item.getImageKind() == ListItem.ImageKind.THUMBNAIL ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
			imageView.setImageBitmap(item.getIcon());
		}
		else {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageResource(item.getViewType());
		}

		// Selected items show the drawable returned by getLayoutId(); resource 0 clears the check
		// image, which matters when views are recycled.
		if (item.isSelected())
			checkView.setImageResource(item.getLayoutId());
		else
			checkView.setImageResource(0);
	}
}
