/*
 * Robolectric tests that drive AppActivity's saveImage and shareImage and check what reaches the
 * user: saved files, toasts, alert dialogs and started intents. Each test gets a fresh activity
 * from startApp, with a mounted card and free space, then changes one condition. Saving and
 * sharing finish on the main thread after background work, so every check goes through await,
 * which keeps running the main looper until the expected result shows or the wait runs out.
 */
package com.custom.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * A 4 by 3 picture, so assertPicture can tell the saved copy by its size.
	 */
	static final Bitmap PICTURE = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
	AppActivity activity;

	@Before
	public void setUp() {
		activity = startApp();
	}

	/** Starts the app on a device with a mounted card that has free space. */
	static AppActivity startApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100 available blocks make the free-space check pass; saveFailuresTellTheUser registers
		// the same path with 0 to get the no-space toast.
		ShadowStatFs.registerStats("/mnt/sdcard", 100, 100, 100);
		// setup() runs create, start and resume, so ShareUtility2 exists and its onStart has run
		// before any test acts.
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** Runs the main looper while the background tasks work, until done. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 seconds; each round idles the main looper so
		// posted results and toasts can run.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The save task is done once its progress dialog is gone. */
	static void awaitSaved() throws InterruptedException {
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	Intent awaitStarted() throws InterruptedException {
		// peek leaves the intent queued; getNextStartedActivity then takes it, so a later
		// assertNull sees only what comes after.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	static void assertPicture(File file) {
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(4, saved.getWidth());
		assertEquals(3, saved.getHeight());
	}

	@Test
	public void savesToGallery() throws Exception {
		activity.saveImage(PICTURE, SaveBitmapTask.SAVE_TYPE.SAVE_IN_GALLERY);
		File folder = new File(Environment.getExternalStorageDirectory(), "High Diving");
		awaitSaved();
		File saved = folder.listFiles()[0];
		// Expects a name of four digits, then five underscore-separated pairs of digits, then
		// .png, e.g. 1234_56_78_90_12_34.png.
		assertTrue(saved.getName().matches("\\d{4}(_\\d\\d){5}\\.png"));
		assertPicture(saved);
	}

	@Test
	public void savesAsBackup() throws Exception {
		// The app's own folder, which the device has once the app used its external cache.
		File folder = new File("/mnt/sdcard/Android/data/com.pelbenex.highdiving/High Diving");
		// Only the parent folder is made, so the test also expects the save to create the High
		// Diving folder itself; the file is deleted afterwards so the next run's listFiles()[0] is
		// a new save.
		folder.getParentFile().mkdirs();
		activity.saveImage(PICTURE, SaveBitmapTask.SAVE_TYPE.SAVE_FOR_BACKUP);
		awaitSaved();
		File saved = folder.listFiles()[0];
		assertPicture(saved);
		saved.delete();
	}

	@Test
	public void saveFailuresTellTheUser() throws Exception {
		activity.saveImage(null, SaveBitmapTask.SAVE_TYPE.SAVE_IN_GALLERY);
		awaitToast("Please try again.");
		// A share whose save fails must start nothing, since AppActivity shares only on
		// RESULT_SUCESS.
		activity.shareImage(null, ShareUtility2.SHARE_TYPE.EMAIL, "no picture");
		// The expected toast text matches the previous one, so the old toast is cleared first;
		// otherwise awaitToast would pass at once.
		ShadowToast.reset();
		awaitToast("Please try again.");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// With 0 available blocks, getAvailableBytes() is 0 and isFreeSpace() is false.
		ShadowStatFs.registerStats("/mnt/sdcard", 100, 0, 0);
		activity.saveImage(PICTURE, SaveBitmapTask.SAVE_TYPE.SAVE_IN_GALLERY);
		awaitToast("Please free up some space on SD card.");
		// Free space is still 0 here, yet the expected toast is the mount one, so the test needs
		// the mount check to come before the space check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.saveImage(PICTURE, SaveBitmapTask.SAVE_TYPE.SAVE_IN_GALLERY);
		awaitToast("Please mount SD card.");
	}

	@Test
	public void sharesThroughInstalledApp() throws Exception {
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		// Registers the package so the share finds its target app; without this, the not-installed
		// toast of appsNotInstalledTellTheUser follows.
		shadowOf(activity.getPackageManager()).installPackage(whatsApp);
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.WHATS_UP, "my dive");
		Intent intent = awaitStarted();
		File shared = new File(activity.getExternalCacheDir(), "share.png");
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("com.whatsapp", intent.getPackage());
		assertEquals("High Diving", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("my dive", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(shared), intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertPicture(shared);
	}

	@Test
	public void appsNotInstalledTellTheUser() throws Exception {
		// A fresh activity has none of these packages installed, so each share type ends in its
		// own not-installed toast.
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.INSTAGRAM, "my dive");
		awaitToast("Instagram is not installed on your phone!");
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.WHATS_UP, "my dive");
		awaitToast("WhatsApp is not installed on your phone!");
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.GOOGLE_PLUS, "my dive");
		awaitToast("Google plus not installed.");
	}

	@Test
	public void sharesByEmail() throws Exception {
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.EMAIL, "my dive");
		Intent chooser = awaitStarted();
		// The email share starts a chooser, and the SEND intent travels inside it as EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Send Email...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("High Diving", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("my dive", email.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(activity.getExternalCacheDir(), "share.png")), email.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sharesOnGooglePlus() throws Exception {
		PackageInfo plus = new PackageInfo();
		plus.packageName = "com.google.android.apps.plus";
		shadowOf(activity.getPackageManager()).installPackage(plus);
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.GOOGLE_PLUS, "my dive");
		Intent intent = awaitStarted();
		assertEquals("com.google.android.apps.plus", intent.getPackage());
		assertEquals("image/png", intent.getType());
		assertEquals("my dive", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(activity.getExternalCacheDir(), "share.png")), intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void noConnectionShowsAlert() throws Exception {
		// A null active network makes checkInternetConnection return false, so an alert is shown
		// and no activity is started.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.FACEBOOK, "my dive");
		await(() -> "Please check your internet connection.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("High Diving", shadowOf(alert).getTitle());
		assertEquals("Ok", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
