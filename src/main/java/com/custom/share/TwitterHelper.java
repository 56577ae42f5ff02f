/*
 * Posts a text or image tweet from an Activity, either by handing it to the installed Twitter app
 * through a share intent or, when that app is absent, by running an OAuth login and posting
 * through the REST API. Without the app, loginAndTweet and loginAndTweetImage reuse a token pair
 * saved in private preferences or start LoginRequestTask, which fetches a request token and opens
 * TwitterDialog; its listener passes the redirect URL to processToken, and RetriveAccessTokenTask
 * exchanges the verifier, saves the tokens and calls afterLoginSucess. That method runs
 * TweetRequestTask for text, or ImageSender, which uploads the file to Twitpic and then tweets the
 * message with the returned link appended. All tasks share one progressDialog field, each
 * replacing the open dialog, and the consumer holds the tokens that sign every request.
 */
package com.custom.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.pelbenex.highdiving.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterHelper {
	/**
	 * Static, so every instance overwrites it from resources in its constructor and the last
	 * constructed helper's values are used by all.
	 */
	private static String CONSUMER_KEY;
	private static String CONSUMER_SECRET;
	/**
	 * Sent as the callback when requesting the request token, and used by processToken as the
	 * prefix a redirect must start with to be accepted.
	 */
	public static final String CALLBACK_URL = "twitterapp://com.stickman";
	private Activity mContext;
	private ProgressDialog progressDialog;
	private final String log_tag = "TwitterHelper";
	private OAuthProvider provider = null;
	private CommonsHttpOAuthConsumer consumer = null;
	private static String PREFERENCE_NAME = "twitter_oauth";
	private static final String PREF_KEY_TOKEN = "oauth_token";
	private static final String PREF_KEY_SECRET = "oauth_token_secret";
	private HttpClient client = null;
	private SharedPreferences mTwitterPreferences;
	/**
	 * Text to post, read by both the share intent and TweetRequestTask; ImageSender appends the
	 * upload URL to it before tweeting.
	 */
	private String message = "";

	/**
	 * A null value makes afterLoginSucess post text only; a file routes the post through
	 * ImageSender first.
	 */
	private File fileUpload = null;

	private static String TWITPIC_KEY;

	public TwitterHelper(Activity activity) {
		mContext = activity;

		CONSUMER_KEY = mContext.getString(R.string.twitter_consumer_key);
		CONSUMER_SECRET = mContext.getString(R.string.twitter_consumer_secret);
		TWITPIC_KEY = mContext.getString(R.string.twit_pic_key);

		// Preferences and OAuth objects are created only when the Twitter app is missing; with the
		// app installed they stay null and only the share intent is used.
		if (!appInstalledOrNot()) {
			mTwitterPreferences = mContext.getSharedPreferences(
					PREFERENCE_NAME, Context.MODE_PRIVATE);
			setUpOAuth();
		}
	}

	/**
	 * Only the one-argument onComplete moves the login forward, handing the redirect URL to
	 * processToken; errors and the two-argument form are just logged.
	 */
	private TwDialogListener dialogListerner = new TwDialogListener() {

		@Override
		public void onError(String value) {
			Log.e("log_tag", "onError: " + value);
		}

		@Override
		public void onComplete(String value) {
			try {
				Log.e("log_tag", "onComplete: " + value);
				processToken(value);
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}

		@Override
		public void onComplete(String value, String value2) {
			Log.e("log_tag", "onComplete: " + value);
		}
	};

	private void showLoginDialog(String url) {
		final TwitterDialog twitter = new TwitterDialog(mContext, url,
				dialogListerner);
		twitter.show();
	}

	private void setUpOAuth() {
		// The same consumer must carry the request token from retrieveRequestToken into
		// retrieveAccessToken, so both tasks use this field rather than new instances.
		consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		provider = new CommonsHttpOAuthProvider(
				"https://api.twitter.com/oauth/request_token",
				"https://api.twitter.com/oauth/access_token",
				"https://api.twitter.com/oauth/authorize");
		client = new DefaultHttpClient();

	}

	public void logOut() {
		// Clearing the whole preference file drops both saved tokens, so the next post without the
		// app needs a fresh login.
		if (mTwitterPreferences != null) {
			mTwitterPreferences.edit().clear().commit();
		}
	}

	public boolean appInstalledOrNot() {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which is the
			// only way this returns false.
			pm.getPackageInfo("com.twitter.android",
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	private void startIntentForTwitter() {
		try {
			Intent localIntent = new Intent(Intent.ACTION_SEND);
			localIntent.setType("image/jpeg");
			localIntent.putExtra(Intent.EXTRA_SUBJECT, mContext
					.getResources().getString(R.string.app_name));
			// Limiting the intent to the Twitter package sends it straight to that app; failures
			// such as no matching activity are caught and printed, so the caller gets no signal.
			localIntent.setPackage("com.twitter.android");
			localIntent.putExtra(Intent.EXTRA_TEXT, message);
			if (fileUpload != null) {
				localIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(fileUpload));
			}
			mContext.startActivity(localIntent);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public void loginAndTweet(String message) {
		this.message = message;
		fileUpload = null;
		if (appInstalledOrNot()) {
			startIntentForTwitter();
		} else {
			// The saved pair is used only when both token and secret are present; otherwise a full
			// login runs and the tweet follows once it succeeds.
			String token = mTwitterPreferences.getString(PREF_KEY_TOKEN, null);
			String secret = mTwitterPreferences.getString(PREF_KEY_SECRET, null);
			if (token != null && secret != null) {
				consumer.setTokenWithSecret(token, secret);
				afterLoginSucess();
			} else {
				LoginRequestTask tweetTask = new LoginRequestTask();
				tweetTask.execute();
			}
		}
	}

	public void loginAndTweetImage(String message, File fileUpload) {
		this.message = message;
		// Keeping the file makes afterLoginSucess route the post through ImageSender after login
		// or token reuse.
		this.fileUpload = fileUpload;
		if (appInstalledOrNot()) {
			startIntentForTwitter();
		} else {
			String token = mTwitterPreferences.getString(PREF_KEY_TOKEN, null);
			String secret = mTwitterPreferences.getString(PREF_KEY_SECRET, null);
			if (token != null && secret != null) {
				consumer.setTokenWithSecret(token, secret);
				afterLoginSucess();
			} else {
				LoginRequestTask tweetTask = new LoginRequestTask();
				tweetTask.execute();
			}
		}

	}

	/**
	 * The empty catch also covers the first call, when progressDialog has not been created yet.
	 */
	private void dismissProgressDialog() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the authorization URL, or null when the request-token call throws; null ends the
	 * flow with a toast instead of the login dialog.
	 */
	private class LoginRequestTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			dismissProgressDialog();
			progressDialog = ProgressDialog.show(mContext, "", "Please wait...",
					true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task, so AsyncTask skips onPostExecute and
					// no login dialog opens.
					cancel(true);
				}
			});
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String authUrl = null;
			try {
				authUrl = provider.retrieveRequestToken(consumer, CALLBACK_URL);
				Log.i(log_tag, "authUrl: " + authUrl);
			} catch (Exception ex) {
				Log.e(log_tag, "Unable to retrieveRequestToken, exception  ", ex);
			}
			return authUrl;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if (result != null) {
				showLoginDialog(result);
			} else {
				showToast("Please check your device time/date and try again!");
			}
		}
	}

	public interface TwDialogListener {

		void onComplete(String value);

		void onComplete(String value, String value2);

		void onError(String value);

	}

	protected void processToken(String callbackUrl) {
		Uri uri = Uri.parse(callbackUrl);

		if (uri != null
				&& uri.toString().startsWith(CALLBACK_URL)) {
			Log.d(log_tag, "Yup it's talking to us! callback_url is ok.");
			String verifier = uri.getQueryParameter("oauth_verifier");
			Log.d(log_tag, "Retrieved query param verifier = " + verifier);

			RetriveAccessTokenTask accessTokenTask = new RetriveAccessTokenTask();
			accessTokenTask.execute(verifier);
		}
	}

	private class RetriveAccessTokenTask extends AsyncTask<String, Void, Void> {

		/**
		 * Written on the background thread and read in onPostExecute to choose between posting and
		 * an error toast.
		 */
		boolean flag;

		@Override
		protected void onPreExecute() {
			dismissProgressDialog();
			progressDialog = ProgressDialog.show(mContext, "",
					"Retrive login...", true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {
				// This replaces the request token on the consumer with the access token, so saving
				// must come after it to store the access pair.
				provider.retrieveAccessToken(consumer, params[0]);

				saveTokesForFuture();
				flag = true;
			} catch (Exception ex) {
				flag = false;
				Log.e(log_tag, "Unable to retrieveAccessToken, exception  ", ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				Log.v("log", "Flag: " + flag);
				if (flag) {
					dismissProgressDialog();
					afterLoginSucess();
				} else {
					progressDialog.dismiss();
					Toast.makeText(mContext, "Twitter Connection Error!",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Two separate commits write the token before the secret; loginAndTweet only reuses them when
	 * both are present.
	 */
	private void saveTokesForFuture() {
		mTwitterPreferences.edit()
				.putString(PREF_KEY_TOKEN, consumer.getToken()).commit();
		mTwitterPreferences.edit()
				.putString(PREF_KEY_SECRET, consumer.getTokenSecret()).commit();
	}

	private void afterLoginSucess() {
		if (fileUpload == null) {
			TweetRequestTask tweetTask = new TweetRequestTask();
			tweetTask.execute();
		} else {
			ImageSender imageSender = new ImageSender();
			imageSender.execute();
		}
	}

	private class TweetRequestTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			dismissProgressDialog();
			progressDialog = ProgressDialog.show(mContext, "", "Please wait...",
					true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Zero stands for no HTTP response at all, which onPostExecute reports as a generic
			// failure.
			Integer statusCode = 0;
			HttpPost httpPost = new HttpPost(
					"https://api.twitter.com/1.1/statuses/update.json");
			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("status", message));
			parameters.add(new BasicNameValuePair("image", message));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
				// Turning off Expect: 100-continue sends the body at once instead of waiting for
				// an interim server reply.
				httpPost.getParams().setBooleanParameter(
						CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				// Signing follows setEntity because the OAuth signature covers the form-encoded
				// body parameters.
				consumer.sign(httpPost);
				HttpResponse response = client.execute(httpPost);
				statusCode = response.getStatusLine().getStatusCode();
				String reason = response.getStatusLine().getReasonPhrase();
				// Consuming the body frees the connection so the shared client can reuse it for
				// later posts.
				response.getEntity().consumeContent();
				if (statusCode != HttpStatus.SC_OK) {
					Log.e(log_tag,
							"TwitterConnector failed, statusCode not 200 but "
									+ statusCode + ", reason = " + reason);
				}
			} catch (Exception e) {
				statusCode = 0;
				e.printStackTrace();
			}
			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			// Runs on every outcome, so saved tokens are cleared after each attempt and the next
			// post without the app logs in again.
			logOut();
			if (result == HttpStatus.SC_OK) {
				Log.e(log_tag, "Photo shared successfully!");
				showToast("Tweet successfully!");
			} else if (result == HttpStatus.SC_FORBIDDEN) {
				Log.e(log_tag, "Duplicate Tweet.");
				showToast("Duplicate Tweet!");
			} else {
				showToast("TwitterConnector failed!");
			}
		}

	}

	private class ImageSender extends AsyncTask<URL, Integer, Integer> {

		/**
		 * 1 marks a finished upload and 0 a failure or cancellation; onPostExecute tweets only on
		 * 1.
		 */
		private int result;
		private String url = "";

		@Override
		protected void onPreExecute() {
			dismissProgressDialog();
			progressDialog = ProgressDialog.show(mContext, "", "Please wait...",
					true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			progressDialog.show();
		}

		/**
		 * Reads the consumer's current access token, so this only works after login or token reuse
		 * has set it.
		 */
		private Configuration getConfiguration(String mKey) {

			String oauthAccessToken = consumer.getToken();
			String oAuthAccessTokenSecret = consumer.getTokenSecret();

			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder.setOAuthConsumerKey(CONSUMER_KEY);
			confbuilder.setOAuthConsumerSecret(CONSUMER_SECRET);

			confbuilder.setOAuthAccessToken(oauthAccessToken);
			confbuilder.setOAuthAccessTokenSecret(oAuthAccessTokenSecret);

			confbuilder.setMediaProviderAPIKey(mKey);

			return confbuilder.build();
		}

		@Override
		protected Integer doInBackground(URL... params) {
			result = 0;
			try {
				ImageUploadFactory mImageUpload = new ImageUploadFactory(
						getConfiguration(TWITPIC_KEY));
				ImageUpload mUpload = mImageUpload
						.getInstance(MediaProvider.TWITPIC);
				// The upload returns the hosted image URL, kept in url for the follow-up tweet.
				url = mUpload.upload(fileUpload);
				result = 1;
				Log.d(log_tag, "Image uploaded, Twitpic url is " + url);
			} catch (Exception e) {
				Log.e(log_tag, "Failed to send image");
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Reset for consistency; AsyncTask does not call onPostExecute after cancellation, so
			// no tweet is sent either way.
			result = 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissProgressDialog();
			// A failed upload posts no tweet.
			if (result != 1) {
				showToast("Failed to send image!");
				return;
			}
			// For example, message Hello and url U become Hello U, which TweetRequestTask then
			// posts as a second network step.
			message = message + " " + url;
			TweetRequestTask tweetTask = new TweetRequestTask();
			tweetTask.execute();
		}
	}

}
