/*
 * Builds the login form from the festival's auth labels once the data has loaded, then checks the
 * typed credentials against the loaded pages. Both successful exits, login and guest, go through
 * finishWithResult, which adds the two checkbox states to the intent it is given. Cancel and Up
 * both return RESULT_CANCELED with no data.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Page;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * The delegate login of apps with the internal auth type: a delegate page is found by its title
 * or e-mail (the user name) and its "auth" value (the password). Returns, like
 * DelegateExternalLoginActivity, the page id and the show-me / profile-picture choices, or
 * is_guest; RESULT_CANCELED on cancel.
 */
public class DelegateInternalLoginActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {
	/**
	 * Null until onAppDataLoad. The login button is wired only after this is assigned, so
	 * onButtonLoginClicked always sees it set.
	 */
	private AppData appData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delegate_internal_login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		new AppState(this).loadData(this);
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		super.onAppDataLoad(appData);
		this.appData = appData;
		Festival festival = appData.getFestival();
		// A festival label replaces the layout's default text only when it is non-empty.
		setText(R.id.auth_preamble_text, festival.getAuthLoginPreamble());
		String label = festival.getAuthUserNameLabel();
		if (label != null && !label.isEmpty())
			((EditText) findViewById(R.id.auth_user_name)).setHint(label);
		label = festival.getAuthPasswordLabel();
		if (label != null && !label.isEmpty())
			((EditText) findViewById(R.id.auth_password)).setHint(label);
		setText(R.id.button_login, festival.getAuthLoginLabel());
		setText(R.id.showme_option, festival.getAuthShowMeLabel());
		setText(R.id.show_my_profile_picture, festival.getAuthUploadAvatarLabel());

		String guestLabel = festival.getAuthGuestLabel();
		TextView guest = (TextView) findViewById(R.id.auth_choice_guest);
		// Without a guest label there is no guest option at all.
		guest.setVisibility(guestLabel == null || guestLabel.isEmpty() ? View.GONE : View.VISIBLE);
		guest.setText(guestLabel);
		guest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// A guest result carries no page_id, but finishWithResult still adds the checkbox
				// states.
				intent.putExtra("is_guest", true);
				finishWithResult(intent);
			}
		});
		findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonLoginClicked();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Leaves the layout's text in place when the text is null or empty. For example, an empty
	 * login label keeps the default button text.
	 */
	private void setText(int viewId, String text) {
		if (text != null && !text.isEmpty())
			((TextView) findViewById(viewId)).setText(text);
	}

	private void onButtonLoginClicked() {
		// Only the user name is trimmed; the password must match exactly, including spaces.
		String userName = ((EditText) findViewById(R.id.auth_user_name)).getText().toString().trim();
		String password = ((EditText) findViewById(R.id.auth_password)).getText().toString();
		Page page = findDelegatePage(appData, userName, password);
		if (page == null) {
			String message = appData.getFestival().getAuthFailureMessage();
			// Falls back to the built-in message when the festival has no failure message.
			new AlertDialog.Builder(this).setTitle(R.string.error)
					.setMessage(message == null || message.isEmpty() ? getString(R.string.delegate_default_auth_failure_message) : message)
					.setPositiveButton(android.R.string.ok, null).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("page_id", page.getId());
		intent.putExtra("profile_pic_url", page.getProfileImageUrl());
		finishWithResult(intent);
	}

	private void finishWithResult(Intent intent) {
		// The checkboxes are read at finish time, so the result reflects them as they stand when
		// login or guest is chosen.
		intent.putExtra("is_show_me", ((CheckBox) findViewById(R.id.showme_option)).isChecked());
		intent.putExtra("is_show_my_profile_pic", ((CheckBox) findViewById(R.id.show_my_profile_picture)).isChecked());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The delegate page (tagged with the festival's auth page tag, when it has one) whose title or
	 * e-mail equals the user name, ignoring case, and whose non-empty auth value equals the
	 * password; null when there is none.
	 */
	static Page findDelegatePage(AppData appData, String userName, String password) {
		// A tag id of 0 means no tag filter, so every page is a candidate.
		long delegateTag = appData.getFestival().getAuthPageTagId();
		// Empty input never matches. This also keeps an empty password from matching a page whose
		// auth value is empty.
		if (userName.isEmpty() || password.isEmpty())
			return null;
		// The first matching page in the order findPages returns wins. If two pages share a name
		// and auth value, the earlier one is returned.
		for (Page page : appData.findPages(null)) {
			if (delegateTag != 0 && !page.hasTag(delegateTag))
				continue;
			// equalsIgnoreCase returns false for a null argument, so a page missing a title or
			// e-mail just fails that half of the test.
			boolean nameMatches = userName.equalsIgnoreCase(page.getTitle()) || userName.equalsIgnoreCase(page.getEmailRecipient());
			if (nameMatches && password.equals(page.getAuth()))
				return page;
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
