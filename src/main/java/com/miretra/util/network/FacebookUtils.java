package com.miretra.util.network;

import android.app.Activity;

import com.facebook.Session;
import com.miretra.mea2.AppState;

/** Facebook sign-in for the check-in. */
public class FacebookUtils {

	public interface FacebookLogInCallback {
		/** Called once the user is signed in, with the session's access token. */
		void success(String token);
	}

	/**
	 * Opens the active Facebook session (the user signs in when it is not open yet), keeps the user's
	 * Facebook id in the app state and hands the access token to the callback. Nothing is called
	 * back when the user does not sign in.
	 */
	public static void logIn(final Activity activity, final FacebookLogInCallback callback) {
		Session.openActiveSession(activity, new Session.StatusCallback() {
			@Override
			public void call(Session session) {
				if (session.isOpened()) {
					new AppState(activity).setFacebookUserId(session.getUserId());
					callback.success(session.getAccessToken());
				}
			}
		});
	}
}
