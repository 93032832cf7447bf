/*
 * Tracks a playlist whose item details arrive lazily from a bound DMP service, and drives
 * navigation, shuffle and repeat over it. Slots in itemHolders are addressed by data index, while
 * currentPosition and the search methods use positions in playOrderIndices; toDataIndex maps a
 * position to its data index, and setShuffle reorders that mapping. next, previous and loadItem
 * start AsyncTasks that either use an item already present or call the subclass's onLoadItem to
 * request it. The service answers through browseListener, which stores the holder and then plays
 * or announces the item, or marks the slot for retry or failure. loadState is shared by the tasks
 * and the listener and blocks navigation while a play request is outstanding.
 */
package com.belrobex.dixim.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.ErrorCode;
import com.belrobex.dixim.android.dmp.IDmpService;
import com.belrobex.dixim.android.dmp.IDmpServiceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

public abstract class MediaPlayList {
    public static final String VIDEO_HISTORY_KEY="videoPlaybackHistory";
    public static final String MUSIC_HISTORY_KEY="musicPlaybackHistory";
    public static final String PHOTO_HISTORY_KEY="photoPlaybackHistory";
    public static final String LOCAL_CONTENTS_TYPE_KEY="localContentsType";
    public static final String CDS_BROWSE_CONTAINER_KEY="cdsBrowseProviderContainer";
    public static final String DIDL_OBJECT_TYPE_KEY="didlObjectType";

    public static final int TYPE_MUSIC = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;

    public static final String PLAY_LIST_TYPE_KEY="playListType";
    public static final String BROWSE_CONTAINER_KEY = "browseContainer";
    /**
     * Set to the playback item's title in the constructor and returned by getBrowseContainer.
     */
    protected String browseContainer = null;

    public static interface ItemPredicate {
        boolean matches(MediaItem item);
    }

    public static interface ItemSkipFilter {
        boolean isAcceptable(MediaItem item);
    }

    public static interface PlayListListener {
        void onStatusChanged(int status, int position);
    }

    public static interface ItemAddListener {
        void onItemAdded(MediaItem item, int position);
    }

    public static interface PlayListCallback extends EventListener {
        void onPlayItem(MediaItem item) throws RemoteException;
        void onLastItemReached();
    }

    /**
     * Wraps one slot's MediaItem together with a ready flag, cleared when the item is rejected,
     * and an acquisition state. The item is null when the holder was built from no data.
     */
    private static class ItemHolder {
        /**
         * UNKNOWN is the starting state. A first failure moves UNKNOWN to RETRY and requests the
         * item once more, a usable response sets ACQUIRED, and COULD_NOT_ACQUIRED makes every
         * search method skip the slot.
         */
        private enum ItemState {
            ACQUIRED,
            COULD_NOT_ACQUIRED,
            RETRY,
            UNKNOWN
        }

        private final MediaItem item;
        private Boolean ready;
        private ItemState state;

        public ItemHolder(Bundle itemData) {
            // A new holder starts ready and UNKNOWN, so it counts as playable until
            // setItemSelected clears it.
            ready = Boolean.TRUE;
            state = ItemState.UNKNOWN;
            if (itemData != null) {
                item = new MediaItem(itemData);
            } else {
                item = null;
            }
        }

        public MediaItem getItem() {
            return item;
        }

        public Boolean isReady() {
            return ready;
        }

        public ItemState getState() { return state; }

        public void setReady(Boolean ready) {
            this.ready = ready;
        }

        public void setState(ItemState state) { this.state = state; }
    }

    protected List<Integer> playOrder = new ArrayList<Integer>();

    private boolean repeat;
    private boolean shuffle;
    /**
     * A position in playOrderIndices, not a data index.
     */
    private int currentPosition;

    /**
     * Indexed by data index, with one slot per item of the playback total. A slot stays null until
     * its data arrives or a failure is recorded.
     */
    private List<ItemHolder> itemHolders;
    /**
     * Maps each position to a data index. It starts as 0..total-1, so position equals data index
     * until shuffling permutes it.
     */
    private List<Integer> playOrderIndices;
    /**
     * Data indices with an outstanding service request. An entry is removed when a response or
     * error for it arrives.
     */
    protected List<Integer> pendingRequests = new ArrayList<Integer>();

