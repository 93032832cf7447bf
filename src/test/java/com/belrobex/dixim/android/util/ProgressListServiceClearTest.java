package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Clearing the transfer queue of a ProgressListService empties it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressListServiceClearTest {

    public static class QueueService extends ProgressListService {
        void add(ProgressItem item) {
            addProgressItem(item);
        }

        @Override public IBinder onBind(Intent intent) { return null; }
        @Override protected void onTaskStarted() {}
        @Override protected void onTaskCanceled() {}
        @Override protected void onTaskFailed() {}
        @Override protected void onTaskRemoved() {}
        @Override protected ProgressItemTask createTask(ProgressItem item) { return null; }
        @Override protected Intent createStartIntent() { return new Intent(this, QueueService.class); }
        @Override protected String getBroadcastAction() { return "test.QUEUE_CHANGED"; }
        @Override public String getTaskKey() { return "queue"; }
        @Override public String getTag() { return "QueueService"; }
        @Override public int getBaseNotificationId() { return 100; }
        @Override public int getNotificationId() { return 100; }
        @Override public String getTaskName() { return "queue"; }
    }

    @Test
    public void clearingRemovesEveryQueuedItem() {
        ServiceController<QueueService> controller = Robolectric.buildService(QueueService.class);
        controller.get().setChannelId("queue");
        QueueService service = controller.create().get();
        for (int i = 0; i < 4; i++) {
            service.add(new ProgressItem((MediaItem) null));
        }
        assertEquals(4, service.getItemCount());

        service.clearProgressItems();

        assertEquals(0, service.getItemCount());
    }
}
