/*
 * Builds the list of storage locations the app uses, one DataPaths entry per volume, each naming a
 * root and the download, upload and secure folders under it. init must run first: it stores the
 * package and the two labels in static fields that the path helpers read. It then appends a
 * primary entry for the external storage directory and, when the system reports a second app files
 * directory, a secondary one. The mount checks take a directory and ask the platform or the volume
 * helper for its state.
 */
package com.belrobex.dixim.android.util.customize;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.belrobex.dixim.android.util.DataPaths;
import com.belrobex.dixim.android.util.StorageVolumeHelper;

import java.io.File;
import java.util.ArrayList;

public class StorageLocator {
    private static final String SECURE_CONTENTS_DIR = ".SecureContents";
    private static final String DOWNLOAD_DIR = "download";
    private static final String UPLOADED_FILES_DIR = "UploadedFiles";
    private static final String USER_CONTENTS_DIR = "UserContents";
    private static String appPackage;
    private static String primaryDirName;
    private static String secondaryDirName;

    public static boolean isMounted(File baseDir) {
        return isMountedState(baseDir);
    }

    /**
     * Gives the app-specific suffix /Android/data/<package>/files; it reads appPackage, so it is
     * only meaningful after init.
     */
    private static String buildAndroidDataPath() {
        return File.separator + "Android" + File.separator + "data" + File.separator + appPackage + File.separator + "files";
    }

    @TargetApi(19)
    private static boolean isMountedState(File baseDir) {
        if (baseDir == null) return false;
        return "mounted".equals(Environment.getStorageState(baseDir));
    }

    /**
     * The first mount point that prefixes the path decides the answer, even if a later one would
     * match more closely. Paths under no known volume fall back to the primary external storage
     * state, then to a plain read check.
     */
    private static boolean isAccessible(File baseDir) {
        if (baseDir == null) return false;
        StorageVolumeHelper storageVolumeHelper = StorageVolumeHelper.getInstance();
        for (String mountPoint : storageVolumeHelper.getMountPoints()) {
            if (baseDir.getAbsolutePath().startsWith(mountPoint)) {
                return storageVolumeHelper.isPathMounted(mountPoint);
            }
        }
        if (baseDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            return "mounted".equals(Environment.getExternalStorageState());
        }
        return baseDir.canRead();
    }

    /**
     * All three strings must be non-null. When the package differs from the caller's, a context
     * for that package is created so that its external files directories are used, and a missing
     * package becomes a RuntimeException.
     */
    public static void init(Context context, ArrayList<DataPaths> items, String packageName, String internalLabel, String externalLabel) {
        Context ctx = context;
        if (packageName == null || internalLabel == null || externalLabel == null) {
            throw new IllegalArgumentException("Argument is null.");
        }
        appPackage = packageName;
        primaryDirName = internalLabel;
        secondaryDirName = externalLabel;
        if (!appPackage.equals(context.getPackageName())) {
            try {
                ctx = context.createPackageContext(appPackage, Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("createPackageContext " + appPackage + " failed.");
            }
        }
        addExternalEntries(ctx, items);
        completeList(items);
    }

    @TargetApi(19)
    private static void addExternalEntries(Context context, ArrayList<DataPaths> items) {
        DataPaths extEntry;
        File[] dirs = context.getExternalFilesDirs(null);
        File extDir = Environment.getExternalStorageDirectory();
        items.add(buildPrimaryEntry(primaryDirName, extDir));
        // When only the primary directory is reported, there is no secondary volume to add.
        if (dirs.length <= 1) return;
        File rawExt = dirs[1];
        // A null second entry means the volume is reported but unavailable, so every folder of the
        // entry points at one fixed path under a root-level directory, and the list still gets an
        // entry with the secondary label.
        if (rawExt == null) {
            File fakeRoot = new File("/__dixim_android_dummy_dir__/__/__/__");
            extEntry = new DataPaths(secondaryDirName, fakeRoot, fakeRoot, fakeRoot, fakeRoot);
        } else {
            // Stripping the app suffix yields the volume root, for example
            // /storage/sdcard1/Android/data/com.example/files becomes /storage/sdcard1, while the
            // full path stays the data directory.
            String path = rawExt.getAbsolutePath().replace(buildAndroidDataPath(), "");
            extEntry = buildSecondaryEntry(secondaryDirName, new File(path), rawExt);
        }
        items.add(extEntry);
    }

    private static void addNasEntries(Context context, ArrayList<DataPaths> items) {
        StorageVolumeHelper helper = StorageVolumeHelper.getInstance();
        String mountPoint = helper.getFirstMountPoint();
        boolean hasExternal = mountPoint != null;
        File extRoot = Environment.getExternalStorageDirectory();
        // When the external storage directory is itself the first mount point, it gets the
        // secondary label and no second entry is added below.
        String label = hasExternal && extRoot.toString().equals(mountPoint) ? secondaryDirName : primaryDirName;
        items.add(buildPrimaryEntry(label, extRoot));
        if (mountPoint != null && !extRoot.toString().equals(mountPoint)) {
            File nasRoot = new File(mountPoint);
            File nasData = new File(nasRoot, buildAndroidDataPath());
            items.add(buildSecondaryEntry(secondaryDirName, nasRoot, nasData));
        }
    }

    private static void completeList(ArrayList<DataPaths> items) {
    }

    /**
     * Both folder variables resolve to the same fixed-name directory under the root, so the
     * download, uploaded-files and secure folders are siblings there.
     */
    private static DataPaths buildPrimaryEntry(String publicRoot, File rootDir) {
        File publicFileDir = new File(rootDir, "DiXiM NASControl SE");
        File publicDownloadDir = new File(rootDir, "DiXiM NASControl SE");
        File downloadDir = new File(publicFileDir, DOWNLOAD_DIR);
        File uploadDir = new File(publicDownloadDir, UPLOADED_FILES_DIR);
        File secureDir = new File(publicDownloadDir, SECURE_CONTENTS_DIR);
        return new DataPaths(publicRoot, rootDir, downloadDir, uploadDir, secureDir);
    }

    /**
     * All three folders sit under dataDir/UserContents and are passed in the order download,
     * UploadedFiles, .SecureContents.
     */
    private static DataPaths buildSecondaryEntry(String publicRoot, File rootDir, File dataDir) {
        File publicFileDir = new File(dataDir, USER_CONTENTS_DIR);
        File publicDownloadDir = new File(publicFileDir, DOWNLOAD_DIR);
        File downloadDir = new File(publicFileDir, UPLOADED_FILES_DIR);
        File uploadDir = new File(publicFileDir, SECURE_CONTENTS_DIR);
        return new DataPaths(publicRoot, rootDir, publicDownloadDir, downloadDir, uploadDir);
    }
}
