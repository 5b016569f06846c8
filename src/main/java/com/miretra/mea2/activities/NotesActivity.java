package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.WebViewFragment;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Page;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class NotesActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {

	/**
	 * The string value is part of the notes storage key. parse matches case-insensitively and
	 * returns null for null or unknown input.
	 */
	public static enum NotesType {
		
		PAGE("page"), EVENT("event");
		
		private String strVal;
		
		NotesType(String strVal) {
			this.strVal = strVal;
		}
		
		public static NotesType parse(String strVal) {
			if (strVal != null) {
				for (NotesType value: NotesType.values()) {
					if (strVal.equalsIgnoreCase(value.strVal)) {
						return value;
					}
				}
			}
			
			return null;
		}
		
		String getStringValue() {
			return strVal;
		}
	}
	
	private static final String TAG = NotesActivity.class.getCanonicalName();
	
	/**
	 * Keys are prefixed with the canonical class name to keep them apart from other extras.
	 */
	private static final String BUNDLE_KEY_TITLE = TAG + ".title";
	private static final String BUNDLE_KEY_TYPE = TAG + ".type";
	private static final String BUNDLE_KEY_ID = TAG + ".id";
	private static final String BUNDLE_KEY_EMAIL_DETAILS = TAG + ".emailDetails";
	private static final String BUNDLE_BUTTON_HTML = TAG + ".buttonHtml";
	
	private static final String HTML_LONG_BREAK = "<br><br>";
	private static final String HTML_SHORT_BREAK = "<br>";
	
	private AppState appState;
	private TextView notesTextView;
	
	private String title;
	private NotesType type;
	private long id;
	private String buttonHtml;

	/**
	 * @param title The name of the Event/Bookmark that the note relates to.
	 * @param type Does this note relate to an event or page
	 * @param id The id of the event/page that the note relates to
	 * @param emailDetails The email details of the note (should be the output of generateEmailDetails method)
	 * @param buttonHtml The raw HTML of a button that we should include as we display the note
	 */
	public static void startActivity(Activity parent, String title, NotesType type, long id, String emailDetails, String buttonHtml) {
		Intent intent = new Intent(parent, NotesActivity.class);
		intent.putExtra(NotesActivity.BUNDLE_KEY_TITLE, title);
		// The enum travels as a Serializable and is read back with getSerializableExtra.
		intent.putExtra(NotesActivity.BUNDLE_KEY_TYPE, type);
		intent.putExtra(NotesActivity.BUNDLE_KEY_ID, id);
		intent.putExtra(NotesActivity.BUNDLE_KEY_EMAIL_DETAILS, emailDetails);
		intent.putExtra(BUNDLE_BUTTON_HTML, buttonHtml);
		parent.startActivity(intent);
	}
	
	/**
	 * Constructs the email body for use in startActivity
	 * @param title The title of the event, page etc
	 * @param date The date of the event
	 * @param locationName The name of the location where the event or page is
	 * @param detailsBody The actual details of the event/page
	 * @return Returns the HTML to pass into startActivity
	 */
	public static String generateEmailDetails(String title, String date, String locationName, String detailsBody) {
		// Example: ("Gala", "Fri", "Hall", "Body") gives
		// "<br><br>Gala<br>Fri<br>Hall<br><br><br>Body". Null or empty parts are skipped, so
		// all-empty input yields just "<br><br>".
		StringBuilder email = new StringBuilder(HTML_LONG_BREAK);
		
		if ((title != null) && !title.isEmpty()) {
			email.append(title).append(HTML_SHORT_BREAK);
		}
		
		if ((date != null) && !date.isEmpty()) {
			email.append(date).append(HTML_SHORT_BREAK);
		}
		
		if ((locationName != null) && !locationName.isEmpty()) {
			email.append(locationName).append(HTML_SHORT_BREAK);
		}
		
		if ((detailsBody != null) && !detailsBody.isEmpty()) {
			email.append(HTML_LONG_BREAK).append(detailsBody);
		}
		
		return email.toString();
	}

	/**
	 * Constructs the email body for use in startActivity
	 * This constructs the view without a Date and Location
	 * @param title The title of the event, page etc
	 * @param detailsBody The actual details of the event/page
	 * @return Returns the HTML to pass into startActivity
	 */
	public static String generateEmailDetails(String title, String detailsBody) {
		return generateEmailDetails(title, null, null, detailsBody);
	}
	
	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		
		setContentView(R.layout.activity_notes);

		notesTextView = (TextView) findViewById(R.id.notes_text);
		// A missing title extra puts the text "null" before the suffix.
		title = getIntent().getStringExtra(BUNDLE_KEY_TITLE) + getString(R.string.notes_title_suffix);
		setTitle(title);
		type = (NotesType) getIntent().getSerializableExtra(BUNDLE_KEY_TYPE);
		// -1 marks a missing id.
		id = getIntent().getLongExtra(BUNDLE_KEY_ID, -1);
		buttonHtml = getIntent().getStringExtra(BUNDLE_BUTTON_HTML);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		appState = new AppState(this);

		// Data, and with it the embedded page or event, is loaded only when the layout has a
		// fragment container.
		if (findViewById(R.id.fragment_container) != null) {
			appState.loadData(this);
		}
	}
	
	/**
	 * Called when AppData is loaded; shows the related page or event
	 */
	@Override
	public void onAppDataLoad(AppData appData) {
		super.onAppDataLoad(appData);
		
		Page page = null;
		Event event = null;
		// These locals shadow the title field, which keeps the notes title used as the email
		// subject.
		String title = null, desc = null;
		if (type == NotesType.PAGE) {
			page = appData.findPageById(id);
			if (page != null) {
				title = page.getTitle();
				desc = page.getBody();
			}
		} else if (type == NotesType.EVENT) {
			event = appData.findEventById(id);
			if (event != null) {
				title = event.getTitle();
				desc = event.getDescription();
			}
		}
		
		// Nothing is shown when the id is not found or the type is neither page nor event.
		if ((page != null) || (event != null)) {
			WebViewFragment mainContent = WebViewFragment.newFragmentInstance(title, desc, page, event, null, buttonHtml);

			findViewById(R.id.fragment_container)
					.setVisibility(View.VISIBLE);

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, mainContent)
					.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		appState.initLanguage();
		
		// Notes are read in onStart and written in onStop, keyed by the type string and the id.
		// Edits are kept whenever the screen leaves the foreground.
		String notes = appState.getNotes(type.getStringValue(), id);
		notesTextView.setText(notes);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// This overwrites whatever was stored for this type and id with the current plain text.
		appState.setNotes(type.getStringValue(), id, notesTextView.getText().toString());
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_notes, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_email:
				final Intent intent = new Intent(Intent.ACTION_SEND);
				// message/rfc822 limits the chooser to apps that handle email.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, generateEmailBody());
				// The email screen is removed from this task when the task is reset from the
				// launcher.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				
				try {
				    startActivity(intent);
				} catch (final ActivityNotFoundException ex) {
					Log.e(TAG, "Could not find an email app for sharing notes");
					Crashlytics.logException(ex);
				}
				
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Constructs the body of the email to send, taking in both the pre defined email details,
	 * as well as the actual notes
	 * @return Returns the plain text of the email body
	 */
	private String generateEmailBody() {
		String emailDetails = getIntent().getStringExtra(BUNDLE_KEY_EMAIL_DETAILS);
		
		// The notes are plain text and go in as typed; only the details are run through
		// Html.fromHtml, where each <br> becomes a line break. The details start with their own two
		// breaks, giving four between the notes and the title.
		return notesTextView.getText() + Html.fromHtml(HTML_LONG_BREAK + emailDetails).toString();
	}
}
