/*
 * End-to-end tests of Twitter and Facebook sharing against the local HTTPS server SocialServices,
 * which issues its own tokens, accepts only those and records tweets, uploads and photos. The
 * server is started once per JVM and its lists keep growing across tests, so messages carry
 * System.nanoTime() to stay unique, and checks use contains or the last entry. followLogin plays
 * the user: it fetches the login dialog's page without following redirects and hands the server's
 * redirect to the dialog's WebViewClient, which then completes the login.
 */
package com.custom.share;

import static com.custom.share.ShareTest.PICTURE;
import static com.custom.share.ShareTest.await;
import static com.custom.share.ShareTest.awaitToast;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import com.facebook.AccessToken;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import social.SocialServices;

@RunWith(RobolectricTestRunner.class)
public class SocialServicesTest {

	SocialServices services;
	AppActivity activity;

	@Before
	public void setUp() throws Exception {
		// Returns the one running server, whose recorded posts persist from earlier tests.
		services = SocialServices.start();
		// Without this, the FacebookHelper constructor would keep a session opened by an earlier
		// test, such as the token opened in graphErrorTellsTheUser.
		Session.setActiveSession(null);
		activity = ShareTest.startApp();
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView found, or null.
	 */
	static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The web view of the login dialog, once it shows. */
	static WebView awaitLogin(Class<? extends Dialog> type) throws Exception {
		// The type check skips other dialogs, such as the save task's progress dialog, that may be
		// the latest one.
		await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Plays the user: opens the dialog's page at the stand-in and hands its redirect to the dialog. */
	static void followLogin(Class<? extends Dialog> type) throws Exception {
		WebView view = awaitLogin(type);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		// The authorize and dialog/oauth paths answer 302, so the redirect stays readable in the
		// Location header instead of being followed.
		page.setInstanceFollowRedirects(false);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location"));
	}

	@Test
	public void sharesOnTwitter() throws Exception {
		String message = "Twitter dive " + System.nanoTime();
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.TWITTER, message);
		followLogin(TwitterDialog.class);
		awaitToast("Tweet successfully!");
		int picture = services.twitpics.size();
		assertEquals(4, BitmapFactory.decodeByteArray(services.twitpics.get(picture - 1), 0, 4096).getWidth());
		assertTrue(services.tweets.contains(message + " http://twitpic.com/" + picture));
	}

	@Test
	public void failedUploadPostsNoTweet() throws Exception {
		String message = "Lost dive " + System.nanoTime();
		// The image file doesn't exist, so the upload fails and no tweet may start with the
		// message.
		new TwitterHelper(activity).loginAndTweetImage(message, new File("missing.png"));
		followLogin(TwitterDialog.class);
		awaitToast("Failed to send image!");
		assertTrue(services.tweets.stream().noneMatch(tweet -> tweet.startsWith(message)));
	}

	@Test
	public void tweetsTextOnceOnly() throws Exception {
		String message = "Text dive " + System.nanoTime();
		new TwitterHelper(activity).loginAndTweet(message);
		followLogin(TwitterDialog.class);
		awaitToast("Tweet successfully!");
		assertTrue(services.tweets.contains(message));
		new TwitterHelper(activity).loginAndTweet(message);
		followLogin(TwitterDialog.class);
		// The server answers 403 for a status it already holds, so the same text a second time
		// gives the duplicate toast.
		awaitToast("Duplicate Tweet!");
	}

	@Test
	public void logOutClearsStoredTokens() throws Exception {
		// Mode 0 is MODE_PRIVATE; tokens are stored under these keys so logOut has something to
		// remove.
		SharedPreferences tokens = activity.getSharedPreferences("twitter_oauth", 0);
		tokens.edit().putString("oauth_token", "token").putString("oauth_token_secret", "secret").commit();
		TwitterHelper twitter = new TwitterHelper(activity);
		twitter.logOut();
		assertTrue(tokens.getAll().isEmpty());
		twitter.loginAndTweet("after log out");
		// With no stored tokens, tweeting has to show the login dialog again.
		awaitLogin(TwitterDialog.class);
	}

	@Test
	public void refusedAccessTokenTellsTheUser() throws Exception {
		new TwitterHelper(activity).loginAndTweet("forged");
		WebView view = awaitLogin(TwitterDialog.class);
		// The authorize page is never fetched, so the server holds no verifier and answers the
		// access-token request with 401.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, TwitterHelper.CALLBACK_URL + "?oauth_verifier=forged");
		awaitToast("Twitter Connection Error!");
	}

	@Test
	public void sharesOnFacebook() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		String message = "Facebook dive " + System.nanoTime();
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.FACEBOOK, message);
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// The Facebook login runs as LoginActivity started for result; the test builds it from
		// that intent, follows its WebDialog, and then delivers its result to the app.
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login);
		shadowOf(controller.get()).setCallingPackage(activity.getPackageName());
		controller.setup();
		followLogin(WebDialog.class);
		await(() -> controller.get().isFinishing());
		shadowOf(activity).receiveResult(login, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
		awaitToast("Posted Successfully.");
		Map<String, byte[]> photo = services.facebookPhotos.get(services.facebookPhotos.size() - 1);
		assertEquals(message, new String(photo.get("message"), UTF_8));
		assertEquals(4, BitmapFactory.decodeByteArray(photo.get("picture"), 0, photo.get("picture").length).getWidth());
		// Logged in already: the next share posts at once.
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.FACEBOOK, message + " again");
		await(() -> new String(services.facebookPhotos.get(services.facebookPhotos.size() - 1).get("message"), UTF_8).endsWith(" again"));
		// The session is open now, so the second post starts no login activity.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void graphErrorTellsTheUser() throws Exception {
		// The server never issued this token, so the photo post gets a 400 OAuthException and the
		// user sees the failure toast.
		Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken("not issued", null, null, null, null), null);
		activity.shareImage(PICTURE, ShareUtility2.SHARE_TYPE.FACEBOOK, "refused");
		awaitToast("Unable to post.");
	}
}
