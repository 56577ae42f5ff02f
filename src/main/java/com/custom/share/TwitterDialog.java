package com.custom.share;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This dialog shows the Twitter authorize page and hands the callback URL to its listener.
 */
public class TwitterDialog extends Dialog {

	private String mUrl;
	private TwitterHelper.TwDialogListener mListener;

	public TwitterDialog(Activity context, String url, TwitterHelper.TwDialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TwitterWebViewClient());
		webView.loadUrl(mUrl);
		setContentView(webView);
	}

	private class TwitterWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The authorize page sends the user back to the callback URL, which holds the verifier.
			if (url.startsWith(TwitterHelper.CALLBACK_URL)) {
				dismiss();
				mListener.onComplete(url);
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dismiss();
			mListener.onError(description);
		}
	}
}
