/*
 * Exercises delegate login and check-in from the delegates list, the home screen, the internal
 * login, the e-mail and Facebook external logins and a page's details, and covers the chat room
 * lists as well. Each test checks two places: the check-in kept through AppState, and the page
 * tags or confirmation codes held by the served test server. Check-ins and server updates finish
 * asynchronously, so tests wait on a condition with await before asserting. Before and after each
 * test the message service is stopped, the process statics are reset and the stored check-in is
 * cleared, so no test sees another test's login.
 */
package com.miretra.mea2.activities;

import com.miretra.mea2.TestProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.Start;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.services.DelegateMessagesService;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DelegateScreensTest extends ServedScreens {

	/** The message service is one per process: each test starts with one of its own application. */
	@Before
	@After
	public void resetMessages() throws Exception {
		// Stopping comes before TestProcess.reset, which nulls the service's singleton field; in
		// the other order the running instance could no longer be reached to stop it.
		DelegateMessagesService.getInstance(RuntimeEnvironment.getApplication()).stop();
		TestProcess.reset();
		// The check-in is cleared on its own through AppState, so each test starts checked out.
		new AppState(RuntimeEnvironment.getApplication()).setDelegatesChatCheckInInfo(null);
	}

	private boolean tagged(long appId, long pageId, long tagId) {
		// A page with no tag list counts as untagged. Tags are compared as longs through Number,
		// so the check holds whichever number type the server's list contains.
		List<?> tags = server.pageTags(appId, pageId);
		if (tags != null)
			for (Object tag : tags)
				if (((Number) tag).longValue() == tagId)
					return true;
		return false;
	}

	private static void checkIn(long pageId, String name) {
		// Stores a check-in for that page directly, as if its delegate had logged in, without
		// going through any screen.
		DelegatesChatCheckInInfo info = new DelegatesChatCheckInInfo();
		info.setSelfPageId(pageId);
		info.setPageTitle(name);
		new AppState(RuntimeEnvironment.getApplication()).setDelegatesChatCheckInInfo(info);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Answers the latest dialog with its positive button. */
	private static void positive() throws Exception {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static <T extends Activity> T openLogin(Class<T> type, Activity from) throws Exception {
		// Takes the next activity started for a result from the given screen, fails unless it
		// targets the expected class, and opens it from that same intent.
		Intent login = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), login.getComponent().getClassName());
		return open(type, login);
	}

	/** The internal login of a delegates list checks the page in at the CMS; logout checks out. */
	@Test
	public void internalLoginChecksInAndLogoutChecksOut() throws Exception {
		PageListActivity list = PageListActivityTest.openList(8, "Delegates");
		list.findViewById(R.id.delegate_login_button).performClick();
		DelegateInternalLoginActivity login = openLogin(DelegateInternalLoginActivity.class, list);
		((EditText) login.findViewById(R.id.auth_user_name)).setText("cy delegate");
		((EditText) login.findViewById(R.id.auth_password)).setText("cy2027");
		login.findViewById(R.id.button_login).performClick();
		// A correct login finishes with RESULT_OK, and its result intent is passed on below.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// The result is delivered to the list by hand; the list then starts the check-in, which
		// completes later, hence the await.
		list.onActivityResult(10, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		await(() -> new AppState(list).getDelegatesChatCheckInInfo() != null);
		// After check-in, page 211 of festival 1747 carries tag 405.
		assertTrue(tagged(1747, 211, 405));
		// The welcome text ends with the page's title as the server holds it, not with the
		// lower-case name typed at login.
		assertTrue(((TextView) list.findViewById(R.id.delegate_welcome_text)).getText().toString().endsWith("Cy Delegate"));

		// The same button, pressed while checked in, logs out: tag 405 leaves the page and tag 404
		// is added to it.
		list.findViewById(R.id.delegate_login_button).performClick();
		await(() -> new AppState(list).getDelegatesChatCheckInInfo() == null);
		assertFalse(tagged(1747, 211, 405));
		assertTrue(tagged(1747, 211, 404));
	}

	/** Logout where the festival has no checked-in tag, which check-in tolerates, clears the check-in. */
	@Test
	public void logoutWithoutACheckedInTagChecksOut() throws Exception {
		// Renaming the tag in the served copy leaves the festival with no tag called checkedin.
		// The stored check-in for page 209 then turns the list's button into a logout.
		serveCopy("\"name\":\"checkedin\"", "\"name\":\"present\"");
		checkIn(209, "Ann Delegate");
		PageListActivity list = PageListActivityTest.openList(8, "Delegates");
		list.findViewById(R.id.delegate_login_button).performClick();
		assertNull(new AppState(list).getDelegatesChatCheckInInfo());
		// Logout clears the check-in even without that tag, and the list screen finishes.
		assertTrue(list.isFinishing());
	}

	/** The home LOGIN button checks in through the login screen; LOGOUT checks out and asks again. */
	@Test
	public void homeLoginAndLogoutWriteTheCheckIn() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_COARSE_LOCATION);
		new AppState(RuntimeEnvironment.getApplication()).refresh(true);
		LandingActivity home = open(LandingActivity.class, new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class));
		Start.find(home.getWindow().getDecorView(), "Log in").performClick();
		// The request code of the login request is kept and handed back with the result, so the
		// landing screen can match the result to its own request.
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		DelegateInternalLoginActivity login = open(DelegateInternalLoginActivity.class, request.intent);
		((EditText) login.findViewById(R.id.auth_user_name)).setText("ann@example.org");
		((EditText) login.findViewById(R.id.auth_password)).setText("ann2027");
		login.findViewById(R.id.button_login).performClick();
		home.onActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		await(() -> new AppState(home).getDelegatesChatCheckInInfo() != null);
		// The check-in lands on page 209, which now carries tag 405.
		assertTrue(tagged(1747, 209, 405));

		Start.find(home.getWindow().getDecorView(), "Log out").performClick();
		await(() -> new AppState(home).getDelegatesChatCheckInInfo() == null);
		assertFalse(tagged(1747, 209, 405));
		// After logout the landing screen opens the internal login again for a new check-in.
		assertEquals(DelegateInternalLoginActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void internalLoginRefusesWrongPassword() throws Exception {
		DelegateInternalLoginActivity login = open(DelegateInternalLoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DelegateInternalLoginActivity.class));
		((EditText) login.findViewById(R.id.auth_user_name)).setText("Cy Delegate");
		((EditText) login.findViewById(R.id.auth_password)).setText("eve2027");
		login.findViewById(R.id.button_login).performClick();
		// A refused login keeps the screen open and shows a dialog instead of returning a result.
		assertFalse(login.isFinishing());
		assertTrue(dialog().isShowing());
	}

	/** E-mail login: a code is asked for, pending until its link is followed, then the page is chosen. */
	@Test
	public void emailLoginWaitsForConfirmation() throws Exception {
		// The external-login tests run against app 1748 of the served data.
		useApp(1748);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DelegateExternalLoginActivity.class).putExtra("askForEmail", true);
		DelegateExternalLoginActivity login = open(DelegateExternalLoginActivity.class, intent);
		View root = login.getWindow().getDecorView();
		click(root, "E-mail");
		((EditText) dialog().findViewById(R.id.emailEntryViewEmailEditText)).setText("ANN@example.org");
		positive();
		// The first key of the server's code map is taken as the code just issued, since this is
		// the only code the test has asked for. The address typed with capitals is recorded in
		// lower case.
		String code = server.confirmationCodes().keySet().iterator().next();
		assertEquals("ann@example.org", server.confirmationCodes().get(code));

		String pending = "E-mail (Follow the link we sent you.)";
		// Until its link is followed the code stays pending: the same button now shows the
		// unconfirmed dialog, and the screen stays open.
		click(root, pending);
		assertEquals(login.getString(R.string.delegateEmailVerificationStatusUnconfirmedDialogTitle), shadowOf(dialog()).getTitle().toString());
		assertFalse(login.isFinishing());

		// Opening the confirmation URL on the server and reading one byte sends the request that
		// confirms the code.
		try (InputStream link = new URL("http://127.0.0.1:" + server.port() + "/confirm/" + code).openStream()) {
			link.read();
		}
		click(root, pending);
		// Once the code is confirmed, the button returns page 209 and the stored confirmation data
		// is cleared.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(209, shadowOf(login).getResultIntent().getLongExtra("page_id", 0));
		assertNull(new AppState(login).getEmailConfirmationData());
	}

	/** Without ask-for-email the delegate picks their page, whose e-mail gets the confirmation. */
	@Test
	public void delegateSelectionStartsEmailConfirmation() throws Exception {
		useApp(1748);
		DelegateExternalLoginActivity login = open(DelegateExternalLoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DelegateExternalLoginActivity.class));
		click(login.getWindow().getDecorView(), "E-mail");
		DelegateSelectionActivity selection = openLogin(DelegateSelectionActivity.class, login);
		// Row 0 is the initial header, so row 1, clicked below, is Ann Delegate.
		assertEquals(PageListActivityTest.listOf("#A", "Ann Delegate"), PageListActivityTest.rows(selection, R.id.delegate_list));
		((ListView) selection.findViewById(R.id.delegate_list)).performItemClick(null, 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
		// The selection's result is delivered by hand, and the login then sends a code to that
		// page's e-mail address.
		login.onActivityResult(100, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
		settle();
		assertEquals(PageListActivityTest.listOf("ann@example.org"), new java.util.ArrayList<String>(server.confirmationCodes().values()));
		// The pending confirmation remembers page 209 until its link is followed.
		assertEquals(209, new AppState(login).getEmailConfirmationData().getDelegatePageId());
	}

	/** Facebook login through the sign-in stand-in: the profile's name finds the delegate page. */
	@Test
	public void socialLoginFindsDelegateByName() throws Exception {
		useApp(1748);
		DelegateExternalLoginActivity login = open(DelegateExternalLoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DelegateExternalLoginActivity.class));
		click(login.getWindow().getDecorView(), "Facebook");
		// The sign-in dialog's name field is found by searching its views, not by id.
		EditText name = findEditText(dialog().getWindow().getDecorView());
		name.setText("Bob");
		positive();
		// Two choices are offered for the name. Choosing index 1 and confirming with the next
		// positive button returns page 210.
		ListView choices = dialog().getListView();
		assertEquals(2, choices.getAdapter().getCount());
		choices.performItemClick(null, 1, 0);
		settle();
		positive();
		assertEquals(210, shadowOf(login).getResultIntent().getLongExtra("page_id", 0));
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when the tree
	 * holds none.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static PageDetailsActivity openDetails(long pageId) throws Exception {
		// Button 8 is also the one the delegates list is opened from in the tests above.
		AppState.setLastButtonId(8);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageDetailsActivity.class);
		intent.putExtra("pageId", pageId);
		intent.putExtra("chatType", "delegates");
		return open(PageDetailsActivity.class, intent);
	}

	/** Trusted check-in on one's own page, check-out again; no check-in on others' pages meanwhile. */
	@Test
	public void trustedCheckInFromDetails() throws Exception {
		PageDetailsActivity details = openDetails(209);
		ViewGroup buttons = (ViewGroup) details.findViewById(R.id.top_right_button_container);
		// The first top-right button starts a check-in: the positive answer confirms it, and item
		// 0 of the next dialog picks page 209.
		buttons.getChildAt(0).performClick();
		positive();
		shadowOf(dialog()).clickOnItem(0);
		await(() -> new AppState(details).getDelegatesChatCheckInInfo() != null);
		assertTrue(tagged(1747, 209, 405));
		assertEquals(209, new AppState(details).getDelegatesChatCheckInInfo().getSelfPageId());

		// While the user is checked in as page 209, another delegate's page shows no top-right
		// buttons.
		ViewGroup others = (ViewGroup) openDetails(211).findViewById(R.id.top_right_button_container);
		assertEquals(0, others.getChildCount());

		// On one's own page, once checked in, the same button checks out after one confirmation.
		buttons.getChildAt(0).performClick();
		positive();
		await(() -> new AppState(details).getDelegatesChatCheckInInfo() == null);
		assertFalse(tagged(1747, 209, 405));
	}

	/** Unread group and 1:1 messages are marked, a row opens the room, which clears them. */
	@Test
	public void chatRoomsShowAndClearUnread() throws Exception {
		checkIn(209, "Ann Delegate");
		PageListActivity list = PageListActivityTest.openList(10, "Stage chat");
		DelegateMessagesService service = DelegateMessagesService.getInstance(list);
		// Unread group messages in room 205 and 1:1 messages from page 210 both have to arrive
		// before the unread tab is read.
		await(() -> service.hasUnreadRoomMessages("205") && service.hasUnreadUserMessages(210));
		click(list.getWindow().getDecorView(), list.getString(R.string.tab_unread_title));
		// The unread tab lists only Main Stage, and that row's balloon is the image with the red
		// dot.
		assertEquals(PageListActivityTest.listOf("Main Stage"), PageListActivityTest.rows(list, R.id.page_list));
		assertEquals(R.drawable.green_chat_w_red_dot_no_sq, balloon(list, 0));

		((ListView) list.findViewById(R.id.page_list)).performItemClick(null, 0, 0);
		// Opening the room sends a group chat URL built for page 209 and room 205. The local
		// unread flag clears at once and the server's clears later, hence the await.
		Intent room = started();
		assertEquals(AppState.createGroupChatRoomUrl(209, 205, "Ann Delegate", 1747),
				room.getStringExtra("com.miretra.mea2.activities.WebBrowserActivity.url"));
		assertFalse(service.hasUnreadRoomMessages("205"));
		await(() -> !unreadOnServer(209).contains("\"205\""));
		assertFalse(unreadOnServer(209).contains("\"205\""));

		PageDetailsActivity details = openDetails(210);
		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		String chatUrl = null;
		// Walks the pager's tabs looking for the chat fragment and reads its url argument; chatUrl
		// stays null when no tab is a chat.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			Object tab = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
			if (tab instanceof PageDetailsActivity.ChatFragment)
				chatUrl = ((PageDetailsActivity.ChatFragment) tab).getArguments().getString("url");
		}
		// The chat on page 210 is the 1:1 room between the checked-in page 209 and page 210.
		assertEquals(AppState.createChatRoomUrl(209, 210, "Ann Delegate", 1747), chatUrl);
	}

	/** A new name entered at the register button replaces the one the screen and its chats use. */
	@Test
	public void groupChatNameCanBeChanged() throws Exception {
		PageListActivity list = PageListActivityTest.openList(10, "Stage chat");
		// Registers twice, so the second name has to replace the first.
		for (String name : new String[] {"Ann", "Bea"}) {
			list.findViewById(R.id.group_chat_register_button).performClick();
			((EditText) dialog().findViewById(R.id.stringEditText)).setText(name);
			positive();
		}
		assertTrue(((TextView) list.findViewById(R.id.group_chat_welcome_text)).getText().toString().endsWith(" Bea"));
		((ListView) list.findViewById(R.id.page_list)).performItemClick(null, 0, 0);
		// The room URL carries the newest name as its last parameter.
		assertTrue(started().getStringExtra("com.miretra.mea2.activities.WebBrowserActivity.url").endsWith("&name=Bea"));
	}

	private static int balloon(PageListActivity list, int position) {
		ListView listView = (ListView) list.findViewById(R.id.page_list);
		// Builds a fresh row view with a null convertView and returns the resource id that its
		// balloon image was created from.
		ImageView balloon = (ImageView) listView.getAdapter().getView(position, null, listView).findViewById(R.id.pagelist_chat_balloon);
		return shadowOf(balloon.getDrawable()).getCreatedFromResId();
	}

	private String unreadOnServer(long pageId) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.port() + "/festival/1747/api/v54/chat/unread?pageId=" + pageId);
		try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// response body.
			return in.useDelimiter("\\A").next();
		}
	}
}
