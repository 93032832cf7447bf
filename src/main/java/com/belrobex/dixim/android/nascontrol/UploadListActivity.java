/*
 * Shows the readable images and videos under the public DCIM folder as a grid, newest first, and
 * lets the user pick some to queue for upload. onCreate binds the upload service and asks for
 * media permission. Once granted, a background task reads MediaStore and posts thumbnail batches
 * to the UI thread, which appends them to items, the list behind the grid adapter. Tapping cells
 * and the select buttons toggle selection, and updateButtonStates keeps the controls in step. The
 * upload button asks for notification permission, hands each selected path to the service, then
 * opens UploadingListActivity and finishes.
 */
package com.belrobex.dixim.android.nascontrol;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.belrobex.dixim.android.definitions.Permissions;
import com.belrobex.dixim.android.util.OrientationUiHelper;

public class UploadListActivity extends ServiceHostActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	public static final String EXTRA_UPLOAD_URL = "upload_url";

	/**
	 * Pixel width of one grid column, read from resources in onCreate; getColumnCount and
	 * updateGridLayout both depend on it.
	 */
	private float itemWidth = 0f;
	/**
	 * Backing list of the grid adapter, changed only from UI-thread code: posted batches,
	 * selection buttons and item clicks.
	 */
	private List<ListItem> items = new ArrayList<ListItem>();
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread and may
	 * touch items and views.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Written on the UI thread by onPause and onResume, and read by the background loader;
	 * volatile so the loader sees a pause promptly.
	 */
	private volatile boolean loadPaused = false;
	private String uploadUrl = null;

	private ListView listView = null;

	/**
	 * Turns an adapter position into a child index by subtracting the first visible position; a
	 * position scrolled off screen yields null.
	 */
	private View getChildViewAt(final int index) {
		return listView.getChildAt(index - listView.getFirstVisiblePosition());
	}

	/**
	 * Truncating division: a 1080 px screen with 300 px columns gives 3.6, so 3 columns.
	 */
	private int getColumnCount() {
		return (int) (getResources().getDisplayMetrics().widthPixels / itemWidth);
	}

	/**
	 * Returns null until the service registered under IUploadService's name has bound, so callers
	 * must handle null.
	 */
	private IUploadService getUploadService() {
		IBinder ib = getServiceBinder(IUploadService.class.getName());
		if (ib == null) {
			return null;
		}

		return IUploadService.Stub.asInterface(ib);
	}

	private void loadThumbnails() {
		// Queries every image or video row in external storage, newest added first, then filters
		// by path in the loop.
		Uri uri = MediaStore.Files.getContentUri("external");
		Cursor cur = getContentResolver().query(uri, null,
				MediaStore.Files.FileColumns.MEDIA_TYPE + '='
						+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
						+ " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE
						+ '='
						+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null,
				MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

		// The loop is driven by getCount and moves the cursor by hand, so each branch must either
		// call moveToNext or close the cursor and return.
		cur.moveToFirst();
		ArrayList<ThumbnailItem> thumbs = new ArrayList<ThumbnailItem>();

		for (int i = 0; i < cur.getCount(); i++) {
			long id = cur.getLong(cur.getColumnIndex(MediaStore.Files.FileColumns._ID));
			String path = cur.getString(cur.getColumnIndex(MediaStore.Files.FileColumns.DATA));

			File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			File f = new File(path);

			// Skips rows outside DCIM or not readable, but still checks loadPaused so a pause
			// stops the scan even across skipped rows.
			if (!path.startsWith(dcim.getAbsolutePath()) || f.canRead() != true) {
				if (loadPaused) {
					cur.close();
					return;
				}
				cur.moveToNext();
				continue;
			}

			int mediaType = cur.getInt(cur.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
			Bitmap thumb = null;
			if (mediaType ==  MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
				thumb = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id,
						MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}
			else {
				thumb = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
			thumbs.add(new ThumbnailItem(path, thumb));
			// Flushes when the cursor row index is a multiple of 10. Row 0 is posted alone so the
			// grid fills at once, then kept rows are posted at rows 10, 20 and so on. Skipped rows
			// at those indices flush nothing.
			if (i % 10 == 0) {
				// A copy is posted because thumbs is cleared and reused before the runnable reads
				// it.
				addThumbnails((ArrayList<ThumbnailItem>) thumbs.clone());
				thumbs.clear();
			}

			if (loadPaused) {
				cur.close();
				return;
			}
			cur.moveToNext();
		}

		cur.close();
		// Posts whatever kept rows remain after the last multiple-of-ten flush.
		if (thumbs.size() > 0) {
			addThumbnails(thumbs);
		}
	}

	/**
	 * With an empty list, all three controls end up disabled. Otherwise the action layout and
	 * select-none need at least one selected item, and select-all needs at least one unselected
	 * item.
	 */
	private void updateButtonStates() {
		final int count = items.size();
		int selected = 0;
		for (ListItem item : items) {
			final TransferItem file = (TransferItem) item;
			if (file.isSelected()) {
				selected++;
			}
		}
		if (selected > 0) {
			findViewById(R.id.action_layout).setEnabled(true);
		}
		else {
			findViewById(R.id.action_layout).setEnabled(false);
		}
		if (count - selected > 0) {
			findViewById(R.id.select_all).setEnabled(true);
		}
		else {
			findViewById(R.id.select_all).setEnabled(false);
		}
		if (selected > 0) {
			findViewById(R.id.select_none).setEnabled(true);
		}
		else {
			findViewById(R.id.select_none).setEnabled(false);
		}
	}

	private void addThumbnails(final ArrayList<ThumbnailItem> thumbnails) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Drops a batch that arrives after onPause, matching the loader's own stop.
				if (loadPaused) {
					return;
				}
				for (ThumbnailItem thumb : thumbnails) {
					items.add(new TransferItem(thumb.path, thumb.thumbnail));
				}
				notifyGridChanged();
				updateButtonStates();
			}
		});
	}

	private void notifyGridChanged() {
		GridView gv = (GridView) findViewById(R.id.grid_folder);
		BaseAdapter adapter = (BaseAdapter) gv.getAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Example: width 1080, column width 300 and default spacing 20 give 3 columns. Then
	 * 2×20+900=940 fits, so spacing is 20 and the side padding is (1080−940)/2=70. With spacing
	 * 100 it would not fit, so spacing becomes (1080−900)/2=90 and the padding becomes 0.
	 */
	private void updateGridLayout() {
		final int width = getResources().getDisplayMetrics().widthPixels;
		final float defaultSpacing = getResources().getDimension(R.dimen.list_item_space);
		int columnCount = getColumnCount();
		float gridTotalWidth = itemWidth * columnCount;
		int spacing = 0;

		if (columnCount > 1) {
			if (defaultSpacing * (columnCount - 1) + gridTotalWidth <= width) {
				spacing = (int) defaultSpacing;
			}
			else {
				spacing = (int) ((width - gridTotalWidth) / (columnCount - 1));
			}
		}

		int padding = (int) ((width - (gridTotalWidth + spacing * (columnCount - 1))) / 2);

		GridView gv = (GridView) findViewById(R.id.grid_folder);
		gv.setNumColumns(columnCount);
		gv.setHorizontalSpacing(spacing);
		gv.setVerticalSpacing(spacing);
		gv.setPadding(padding, gv.getPaddingTop(), padding, gv.getPaddingBottom());
	}

	private void startUploads() {
		IUploadService service = getUploadService();
		if (service == null) {
			return;
		}
		int count = 0;
		// Millisecond timestamp shared by every file in this batch, so the service can group them.
		String exportId = String.valueOf((new Date()).getTime());
		// 1 for the first file added, 2 once the selected count is reached, 0 otherwise
		int batchState = 1;
		int selectedCount = 0;
		for (ListItem item : items) {
			if (((TransferItem) item).isSelected()) {
				selectedCount++;
			}
		}
		for (ListItem item : items) {
			TransferItem file = (TransferItem) item;
			if (!file.isSelected()) {
				continue;
			}

			file.setProgress(0);
			file.setState(TransferItem.TransferState.WAITING);

			try {
				// Trace for three selected files: the markers sent are 1, 0, 2. A single selected
				// file gets 2, because the last-file check overrides the initial 1.
				if (selectedCount == count + 1) {
					batchState = 2;
				}
				service.addUploadFile(uploadUrl, file.getPath(), exportId, batchState);
				batchState = 0;
				count++;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (count > 0) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getPackageName(), UploadingListActivity.class.getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	private static class ThumbnailItem {

		String path;
		Bitmap thumbnail;

		public ThumbnailItem(String path, Bitmap thumb) {
			this.path = path;
			this.thumbnail = thumb;
		}
	}

	@Override
	protected void onServicesReady() {
	}

	@Override
	protected void onServiceLost(ComponentName name) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		OrientationUiHelper.applyImmersiveMode(newConfig, this);
		updateGridLayout();
	}

	@SuppressLint("MissingInflatedId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uploadUrl = getIntent().getStringExtra(EXTRA_UPLOAD_URL);

		itemWidth = getResources().getDimension(R.dimen.grid_column_width);
		final boolean allowRotate = getResources().getBoolean(R.bool.enable_support_orientation);
		if (!allowRotate) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_upload_list);

		GridView gv = (GridView) findViewById(R.id.grid_folder);
		// The adapter holds the same items list that the loader and selection code modify, so
		// notifyGridChanged is enough to refresh it.
		ThumbnailListAdapter adapter = new ThumbnailListAdapter(this, R.layout.grid_item, items);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(this);
		gv.setOnScrollListener(this);
		updateGridLayout();

		findViewById(R.id.close_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		findViewById(R.id.select_all).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						for (ListItem item : items) {
							TransferItem file = (TransferItem) item;
							file.setSelected(true);
						}
						notifyGridChanged();
						updateButtonStates();
					}
				});

		findViewById(R.id.action_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						requestPermissions(Permissions.getNotificationPermissions(), new PermissionHelper.PermissionCallback() {
							@Override
							public void onGranted() {
								startUploads();
							}

							@Override
							public void onDenied() {
							}
						});
					}
				});

		findViewById(R.id.select_none).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						for (ListItem item : items) {
							TransferItem file = (TransferItem) item;
							file.setSelected(false);
						}
						notifyGridChanged();
						updateButtonStates();
					}
				});

		Intent sintent = new Intent(IUploadService.class.getName()).setClass(this, UploadService.class);
		registerService(IUploadService.class.getName(), sintent, false);
		// Thumbnail loading starts only once media permission is granted; a denial closes the
		// screen.
		requestPermissions(Permissions.getMediaPermissions(), new PermissionHelper.PermissionCallback() {
			@Override
			public void onGranted() {
				new LoadImagesTask().execute();
			}

			@Override
			public void onDenied() {
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// Toggles only the tapped item and rebinds just its cell instead of notifying the whole
		// grid.
		TransferItem item = (TransferItem) adapter.getItemAtPosition(pos);
		item.setSelected(!item.isSelected());

		GridView gv = (GridView) findViewById(R.id.grid_folder);
		final ItemAdapter itemAdapter = (ItemAdapter) gv.getAdapter();
		itemAdapter.bindView(pos, view, gv);
		updateButtonStates();
	}

	@Override
	protected void onPause() {
		// Raised before the superclass call so the loader and any pending batches stop as soon as
		// pausing begins.
		loadPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		loadPaused = false;
		updateButtonStates();
		super.onResume();
	}

	private class LoadImagesTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			loadThumbnails();
			return null;
		}
	}

	@Override
	protected void onResumed() {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Rebinds one row only if it is on screen and still within the adapter's range.
	 */
	protected void refreshItemView(int updatePos) {
		final TaskListAdapter adapter = (TaskListAdapter) listView.getAdapter();
		final View view = getChildViewAt(updatePos);
		if (view != null && updatePos < adapter.getCount()) {
			adapter.bindView(updatePos, view, listView);
		}
	}
}
