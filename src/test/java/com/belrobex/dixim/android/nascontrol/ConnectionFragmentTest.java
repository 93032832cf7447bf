/*
 * Before each test, a NasStandIn box is registered through RemoteAccessPlusService as if the phone
 * were on the box's LAN. Each test then starts the app with AppHost "nas2", waits for a two-row
 * list in which the box has no host, taps the box's row and accepts the connect dialog. Three
 * outcomes follow. A connection opens WebActivity and a long-press disconnect returns the row to
 * session state 0. An unreachable box shows the DR404 error and then a Wake-on-LAN offer, whose
 * UDP packet is checked byte for byte. A startup delayed to 12 s shows a wait that can be
 * cancelled.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrobex.dixim.android.remoteaccess.BoundServices;
import com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.remoteaccess.RemoteAccessPlusService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.AlertDialogFragment;
import com.belrobex.dixim.android.util.CustomViewDialogFragment;
import com.belrobex.dixim.android.util.ProgressDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AppHost;
import standin.engine.EngineStandIn;
import standin.engine.FoundDevice;
import standin.nas.NasStandIn;

/**
 * A box registered at home, away from its LAN, is connected from its row in the NAS list,
 * its web UI opens, and a long-press on its connected row disconnects it; a box that is not found
 * is offered a Wake-on-LAN packet, and a slow remote-access startup is waited for.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFragmentTest {
    /**
     * Time the host runs after each dialog click, so the next fragment is committed before it is
     * looked up.
     */
    private static final Duration STEP = Duration.ofMillis(250);

    private NasStandIn box;
    private AppHost host;

    @Before
    public void registerTheBoxAtHome() throws Exception {
        // A new app process: its DLNA engine has found nothing yet (Robolectric keeps the engine
        // stand-in's static table from test to test).
        DmpHelper.free();
        // Started with the "nas" settings; the app later runs with "nas2", where this box is not
        // on the LAN.
        box = new NasStandIn(NasStandIn.settings("nas")).start();
        // At home the box is on the phone's LAN; the app registers it through its service.
        System.setProperty("standin.ssdp.targets", box.ssdpTarget());
        // The listener is called on a binder thread, and the queue hands its intent to the test
        // thread.
        BlockingQueue<Intent> answers = new LinkedBlockingQueue<>();
        try (BoundServices services = new BoundServices()) {
            IRemoteAccessService remote = IRemoteAccessService.Stub.asInterface(services.bind(RemoteAccessPlusService.class));
            // Registration is tried only once the service reports DragCP state 3 and the engine
            // has found the box's UDN.
            BoundServices.await("the box is found at home", () -> remote.getDragCPState() == 3 && found(box.get("udn")));
            remote.registerDevicePlus(box.get("udn"), "phone", box.get("friendlyName"), new IDiragPlusRegistrationListener.Stub() {
                @Override
                public void onResponseRegistration(Intent intent) {
                    answers.add(intent);
                }
            });
            // poll returns null after 20 s with no answer, and getIntExtra then fails setup with a
            // NullPointerException; an answer must carry type 4.
            assertEquals(4, answers.poll(20, TimeUnit.SECONDS).getIntExtra("type", -1));
        } finally {
            System.clearProperty("standin.ssdp.targets");
        }
    }

    @After
    public void tearDown() {
        if (host != null) {
            // host is null if setup failed before a test started the app.
            host.close();
        }
        box.close();
    }

    /**
     * Linear search of the engine's found devices by exact UDN.
     */
    private static boolean found(String udn) {
        for (FoundDevice device : EngineStandIn.foundDevices()) {
            if (device.udn.equals(udn)) {
                return true;
            }
        }
        return false;
    }

    /** Away from home, on a LAN with another box: the main screen lists both, the box without a host. */
    private ListView awayFromHome() throws Exception {
        host = AppHost.start("nas2");
        NasControlActivity main = AppFromStart.mainScreen(host);
        // Waits up to 15 s for exactly two rows: the box and the other box on this LAN.
        return AppFromStart.listWithRows(host, main, 2);
    }

    private int rowOfTheBox(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NasDevice device = (NasDevice) list.getAdapter().getItem(i);
            if (box.get("udn").equals(device.getUdn())) {
                // Every lookup also asserts that the box has no host, so each poll in
                // awaitSessionState checks this again.
                assertNull(device.getHost());
                return i;
            }
        }
        // Thrown as an AssertionError, so a missing row fails the test, or is retried when it
        // happens inside an await condition.
        throw new AssertionError("the box is not listed");
    }

    /** Taps the box's row and agrees to connect. */
    private void connect(ListView list) throws Exception {
        int row = rowOfTheBox(list);
        // Builds a fresh view for the row, and passes the position as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The connect dialog is told apart from other alert dialogs by its never-show checkbox, so
        // an older dialog is not clicked by mistake.
        AppFromStart.await(host, "no dialog asks to connect", Duration.ofSeconds(10), () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.never_show_checkbox) != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void awaitSessionState(ListView list, int state) throws Exception {
        AppFromStart.await(host, "the row's session state is not " + state, Duration.ofSeconds(15),
                () -> ((NasDevice) list.getAdapter().getItem(rowOfTheBox(list))).getSessionState() == state);
    }

    @Test
    public void connectingOpensTheWebUiOfTheBoxAndALongPressDisconnectsIt() throws Exception {
        ListView list = awayFromHome();
        connect(list);

        // Allows up to 20 s between accepting and the web screen being started.
        Intent web = AppFromStart.startedActivity(host, Duration.ofSeconds(20));
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The URL given to the web screen must be the box's "address" setting, and the
        // connect-to-NAS flag must be set.
        assertEquals(box.get("address"), web.getStringExtra("setting_url"));
        assertTrue(web.getBooleanExtra(NasListFragment.EXTRA_CONNECT_TO_NAS, false));
        // 2 is the session state the row must reach once the web screen is up.
        awaitSessionState(list, 2);

        int row = rowOfTheBox(list);
        // The listener must return true, meaning it handled the long-press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row));
        host.run(STEP);
        NasListFragment.DisconnectDialogFragment disconnect = (NasListFragment.DisconnectDialogFragment) ((NasControlActivity) list.getContext())
                .getSupportFragmentManager().findFragmentByTag(NasListFragment.DisconnectDialogFragment.class.getName());
        ((AlertDialog) disconnect.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the disconnect is confirmed, the row must return to state 0.
        awaitSessionState(list, 0);
    }

    @Test
    public void aBoxThatDoesNotAnswerShowsTheNotFoundErrorThenOffersToWakeIt() throws Exception {
        // Set before the app starts, so the box never answers during the connection attempt.
        box.setReachable(false);
        ListView list = awayFromHome();
        connect(list);

        NasControlActivity main = (NasControlActivity) list.getContext();
        AppFromStart.await(host, "no error dialog", Duration.ofSeconds(15),
                () -> main.getSupportFragmentManager().findFragmentByTag(CustomViewDialogFragment.class.getName()) != null);
        CustomViewDialogFragment error = (CustomViewDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CustomViewDialogFragment.class.getName());
        String message = ((TextView) error.customView.findViewById(R.id.message_text)).getText().toString();
        // The message must carry both the 404 error text and its key DR404.
        assertTrue(message, message.contains(main.getString(R.string.dragcp_error_404)));
        assertTrue(message, message.contains("DR404"));
        // The failed attempt leaves the row at state 0.
        awaitSessionState(list, 0);

        // The box has Wake-on-LAN info: once the error is read, OK on the offer wakes it.
        try (DatagramSocket wol = new DatagramSocket(new InetSocketAddress(box.address(),
                Integer.parseInt(NasStandIn.settings("remote").getProperty("wolPort"))))) {
            ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(STEP);
            AlertDialogFragment offer = (AlertDialogFragment) main.getSupportFragmentManager()
                    .findFragmentByTag(AlertDialogFragment.class.getName());
            assertEquals(main.getString(R.string.confirm_wake_on_lan), offer.message);
            ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(STEP);
            // receive blocks for at most 10 s and then throws SocketTimeoutException, which fails
            // the test.
            wol.setSoTimeout(10000);
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            wol.receive(packet);
            ByteArrayOutputStream magic = new ByteArrayOutputStream();
            // Standard Wake-on-LAN magic packet: six 0xFF bytes, then the MAC's six octets
            // repeated 16 times, 6 + 16 × 6 = 102 bytes; each colon-separated octet is parsed as
            // hex, so "0a" becomes 10.
            magic.write(new byte[] {-1, -1, -1, -1, -1, -1});
            for (int i = 0; i < 16; i++) {
                for (String octet : box.get("macAddress").split(":")) {
                    magic.write(Integer.parseInt(octet, 16));
                }
            }
            // Only the received length is compared, not the whole 256-byte buffer.
            assertArrayEquals(magic.toByteArray(), Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }

    @Test
    public void theWaitForASlowStartupShowsItsCancelButtonAndCancelFinishesTheMainScreen() throws Exception {
        // Makes the remote daemon take 12 s to start; the finally block clears it so other tests
        // start at normal speed.
        System.setProperty("standin.remote.rasys.startMs", "12000");
        try {
            ListView list = awayFromHome();
            connect(list);
            NasControlActivity main = (NasControlActivity) list.getContext();
            host.run(STEP);
            ProgressDialogFragment wait = (ProgressDialogFragment) main.getSupportFragmentManager()
                    .findFragmentByTag(ProgressDialogFragment.class.getName());
            // After one step the wait dialog must already be showing its waiting-for-startup
            // message.
            assertEquals(main.getString(R.string.waiting_for_startup), wait.message);
            Button cancel = ((AlertDialog) wait.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
            // The cancel button must be visible and usable during the wait.
            assertEquals(View.VISIBLE, cancel.getVisibility());
            cancel.performClick();
            host.run(STEP);
            // Cancelling the wait finishes the main screen itself, not just the dialog.
            assertTrue(main.isFinishing());

            // The daemon comes up later; the cancelled wait connects nothing.
            AppFromStart.await(host, "the daemon does not start", Duration.ofSeconds(15),
                    () -> main.getRemoteAccessService().getDragCPConnectionState() != 0);
            // One more second lets any late result of the cancelled wait arrive before checking
            // that no dialog is active and no activity was started.
            host.run(Duration.ofSeconds(1));
            assertNull(ConnectionFragment.activeDialog);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            System.clearProperty("standin.remote.rasys.startMs");
        }
    }
}
