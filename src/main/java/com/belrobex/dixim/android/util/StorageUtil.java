package com.belrobex.dixim.android.util;

import android.annotation.SuppressLint;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

	/**
	 * 指定したパスのStatFsを取得します.
	 * 
	 * <code>StorageUtil.getStatFs</code> は指定したパスのStatFsを取得します.
	 * 指定したパスが存在しなければディレクトリを作成します。取得に失敗した場合は null を返します。
	 * 
	 * @param path ディレクトリ
	 * @return {@link StatFs}
	 */
	public static StatFs getStatFs(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				// If creation fails, the StatFs constructor throws and null is returned.
				file.mkdirs();
			}
			return new CompatStatFs(path);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * 指定したパスの利用可能なストレージサイズを取得します.
	 * 
	 * @param path ディレクトリ
	 * @return ストレージサイズ
	 */
	@SuppressLint("NewApi")
	public static long getAvailableBytes(String path) {
		CompatStatFs stat = (CompatStatFs)getStatFs(path);
		if (stat == null) {
			return 0;
		}
		// Block size times free blocks, e.g. 4096 × 1000 = 4,096,000 bytes. A failed lookup gives
		// 0, the same as a full volume.
		return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
	}

}
