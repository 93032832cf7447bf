/*
 * Plays an item on a RendererStandIn through the AvTransportController singleton and checks what
 * reaches the renderer and what the listeners hear. pickRenderer starts the renderer, points SSDP
 * at it, creates DeviceManagerService and polls until DmpHelper accepts the renderer's UDN as the
 * DMR. The controller is shared across tests, so release clears it with release, stopPolling and
 * unsetDmr before the engine and renderer go. Listener results are kept in CopyOnWriteArrayList
 * and checked through the local polling await, which sleeps on the real clock.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.renderer.RendererStandIn;

/** The player app's part: it starts the engine, picks the renderer found, and plays an item on it. */
@RunWith(RobolectricTestRunner.class)
public class AvTransportControllerTest {
    private static final String ITEM = "http://media.invalid/video/clip.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton, so state from one test carries to the next unless release clears it.
     */
    private final AvTransportController controller = AvTransportController.getInstance();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final AvTransportController.RendererListener rendererListener = new AvTransportController.RendererListener() {
        public boolean onPauseError(NetworkErrorType result) { heard.add("pauseError " + result); return true; }
        public boolean onSeekError(NetworkErrorType result) { heard.add("seekError " + result); return true; }
        public void onVolumeChanged(int volume) { heard.add("volume " + volume); }
        public boolean onStopError(NetworkErrorType result) { heard.add("stopError " + result); return true; }
        public boolean onMuteError(NetworkErrorType result) { heard.add("muteError " + result); return true; }
        public void onMuteChanged(boolean flag) { heard.add("mute " + flag); }
    };
    private RendererStandIn renderer;
    private ServiceController<DeviceManagerService> engine;

    @Before
    public void pickRenderer() throws Exception {
        renderer = new RendererStandIn(RendererStandIn.defaults()).start();
        System.setProperty("standin.ssdp.targets", renderer.ssdpTarget());
        engine = Robolectric.buildService(DeviceManagerService.class).create();
        // setDmr is retried until it returns true, which happens once discovery has seen the
        // renderer.
        await("the renderer joins", () -> DmpHelper.setDmr(renderer.get("udn")));
    }

    @After
    public void release() {
        controller.release(app);
        controller.stopPolling();
        DmpHelper.unsetDmr();
        engine.destroy();
        renderer.close();
        System.clearProperty("standin.ssdp.targets");
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that holds at once never sleeps;
        // the limit is 10 s, with 20 ms between checks.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
        }
    }

    @Test
    public void transportCommandsActOnTheRenderer() throws Exception {
        final List<String> states = new CopyOnWriteArrayList<>();
        final List<NetworkErrorType> results = new CopyOnWriteArrayList<>();
        final List<String> failed = new CopyOnWriteArrayList<>();
        AvTransportController.PlaybackListener playback = new AvTransportController.PlaybackListener() {
            public boolean onStateChanged(String state) { states.add(state); return true; }
            public boolean onResult(NetworkErrorType result) { results.add(result); return true; }
            public void onMediaDetails(int cmdId, String udn, String title, String uri, String author) { }
            public void onActionFailed(String action) { failed.add(action); }
            public void onSeekCompleted() { }
        };
        assertTrue(controller.startPlayback(app, playback, rendererListener, ITEM, 0));
        await("the item is set", () -> results.contains(NetworkErrorType.NONE));
        assertEquals(ITEM, renderer.uri());

        controller.play();
        await("playing", () -> "PLAYING".equals(renderer.transportState()));
        controller.pause();
        await("paused", () -> "PAUSED_PLAYBACK".equals(renderer.transportState()));
        // A relative seek goes as REL_TIME, the time unit the renderer takes (not ABS_TIME).
        controller.seek(true, 90500);
        // 90500 ms arrives as 90000 on the renderer, so the sub-second part is dropped on the way.
        await("at 1:30", () -> renderer.position() == 90000);
        // The renderer refuses an absolute seek (error 710): the player hears which action failed.
        controller.seek(false, 10000);
        await("the refused seek is heard", () -> !failed.isEmpty());
        // Only the refused seek is listed; the relative seek before it did not fail.
        assertEquals(Arrays.asList(AvTransportController.SEEK_ACTION), failed);
        // The refused seek left the position where the relative seek put it.
        assertEquals(90000, renderer.position());
        controller.stop();
        await("stopped", () -> "STOPPED".equals(renderer.transportState()));

        // The renderer's events reach the playback listener.
        await("four states heard", () -> states.size() >= 4);
        assertEquals(Arrays.asList("STOPPED", "PLAYING", "PAUSED_PLAYBACK", "STOPPED"), states);
    }

    @Test
    public void volumeAndMuteActOnTheRendererAndAreReadBack() throws Exception {
        // No playback listener: the renderer listener alone hears the answers.
        assertTrue(controller.startPlayback(app, null, rendererListener, ITEM, 0));
        // Both setters act on the renderer; the wait below reads the renderer itself, not the
        // listener.
        controller.setVolume(30);
        controller.setMute(true);
        await("volume 30, muted", () -> renderer.volume() == 30 && renderer.isMuted());

        // The answer comes back through onMuteChanged; the return value is not used here.
        controller.isMuted();
        await("the mute state is heard", () -> heard.contains("mute true"));
        assertTrue(controller.isConnected());
        // The volume reaches the test only through onVolumeChanged.
        await("the volume is heard", () -> heard.contains("volume 30"));
    }

    @Test
    public void muteOnARendererSwitchedOffIsAMuteError() throws Exception {
        assertTrue(controller.startPlayback(app, null, rendererListener, ITEM, 0));
        await("the item is set", () -> ITEM.equals(renderer.uri()));
        // With the renderer closed, the next action fails at the socket and reaches onMuteError as
        // SOCKET.
        renderer.close();

        controller.setMute(true);
        await("the mute error is heard", () -> heard.contains("muteError SOCKET"));
    }
}
