/*
 * Drives a media renderer through one shared controller that queues transport and rendering
 * commands and sends them one at a time. Public calls such as play, seek or setVolume add a
 * PendingCommand to commandQueue and restart a 500 ms timer. Each tick sends the head command when
 * none is in flight, and drops an in-flight command once the wait passes 35 seconds. Replies come
 * back through the DmpHelper listener callbacks. These match the reply code to a queued command's
 * id, remove the command or retry it once, and then update transportState or notify the playback
 * and renderer listeners. startPlayback sets the listeners and binds the device manager service,
 * and release undoes that setup.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.belrobex.dixim.android.upnp.controlpoint.helper.ActionEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ErrorEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.FlagEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MediaEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MediaListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MetadataEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.NameEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ResultEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.SearchEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.StateEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.StatusEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.TextListener;
import com.belrobex.dixim.android.util.BroadcastUtils;
import com.belrobex.dixim.android.util.DeviceDescriptionParser;
import com.belrobex.dixim.android.util.NetworkErrorType;
import com.belrobex.dixim.android.util.TimeUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

/**
 * Queue edits happen under the commandQueue monitor, while most changes to transportState, the
 * listeners and pendingAction run in synchronized methods on the instance.
 */
public class AvTransportController implements TextListener,
        MediaListener, ServiceListener {
    /**
     * Timer period, and also the amount added to elapsedTime on each tick that finds work queued.
     */
    private static final int TICK_MS = 500;
    /**
     * Wait limit for an in-flight command. elapsedTime reaches 35500 after 71 ticks with no reply
     * resetting it, so the 72nd tick, about 35.5 s after the send, drops the command.
     */
    private static final int MAX_WAIT_MS = 35 * 1000;


    /**
     * Receives renderer-level results; which callback fires depends on the reply event type, as
     * traced in onAction, onError, onFlag and onResult.
     */
    public interface RendererListener {
        public boolean onPauseError(final NetworkErrorType result);
        public boolean onSeekError(final NetworkErrorType result);
        public void onVolumeChanged(final int volume);
        public boolean onStopError(final NetworkErrorType result);
        public boolean onMuteError(final NetworkErrorType result);
        public void onMuteChanged(final boolean flag);
    }

    /**
     * Action tags stored in each PendingCommand. removeCommandsByAction and onName compare against
     * them, and the timer copies the tag of the sent command into pendingAction.
     */
    public static final String SET_MEDIA_ACTION = "SETMEDIA";
    public static final String PLAY_ACTION = "PLAY";
    public static final String PAUSE_ACTION = "PAUSE";
    public static final String STOP_ACTION = "STOP";
    public static final String SEEK_ACTION = "SEEK";
    public static final String SET_VOLUME_ACTION = "SETVOLUME";
    public static final String SET_MUTE_ACTION = "SETMUTE";

    /**
     * Receives transport state changes, command results and media details; this class never reads
     * the boolean return values.
     */
    public interface PlaybackListener {
        public boolean onStateChanged(final String state);
        public boolean onResult(final NetworkErrorType result);
        public void onMediaDetails(final int cmdId, final String udn, final String title, final String uri, final String author);
        public void onActionFailed(String action);
        public void onSeekCompleted();
    }

    /**
     * Created eagerly at class load, so the constructor registers the controller as a DmpHelper
     * event listener before any caller can use it.
     */
    private static AvTransportController INSTANCE = new AvTransportController();

    /**
     * Shared by the timer task and completeCommand. It counts milliseconds, in TICK_MS steps,
     * since polling started or since the last reply reset it.
     */
    private static int elapsedTime = 0;

    /**
     * FIFO of commands waiting to be sent or awaiting a reply. The timer sends only the head, and
     * it marks an entry sent only when no other entry is marked sent.
     */
    private LinkedList<PendingCommand> commandQueue = new LinkedList<PendingCommand>();

    /**
     * Removes every queued command with this action, including one already sent, so a newer seek,
     * volume or mute request replaces older ones instead of waiting behind them. A late reply to a
     * removed command finds no match in completeCommand.
     */
    private void removeCommandsByAction(final String action) {
        synchronized (commandQueue) {
            ListIterator<PendingCommand> i = commandQueue.listIterator();
            while (i.hasNext()) {
                PendingCommand cmd = i.next();
                if (cmd.getAction().equals(action)) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Appends at the tail. LinkedList.offer returns true, so the public command methods report
     * true unless an exception is thrown.
     */
    private boolean enqueue(final PendingCommand cmd) {
        synchronized (commandQueue) {
            return commandQueue.offer(cmd);
        }
    }

    /**
     * Daemon timer that drives the send loop. startPolling replaces it and stopPolling cancels it,
     * so only one such timer runs at a time.
     */
    private Timer pollTimer;

    private RendererListener rendererListener;
    private PlaybackListener playbackListener;
    /**
     * Reply code of the last seek sent, set by SeekRequest; 0 means no seek is being awaited, and
     * onState resets it to 0 when the matching reply arrives.
     */
    int pendingSeekResult = 0;

    /**
     * Last known transport state string; null means unknown, which isIdle treats as idle.
     */
    private String transportState;

    /**
     * Action of the command the timer sent most recently, reported through onActionFailed when a
     * reply fails and no retry is scheduled.
     */
    private String pendingAction =  null;

    private static final int DEFAULT_DELAY_MS = 2000;

    private DeviceEventReceiver eventReceiver = null;

    private DeviceServiceConnection serviceConnection = null;

    private IDeviceManagerService deviceManager = null;

    /**
     * Renderer UDN captured at bind time; device manager broadcasts that carry another UDN are
     * ignored.
     */
    private String dmrUdn = null;

    int volume = 18;

    /**
     * Set by checkDevices and read by SeekRequest to choose between its two seek requests.
     */
    boolean compatible = false;

    /**
     * Holds the result of bindService, so unbindDeviceManager unbinds only a binding that
     * succeeded.
     */
    private boolean serviceBound = false;

    /**
     * Linear search by reply code. It takes no lock itself, so callers hold the commandQueue
     * monitor, as completeCommand does; a command not yet sent still has id -1.
     */
    private PendingCommand findCommand(int cmdId) {
        for (final PendingCommand request : this.commandQueue) {
            if (request.getCommandId() == cmdId)
                return request;
        }

        return null;
    }

    /**
     * Unknown, no media and stopped all count as idle; when this returns false, startPlayback
     * queues a stop first.
     */
    private synchronized boolean isIdle() {
        if (transportState == null) {
            // unknown
            return true;
        }

        if (transportState.equals("NO_MEDIA_PRESENT")) {
            return true;
        }

        if (transportState.equals("STOPPED")) {
            return true;
        }

        return false;
    }

    /**
     * Fetches the device description through DmpHelper and accepts the device only when the
     * manufacturer, the manufacturer URL prefix and the model description prefix all match the
     * fixed values below. A missing description, a parse failure or any null field returns false.
     */
    private boolean isUpnpMediaRenderer(String udn) {
        String description = DmpHelper.getDeviceDescription(udn);
        if (description == null)
            return false;

        DeviceDescriptionParser p = null;

        try {
            p = DeviceDescriptionParser.parse(description);
        } catch (IOException | DOMException | SAXException ex) {
            return false;
        }

        String modelDesc = p.getModelDescription();
        String manufacturerUrl = p.getManufacturerUrl();

        String manufacturer = p.getManufacturer();
        if (manufacturer == null)
            return false;

        if (!manufacturer.equals("UPnP Forum"))
            return false;

        if (manufacturerUrl == null)
            return false;

        if (!manufacturerUrl.startsWith("http://www.upnp.org"))
            return false;

        if (modelDesc == null)
            return false;

        // Only devices whose model description starts with "UCTT" are accepted
        if (!modelDesc.startsWith("UCTT"))
            return false;

        return true;
    }

    /**
     * Cancels any running timer and then, only if something is queued, resets elapsedTime and
     * schedules a task with no initial delay and a TICK_MS period. An empty queue therefore leaves
     * polling off.
     */
    private void startPolling() {
        this.stopPolling();

        if (this.commandQueue == null)
            return;

        if (this.commandQueue.size() > 0) {
            elapsedTime = 0;
            pollTimer = new Timer(true /* daemon */);
            pollTimer.schedule(new TimerTask() {
                // Removes the first command already marked sent, used when its reply has not
                // arrived within MAX_WAIT_MS; the break stops iteration right after removing from
                // the list.
                private void removeSentCommand() {
                    synchronized (commandQueue) {
                        for (final PendingCommand request : commandQueue) {
                            if (request.isSent()) {
                                commandQueue.remove(request);
                                break;
                            }
                        }
                    }
                }

                private boolean hasSentCommand() {
                    if (commandQueue == null)
                        return false;

                    synchronized (commandQueue) {
                        for (final PendingCommand i : commandQueue) {
                            if (i.isSent())
                                return true;
                        }
                    }

                    return false;
                }

                @Override
                public void run () {
                    try {
                        if (commandQueue == null)
                            return;

                        if (commandQueue.size() <= 0)
                            return;

                        // A timed-out command returns early without adding TICK_MS, so the next
                        // tick sends the new head.
                        if (elapsedTime > MAX_WAIT_MS) {
                            elapsedTime = 0;
                            removeSentCommand();
                            return;
                        }

                        // The head is marked sent before execute, so a later tick does not send it
                        // again while its reply is outstanding.
                        if (!hasSentCommand()) {
                            PendingCommand cmd = commandQueue.peek();
                            if (cmd != null) {
                                cmd.setSent(true);
                                pendingAction = cmd.getAction();
                                cmd.execute();
                            }
                        }

                    } catch (Exception ex) {

                    }

                    elapsedTime += TICK_MS;
                }
            }, 0, TICK_MS);
        }

    }

    /**
     * Forgets the state until the next event arrives and resubscribes to AVT events, returning
     * DmpHelper's result.
     */
    private synchronized boolean clearTransportState() {
        transportState = null;
        return DmpHelper.subscribeAvtEvent();
    }

    /** @return TRUE if we've retry the command otherwise FALSE */
    private boolean completeCommand(final int cmdId, final NetworkErrorType error) {
        // Matches a reply by code. On success the command is removed. On a first failure the
        // command is marked done, and if it is the head, sent is cleared and its id reset to -1,
        // so the next tick resends it and a late reply to the old id no longer matches. On a
        // second failure the command is removed. Example: PLAY fails, is resent and fails again;
        // the first call returns true and the second returns false.
        synchronized (commandQueue) {
            PendingCommand request = findCommand(cmdId);
            // An unknown code, such as a reply to an unqueued query or to a command already
            // removed, completes nothing.
            if (request == null) {
                if (commandQueue == null)
                    return false;

                if (commandQueue.size() <= 0) {
                    stopPolling(); // no more commands to send
                }

                return false;
            }

            boolean renderer_is_busy = false;

            if (error == NetworkErrorType.NONE) {
                elapsedTime = 0;
                commandQueue.remove(request); // Clear the command - it's done
            } else {
                elapsedTime = 0;
                // done records that the single retry has already been used.
                if (request.isDone()) {
                    commandQueue.remove(request);
                } else {
                    try {
                        request.setDone(true); // Keep the command - it still needs retry
                        // A failing command that is not the head stays queued with done set, so
                        // its next failure removes it.
                        if (request.getCommandId() == commandQueue.get(0).getCommandId()) {
                            request.setSent(false); // Set the command as not-sent on the first command - the idle timer will retry it
                            request.setCommandId(-1);
                            commandQueue.set(0, request);
                            renderer_is_busy = true;
                        }
                    } catch (Exception ex) {
                        Log.e("Dmc", "request retry error.");
                    }
                }
            }

            if (commandQueue == null)
                return renderer_is_busy;

            if (commandQueue.size() <= 0) {
                this.stopPolling(); // no more commands to send
            }

            return renderer_is_busy;
        }
    }

    /**
     * Base class for queued commands. It is an inner (non-static) class, so subclasses need an
     * enclosing controller. commandId holds the code returned when the command was sent and is
     * matched against reply codes; sent and done drive the timer and the retry logic.
     */
    abstract class PendingCommand {
        public String action;
        public int commandId = -1;
        public boolean sent = false;
        public boolean done = false;

        public PendingCommand(String action) {
            this.action = action;
        }

        public String getAction() {
            return this.action;
        }

        public int getCommandId() {
            return this.commandId;
        }
        public boolean isDone() {
            return this.done;
        }

        public boolean isSent() {
            return this.sent;
        }

        public void setDone(boolean flag) {
            this.done = flag;
        }

        public void setSent(boolean flag) {
            this.sent = flag;
        }

        public void setCommandId(int commandId) {
            this.commandId = commandId;
        }

        public abstract void execute();
    }

    /**
     * Carries the URI and start position, which SetMediaRequest and DelayedCommandTask both read.
     */
    abstract class SetMediaCommand extends PendingCommand {
        protected String uri;
        protected int startPosition;

        SetMediaCommand(final String uri, final int startPosition) {
            super(SET_MEDIA_ACTION);
            this.uri = uri;
            this.startPosition = startPosition;
        }
    }

    /**
     * target arrives already formatted as a time string; SeekRequest passes relative on, possibly
     * inverted.
     */
    abstract class SeekCommand extends PendingCommand {
        protected boolean relative;
        protected String target;

        SeekCommand(final boolean relative, final String target) {
            super(SEEK_ACTION);
            this.relative = relative;
            this.target = target;
        }
    }

    abstract class VolumeCommand extends PendingCommand {
        protected int volume;

        VolumeCommand(final int volume) {
            super(SET_VOLUME_ACTION);
            this.volume = volume;
        }
    }

    abstract class MuteCommand extends PendingCommand {
        protected boolean mute;

        MuteCommand(final boolean mute) {
            super(SET_MUTE_ACTION);
            this.mute = mute;
        }
    }

    /**
     * Does nothing when no timer is running; a cancelled Timer cannot be reused, which is why the
     * field is set to null.
     */
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /***
     * Private constructor
     */
    private AvTransportController() {
        DmpHelper.addAvtEventListener(this);
    }

    public boolean isConnected() {
        return DmpHelper.requestVolume(getInstance()) != 0;
    }

    public int getPosition() {
        return DmpHelper.requestPositionInfo(getInstance());
    }

    /***
     * Obtain the single instance of this controller.
     *
     * @return instance of this class
     */
    public static AvTransportController getInstance() {
        return INSTANCE;
    }

    public boolean isMuted() {
           return DmpHelper.requestMute(getInstance()) != 0;
    }

    /**
     * The command queues behind any pending ones. startPolling also resets elapsedTime, which
     * extends the wait of a command already in flight.
     */
    public synchronized boolean pause() {
        boolean result = enqueue(new PauseRequest(AvTransportController.this, PAUSE_ACTION));
        this.startPolling();
        return result;
    }

    public synchronized boolean play() {
        boolean result = enqueue(new PlayRequest(AvTransportController.this, PLAY_ACTION));
        this.startPolling();
        return result;
    }

    /**
     * Example: a target of 90500 ms becomes 90 s by integer division before formatting, so
     * sub-second parts are dropped. Older queued seeks are removed first, so only the newest
     * target is sent.
     */
    public synchronized boolean seek(final boolean relative, final int target) {
        removeCommandsByAction(SEEK_ACTION);
        final String targetString = TimeUtil.formatDuration(target / 1000);
        boolean result = enqueue(new SeekRequest(AvTransportController.this, relative, targetString));
        this.startPolling();
        return result;
    }

    // Wrap up the "setMedia" request in a class so we can use it later if
    // necessary
    class SetMediaRequest extends SetMediaCommand {
        final AvTransportController cp;

        SetMediaRequest(final AvTransportController cp, final String uri, final int startPosition) {
            super(uri, startPosition);
            this.cp = cp;
        }

        /**
         * A zero return leaves the id at -1, so no reply can match and the timer drops the command
         * after MAX_WAIT_MS; the same holds for every request's execute.
         */
        @Override
        public void execute() {
            int code = DmpHelper.requestSetMedia(uri, startPosition, cp);
            if (code != 0) {
                this.setCommandId(code);
            }
        }
    };

    /**
     * Unlike seek, volume and mute, this does not remove earlier media requests, so they stay
     * queued.
     */
    public synchronized boolean setMediaUri(final String uri, final int startPosition) {
        // The earlier action is forgotten; this request becomes the pending action once sent.
        pendingAction = null;

        boolean result = enqueue(new SetMediaRequest(AvTransportController.this, uri, startPosition));
        this.startPolling();
        return result;
    }

    public synchronized boolean setVolume(final int volume) {
        removeCommandsByAction(SET_VOLUME_ACTION);
        boolean result = enqueue(new SetVolumeRequest(AvTransportController.this, volume));
        this.startPolling();
        return result;
    }

    public synchronized boolean setMute(final boolean mute) {
        removeCommandsByAction(SET_MUTE_ACTION);
        boolean result = enqueue(new SetMuteRequest(AvTransportController.this, mute));
        this.startPolling();
        return result;
    }

    /**
     * Clears everything queued, including a command in flight, and then queues a single stop;
     * replies to the discarded commands find no match.
     */
    public synchronized boolean stop() {
        synchronized (commandQueue) {
            commandQueue.clear();
        }

        pendingAction = null;

        stopPolling();

        boolean result = enqueue(new StopRequest(AvTransportController.this, STOP_ACTION));
        this.startPolling();
        return result;
    }

    /**
     * Empties the queue and stops polling, then sends a stop directly rather than through the
     * queue and returns DmpHelper's code; the reply to that stop finds no queued command.
     */
    public synchronized int clearAll() {
        synchronized (commandQueue) {
            commandQueue.clear();
        }

        pendingAction = null;

        stopPolling();

        return DmpHelper.requestStop(this);
    }

    public boolean isCompatible() {
        return this.compatible;
    }

    /**
     * Every failed reply is passed on, whether or not completeCommand scheduled a retry.
     */
    @Override
    public synchronized void onAction(ActionEvent event) {

        this.completeCommand(event.getCode(), event.getType());

        if (event.getType() != NetworkErrorType.NONE) {
            if (rendererListener != null) {
                // A failed SetMute reply is reported through onMuteError.
                rendererListener.onMuteError(event.getType());
            }
        }
    }

    /**
     * Returns without a callback when a retry was scheduled. Otherwise a failure goes to
     * onStopError, and a success reports the event count as the new volume.
     */
    @Override
    public void onError(ErrorEvent event) {

        if (this.completeCommand(event.getCode(), event.getType()))
            return;

        if (rendererListener == null)
            return;

        if (event.getType() != NetworkErrorType.NONE) {
            rendererListener.onStopError(event.getType());
        } else {
            rendererListener.onVolumeChanged(event.getCount());
        }
    }

    public String getTransportState() {
        return transportState;
    }

    /**
     * compatible is cleared first, so it stays false unless both the master and the renderer pass
     * isUpnpMediaRenderer; the flag changes which seek request SeekRequest sends.
     */
    public boolean checkDevices(String master, String renderer) {
        compatible = false;

        if (!this.isUpnpMediaRenderer(master))
            return false;

        if (!this.isUpnpMediaRenderer(renderer))
            return false;

        compatible = true;

        return true;
    }

    /**
     * A failed reply leaves transportState unchanged; a successful one stores the event's udn
     * value as the state.
     */
    @Override
    public synchronized void onMedia(MediaEvent event) {
        this.completeCommand(event.getCode(), event.getType());

        if (event.getType() != NetworkErrorType.NONE)
            return;

        transportState = event.getUdn();
    }

    public synchronized boolean hasPendingSeek() {
        return pendingSeekResult != 0;
    }

    /**
     * Same pattern as onError: a scheduled retry suppresses the callback, a failure goes to
     * onMuteError, and a success reports the flag to onMuteChanged.
     */
    @Override
    public void onFlag(FlagEvent event) {
        if (this.completeCommand(event.getCode(), event.getType()))
            return;

        if (this.rendererListener == null)
            return;

        if (event.getType() != NetworkErrorType.NONE) {
            this.rendererListener.onMuteError(event.getType());
        } else {
            this.rendererListener.onMuteChanged(event.isFlag());
        }
    }

    /**
     * Simple delayed command pattern.
     */
    class DelayedCommandTask extends AsyncTask<Integer, Void, Integer> {
        public DelayedCommandTask(SetMediaCommand cmd) {
            super();
            this.cmd = cmd;
        }

        private SetMediaCommand cmd;

        /**
         * Runs off the main thread. It waits delays[0] milliseconds when that value is positive,
         * then issues the set-media request. An interrupted sleep prints its stack trace and the
         * request still goes out; a null command yields 0.
         */
        @Override
        protected Integer doInBackground(final Integer... delays) {
            if (cmd == null) {
                return 0;
            }

            try {
                if (delays[0] > 0) {
                    Thread.sleep(delays[0]);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return DmpHelper.requestSetMedia(cmd.uri, cmd.startPosition, AvTransportController.this);
        }

        /**
         * Runs on the main thread; a zero or null code is ignored, and a nonzero one becomes the
         * command id that replies are matched against.
         */
        @Override
        protected void onPostExecute(final Integer code) {
            if (code == null || code == 0)
                return;

            cmd.setCommandId(code);
        }
    };

    /**
     * The steps run in order. A busy renderer gets a stop first. The listeners are set before
     * replies can need them. stop resets the queue. The transport info request must return a
     * nonzero code before media is queued. The device manager is bound last. The set-media command
     * sits behind a stop, so the timer sends it only after that stop is answered or times out.
     */
    public boolean startPlayback(Context context,
                                 final PlaybackListener playbackListener,
                                 final RendererListener rendererListener,
                                 final String resourceUrl, final int position) {

        if (!isIdle()) {
            // If queuing the stop fails, release tears down state before any listener is
            // installed.
            if (!stop()) {
                this.release(context);
                return false;
            }
        }

        this.playbackListener = playbackListener;
        this.rendererListener = rendererListener;

        this.stop();

        if (DmpHelper.requestTransportInfo(this) == 0) {
            return false;
        }

        if (!this.setMediaUri(resourceUrl, position)) {
            return false;
        }

        DmpHelper.requestCurrentTransportActions(this);

        bindDeviceManager(context);

        return true;
    }

    /**
     * Passes the reply code as cmdId so the listener can tie the details to a request; a failed
     * reply or a missing listener produces no callback.
     */
    @Override
    public void onMetadata(MetadataEvent event) {
        this.completeCommand(event.getCode(), event.getType());

        if (event.getType() != NetworkErrorType.NONE)
            return;

        if (this.playbackListener == null)
            return;

        playbackListener.onMediaDetails(event.getCode(), event.getUdn(), event.getTitle(),
                                        event.getUri(), event.getAuthor());
    }

    /**
     * Remote service event listener.
     */
    private class DeviceEventReceiver extends BroadcastReceiver {

        /**
         * Acts only for the bound renderer: it forgets the transport state, resubscribes, and
         * requests the transport info again.
         */
        private void handleStopEvent(final Intent intent) {
            String udn = intent.getStringExtra("udn");
            if (udn == null)
                return;

            if (!udn.equals(dmrUdn))
                return;

            clearTransportState();
            DmpHelper.requestTransportInfo(AvTransportController.this);
        }

        /**
         * Acts only for the bound renderer: it drops the AVT subscription and, only when a
         * playback listener exists, sets the state to PAUSED_PLAYBACK and reports it.
         */
        private void handlePauseEvent(final Intent intent) {
            String udn = intent.getStringExtra("udn");
            if (udn == null)
                return;

            if (!udn.equals(dmrUdn))
                return;

            DmpHelper.removeAvtEventSubscribed();

            if (!(playbackListener != null))
                return;

            transportState = "PAUSED_PLAYBACK";
            playbackListener.onStateChanged(transportState);
        }

        /**
         * ACTION_JOIN intents go to handleStopEvent and ACTION_LEAVE intents to handlePauseEvent;
         * other actions are ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(
                    DeviceManagerService.ACTION_JOIN)) {
                this.handleStopEvent(intent);
            } else if (intent.getAction().equals(
                           DeviceManagerService.ACTION_LEAVE)) {
                this.handlePauseEvent(intent);
            }
        }
    }

    /**
     * Manages connections to the remote service.
     */
    private class DeviceServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName arg,
                                       final IBinder service) {
            // Converts the binder to the service interface; deviceManager stays null until the
            // service connects and again after it disconnects.
            deviceManager = IDeviceManagerService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            deviceManager = null;
        }
    }

    /**
     * Records and forwards the new state, and clears pendingAction when it is SET_MEDIA and the
     * state is STOPPED, so a later failure is not reported against the set-media.
     */
    @Override
    public synchronized void onName(NameEvent event) {
        transportState = event.getName();
        if (this.playbackListener != null) {
            this.playbackListener.onStateChanged(transportState);
        }

        if (this.pendingAction != null) {
            if ((this.pendingAction.equals(SET_MEDIA_ACTION)) && transportState.equals("STOPPED")) {
                this.pendingAction = null;
            }
        }
    }

    /**
     * Undoes any previous binding first, so repeated startPlayback calls do not stack receivers or
     * connections. It then records the renderer UDN, registers the non-exported receiver for both
     * actions, and binds the service with auto-create.
     */
    void bindDeviceManager(Context context) {
        unbindDeviceManager(context);
        dmrUdn = DmpHelper.getDmr();
        serviceConnection = new DeviceServiceConnection();
        eventReceiver = new DeviceEventReceiver();

        Intent serviceIntent = new Intent(context, DeviceManagerService.class);

        BroadcastUtils.registerNotExported(context, eventReceiver,
                                           new IntentFilter(DeviceManagerService.ACTION_JOIN));
        BroadcastUtils.registerNotExported(context, eventReceiver,
                                           new IntentFilter(DeviceManagerService.ACTION_LEAVE));

        serviceBound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only if bindService succeeded; the receiver is unregistered at most once,
     * since the field is cleared afterwards.
     */
    void unbindDeviceManager(Context context) {
        if (serviceConnection != null) {
            if (serviceBound) {
                context.unbindService(serviceConnection);
                serviceBound = false;
            }
            serviceConnection = null;
        }

        if (eventReceiver != null) {
            context.unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }

        dmrUdn = null;
    }

    /**
     * Unsubscribes first. It then clears commands and playback state under the instance lock, so
     * synchronized callbacks see either the old state or the cleared one. Unbinding and unsetting
     * media come last; rendererListener is left unchanged.
     */
    public void release(Context context) {
        DmpHelper.unsubscribeAvtEvent();

        synchronized (this) {
            this.commandQueue.clear();
            stopPolling();
            this.transportState = null;
            this.playbackListener = null;
            this.pendingAction = null;
        }

        unbindDeviceManager(context);
        DmpHelper.requestUnsetMedia(this);
    }

    /**
     * When a failure is not retried, the listener learns which action failed from pendingAction,
     * the last command the timer sent. A reply whose code equals pendingSeekResult signals seek
     * completion, whether or not it succeeded.
     */
    @Override
    public synchronized void onState(StateEvent event) {
        boolean renderer_is_busy = this.completeCommand(event.getCode(), event.getType());

        if (event.getType() != NetworkErrorType.NONE) {
            if (!renderer_is_busy) {
                if (this.playbackListener != null) {
                    playbackListener.onActionFailed(this.pendingAction);
                }
            }
        }

        if (event.getCode() == this.pendingSeekResult) {
            if (this.playbackListener != null) {
                this.playbackListener.onSeekCompleted();
            }
            this.pendingSeekResult = 0;
        }
    }

    /**
     * A successful reply resets transportState and resubscribes. A failure that will be retried is
     * reported as NONE, so the listener sees no error yet.
     */
    @Override
    public synchronized void onStatus(StatusEvent event) {
        boolean renderer_is_busy = this.completeCommand(event.getCode(), event.getType());

        if (event.getType().equals(NetworkErrorType.NONE)) {
            this.clearTransportState();
        }

        if (this.playbackListener == null)
            return;

        playbackListener.onResult(renderer_is_busy ? NetworkErrorType.NONE : event.getType());
    }

    /**
     * On success the event count becomes the cached volume.
     */
    @Override
    public void onSearch(SearchEvent event) {
        this.completeCommand(event.getCode(), event.getType());

        if (event.getType() != NetworkErrorType.NONE)
            return;

        this.volume = event.getCount();
    }

    /**
     * Failed replies go to onSeekError whether or not completeCommand scheduled a retry.
     */
    @Override
    public synchronized void onResult(ResultEvent event) {
        this.completeCommand(event.getCode(), event.getType());

        if (event.getType() != NetworkErrorType.NONE) {
            if (rendererListener != null) {
                rendererListener.onSeekError(event.getType());
            }
        }
    }
}
