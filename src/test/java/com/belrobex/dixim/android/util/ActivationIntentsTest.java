/*
 * Checks per-data-home activation state and identity kept by EnvironmentUtil and
 * ActivationIntents. No home counts as activated until a db_post file exists. The activation
 * intent targets ActivationActivity in this package and carries the DMP work directory as its
 * deviceKey extra. migrateDatabase moves a db_post written under the PLAYER home into DMP, after
 * which DMP and DMS both report activated. The hwid, once derived from the Android ID, stays the
 * same when that ID later changes.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationIntentsTest {

    @Test
    public void activatedOnlyWithTheActivationDatabaseInSomeDataHome() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // On a fresh application neither the DMP home nor NONE reports activated.
        assertFalse(ActivationIntents.isActivated(context, EnvironmentUtil.DataHome.DMP));
        assertFalse(ActivationIntents.isActivated(context, EnvironmentUtil.DataHome.NONE));

        Intent intent = ActivationIntents.createActivationIntent(context, EnvironmentUtil.DataHome.DMP);
        assertEquals(context.getPackageName(), intent.getComponent().getPackageName());
        assertEquals("com.belrobex.dixim.android.activation.ActivationActivity", intent.getComponent().getClassName());
        String home = intent.getStringExtra("deviceKey");
        // deviceKey is the DMP work directory's absolute path, the same directory the migrated
        // file is read back from at the end.
        assertEquals(context.getDir(EnvironmentUtil.WORK_DIR_DMP, Context.MODE_PRIVATE).getAbsolutePath(), home);

        // The caller's activation leaves db_post in one home; the others take a copy when checked.
        File player = new File(EnvironmentUtil.getDataHomePath(context, EnvironmentUtil.DataHome.PLAYER), "db_post");
        try (FileOutputStream out = new FileOutputStream(player)) {
            out.write("activation".getBytes("UTF-8"));
        }
        // STATUS_MOVED: the DMP home took the db_post written under PLAYER.
        assertEquals(EnvironmentUtil.STATUS_MOVED, EnvironmentUtil.migrateDatabase(context, EnvironmentUtil.DataHome.DMP));
        assertTrue(ActivationIntents.isActivated(context, EnvironmentUtil.DataHome.DMP));
        assertTrue(ActivationIntents.isActivated(context, EnvironmentUtil.DataHome.DMS));
        // The bytes written under PLAYER are now readable in the DMP directory.
        assertEquals("activation", FileUtil.readFileToString(new File(home), "db_post"));
    }

    @Test
    public void hwidComesFromTheAndroidIdWhenTheMacIsWithheldAndIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0000004100000041");
        // This Android ID gives a fixed expected hwid.
        String hwid = EnvironmentUtil.getHwid(context, EnvironmentUtil.DataHome.DMP);
        assertEquals("!!    !!    ", hwid);

        // A different Android ID leaves the hwid unchanged, so the first value is kept for the DMP
        // home.
        android.provider.Settings.Secure.putString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "ffffffffffffffff");
        assertEquals(hwid, EnvironmentUtil.getHwid(context, EnvironmentUtil.DataHome.DMP));
    }
}
