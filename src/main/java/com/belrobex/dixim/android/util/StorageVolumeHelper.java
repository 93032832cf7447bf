/*
 * Reads vold-style fstab files to collect the mount points of secondary storage, and scans
 * /proc/mounts to tell whether a path appears there. detectMountPoints feeds parseFstab, which
 * appends to the shared mountPoints list that getMountPoints and getFirstMountPoint read. An
 * unreadable file is skipped silently. A file that cannot be opened after passing the readability
 * check surfaces as a RuntimeException.
 */
package com.belrobex.dixim.android.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

public class StorageVolumeHelper {

	private StorageVolumeHelper()  {
		throw new RuntimeException("cannot use vold.fstab file for kitkat.");
	}
	private static StorageVolumeHelper instance = null;
	public static StorageVolumeHelper getInstance() {
		if(instance != null) {
			return instance;
		}
		instance = new StorageVolumeHelper();
		instance.detectMountPoints();

		return instance;
	}

	private void detectMountPoints() {
		// One device model keeps card entries in an extra file, which is read first so that its
		// entries come before those from vold.fstab.
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && android.os.Build.DEVICE.equals("hws7701w")) {
			parseFstab("/system/etc/external_sd.fstab");
		}
		this.parseFstab("/system/etc/vold.fstab");
	}

	private ArrayList<String> mountPoints = new ArrayList<String>();
	private void parseFstab(String fstabFilePath) {
		Scanner scanner = null;
		try {
			File vold_fstab = new File(fstabFilePath);
			if(!vold_fstab.canRead()) {
				return;
			}
			scanner = new Scanner(new FileInputStream(vold_fstab));
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				if(!(line.startsWith("dev_mount") || line.startsWith("fuse_mount"))) {
					continue;
				}
				line = line.replaceAll("\t", " ");
				// Tabs become spaces and runs of spaces are split as one, so the third field is
				// the mount point; dev_mount sdcard /storage/sdcard1 auto gives /storage/sdcard1.
				// A matching line with fewer than three fields throws
				// ArrayIndexOutOfBoundsException.
				String[] tokens = line.split(" +");

				String mountPoint = tokens[2];
				
				// emulated, usbX ports, sdcard0 は除外する.
				if(mountPoint.contains("emulated") 
				|| mountPoint.contains("usb")
				|| mountPoint.equals("/storage/sdcard0")
				) {
					continue;
				}
				// A mount point listed in both files is kept once, at its first position.
				if(mountPoints.contains(mountPoint)) {
					continue;
				}
				mountPoints.add(mountPoint);
			}
		} catch(FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			if(scanner != null) {
				scanner.close();
			}
		}

		// The primary external storage path is removed after each file, so the list keeps only the
		// other volumes.
		mountPoints.remove(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	/**
	 * Returns the list itself, so changes made by the caller affect later getFirstMountPoint
	 * results.
	 */
	public ArrayList<String> getMountPoints() {
		return mountPoints;
	}

	public String getFirstMountPoint() {
		if(mountPoints.size() > 0) {
			return mountPoints.get(0);
		}
		return null;
	}
	
	public boolean isPathMounted(String checkPath) {
		boolean isMounted = false;
		Scanner scanner = null;
		try {
			File mountsFile  = new File("/proc/mounts");
			if(!mountsFile.canRead()) {
				return false;
			}
			scanner = new Scanner(new FileInputStream(mountsFile));
			while(scanner.hasNextLine()) {
				// Plain substring test on each whole line, so /mnt/sd also matches a line for
				// /mnt/sdcard1, and a match in the device or option fields counts too.
				if(scanner.nextLine().contains(checkPath)) {
					isMounted = true;
					break;
				}
			}
		} catch(FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			if(scanner != null) {
				scanner.close();
			}
		}

		return isMounted;
	}

}
