package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.custom.share.SaveBitmapTask;
import com.custom.share.ShareUtility2;

/**
 * The game's activity: it hands its lifecycle to ShareUtility2 and offers the game the saving and
 * sharing of its pictures.
 */
public class AppActivity extends Activity {

	private ShareUtility2 shareUtility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareUtility = new ShareUtility2(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		shareUtility.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		shareUtility.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		shareUtility.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		shareUtility.onSavedInstanceState(outState);
	}

	/**
	 * This method is used for saving the game's picture to the gallery or as backup.
	 */
	public void saveImage(Bitmap bitmap, SaveBitmapTask.SAVE_TYPE saveType) {
		new SaveBitmapTask(this, saveType, null).execute(bitmap);
	}

	/**
	 * This method is used for sharing the game's picture: it is saved for sharing first and
	 * shared only when the save succeeds.
	 */
	public void shareImage(Bitmap bitmap, final ShareUtility2.SHARE_TYPE shareType, final String message) {
		new SaveBitmapTask(this, SaveBitmapTask.SAVE_TYPE.SAVE_FOR_SHARE, null) {
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result == RESULT_SUCESS) {
					shareUtility.shareImage(shareType, message, Uri.fromFile(savedFile));
				}
			}
		}.execute(bitmap);
	}
}
