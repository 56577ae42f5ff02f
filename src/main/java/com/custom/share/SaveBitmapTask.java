/*
 * Saves one bitmap as a PNG file on a background thread, with a progress dialog shown before the
 * work and an error toast after it. doInBackground checks that the SD card is mounted and has free
 * space, then picks a folder from the SAVE_TYPE. Share saves use the fixed name "share.png" and
 * other saves use a timestamp name. After writing, gallery saves are passed to a media scanner.
 * The integer result travels to onPostExecute, and savedFile keeps the chosen path.
 */
package com.custom.share;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.pelbenex.highdiving.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This asyncTask is used for saving image to any location, Media Scanner also used for updating gallery.
 */
@SuppressLint("SdCardPath")
public class SaveBitmapTask extends AsyncTask<Bitmap, Void, Integer> {

	private SAVE_TYPE mSaveType;
	/**
	 * Result codes that doInBackground returns to onPostExecute.
	 */
	public static final int ERROR_TRY_AGAIN = 406;
	public static final int ERROR_NO_SPACE = 405;
	public static final int ERROR_NO_SD_CARD = 404;
	public static final int RESULT_SUCESS = 555;
	private Context mContext;
	protected File savedFile;
	private ProgressDialog progressDialog;
	private String progressMsg = "Saving Image...";

	/**
	 * Creates the task for the given save type.
	 * 
	 * @param SAVE_TYPE
	 *            mSaveType.
	 * @param String
	 *            progressMessage, the default message is kept when null or empty.
	 */
	public SaveBitmapTask(Context context, SAVE_TYPE mSaveType, String progressMessage) {
		mContext = context;
		this.mSaveType = mSaveType;
		if (progressMessage != null && !progressMessage.equals("")) {
			progressMsg = progressMessage;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog appears on the UI thread before the background work starts, and only
		// onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(mContext, "", progressMsg);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected Integer doInBackground(Bitmap... params) {
		// Starting at ERROR_TRY_AGAIN means a null bitmap or a failed write still reports "try
		// again".
		int result = ERROR_TRY_AGAIN;
		if (SDCard_Check.isSDCardMounted()) {
			if (SDCard_Check.isFreeSpace("/mnt/sdcard")) {
				File folderPath = new File("");
				switch (mSaveType) {
				case SAVE_IN_GALLERY:
					folderPath = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.app_name));
					if (!folderPath.isDirectory()) {
						folderPath.mkdir();
					}
					break;
				case SAVE_FOR_SHARE:
					folderPath = mContext.getExternalCacheDir();
					break;
				case SAVE_FOR_BACKUP:
					mContext.getExternalCacheDir();
					folderPath = new File("/mnt/sdcard/Android/data/" + mContext.getPackageName(), mContext.getString(R.string.app_name));
					if (!folderPath.isDirectory()) {
						folderPath.mkdir();
					}
					break;
				}
				// Share saves overwrite the same file each time. Other names have one-second
				// resolution, so two saves within the same second write to one file.
				if (mSaveType == SAVE_TYPE.SAVE_FOR_SHARE) {
					savedFile = new File(folderPath, "share.png");
				} else {

					Date date = new Date();
					SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
					savedFile = new File(folderPath, sf.format(date) + ".png");
				}

				// Only the first bitmap in params is written; any others are ignored.
				if (savedFile != null && params[0] != null) {
					Log.e("log_tag", "savedFile: " + savedFile.getAbsolutePath());
					FileOutputStream fos = null;
					try {
						if (savedFile.isFile()) {
							savedFile.createNewFile();
						}
						fos = new FileOutputStream(savedFile.getAbsoluteFile());
						// PNG is lossless, so the quality value of 100 has no effect on the
						// output.
						params[0].compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
						// Only gallery saves are indexed by the media scanner; share and backup
						// files are not.
						if (mSaveType == SAVE_TYPE.SAVE_IN_GALLERY) {
							new SingleMediaScanner(mContext, savedFile);
						}
						// Success is set only after the stream is flushed and closed without an
						// exception.
						result = RESULT_SUCESS;
					} catch (Exception e) {
						Log.e("log_tag", "Error at save image....see log cat...");
						e.printStackTrace();
						// Closes the stream when compress or flush throws, and swallows any error
						// from the close itself.
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (Exception closeException) {
						}
					}
				}
			} else {
				result = ERROR_NO_SPACE;
			}
		} else {
			result = ERROR_NO_SD_CARD;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		try {
			// Errors from dismiss are ignored so the result toast below still runs.
			progressDialog.dismiss();
		} catch (Exception e) {
		}

		// RESULT_SUCESS has no case here, so a successful save shows no message.
		switch (result) {
		case ERROR_NO_SD_CARD:
			Toast.makeText(mContext, "Please mount SD card.", Toast.LENGTH_SHORT).show();
			break;
		case ERROR_NO_SPACE:
			Toast.makeText(mContext, "Please free up some space on SD card.", Toast.LENGTH_SHORT).show();
			break;

		case ERROR_TRY_AGAIN:
			Toast.makeText(mContext, "Please try again.", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Chooses the target folder in doInBackground and whether the file name is fixed or a
	 * timestamp.
	 */
	public enum SAVE_TYPE {
		SAVE_IN_GALLERY, SAVE_FOR_SHARE, SAVE_FOR_BACKUP
	}

	/**
	 * This class is used for Media Scanner for updating the image in gallery.
	 * 
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mMs;
		private File mFile;

		// Contructor
		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			// Connecting is asynchronous, so the scan starts in the onMediaScannerConnected
			// callback, not here.
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			// A null MIME type lets the scanner infer the type from the ".png" extension.
			mMs.scanFile(mFile.getAbsolutePath(), null);

		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Releases the scanner connection once this single file has been scanned.
			mMs.disconnect();
		}
	}

}
