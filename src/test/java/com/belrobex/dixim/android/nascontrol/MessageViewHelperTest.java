/*
 * Builds the registration notification dialog for code 1 and reads its message view. The text must
 * name the key "DR1" and carry exactly one URLSpan, whose URL is WebUrls.errorSupportUrl for that
 * key.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.belrobex.dixim.android.definitions.WebUrls;
import com.belrobex.dixim.android.nascontrol.dtcpplus.RegistrationNotifications;
import com.belrobex.dixim.android.util.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error dialogs the screens show name their error key and link to its help page. */
@RunWith(RobolectricTestRunner.class)
public class MessageViewHelperTest {

    @Test
    public void anErrorDialogLinksToTheHelpPageOfItsKey() {
        AlertDialogFragment dialog = RegistrationNotifications.createNotificationForCode(RuntimeEnvironment.getApplication(), 1);

        TextView text = dialog.customView.findViewById(R.id.message_text);
        assertTrue(text.getText().toString().contains("DR1"));
        // The cast needs styled text; plain text would throw ClassCastException and fail the test.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Exactly one link over the whole text, so no other part of the message is linked.
        assertEquals(1, links.length);
        assertEquals(WebUrls.errorSupportUrl("DR1"), links[0].getURL());
    }
}
