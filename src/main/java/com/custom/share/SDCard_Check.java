package com.custom.share;

import android.os.Environment;
import android.os.StatFs;

/**
 * This class is used for checking the SD card state and its free space.
 */
public class SDCard_Check {

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @param String
	 *            path of the storage to check.
	 * @return true when some bytes are free at the path.
	 */
	public static boolean isFreeSpace(String path) {
		StatFs stat = new StatFs(path);
		return stat.getAvailableBytes() > 0;
	}
}
