/*
 * Shows the progress of the upload queue held by a bound upload service and lets the user cancel
 * it or close the screen. onCreate sets up the list, the cancel button and the service
 * registration. Once onServicesReady runs, the item list is rebuilt from the service, items up to
 * the current index are synced once, and refreshTask then polls every second. The list, the
 * polling task and the back key share uploadItems, lastIndex and completionShown. finish stops
 * polling and clears the service's queue and notifications when nothing is running.
 */
package com.belrobex.dixim.android.nascontrol;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.nascontrol.util.AlertDialogFragment;
import com.belrobex.dixim.android.util.ActivityRunnable;
import com.belrobex.dixim.android.util.OrientationUiHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadingListActivity extends ServiceHostActivity
{

  public static final String    UPLOAD_LIST                      = "upload_list";

  private Runnable              refreshTask;
  /**
   * The TaskListAdapter from onCreate reads this same list, so refreshUploadList clears and
   * refills it in place rather than replacing it. Every entry is a TransferItem, which
   * applyItemState relies on when it casts.
   */
  private List<ListItem>        uploadItems                      = new ArrayList<ListItem>();
  /**
   * Highest queue index whose state has been applied. Polling resumes here, so earlier finished
   * items are not read again.
   */
  private int                   lastIndex                        = 0;

  /**
   * Lets the poller switch the buttons to close only once.
   */
  private boolean               completionShown                  = false;

  /**
   * When complete, both labels become close and the cancel button is rebound to finish. When not
   * complete, only the labels change and the cancel button keeps its current listener. The small
   * end button gets only a new label in both cases.
   */
  private void updateActionButtons(boolean isComplete)
  {
    if (isComplete == true)
    {
      ((TextView) findViewById(R.id.text_cancel_button))
          .setText(R.string.close);
      ((TextView) findViewById(R.id.text_end_button_small))
          .setText(R.string.close);

      findViewById(R.id.text_cancel_button).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
              finish();
            }
          });
    } else
    {
      ((TextView) findViewById(R.id.text_cancel_button))
          .setText(R.string.cancel);
      ((TextView) findViewById(R.id.text_end_button_small))
          .setText(R.string.cancel);
    }
  }

  /**
   * Maps an adapter position to its on-screen row. Example: with row 3 first visible, position 5
   * gives child 2. Rows above the first visible one give null, and ViewGroup.getChildAt also gives
   * null past the last visible child.
   */
  private View getListItemView(int position)
  {
    ListView listView = (ListView) findViewById(R.id.upload_list);

    int firstListItemPosition = listView.getFirstVisiblePosition();
    if (position < firstListItemPosition)
    {
      return null;
    } else
    {
      final int childIndex = position - firstListItemPosition;

      return listView.getChildAt(childIndex);
    }
  }

  private IUploadService getUploadService()
  {
    // Null until the service registered in onCreate is bound.
    IBinder binder = getServiceBinder(IUploadService.class.getName());
    if (binder == null) return null;
    IUploadService uploadService = IUploadService.Stub.asInterface(binder);

    return uploadService;
  }

  private void showCancelDialog(final FragmentActivity activity)
  {
    CancelConfirmDialog dialog = new CancelConfirmDialog();
    dialog.setConfirmAction(new ActivityRunnable(activity)
    {

      @Override
      protected void onActivityReady()
      {
        IUploadService service = getUploadService();

        try
        {
          // Polling stops before the cancel so that no refresh reads the queue while it is being
          // torn down.
          getHandler().removeCallbacks(refreshTask);
          if (service.isRunning())
          {
            service.cancel();
          }
          Toast.makeText(UploadingListActivity.this, R.string.upload_aborted,
              Toast.LENGTH_LONG).show();

        } catch (RemoteException e)
        {
          e.printStackTrace();
        }
        finish();
      }
    });
    dialog.show(activity.getSupportFragmentManager(),
        CancelConfirmDialog.class.getName());
  }

  /**
   * Public and static so the fragment manager can recreate it. Texts are reloaded from resources
   * each time the dialog is built.
   */
  public static class CancelConfirmDialog extends AlertDialogFragment
  {

    public void setConfirmAction(Runnable action)
    {
      this.positiveRunnable = action;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      this.negativeText = getString(R.string.dialog_negative);
      this.positiveText = getString(R.string.dialog_positive);
      this.title = getString(R.string.dialog_title);
      this.message = getString(R.string.upload_cancel_confirm);
      this.iconResId = R.drawable.ic_alert;

      return super.onCreateDialog(savedInstanceState);
    }

  }

  /**
   * Copies one service status onto the matching row item, then redraws only that row. RUNNING
   * progress is bytesDone*100/total, for example 512 of 2048 bytes gives 25. A zero total gives 0
   * instead of dividing by zero. WAITING keeps the old progress. Any other status leaves the item
   * unchanged, but the row is still redrawn.
   */
  private void applyItemState(TransferInfo info, int position)
  {
    TransferItem item = (TransferItem) uploadItems.get(position);

    if (info.getStatus() == TransferInfo.TaskStatus.ERRORED)
    {
      item.setState(TransferItem.TransferState.ERRORED);
      item.setErrorCode(info.getErrorCode());
      item.setProgress(0);
    } else if (info.getStatus() == TransferInfo.TaskStatus.WAITING)
    {
      item.setState(TransferItem.TransferState.WAITING);
    } else if (info.getStatus() == TransferInfo.TaskStatus.CANCELED)
    {
      item.setState(TransferItem.TransferState.CANCELED);
      item.setProgress(0);
    } else if (info.getStatus() == TransferInfo.TaskStatus.RUNNING)
    {
      item.setState(TransferItem.TransferState.RUNNING);
      if (info.getTotalBytes() != 0)
        item.setProgress((int) (info.getBytesDone() * 100 / info
            .getTotalBytes()));
      else
        item.setProgress(0);
    } else if (info.getStatus() == TransferInfo.TaskStatus.SUCCEEDED)
    {
      item.setState(TransferItem.TransferState.SUCCEEDED);
      item.setProgress(100);
    }

    refreshRow(position);
  }

  private void refreshUploadList() throws RemoteException
  {
    uploadItems.clear();

    IUploadService service = getUploadService();

    int itemCount = service.getUploadCount();
    for (int i = 0; i < itemCount; ++i)
    {

      TransferInfo info = service.getListItem(i);

      // Only the remote path is taken here. States and progress stay unset until applyItemState
      // runs for that index.
      uploadItems.add(new TransferItem(info.getRemotePath(), null));
    }

    BaseAdapter adapter = (BaseAdapter) ((ListView) findViewById(R.id.upload_list))
        .getAdapter();
    adapter.notifyDataSetChanged();
  }

  @Override
  protected void onResumed()
  {
  }

  /**
   * Rebinds one visible row in place, which is cheaper than notifyDataSetChanged. It does nothing
   * if the row is scrolled off or the position is past the adapter's count.
   */
  private void refreshRow(int position)
  {
    ListView listView = (ListView) findViewById(R.id.upload_list);
    TaskListAdapter adapter = (TaskListAdapter) ((ListView) findViewById(R.id.upload_list))
        .getAdapter();

    View listItem;

    listItem = getListItemView(position);
    if (listItem != null)
    {
      if (position < adapter.getCount())
      {
        adapter.bindView(position, listItem, listView);
      }
    }
  }

  @Override
  protected void onServicesReady()
  {
    try
    {
      refreshUploadList();
    } catch (RemoteException e)
    {
      e.printStackTrace();
    }
    BaseAdapter adapter = (BaseAdapter) ((ListView) findViewById(R.id.upload_list))
        .getAdapter();
    adapter.notifyDataSetChanged();

    final IUploadService service = getUploadService();

    // Posted once to sync every item up to the current one. Example: current index 2 applies items
    // 0, 1 and 2 and leaves lastIndex at 2. Buttons show close unless the service reports it is
    // running.
    getHandler().post(new Runnable()
    {

      @Override
      public void run()
      {
        try
        {
          TransferInfo info = null;
          if (service.getUploadCount() > 0)
          {
            int currentIndex = service.getCurrent();
            for (int i = 0; i <= currentIndex; ++i)
            {
              info = service.getListItem(i);

              applyItemState(info, i);
              lastIndex = i;
            }

            if (service.isRunning() == false)
            {
              updateActionButtons(true);
            } else
            {
              updateActionButtons(false);
            }
          } else
          {
            updateActionButtons(true);
          }
        } catch (RemoteException e)
        {
          e.printStackTrace();
        }
      }
    });

    refreshTask = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // This early return skips the reschedule at the end, so an empty queue ends polling for
          // good.
          if (service.getUploadCount() == 0)
          {
            updateActionButtons(true);
            return;
          }

          TransferInfo newInfo = null;
          // Clamps lastIndex after the queue shrinks. Example: count 3 with lastIndex 5 gives 2.
          if (lastIndex >= service.getUploadCount())
            lastIndex = service.getUploadCount() - 1;
          int currentIndex = service.getCurrent();

          // When the service has moved on, items lastIndex through current are re-read, so items
          // that finished between polls get their final state. Example: lastIndex 1 and current 3
          // apply items 1, 2 and 3. If current is below lastIndex, the loop body does not run.
          if (currentIndex != lastIndex)
          {
            for (int i = lastIndex; i <= currentIndex; ++i)
            {
              newInfo = service.getListItem(i);

              applyItemState(newInfo, i);
              lastIndex = i;
            }
          } else
          {
            // With no move, only the current item's progress is refreshed.
            newInfo = service.getListItem(lastIndex);
            applyItemState(newInfo, lastIndex);
          }

          // switch to the close button once the last item has finished
          if (completionShown == false
              && lastIndex == service.getUploadCount() - 1
              && (service.getListItem(lastIndex).getStatus() == TransferInfo.TaskStatus.ERRORED || service
                  .getListItem(lastIndex).getStatus() == TransferInfo.TaskStatus.SUCCEEDED))
          {
            completionShown = true;
            updateActionButtons(true);
          }
        } catch (RemoteException e)
        {
          e.printStackTrace();
        }

        // The reschedule also follows a RemoteException. Only removeCallbacks or the empty-queue
        // return stops it.
        getHandler().postDelayed(refreshTask, 1000);
      }
    };
    getHandler().post(refreshTask);
  }

  @Override
  protected void onServiceLost(ComponentName name)
  {
  }

  @Override
  public void finish()
  {
    getHandler().removeCallbacks(refreshTask);

    IUploadService service = getUploadService();
    try
    {
      // The queue is cleared only when idle, so closing while uploads run leaves them in the
      // service.
      if (service != null && service.isRunning() == false)
      {
        service.clear();
        service.endNotification();
        service.endErrorNotification();
      }
    } catch (RemoteException e)
    {
      e.printStackTrace();
    }

    super.finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    OrientationUiHelper.applyImmersiveMode(newConfig, this);
  }

  @SuppressLint("MissingInflatedId")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (getResources().getBoolean(R.bool.allow_rotation) == false)
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Android requires window features to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_uploading_list);

    ((ListView) findViewById(R.id.upload_list)).setAdapter(new TaskListAdapter(
        this, uploadItems));
    completionShown = false;
    findViewById(R.id.text_cancel_button).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v)
          {
            IUploadService service = getUploadService();
            if (service == null)
            {
              return;
            }

            try
            {
              // Polling stops first. Then, after the cancel, every item is re-read so the rows
              // show their final states. updateActionButtons(true) also rebinds this button to
              // finish, so a second tap closes the screen.
              getHandler().removeCallbacks(refreshTask);

              service.cancel();

              Toast.makeText(UploadingListActivity.this,
                  R.string.upload_canceled, Toast.LENGTH_LONG)
                  .show();

              updateActionButtons(true);

              for (int i = 0; i < service.getUploadCount(); ++i)
              {
                TransferInfo info = service.getListItem(i);
                applyItemState(info, i);
              }
            } catch (RemoteException e)
            {
              e.printStackTrace();
            }
            BaseAdapter adapter = (BaseAdapter) ((ListView) findViewById(R.id.upload_list))
                .getAdapter();
            adapter.notifyDataSetChanged();
          }
        });

    // Registers the upload service under the interface name that getUploadService later looks up.
    Intent intent = new Intent(IUploadService.class.getName())
        .setClass(UploadingListActivity.this, UploadService.class);
    registerService(IUploadService.class.getName(), intent, false);
  }

  @Override
  protected void onDestroy()
  {
    getHandler().removeCallbacks(refreshTask);

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key is always consumed. While uploads run it asks for confirmation, otherwise it
    // closes. Other keys report unhandled.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      IUploadService service = getUploadService();

      try
      {
        if (service != null && service.isRunning())
        {
          showCancelDialog(this);
        } else
        {
          finish();
        }

      } catch (RemoteException e)
      {
        e.printStackTrace();
      }

      return true;
    }
    return false;
  }

}
