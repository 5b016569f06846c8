/*
 * Presents a login screen that offers guest, social-provider and email-confirmation routes, and
 * returns the chosen delegate page to the caller as an activity result. Startup loads app data
 * through AppState. onAppDataLoad then fills labels from the festival settings and shows each
 * choice only when its label, or for email its matching pages, exists. A social login goes through
 * SocialAuthAdapter: onComplete fetches the profile, splits the names into tokens, matches them
 * against tagged pages, and lets the user pick and confirm one. The email route asks the CMS for a
 * confirmation code kept in AppState, and a later tap on the same button asks whether it was
 * confirmed.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.PageListAdapter;
import com.miretra.mea2.adapters.PageListItemProvider;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.StringConverter;
import com.miretra.util.network.NetworkUtils;
import com.miretra.mea2.services.TypedJsonString;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DelegateExternalLoginActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener, DialogListener
{
	private static final String TAG = DelegateExternalLoginActivity.class.getSimpleName();
	/**
	 * Intent extra key. When true and no confirmation is pending, the email button opens a
	 * typed-email prompt instead of DelegateSelectionActivity.
	 */
	public static String EXTRA_ASK_FOR_EMAIL = "askForEmail";
	/**
	 * Request code for DelegateSelectionActivity, matched in onActivityResult to pick up the
	 * selected page id.
	 */
	private static final int REQUEST_GET_DELEGATE_EMAIL = 100;

	/**
	 * Its listener is this activity only between onResume and onPause.
	 */
	private SocialAuthAdapter adapter;
	private AppData appData;
	private AppState appState;
	/**
	 * Holds the most recently shown dialog. Each new dialog overwrites it, so dismissDialog closes
	 * only the latest one.
	 */
	private Dialog dialog;
	/**
	 * Pages that carry the festival's auth tag and have a non-empty email recipient. Whether it is
	 * empty decides if the email button is shown.
	 */
	private List<Page> pagesWithEmail;
	private boolean askForEmail;
	/**
	 * Assigned in onAppDataLoad, so updateEmailButtonText must not run before app data has loaded.
	 */
	private TextView emailButtonView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delegate_external_login);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Defaults to false when the caller did not set the extra.
		this.askForEmail = this.getIntent().getBooleanExtra(EXTRA_ASK_FOR_EMAIL, false);
		this.adapter = new SocialAuthAdapter(this);
		this.appState = new AppState(this);
		// The activity is passed as the listener, so onAppDataLoad runs when data is ready. Until
		// then appData and emailButtonView are null and no buttons have click handlers.
		appState.loadData(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with other request codes, and cancelled selections, are ignored.
		if (requestCode == REQUEST_GET_DELEGATE_EMAIL && resultCode == RESULT_OK)
		{
			long pageId = data.getLongExtra("page_id", 0);
			// A page id of 0 is the getLongExtra default, meaning the selection activity supplied
			// no page.
			if (pageId != 0)
			{
				Page page = this.appData.findPageById(pageId);
				this.beginEmailCheckIn(page);
			}
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing the listener here and setting it again in onResume routes SocialAuth callbacks
		// to this activity only while it is resumed.
		this.adapter.setListener(null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.adapter.setListener(this);
	}

	private void beginEmailCheckIn(final Page page)
	{
		// Check-in request
		JSONObject payload = new JSONObject();
		try
		{
			// The payload holds only the page's recipient address. If building it fails, the
			// exception is logged and the method returns before any request or dialog.
			payload.put("email", page.getEmailRecipient());
		} catch (JSONException e)
		{
			Crashlytics.logException(e);
			return;
		}

		// StringConverter makes the callbacks receive the raw body as a String, which the handlers
		// parse with JSONObject.
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setConverter(new StringConverter())
				.setEndpoint(NetworkUtils.serverUrl("https://cms.example"))
				.build();
		CmsService cmsService = restAdapter.create(CmsService.class);
		// Indeterminate and not cancelable, so it stays up until a callback calls dismissDialog.
		dialog = ProgressDialog.show(this,
									 getString(R.string.delegateEmailVerificationRequestDialogTitle),
									 getString(R.string.delegateEmailVerificationRequestDialogBody),
									 true,
									 false,
									 null);

		TypedJsonString sendData = new TypedJsonString(payload.toString());
		// Retrofit delivers these callbacks on the Android main thread, so they may create dialogs
		// and update views directly.
		cmsService.requestEmailConfirmation(1747L, sendData, new Callback<String>()
		{
			@Override
			public void success(String data, Response response)
			{
				dismissDialog();
				onCmsEmailConfirmationRequestComplete(page, data);
			}

			@Override
			public void failure(RetrofitError retrofitError)
			{
				dismissDialog();
				onCmsEmailConfirmationRequestFailed();
			}
		});
	}

	private void onCmsEmailConfirmationRequestFailed()
	{
		showErrorMessage(getString(R.string.delegateEmailVerificationRequestErrorDialogBody));
	}

	/**
	 * Expects a JSON body with a string field named code. Bad JSON or a missing field shows the
	 * error dialog and stores nothing, so the button stays in its non-pending state.
	 */
	private void onCmsEmailConfirmationRequestComplete(Page page, String data)
	{
		String confirmationCode;
		try
		{
			JSONObject json = new JSONObject(data);
			confirmationCode = json.getString("code");
		}catch (JSONException e)
		{
			// Log error
			showErrorMessage(getString(R.string.delegateEmailVerificationRequestErrorDialogBody));
			Crashlytics.log(Log.ERROR, TAG, "Email confirmation request failed: " + e.getMessage() );
			return;
		}

		// Saving the code, address, page id and title makes AppState report a pending
		// confirmation. The next email-button tap then checks the status instead of sending a new
		// request.
		appState.setEmailConfirmationData(confirmationCode, page.getEmailRecipient(), page.getId(), page.getTitle());
		updateEmailButtonText();

		// The festival's own label wins. The string resource is used only when the festival label
		// is null or empty.
		String label = this.appData.getFestival().getAuthEmailLabel();
		if(label == null || label.isEmpty())
		{
			label = getString(R.string.delegate_auth_email_label);
		}
			// prompt the user to check their email and confirm.
		String text = String.format(getString(R.string.delegateEmailVerificationRequestSuccessDialogBody), label);

		// Stored in dialog so dismissDialog and onDestroy can close it.
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.success)
				.setMessage( text )
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(android.R.string.ok, null)
				.show();

	}

	/**
	 * Shows the plain label when nothing is pending, otherwise the label followed by the pending
	 * text in brackets.
	 */
	private void updateEmailButtonText()
	{
		String emailBtnLabel = this.appData.getFestival().getAuthEmailLabel();
		if(emailBtnLabel == null || emailBtnLabel.isEmpty())
		{
			emailBtnLabel = getString(R.string.delegate_auth_email_label);
		}

		AppState.EmailConfirmationData dat = this.appState.getEmailConfirmationData();
		if(dat == null)
		{
			// Email confirmation isn't pending - just update the button
			emailButtonView.setText(emailBtnLabel);
		}
		else
		{
			String pendingText = appData.getFestival().getAuthEmailPendingVerificationMessage();
			if (pendingText == null || pendingText.isEmpty())
			{
				pendingText = getString(R.string.delegate_auth_email_verification_pending_label);
			}
			// For example, a label "Email" and pending text "awaiting confirmation" give "Email
			// (awaiting confirmation)".
			emailButtonView.setText(String.format("%s (%s)", emailBtnLabel, pendingText));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rv;
		switch(item.getItemId())
		{
			case android.R.id.home:
				// finish without setResult, so the caller receives RESULT_CANCELED, the Android
				// default.
				finish();
				rv = true;
				break;
			default:
				rv = super.onOptionsItemSelected(item);
				break;
		}
		return rv;
	}

	@Override
	public void onAppDataLoad(AppData appData)
	{
		super.onAppDataLoad(appData);
		this.appData = appData;
		Festival festival = this.appData.getFestival();
		String text = festival.getAuthLoginPreamble();
		// The preamble is only replaced when configured; otherwise the text from the layout stays.
		if(text != null && !text.isEmpty())
		{
			TextView preambleTxt = (TextView)findViewById(R.id.auth_preamble_text);
			preambleTxt.setText(text);
		}

		// Cancel button
		Button btn = (Button)findViewById(R.id.button_cancel);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onButtonCancelClicked();
			}
		});


		// 'Guest' button
		text = festival.getAuthGuestLabel();
		TextView txtView = (TextView)findViewById(R.id.auth_choice_guest);
		// An empty or null guest label hides the choice entirely, and no click handler is set.
		if(text != null && !text.isEmpty())
		{
			txtView.setVisibility(View.VISIBLE);
			txtView.setText(text);
			txtView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonGuestClicked();
				}
			});
		}
		else
		{
			txtView.setVisibility(View.GONE);
		}

		// 'From Facebook' button
		text = festival.getAuthFacebookLabel();
		txtView = (TextView)findViewById(R.id.auth_choice_facebook);
		if( text != null && !text.isEmpty())
		{
			txtView.setVisibility(View.VISIBLE);
			txtView.setText(text);
			txtView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonFacebookClicked();
				}
			});
		}
		else
		{
			txtView.setVisibility(View.GONE);
		}

		// 'Email' button
		emailButtonView = (TextView)findViewById(R.id.auth_choice_email);
		// Runs before the visibility check so the text already reflects any confirmation pending
		// from an earlier session.
		updateEmailButtonText();

		this.pagesWithEmail = getDelegatePagesWithEmail();
		// Unlike the other choices, email visibility depends on tagged pages with addresses, not
		// on a configured label.
		if( pagesWithEmail != null && !pagesWithEmail.isEmpty())
		{
			emailButtonView.setVisibility(View.VISIBLE);
			emailButtonView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonEmailClicked();
				}
			});
		}
		else
		{
			emailButtonView.setVisibility(View.GONE);
		}

		// 'LinkedIn' button
		text = festival.getAuthLinkedInLabel();
		txtView = (TextView)findViewById(R.id.auth_choice_linkedin);
		if(text != null && !text.isEmpty())
		{
			txtView.setVisibility(View.VISIBLE);
			txtView.setText(text);
			txtView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonLinkedInClicked();
				}
			});
		}
		else
		{
			txtView.setVisibility(View.GONE);
		}

		// 'Show me to other delegates' check-box
		text = festival.getAuthShowMeLabel();
		// The two check-boxes are never hidden; only their text is replaced when the festival
		// provides one.
		if(text != null && !text.isEmpty())
		{
			CheckBox checkBox = (CheckBox)findViewById(R.id.showme_option);
			checkBox.setText(text);
		}

		text = festival.getAuthUploadAvatarLabel();
		if(text != null && !text.isEmpty())
		{
			CheckBox checkBox = (CheckBox)findViewById(R.id.show_my_profile_picture);
			checkBox.setText(text);
		}
	}

	private void onButtonLinkedInClicked()
	{
		this.showLoginProgress();
		// The progress dialog from showLoginProgress is closed by onComplete, onError, onBack or
		// onCancel.
		this.adapter.authorize(this, SocialAuthAdapter.Provider.LINKEDIN);
	}

	private void showLoginProgress()
	{
		dialog = ProgressDialog.show(this, null, getString(R.string.connecting),true, false, null);
	}

	/**
	 * A page matches only when the auth tag id is non-zero, the page carries that tag, and its
	 * email recipient is non-empty. With tag id 0 no page matches.
	 */
	private List<Page> getDelegatePagesWithEmail()
	{
		final long delegateTag = this.appData.getFestival().getAuthPageTagId();

		List<Page> pages =
				this.appData
						.findPages( new Criteria<Page>() {

							@Override
							public boolean matches(Page o) {
								if( delegateTag != 0 && o.hasTag(delegateTag) )
								{
									// Validate the email
									String email = o.getEmailRecipient();
									if( email!= null && !email.isEmpty() )
									{
										return true;
									}
								}

								return false;
							}
						});

		return pages;
	}

	/**
	 * A pending confirmation takes priority over both ways of starting a new one.
	 */
	private void onButtonEmailClicked()
	{
		// Do we have an email verification pending?
		AppState.EmailConfirmationData dat = this.appState.getEmailConfirmationData();
		if(dat != null )
		{
			this.checkEmailVerificationStatus(dat);
		}
		else if(this.askForEmail)
		{
			// If the app is configured to ask for an email, prompt the user to select their page based
			// on the email
			showEmailEntryDialog();
		}
		else
		{
			// We don't have a pending verification, so try going with a flow where you select your name and check-in via email
			Intent intent = new Intent(this, DelegateSelectionActivity.class);
			// The chosen page comes back as the page_id extra and is handled in onActivityResult.
			startActivityForResult(intent, REQUEST_GET_DELEGATE_EMAIL);
		}
	}

	private void showEmailEntryDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.delegateEmailEntryDialogTitle);

		// inflate the layout view
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.email_entry_view, null);
		final EditText edit = (EditText)view.findViewById(R.id.emailEntryViewEmailEditText);
		alertDialogBuilder.setView(view);

		// Setup the buttons
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				onEmailAddressEntered(edit.getText().toString());
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.cancel, null);

		// Show the dialog
		alertDialogBuilder.show();
	}

	/**
	 * Searches every page returned by findPages(null), not only tagged ones. The first page whose
	 * address equals the input ignoring case is used, so an entry differing only in letter case
	 * still matches.
	 */
	protected void onEmailAddressEntered(String email)
	{
		// Ensure we have a non-empty email and that it's a user we recognize
		if (email != null && !email.isEmpty())
		{
			// Find a user page with the matching email
			Page userPage = null;
			List<Page> pageList = this.appData.findPages(null);
			for (Page page : pageList)
			{
				// Null entries in the page list are skipped rather than dereferenced.
				if (page == null)
				{
					continue;
				}

				String pageEmail = page.getEmailRecipient();
				if (pageEmail != null && !pageEmail.isEmpty())
				{
					if (pageEmail.equalsIgnoreCase(email))
					{
						userPage = page;
						break;
					}
				}
			}

			// Did we find the email they provided
			if (userPage == null)
			{
				// Invalid email entered, ask them to try again (or quit)
				showUserPageNotFound(email);
				return;
			}

			// Send a confirmation request to the matching address before logging them in
			beginEmailCheckIn(userPage);
		}
		else
		{
			// Prompt them to enter an email
			Toast toast = Toast.makeText(this, R.string.delegateEmailEntryDialogTitle, Toast.LENGTH_LONG);
			// Empty input only shows a toast reusing the dialog title text. The dialog has already
			// closed, so the user must tap the email button again.
			toast.show();

		}
	}

	private void showUserPageNotFound(String email)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The resource string is formatted with the address exactly as typed.
		String message = String.format(getString(R.string.delegateEmailVerificationUserNotFound), email);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(R.string.ok, null);
		alertDialogBuilder.show();
	}

	/**
	 * Uses the code and address saved by onCmsEmailConfirmationRequestComplete to ask the CMS
	 * whether the user has confirmed.
	 */
	private void checkEmailVerificationStatus(final AppState.EmailConfirmationData dat)
	{
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setConverter(new StringConverter())
				.setEndpoint(NetworkUtils.serverUrl("https://cms.example"))
				.build();
		CmsService cmsService = restAdapter.create(CmsService.class);
		dialog = ProgressDialog.show(this, getString(R.string.delegateEmailVerificationStatusDialogTitle),
				getString(R.string.delegateEmailVerificationStatusDialogBody),
				true,
				false,
				null);

		// The stored data is passed on so a confirmed result can return its page id.
		cmsService.checkEmailConfirmationStatus(1747L, dat.getConfirmationCode(), dat.getEmail(), new Callback<String>()
		{
			@Override
			public void success(String cmsResponseData, Response response)
			{
				dismissDialog();
				onEmailVerificationCheckComplete(cmsResponseData, dat);
			}

			@Override
			public void failure(RetrofitError error)
			{
				dismissDialog();
				onEmailVerificationCheckFailed();
			}
		});
	}

	/**
	 * "Yes" only closes the dialog and keeps the pending data, so the next tap retries the check.
	 * "No" clears it and resets the button text.
	 */
	private void onEmailVerificationCheckFailed()
	{
		// Prompt them to 'try again'
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.delegateEmailVerificationStatusCheckFailedDialogBody)
				.setPositiveButton(android.R.string.yes, null)
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Forget about the verification
						appState.clearEmailConfirmationData();
						updateEmailButtonText();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * Expects a JSON body with a boolean field named confirmed. Bad JSON or a missing field clears
	 * the pending data, so the next tap starts a new confirmation.
	 */
	private void onEmailVerificationCheckComplete(String cmsResponseData, AppState.EmailConfirmationData dat)
	{
		try
		{
			JSONObject json = new JSONObject(cmsResponseData);
			boolean isConfirmed = json.getBoolean("confirmed");
			if (isConfirmed)
			{
				// They've confirmed - so clear the confirmation data and continue to the main page
				appState.clearEmailConfirmationData();
				// Email logins carry no profile picture, so the image URL is null.
				this.onDelegateAuthorizationComplete(dat.getDelegatePageId(), null);
			}
			else
			{
				// They haven't confirmed; prompt them to check their email, or to cancel the flow.
				showEmailVerificationStatusUnconfirmed();
			}

		} catch (JSONException e)
		{
			// Clear the confirmation data which is likely bogus
			appState.clearEmailConfirmationData();

			// Prompt them to 'try again' or cancel
			// Log error
			showErrorMessage(getString(R.string.delegateEmailVerificationStatusErrorDialogBody));
			Crashlytics.log(Log.ERROR, TAG, "Email confirmation status check failed: " + e.getMessage());
		}
	}

	/**
	 * Reads both check-boxes at completion time and returns them with page_id and profile_pic_url
	 * as extras. This is the only successful exit that carries a page id.
	 */
	private void onDelegateAuthorizationComplete(long pageId, String delegateProfileImageUrl)
	{
		boolean isShowMe = ((CheckBox)findViewById(R.id.showme_option)).isChecked();
		boolean isShowMyPicture = ((CheckBox)findViewById(R.id.show_my_profile_picture)).isChecked();

		Bundle args = new Bundle();
		args.putLong("page_id", pageId);
		args.putBoolean("is_show_me", isShowMe );
		args.putBoolean("is_show_my_profile_pic", isShowMyPicture);
		args.putString("profile_pic_url", delegateProfileImageUrl);

		// Return the selected page ID together with the display options
		Intent intent = new Intent();
		intent.putExtras(args);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * "Yes" keeps the pending data so the user can check again later; "No" forgets it and restores
	 * the plain button label.
	 */
	protected void showEmailVerificationStatusUnconfirmed()
	{
		this.dialog = new AlertDialog.Builder(DelegateExternalLoginActivity.this)
				.setTitle(R.string.delegateEmailVerificationStatusUnconfirmedDialogTitle)
				.setMessage(R.string.delegateEmailVerificationStatusUnconfirmedDialogBody)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Forget about the verification
						appState.clearEmailConfirmationData();
						updateEmailButtonText();
					}
				})
				.setPositiveButton(R.string.yes, null )
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
	}

	private void onButtonFacebookClicked()
	{
		this.showLoginProgress();
		this.adapter.authorize(this, SocialAuthAdapter.Provider.FACEBOOK);
	}

	protected void onButtonCancelClicked()
	{
		// cancel login
		this.cancelLogin();
	}

	/**
	 * The guest result sets is_guest and the display options but no page_id.
	 */
	protected void onButtonGuestClicked()
	{
		boolean isShowMe = ((CheckBox) findViewById(R.id.showme_option)).isChecked();
		boolean isShowMyPic = ((CheckBox) findViewById(R.id.show_my_profile_picture)).isChecked();

		Bundle args = new Bundle();
		args.putBoolean("is_guest", true);
		args.putBoolean("is_show_me", isShowMe);
		args.putBoolean("is_show_my_profile_pic", isShowMyPic);

		Intent intent = new Intent();
		intent.putExtras(args);

		setResult(RESULT_OK, intent);
		finish();
	}

	protected void cancelLogin()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The null check and reset let onDestroy and the callbacks call this repeatedly; only the
	 * first call dismisses anything.
	 */
	private void dismissDialog()
	{
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing before super.onDestroy keeps a showing dialog from outliving its window.
		dismissDialog();
		super.onDestroy();
	}

	/**
	 * The OK listener is empty; pressing it just closes the dialog.
	 */
	protected void showErrorMessage(String errorMessage)
	{
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(errorMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * With no matching page, the names are joined with trailing spaces. For example, ["Ann",
	 * "Lee"] becomes "Ann Lee " inside the not-found message. Otherwise a chooser lists the
	 * matches.
	 */
	private void onUserProfileReceived(List<String> names, final String profileImageUrl)
	{
		// Try to map the names to delegate pages
		List<Page> pageList = findDelegatePagesByName(names);

		if (pageList == null || pageList.isEmpty())
		{
			String nameString = "";
			if (names != null && !names.isEmpty())
			{
				for (String name : names)
				{
					nameString = nameString + name + " ";
				}
			}
			else
			{
				nameString = "Your profile doesn't contain your name, can't log you in";
			}

			// We didn't find a match.  Display dialog and exit
			showErrorMessage(String.format(getString(R.string.delegate_name_not_found_message),nameString));
		}
		else
		{
			PageListItemProvider pageListItemProvider = new PageListItemProvider(
					this,
					this.getLayoutInflater(),
					-1,
					Color.DKGRAY,
					null,
					false,
					null,
					null,
					0,
					true);

			// Lists the matched pages in alphabetical order inside the chooser dialog.
			final PageListAdapter pageListAdapter = new PageListAdapter(
					pageListItemProvider,
					pageList,
					null,
					PageListButtonConfig.Ordering.ALPHABETICAL, appState, null, true);

			String message = this.appData.getFestival().getAuthSelfChoiceMessage();
			if(message == null ||message.isEmpty())
			{
				message = getString(R.string.delegate_default_select_yourname_message);
			}

			dialog = new AlertDialog.Builder(this)
					.setTitle(message)
					.setAdapter(pageListAdapter, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int position)
						{
							// The clicked row is looked up by position and must be a Page to
							// continue.
							onAuthorizedNameSelected(pageListAdapter.getItem(position), profileImageUrl);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(true)
					.show();
		}
	}

	/**
	 * Items that are not Page instances are ignored, so the chooser simply closes.
	 */
	protected void onAuthorizedNameSelected(Object item, String profileImageUrl)
	{
		if( item instanceof Page )
		{
			Page page = (Page)item;
			this.showSelectionConfirmationDialog(page, profileImageUrl);
		}
	}

	/**
	 * A second yes/no step means a wrong tap in the chooser does not finish the login.
	 */
	private void showSelectionConfirmationDialog(final Page page, final String profileImageUrl)
	{
		String selfConfirmMessage = this.appData.getFestival().getAuthSelfChoiceConfirmMessage();
		if(selfConfirmMessage == null || selfConfirmMessage.isEmpty())
		{
			selfConfirmMessage = getString(R.string.delegate_default_self_confirm_message);
		}

		dialog = new AlertDialog.Builder(this)
				.setTitle(page.getTitle())
				.setMessage(selfConfirmMessage)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Return the result
						onDelegateAuthorizationComplete(page.getId(), profileImageUrl);
					}
				})
				.setNegativeButton(R.string.no, null)
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
	}

	/**
	 * A page matches when it carries the non-zero auth tag and any token of its title equals any
	 * supplied name ignoring case. For example, title "Lee, Ann" splits into "Lee" and "Ann", so
	 * the names ["ann"] match. One shared token is enough.
	 */
	private List<Page> findDelegatePagesByName(final List<String> names)
	{
		final long delegateTag = this.appData.getFestival().getAuthPageTagId();

		List<Page> pages =
				this.appData
						.findPages( new Criteria<Page>() {
							@Override
							public boolean matches(Page o)
							{
								boolean rv = false;
								// return true leaves the matcher at the first equal token.
								// Otherwise control falls out of the single-pass block and rv
								// stays false.
								do
								{
									if( delegateTag != 0 && o.hasTag(delegateTag) )
									{
										if (names != null && !names.isEmpty())
										{
											// Validate the user's names
											String pageTitle = o.getTitle();
											if( pageTitle != null && !pageTitle.isEmpty() )
											{
												// The Title is likely to be in FirstName LastName or Last, First formats.
												// Do a quick & dirty tokenize on the names and see if there's a match
												final String SEPARATED_CHARS = " ,.";
												// Spaces, commas and dots all split the title, so
												// "Lee, Ann" and "Ann Lee" give the same tokens.
												StringTokenizer stok = new StringTokenizer(pageTitle, SEPARATED_CHARS );
												while( stok.hasMoreTokens() )
												{
													String pageTitleToken = stok.nextToken();
													if( pageTitleToken != null )
													{
														for( String name : names )
														{
															if( name != null )
															{
																if( pageTitleToken.compareToIgnoreCase(name) == 0 )
																{
																	return true;
																}
															}
														}
													}
												}
											}
										}
									}
								}while( false );

								return rv;
							}
						});

		return pages;
	}

	@Override
	public void onBack()
	{
		// Backing out of authorization only closes the progress dialog; the login screen stays
		// open.
		this.dismissDialog();
	}

	@Override
	public void onCancel()
	{
		this.dismissDialog();
	}

	@Override
	public void onComplete(Bundle values)
	{
		// The progress dialog is closed before the asynchronous profile fetch, which shows nothing
		// while running.
		dismissDialog();

		// Grab the user profile
		adapter.getUserProfileAsync(new SocialAuthListener<Profile>()
		{
			@Override
			public void onExecute(String provider, Profile profile)
			{
				// A null profile ends the flow with no message, leaving the login choices on
				// screen.
				if (profile != null)
				{
					String profileUrl = profile.getProfileImageURL();
					if (profileUrl != null && !profileUrl.isEmpty() )
					{
						// Resize facebook photos
						if (provider.equalsIgnoreCase("facebook"))
						{
							final int PROFILE_PIC_WIDTH = 200;
							final int PROFILE_PIC_HEIGHT = 200;
							// For example, a profile URL gets "?width=200&height=200" appended,
							// but only when the provider name is facebook ignoring case.
							profileUrl = profileUrl + "?width=" + PROFILE_PIC_WIDTH + "&height=" + PROFILE_PIC_HEIGHT;
						}
					}

					final String imageUrl = profileUrl;

					// Order is full-name tokens, then last name, then first name. For example,
					// "Ann Marie Lee" gives [Ann, Marie, Lee, Lee, Ann]. The duplicates do not
					// matter, because matching only checks whether a name is present.
					final List<String> names = new ArrayList<String>();

					// Grab the first name and last name fields and first name field
					if (profile.getFullName() != null)
					{

						// The full name often looks like: First Middle Last
						// Tokenize it and treat it as Last & first
						final String SEPARATED_CHARS = " ,.";
						StringTokenizer stok = new StringTokenizer(profile.getFullName(), SEPARATED_CHARS);
						while (stok.hasMoreTokens())
						{
							names.add(stok.nextToken());
						}
					}

					if (profile.getLastName() != null)
					{
						names.add(profile.getLastName());
					}

					if (profile.getFirstName() != null)
					{
						names.add(profile.getFirstName());
					}

					// runOnUiThread makes sure the chooser dialog is built on the main thread,
					// whichever thread delivered the profile.
					DelegateExternalLoginActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							onUserProfileReceived(names, imageUrl);
						}
					});
				}
			}

			@Override
			public void onError(final SocialAuthError error)
			{
				Log.e(TAG, error.getMessage());
				// Profile errors are shown on the main thread with the provider's message text.
				DelegateExternalLoginActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showErrorMessage("Login failed: " + error.getMessage());
					}
				});
			}
		});
	}

	@Override
	public void onError(final SocialAuthError ex)
	{
		// Authorization failures close the progress dialog first, then show the error on the main
		// thread.
		dismissDialog();
		Log.e(TAG, ex.getMessage());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showErrorMessage("Login failed: " + ex.getMessage());
			}
		});
	}
}