    private PlayListListener playListListener;
    private PlayListCallback eventListener;
    private ItemPredicate itemPredicate;
    private ItemSkipFilter itemSkipFilter;
    private ItemAddListener itemAddListener;

    protected ContextWrapper context;

    protected IDmpService dmpService = null;

    /**
     * Read from optBundle in the constructor, defaulting to 0.
     */
    protected int ratingOption = 0;

    protected boolean serviceBound = false;

    protected boolean continuous = false;

    /** プレイリストの読み込み状態。{@link com.belrobex.dixim.android.util.MediaPlayList.PlayItemTask PlayItemTask} のステータスに準拠する。 */
    private int loadState = PlayItemTask.STATE_IDLE;

    /**
     * Returns the lowest position that is not failed and is either unfetched (null item) or still
     * ready. Unfetched slots count as available so that navigation can request them. Falls back to
     * 0 when every slot is failed or rejected.
     */
    private int findFirstAvailableIndex() {
        for(int i=0;i<playOrderIndices.size();i++) {
            if(isFailed(i)) continue;
            if(getItem(i) == null || isItemReady(i)) return i;
        }

        return 0;
    }

    /**
     * Uses >= so a cursor beyond the last available position also counts as the end.
     */
    private boolean isAtLast() {
        return (getCurrentIndex() >= findLastAvailableIndex());
    }

    /**
     * Only COULD_NOT_ACQUIRED counts as failed; an empty slot does not.
     */
    private boolean isFailed(int index) {
        ItemHolder holder = itemHolders.get(toDataIndex(index));
        if(holder == null) return false;

        return holder.getState() == ItemHolder.ItemState.COULD_NOT_ACQUIRED;
    }

    private boolean isAtFirst() {
        return (getCurrentIndex() <= findFirstAvailableIndex());
    }

    /**
     * Plays the item only when both the event listener and the predicate are set and the predicate
     * accepts it. A rejected item is marked not ready and loadState returns to idle so navigation
     * can go on. If the skip filter also refuses it, status 0 is reported, and a cursor at either
     * end is clamped onto the first or last available position.
     */
    private void playAcquiredItem(MediaItem item) {
        if(eventListener == null) return;
        if(itemPredicate == null) return;
        try {
            if(itemPredicate.matches(item)) {
                eventListener.onPlayItem(item);
            } else {
                setItemSelected(currentPosition, false);
                loadState = PlayItemTask.STATE_IDLE;
                if(itemSkipFilter != null) {
                    if(itemSkipFilter.isAcceptable(item) == false) {
                        notifyStatus(0, -1);
                        if(isAtFirst()) {
                            currentPosition = findFirstAvailableIndex();
                        } else if(isAtLast()) {
                            currentPosition = findLastAvailableIndex();
                        }
                    }
                }
            }
        } catch(RemoteException e) {
            // A remote failure while starting playback is reported as status 0 with no position.
            e.printStackTrace();
            notifyStatus(0, -1);
        }
    }

    /**
     * Called from next when no further item exists and repeat is off. It moves the cursor to the
     * last available position and then tells the listener the end was reached. With no event
     * listener set, even the move is skipped.
     */
    private void moveToLastAndNotify() {
        if(eventListener == null) return;
        currentPosition = findLastAvailableIndex();
        eventListener.onLastItemReached();
    }

    private void notifyStatus(int status, int position) {
        if(playListListener == null) return;
        playListListener.onStatusChanged(status, position);
    }

    /**
     * The item's own index is a data index, so it is converted to a position first; items no
     * longer in the order are ignored. Accepted items go to the add listener, and rejected ones
     * are reported as status 1 at their position.
     */
    private void notifyItemAdded(MediaItem item) {
        if(itemAddListener == null) return;
        if(itemPredicate == null) return;

        int position = playOrderIndices.indexOf(item.getIndex());
        if(position < 0) return;
        if(itemPredicate.matches(item)) itemAddListener.onItemAdded(item, position);
        else {
            notifyStatus(1, position);
        }
    }

