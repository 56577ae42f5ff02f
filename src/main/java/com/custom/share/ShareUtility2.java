package com.custom.share;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;
import com.pelbenex.highdiving.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.cocos2dx.cpp.AppActivity;

public class ShareUtility2 {

	public enum SHARE_TYPE {
		FACEBOOK, TWITTER, INSTAGRAM, WHATS_UP, EMAIL, GOOGLE_PLUS
	}

	private String shareMsg = "";
	private String appName;
	/**
	 * Static, so every new instance replaces the activity seen by all instances.
	 */
	public static AppActivity mActivity;
	private FacebookHelper fbHelper;

	/**
	 * This constructor is used for create the instance of this class.......
	 * 
	 * @param activity
	 *            is main class(activity) used for sharing.....
	 */
	public ShareUtility2(AppActivity activity) {
		mActivity = activity;
		// The app name is also passed as a format argument, which only changes the text if the
		// string holds a format specifier.
		appName = mActivity.getResources().getString(R.string.app_name, activity.getResources().getString(R.string.app_name));
	}

	/**
	 * This method is used for share the image via different social website provider i.e.
	 * email,facebook,twitter etc.
	 * 
	 * @param SHARE_TYPE
	 *            share_type according to which method will be call for particular social site.
	 * 
	 * @param String
	 *            msg is text(optional) that will be set with image.
	 * @param Uri
	 *            imageUri of captured image.
	 */
	public void shareImage(SHARE_TYPE share_type, String msg, Uri imageUri) {
		// A null URI does nothing, with no message to the user.
		if (imageUri != null) {
			// Kept in a field because the email, Google Plus and Facebook paths read it later,
			// including from the login callback.
			shareMsg = msg;

			if (!Internet_Check.checkInternetConnection(mActivity)) {
				Show_InternetAlert();
			} else {
				LogM.d("URI : " + imageUri.toString());
				String packageNm = "";
				switch (share_type) {
				case TWITTER:
					packageNm = "com.twitter.android";
					break;
				case WHATS_UP:
					packageNm = "com.whatsapp";
					break;
				case INSTAGRAM:
					packageNm = "com.instagram.android";
					break;
				case EMAIL:
					// Email and Google Plus return here and never reach the installed-app check
					// below.
					shareViaEmail(imageUri);
					return;
				case GOOGLE_PLUS:
					promotingOnGooglePlus(imageUri);
					return;
				}

				// FACEBOOK sets no package above, so it is handled only in the not-installed
				// branch; installed Twitter, WhatsApp and Instagram get a direct SEND intent.
				if (appInstalledOrNot(packageNm)) {

					try {
						Intent localIntent = new Intent(Intent.ACTION_SEND);
						localIntent.setType("image/jpeg");
						localIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
						localIntent.setPackage(packageNm);
						localIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
						localIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
						mActivity.startActivity(localIntent);
					} catch (Exception localException) {
						Log.e("log_tag", "Error: " + localException);
						showToast("Unable to share, please try again!");
					}
				} else {

					switch (share_type) {
					case FACEBOOK:
						shareOnFacebook(imageUri);
						break;
					case TWITTER:
						// getPath() gives a usable file only for file-scheme URIs.
						shareOnTwitterByDialog(imageUri.getPath(), shareMsg);
						break;
					case INSTAGRAM:
						Toast.makeText(mActivity, "Instagram is not installed on your phone!", Toast.LENGTH_SHORT).show();
						break;
					case WHATS_UP:
						Toast.makeText(mActivity, "WhatsApp is not installed on your phone!", Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
		}
	}

	/**
	 * This method is used for share the message and image via Google Plus......
	 * 
	 * @param Uri
	 *            imageUri of capture image
	 */
	protected void promotingOnGooglePlus(Uri imageUri) {
		if (appInstalledOrNot("com.google.android.apps.plus")) {
			try {
				Intent shareIntent = new PlusShare.Builder(mActivity).setType("image/png").setText(shareMsg).setStream(imageUri).getIntent();
				mActivity.startActivity(shareIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(mActivity, "Google plus not installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This method is used for share the message and image via Facebook, logging in first when needed.......
	 * 
	 * @param Uri
	 *            imageUri of captured image
	 */
	private void shareOnFacebook(Uri imageUri) {
		// A new helper replaces any previous one, so the lifecycle forwards below reach only the
		// latest.
		fbHelper = new FacebookHelper(mActivity);
		// The listener is set before login so that a LOGIN_SUCCESS callback can post the picture;
		// when already logged in, the picture is posted at once instead.
		fbHelper.setFBHelperListerner(new FacebookHelper.FacebookHelperListerner() {

			@Override
			public void onComplete(String str, int countMerge) {
				if (str != null) {
					if (str.equals(FacebookHelper.LOGIN_ABORT_ERROR)) {
						showToast("Login Canceled!");

					} else if (str.equals(FacebookHelper.FRIENDLIST_ABORT_ERROR)) {
						showToast("Import Canceled!");

					} else if (str.equals(FacebookHelper.LOGIN_SUCCESS)) {
						showToast("Login Success!");
						fbHelper.postPictureAndStatus(shareMsg, "", BitmapToByteArray(imageUri));
					} else if (str.equals(FacebookHelper.LOGOUT_SUCCESS)) {

					} else if (str.equals(FacebookHelper.FRIENDLIST_SUCCESS)) {
						showToast("Imported Successfully.");

					} else if (str.equals("post_fail")) {
						showToast("Unable to post.");

					} else if (str.equals("post_login_notfound")) {
						showToast("Login not Found.");

					} else if (str.equals("post_sucess")) {
						showToast("Posted Successfully.");

					}
				} else {
					showToast("Please try again!");
				}
			}
		});
		if (fbHelper.isLogin()) {
			fbHelper.postPictureAndStatus(shareMsg, "", BitmapToByteArray(imageUri));
		} else {
			fbHelper.login(false);
		}

	}

	protected void showToast(String txt) {
		Toast.makeText(mActivity, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * This method is used to convert bitmap to byte array.
	 * 
	 * @param Uri
	 *            imageUri of captured image
	 * @return byte[] array
	 */
	public static byte[] BitmapToByteArray(Uri imageUri) {
		File imgFile = new File(imageUri.getPath());
		// decodeFile returns null when the file cannot be decoded, and compress then throws a
		// NullPointerException. PNG is lossless, so the quality value 100 has no effect.
		Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		return byteArray;
	}

	/**
	 * This method is used to send Email with image attach........
	 */
	public void shareViaEmail(Uri imageUri) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
		emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		emailIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
		emailIntent.setType("text/plain");
		emailIntent.setType("image/jpg");
		mActivity.startActivity(Intent.createChooser(emailIntent, "Send Email..."));

	}

	private boolean appInstalledOrNot(String packageName) {
		PackageManager pm = mActivity.getPackageManager();
		boolean app_installed = false;
		try {
			// Only NameNotFoundException counts as not installed; any other exception propagates
			// to the caller.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * This method is used for login on twitter and tweet the image.........
	 * 
	 * @param String
	 *            fileSavedPath of captured image
	 * @param String
	 *            msg of message that will be share with image.......
	 */
	public void shareOnTwitterByDialog(String fileSavedPath, String msg) {
		TwitterHelper twitterHelper = new TwitterHelper(mActivity);
		twitterHelper.loginAndTweetImage(msg, new File(fileSavedPath));
	}

	/**
	 * This method is used for popup alert of internet not connected.
	 */
	private void Show_InternetAlert() {
		// Icon 0 shows no icon, and the null listener lets the Ok button simply close the dialog.
		new AlertDialog.Builder(mActivity).setIcon(0).setTitle(appName).setMessage("Please check your internet connection.").setNeutralButton("Ok", null).show();
	}

	/**
	 * These forwards must be called from the host activity's matching callbacks; they do nothing
	 * until a Facebook share has created the helper.
	 */
	public void onStart() {
		if (fbHelper != null)
			fbHelper.onStart();
	}

	public void onStop() {
		if (fbHelper != null)
			fbHelper.onStop();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (fbHelper != null)
			fbHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void onSavedInstanceState(Bundle outState) {
		if (fbHelper != null)
			fbHelper.onSavedInstanceState(outState);
	}

}
