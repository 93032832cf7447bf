/*
 * Immutable holder for a named set of root, cache, data and temp directories, all fixed in the
 * constructor. isRootUsable is the only method with logic: it rejects an empty absolute root path
 * and otherwise defers to StorageLocator.isMounted on the root directory.
 */
package com.belrobex.dixim.android.util;

import com.belrobex.dixim.android.util.customize.StorageLocator;

import java.io.File;

public class DataPaths {

	private final String name;
	private final File rootDir;
	private final File cacheDir;
	private final File dataDir;
	private final File tempDir;

	public DataPaths(String name, File root, File cache, File data, File temp) {
		this.name = name;
		this.rootDir = root;
		this.cacheDir = cache;
		this.dataDir = data;
		this.tempDir = temp;
	}

	public String getName() {
		return name;
	}

	public File getCacheDir() {
		return cacheDir;
	}
	public File getTempDir() {
		return tempDir;
	}
	public File getRootDir() {
		return rootDir;
	}
	public String getRootPath() {
		return rootDir.getAbsolutePath();
	}
	public File getDataDir() {
		return dataDir;
	}
	public boolean isRootUsable() {
		String path = rootDir.getAbsolutePath();
		if (path.isEmpty()) {
			return false;
		}
		return StorageLocator.isMounted(rootDir);
	}

}