    /**
     * Succeeds only when the slot already holds an item with a resource URL; it then moves the
     * cursor there and plays it. A false result tells PlayItemTask to request the item from the
     * service instead.
     */
    private boolean tryPlayAt(int position) {
        ItemHolder holder = itemHolders.get(toDataIndex(position));
        if(holder == null) return false;

        MediaItem item = holder.getItem();
        if(item == null || item.getResourceUrl() == null) return false;

        currentPosition = position;
        playAcquiredItem(item);

        return true;
    }

    /**
     * Same check as tryPlayAt, but it only announces the item and leaves the cursor where it is.
     */
    private boolean tryNotifyAt(int position) {
        final MediaItem item = getItem(position);
        if(item == null || item.getResourceUrl() == null) return false;

        notifyItemAdded(item);

        return true;
    }

    /**
     * Picks the concrete playlist by comparing the playback item's type name with the keys above.
     * Any unmatched name falls through to BrowseRequestPlayList. The item is cast to the type that
     * subclass takes, so an object of another class throws ClassCastException.
     */
    public static MediaPlayList create(ContextWrapper context, Bundle optBundle, PlaybackItem playbackItem) {
        if(playbackItem.getTypeName().equals(MUSIC_HISTORY_KEY)) {
            return new ContainerPlayList(context, optBundle, (MusicPlaybackHistory) playbackItem);
        } else if(playbackItem.getTypeName().equals(PHOTO_HISTORY_KEY)) {
            return new PhotoPlayList(context, optBundle, (PhotoPlaybackHistory) playbackItem);
        } else if(playbackItem.getTypeName().equals(VIDEO_HISTORY_KEY)) {
            return new PlaybackHistoryStore(context, optBundle, (VideoPlaybackHistory) playbackItem);
        } else if(playbackItem.getTypeName().equals(LOCAL_CONTENTS_TYPE_KEY)) {
            return new DmrPlayList(context, optBundle, (LocalContents) playbackItem);
        } else if(playbackItem.getTypeName().equals(CDS_BROWSE_CONTAINER_KEY)) {
            return new CdsBrowsePlayList(context, optBundle, (CdsProviderContainer) playbackItem);
        } else if(playbackItem.getTypeName().equals(DIDL_OBJECT_TYPE_KEY)) {
            return new DidlPlayList(context, optBundle, (DidlObjectDescriptor) playbackItem);
        } else {
            return new BrowseRequestPlayList(context, optBundle, (BrowseContainerItem) playbackItem);
        }
    }

    /**
     * Mirror of findFirstAvailableIndex searching from the end. It falls back to size-1, which is
     * -1 for an empty list.
     */
    private int findLastAvailableIndex() {
        for(int i=playOrderIndices.size()-1;i>=0;i--) {
            if(isFailed(i)) continue;
            if(getItem(i) == null || isItemReady(i)) return i;
        }

        return playOrderIndices.size()-1;
    }

    private int getCurrentDataIndex() {
        return toDataIndex(currentPosition);
    }

    /**
     * Counts data slots, which is the same as the number of positions.
     */
    public int getSize() {
        return itemHolders.size();
    }

    /**
     * With repeat on this is always true, and wrap-around is left to findNextIndex.
     */
    public boolean hasNext() {
        return ((isAtLast() == false) || isRepeat());
    }

