package com.custom.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * This class is used for login on Facebook and posting the picture with a message, through the
 * Facebook SDK's active session.
 */
public class FacebookHelper {

	public static final String LOGIN_SUCCESS = "login_success";
	public static final String LOGIN_ABORT_ERROR = "login_abort_error";
	public static final String LOGOUT_SUCCESS = "logout_success";
	public static final String FRIENDLIST_SUCCESS = "friendlist_success";
	public static final String FRIENDLIST_ABORT_ERROR = "friendlist_abort_error";
	private static final String PUBLISH_PERMISSION = "publish_actions";

	private Activity mActivity;
	private FacebookHelperListerner mListerner;

	public interface FacebookHelperListerner {
		void onComplete(String str, int countMerge);
	}

	/**
	 * Answers the login: LOGIN_SUCCESS once the session opens, LOGIN_ABORT_ERROR when the user
	 * cancels, and null for any other failure.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			LogM.d("Facebook session: " + state);
			if (mListerner == null) {
				return;
			}
			if (state == SessionState.OPENED) {
				mListerner.onComplete(LOGIN_SUCCESS, 0);
			} else if (exception instanceof FacebookOperationCanceledException) {
				mListerner.onComplete(LOGIN_ABORT_ERROR, 0);
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				mListerner.onComplete(null, 0);
			}
		}
	};

	public FacebookHelper(Activity activity) {
		mActivity = activity;
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void setFBHelperListerner(FacebookHelperListerner listerner) {
		mListerner = listerner;
	}

	public boolean isLogin() {
		return Session.getActiveSession().isOpened();
	}

	/**
	 * @param boolean
	 *            readOnly, false asks for the permission to publish.
	 */
	public void login(boolean readOnly) {
		Session session = Session.getActiveSession();
		if (session.isClosed()) {
			session = new Session(mActivity);
			Session.setActiveSession(session);
		}
		Session.OpenRequest request = new Session.OpenRequest(mActivity).setCallback(statusCallback);
		if (readOnly) {
			session.openForRead(request);
		} else {
			session.openForPublish(request.setPermissions(PUBLISH_PERMISSION));
		}
	}

	/**
	 * This method is used for posting the picture with the message on the user's wall; the answer
	 * is "post_sucess", "post_fail" or "post_login_notfound".
	 */
	public void postPictureAndStatus(String message, String name, byte[] picture) {
		Session session = Session.getActiveSession();
		if (!session.isOpened()) {
			mListerner.onComplete("post_login_notfound", 0);
			return;
		}
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("name", name);
		params.putByteArray("picture", picture);
		new Request(session, "me/photos", params, HttpMethod.POST, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				LogM.d("Facebook post: " + response);
				mListerner.onComplete(response.getError() == null ? "post_sucess" : "post_fail", 0);
			}
		}).executeAsync();
	}

	public void onStart() {
		Session.getActiveSession().addCallback(statusCallback);
	}

	public void onStop() {
		Session.getActiveSession().removeCallback(statusCallback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
	}

	public void onSavedInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}
}
