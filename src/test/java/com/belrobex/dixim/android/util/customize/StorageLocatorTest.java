/*
 * Checks the storage entries StorageLocator.init adds for a device whose external files dirs are
 * the primary folder and a memory-card folder. For each volume it checks the name, the root, the
 * cache, data and temp folders, and whether the root is usable from its storage state. It also
 * covers a missing card and a null primary name.
 */
package com.belrobex.dixim.android.util.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.belrobex.dixim.android.util.DataPaths;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageLocatorTest {

    @Test
    public void listsThePrimaryAndTheSecondaryVolumesFolders() {
        final Context app = RuntimeEnvironment.getApplication();
        final File card = new File(ShadowEnvironment.addExternalDir("card"), "Android/data/" + app.getPackageName() + "/files");
        final File[] volumes = {app.getExternalFilesDir(null), card};
        // A device with a memory card reports the app's folder on it as the second volume.
        Context context = new ContextWrapper(app) {
            // Returns a clone so that the later write to volumes[1] takes effect on the next init
            // call, and nothing the locator does to the returned array reaches the test's copy.
            @Override public File[] getExternalFilesDirs(String type) { return volumes.clone(); }
        };
        ArrayList<DataPaths> items = new ArrayList<>();
        StorageLocator.init(context, items, context.getPackageName(), "Internal", "SD card");

        assertEquals(2, items.size());
        DataPaths primary = items.get(0);
        File root = Environment.getExternalStorageDirectory();
        // The three folders share one fixed folder in the root.
        File folder = primary.getCacheDir().getParentFile();
        assertEquals(root, folder.getParentFile());
        assertEquals("Internal", primary.getName());
        assertEquals(root, primary.getRootDir());
        assertEquals(new File(folder, "download"), primary.getCacheDir());
        assertEquals(new File(folder, "UploadedFiles"), primary.getDataDir());
        assertEquals(new File(folder, ".SecureContents"), primary.getTempDir());
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        assertTrue(primary.isRootUsable());

        DataPaths secondary = items.get(1);
        File contents = new File(card, "UserContents");
        assertEquals("SD card", secondary.getName());
        // card is <card dir>/Android/data/<package>/files, so four parents (package, data,
        // Android, card dir) lead back to the dir that addExternalDir made.
        assertEquals(card.getParentFile().getParentFile().getParentFile().getParentFile(), secondary.getRootDir());
        assertEquals(new File(contents, "download"), secondary.getCacheDir());
        assertEquals(new File(contents, "UploadedFiles"), secondary.getDataDir());
        assertEquals(new File(contents, ".SecureContents"), secondary.getTempDir());

        // Usability follows the Environment state of the root: mounted gives true above, unmounted
        // gives false here.
        ShadowEnvironment.setExternalStorageState(primary.getRootDir(), Environment.MEDIA_UNMOUNTED);
        assertFalse(primary.isRootUsable());

        // A card that is out still gets its entry, on a path that is never usable.
        volumes[1] = null;
        // Clearing makes indexes 0 and 1 refer to this call's entries, whether or not init empties
        // the list itself.
        items.clear();
        StorageLocator.init(context, items, context.getPackageName(), "Internal", "SD card");
        assertEquals("SD card", items.get(1).getName());
        assertFalse(items.get(1).isRootUsable());
        try {
            // A null name for the primary volume is rejected with IllegalArgumentException.
            StorageLocator.init(context, items, context.getPackageName(), null, "SD card");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