    public boolean hasPrevious() {
        return ((isAtFirst() == false) || isRepeat());
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /*
     * プレイリストの次の項目を読み込む。
     * 読み込みを開始したならtrue、開始しなかったならfalseを返す。
     */
    public boolean next() {
        int position;

        // Without repeat, running off the end moves the cursor to the last available item and
        // notifies the listener.
        if(!hasNext()) {
            moveToLastAndNotify();
            return false;
        }

        // Refuses while a play task or its service request is still pending.
        if(loadState != PlayItemTask.STATE_IDLE) return false;

        // With repeat and a single item, position 0 is replayed only while it is still ready; a
        // rejected sole item stops playback.
        if(isRepeat() && (playOrderIndices.size() == 1)) {
            if(isItemReady(currentPosition)) position = 0;
            else position = -1;
        } else {
            // Searches forward, wrapping to the start, skipping failed and rejected slots.
            position = findNextIndex(currentPosition);
        }

        if(position < 0) return false;

        int dataIndex = toDataIndex(position);
        if(dataIndex < 0) return false;

        // The PlayItemTask constructor moves currentPosition immediately, before the task runs.
        new PlayItemTask(dataIndex).execute(new Integer(dataIndex));

        return true;
    }

    /**
     * Ignores positions outside 0..size-1. Otherwise it fetches or announces that item in the
     * background without moving the cursor or touching loadState. browseResponseWhenError uses it
     * to request the item beyond a failed neighbour.
     */
    public void loadItem(int position) {
        if(position < 0 || (position + 1) > itemHolders.size()) return;

        int dataIndex = toDataIndex(position);
        if(dataIndex < 0) return;
        new LoadItemTask().execute(new Integer(dataIndex));
    }

    /**
     * Same gating as next, but with no end notification and no single-item case. findPreviousIndex
     * searches backward and wraps to the end.
     */
    public boolean previous() {
        if(!hasPrevious()) return false;

        if(loadState != PlayItemTask.STATE_IDLE) return false;

        int position = findPreviousIndex(currentPosition);
        if(position < 0) return false;

        int dataIndex = toDataIndex(position);
        if(dataIndex < 0) return false;

        new PlayItemTask(dataIndex).execute(new Integer(dataIndex));

        return true;
    }

    public void setPlayListListener(PlayListListener listener) {
        this.playListListener = listener;
    }

    public void setContinuous(boolean value) {
        this.continuous = value;
    }

    public void setItemPredicate(ItemPredicate predicate) {
        this.itemPredicate = predicate;
    }

    /**
     * Sets the ready flag of a slot that already has a holder; an empty slot is left alone. A
     * false flag makes the search methods skip the slot.
     */
    public void setItemSelected(int position, boolean available) {
        ItemHolder holder = itemHolders.get(toDataIndex(position));
        if(holder == null) return;
        holder.setReady(available);
    }

    public void setItemSkipFilter(ItemSkipFilter filter) {
        this.itemSkipFilter = filter;
    }

    public void setEventListener(PlayListCallback listener) {
        this.eventListener = listener;
    }

    public void setItemAddListener(ItemAddListener listener) {
        this.itemAddListener = listener;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * Shuffling permutes the order, swaps the entry equal to currentPosition to the front and puts
     * the cursor at 0. Example from the unshuffled order [0,1,2,3] with cursor 2: shuffled to
     * [3,0,2,1], indexOf(2) is 2, the swap gives [2,0,3,1], and the cursor becomes 0. Unshuffling
     * sorts back to the identity order, so the current data index becomes the position: [2,0,3,1]
     * with cursor 1 gives data index 0, then cursor 0.
     */
    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        if(shuffle) {
            Collections.shuffle(playOrderIndices);
            Collections.swap(playOrderIndices, 0, playOrderIndices.indexOf(currentPosition));
            currentPosition = 0;
        } else {
            int dataIndex = getCurrentDataIndex();
            Collections.sort(playOrderIndices);
            currentPosition = dataIndex;
        }
    }

    /**
     * Unbinds only while bound, and clears dmpService so later requests see no service.
     */
    public void release() {
        if(context != null) {
            if(serviceBound) {
                context.unbindService(serviceConnection);
                serviceBound = false;
                dmpService = null;
            }
        }
    }

    public int getCurrentIndex() {
        return currentPosition;
    }

    public MediaItem getCurrentItem() {
        ItemHolder holder = itemHolders.get(getCurrentDataIndex());
        if(holder == null) return null;
        return holder.getItem();
    }

    /**
     * List.get throws IndexOutOfBoundsException for a position outside the order.
     */
    protected int toDataIndex(int position) {
        return playOrderIndices.get(position);
    }

    /**
     * An empty slot reads as not ready, which is why the search methods test getItem for null
     * before this.
     */
    public boolean isItemReady(int position) {
        ItemHolder holder = itemHolders.get(toDataIndex(position));
        if(holder == null) return false;
        return holder.isReady();
    }

    public MediaItem getItem(int position) {
        ItemHolder holder = itemHolders.get(toDataIndex(position));
        if(holder == null) return null;
        return holder.getItem();
    }

    /**
     * The item's index is a data index; returns -1 when it is not in the order.
     */
    public int indexOfItem(MediaItem item) {
        return playOrderIndices.indexOf(item.getIndex());
    }

    /**
     * Converts each pending data index to its current position, giving -1 for one no longer in the
     * order.
     */
    public List<Integer> getSelectedIndices() {
        List<Integer> indices = new ArrayList<Integer>();
        for(Integer dataIndex: pendingRequests) {
            indices.add(new Integer(playOrderIndices.indexOf(dataIndex)));
        }
        return indices;
    }

    /**
     * Searches the positions after the given one up to the end, then wraps from 0 up to but
     * excluding it, so the given position itself is never returned. Returns -1 when nothing else
     * qualifies. Example with size 4, position 2 and slot 3 failed: 3 is skipped, then 0 is
     * returned if it is empty or ready.
     */
    public int findNextIndex(int position) {
        for(int i=position+1;i<playOrderIndices.size();i++) {
            if(isFailed(i)) continue;
            if(getItem(i) == null || isItemReady(i)) return i;
        }

        for(int i=0;i<position;i++) {
            if(isFailed(i)) continue;
            if(getItem(i) == null || isItemReady(i)) return i;
        }

        return -1;
    }

    /**
     * Mirror of findNextIndex: searches backward to 0, then wraps from the last position down to
     * just after the given one.
     */
    public int findPreviousIndex(int position) {
        for(int i=position-1;i>=0;i--) {
            if(isFailed(i)) continue;
            if(getItem(i) == null || isItemReady(i)) return i;
        }

        for(int i=playOrderIndices.size()-1;i>position;i--) {
            if(isFailed(i)) continue;
            if(getItem(i) == null || isItemReady(i)) return i;
        }

        return -1;
    }

    /**
     * Subclass hook that requests the item at this data index from the service. The answer comes
     * back through browseListener, which resets loadState.
     */
    protected abstract void onLoadItem(int dataIndex);

    public List<Integer> getPlayOrder() {
        return playOrder;
    }

    public String getBrowseContainer()
    {
        return browseContainer;
    }

    /**
     * The constructor argument is a data index; currentPosition is set to the position holding it
     * when the task is created.
     */
    public class PlayItemTask extends AsyncTask<Integer, Void, Void> {

        public static final int STATE_IDLE = 0;
        public static final int STATE_RUNNING = 1;

        public PlayItemTask(int position) {
            currentPosition = playOrderIndices.indexOf(position);
        }

        /**
         * Resets loadState itself so that navigation is unblocked after cancelling.
         */
        public void cancelTask() {
            cancel(true);
            loadState = STATE_IDLE;
        }

        @Override
        protected void onPreExecute() {
            // Marks the playlist busy before the background step, so next and previous refuse to
            // start another play request.
            loadState = STATE_RUNNING;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int dataPosition = params[0];

            int position = playOrderIndices.indexOf(dataPosition);
            if(position < 0) return null;

            // An item already present is played here and the busy state ends at once. Otherwise
            // the state stays RUNNING until browseListener answers.
            if(tryPlayAt(position)) {
                loadState = STATE_IDLE;
                return null;
            }

            onLoadItem(dataPosition);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

        }
    }

    /**
     * Like PlayItemTask but never changes currentPosition or loadState. An item already present is
     * only announced through notifyItemAdded.
     */
    public class LoadItemTask extends AsyncTask<Integer, Void, Void> {

        public void cancelTask() {
            cancel(true);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... params) {
            int dataPosition = params[0];

            int position = playOrderIndices.indexOf(dataPosition);
            if(position < 0) return null;

            if(tryNotifyAt(position)) return null;

            onLoadItem(dataPosition);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

        }
    }

    protected MediaPlayList(ContextWrapper context, Bundle optBundle, PlaybackItem playbackItem) {
        // Rejects a negative total. optBundle is read directly, so it must not be null.
        if(playbackItem.getTotal() < 0) throw new IllegalArgumentException();
        this.context = context;

        this.ratingOption = optBundle.getInt("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", 0);

        itemHolders = new ArrayList<ItemHolder>();
        playOrderIndices = new ArrayList<Integer>();
        // One empty slot and one order entry per item, so position equals data index before any
        // shuffling.
        for(int i = 0; i < playbackItem.getTotal(); i++) {
            itemHolders.add(null);
            playOrderIndices.add(new Integer(i));
        }

        // optBundle describes the starting item. The playback item's index must lie in 0..total-1
        // or set throws, and the cursor starts at that index.
        ItemHolder holder = new ItemHolder(optBundle);
        itemHolders.set(playbackItem.getIndex(), holder);
        currentPosition = playbackItem.getIndex();

        playOrder.clear();
        pendingRequests.clear();

        this.browseContainer = playbackItem.getTitle();

        Intent intent = new Intent();
        intent.setClassName(DmpConstants.applicationPackage, "com.belrobex.dixim.android.dmp.DmpService");

        // Binding completes asynchronously, so dmpService stays null until onServiceConnected
        // runs. serviceBound is set beforehand so that release can unbind.
        this.serviceBound = true;
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Handles a successful browse response for the data index carried in requestedIndex. Unknown
     * indices are dropped, and so are responses carrying a timeout, missing-device or server error
     * code, without clearing the pending request. Any exception goes to the error path.
     */
    private void onBrowseResponsePlayListImpl(Intent intent) {
        if(intent == null) return;

        int dataPosition = -1;
        try {
            Bundle bundle = intent.getExtras();
            dataPosition = bundle.getInt("requestedIndex", -1);
            int position = playOrderIndices.indexOf(dataPosition);
            if((dataPosition < 0) || (position < 0)) return;

            // A missing resultCode defaults to SERVER_ERROR, so such a response is dropped too.
            int resultCode = bundle.getInt("resultCode", ErrorCode.SERVER_ERROR.getCode());
            if((resultCode == ErrorCode.TIMEOUT.getCode()) || (resultCode == ErrorCode.NOT_EXIST_DEVICE.getCode()) || (resultCode == ErrorCode.SERVER_ERROR.getCode())) return;

            ItemHolder holder = new ItemHolder(bundle);
            MediaItem item = holder.getItem();
            ItemHolder prevHolder = itemHolders.get(dataPosition);
            // Carries RETRY over from the old holder. browseResponseWhenError retries only UNKNOWN
            // holders, so this limits each slot to one retry.
            if (prevHolder != null && prevHolder.getState() == ItemHolder.ItemState.RETRY) {
                holder.setState(ItemHolder.ItemState.RETRY);
            }

            // A response with no item or no resource URL is stored and then treated as a failure.
            if(item == null || item.getResourceUrl() == null) {
                itemHolders.set(dataPosition, holder);
                browseResponseWhenError(dataPosition);
                return;
            }
            holder.setState(ItemHolder.ItemState.ACQUIRED);
            itemHolders.set(dataPosition, holder);
            // A usable item at the cursor is played; elsewhere it is only announced.
            if(position == currentPosition) {
                playAcquiredItem(item);
            } else {
                notifyItemAdded(item);
            }

            pendingRequests.remove(new Integer(dataPosition));
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            browseResponseWhenError(dataPosition);
        }
        catch (Exception e) {
            e.printStackTrace();
            browseResponseWhenError(dataPosition);
        }
    }

    /**
     * Drops the pending request, then retries once: an UNKNOWN holder becomes RETRY and onLoadItem
     * is called again. An empty slot, or one already retried, falls through to being marked
     * failed.
     */
    private void browseResponseWhenError(int dataPosition) {
        if (dataPosition < 0) {
            return;
        }

        pendingRequests.remove(new Integer(dataPosition));
        ItemHolder holder = null;
        try {
            holder = itemHolders.get(dataPosition);
        } catch (Exception e) {
            holder = null;
        }

        if (holder != null && holder.getState() == ItemHolder.ItemState.UNKNOWN) {
            holder.setState(ItemHolder.ItemState.RETRY);
            itemHolders.set(dataPosition, holder);
            onLoadItem(dataPosition);
            return;
        }

        int wrongPosition = playOrderIndices.indexOf(dataPosition);
        if (wrongPosition < 0) {
            return;
        } else if (wrongPosition == currentPosition) {
            if (itemSkipFilter != null) {
                if(itemSkipFilter.isAcceptable(getItem(wrongPosition)) == false) {
                    notifyStatus(0, -1);
                }
            }
        } else {
            // When the failed slot was the cursor's next or previous neighbour, the item one step
            // beyond it in that direction is requested instead. Example: cursor 1 and failure at
            // position 2 = findNextIndex(1), so findNextIndex(2), for instance 3, is loaded. The
            // failure is then reported as status 1 at its position.
            int restartPosition = -1;
            if(findNextIndex(getCurrentIndex()) == wrongPosition) {
                restartPosition = findNextIndex(wrongPosition);
            } else if(findPreviousIndex(getCurrentIndex()) == wrongPosition) {
                restartPosition = findPreviousIndex(wrongPosition);
            }
            if(restartPosition >= 0) {
                loadItem(restartPosition);
            }
            notifyStatus(1, wrongPosition);
        }

        // Marks the slot as unusable. An empty slot gets a holder without an item set to
        // COULD_NOT_ACQUIRED, and a slot with an item has its ready flag cleared. Either way the
        // search methods skip it afterwards.
        if(getItem(wrongPosition) == null) {
            ItemHolder holder1 = itemHolders.get(toDataIndex(wrongPosition));
            if(holder1 == null) {
                holder1 = new ItemHolder(null);
                holder1.setState(ItemHolder.ItemState.COULD_NOT_ACQUIRED);
                itemHolders.set(toDataIndex(wrongPosition), holder1);
            } else {
                holder1.setState(ItemHolder.ItemState.COULD_NOT_ACQUIRED);
            }
        } else {
            setItemSelected(wrongPosition, false);
        }

    }

    /**
     * Stores the service proxy when binding completes, and clears it and serviceBound when the
     * connection is lost.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dmpService = IDmpService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            dmpService = null;
        }
    };

    protected IDmpServiceListener.Stub browseListener = new IDmpServiceListener.Stub() {
        @Override
        public void onErrorBrowse(Intent intent) throws RemoteException {
            // Any error ends the busy state first, even when the intent turns out to be unusable.
            loadState = PlayItemTask.STATE_IDLE;

            if(intent == null) {
                return;
            }

            Bundle bundle = intent.getExtras();
            int dataPosition = bundle.getInt("requestedIndex", -1);
            int position = playOrderIndices.indexOf(dataPosition);
            if((dataPosition < 0) || (position < 0)) {
                return;
            }

            pendingRequests.remove(new Integer(dataPosition));

            int resultCode = bundle.getInt("resultCode", ErrorCode.SERVER_ERROR.getCode());
            // A timeout only reports status 2 and leaves the slot unmarked, so it can be requested
            // again. Missing-device and server errors go through the retry-or-fail path, and other
            // codes end after removing the pending request.
            if(resultCode == ErrorCode.TIMEOUT.getCode()) {
                notifyStatus(2, -1);
                return;
            } else if(resultCode == ErrorCode.NOT_EXIST_DEVICE.getCode() || resultCode == ErrorCode.SERVER_ERROR.getCode()) {
                browseResponseWhenError(dataPosition);
                return;
            }
        }

        @Override
        public void onBrowseResponsePlayList(Intent intent) throws RemoteException {
            onBrowseResponsePlayListImpl(intent);
            // loadState is reset only after the response is fully handled, so navigation stays
            // blocked while the item is stored and played.
            loadState = PlayItemTask.STATE_IDLE;
        }
    };
}
