/*
 * Robolectric tests of the settings screen, each reached by tapping Settings on a home screen and
 * opening the intent that tap started. The tests check the language choice carried back to home,
 * the confirmed data reset and its delayed success message, the version, update-time and
 * privacy-page links, and logout. The checks read the shared appState, the started-intent queue
 * and the latest alert dialog.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.Start;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, opened from home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends HomeFixture {

    private SettingsActivity openSettings(Activity home) throws Exception {
        tap(home, "Settings");
        return open(SettingsActivity.class, started());
    }

    @Test
    public void languageChoiceShowsHomeInThatLanguage() throws Exception {
        choose(1747);
        // Home is built directly so that its controller can later take it through the lifecycle.
        ActivityController<LandingActivity> home = Robolectric.buildActivity(LandingActivity.class).setup();
        Start.settle();
        SettingsActivity settings = openSettings(home.get());
        RadioGroup languages = (RadioGroup) settings.findViewById(R.id.settings_languages_radiogroup);
        assertEquals("English", ((TextView) languages.getChildAt(0)).getText());
        // The second radio button stores "fr" as the preferred language.
        languages.getChildAt(1).performClick();
        assertEquals("fr", appState.getPreferredLanguage());

        settings.finish();
        // Home goes through pause, stop, restart and resume so it reloads and shows its items in
        // the new language.
        home.pause().stop().restart().start().resume();
        Start.settle();
        assertNotNull(Start.find(home.get().getWindow().getDecorView(), "Horaire"));
    }

    @Test
    public void resetDataReloads() throws Exception {
        SettingsActivity settings = openSettings(landing(1747));
        settings.findViewById(R.id.settings_reset_data_button).performClick();
        // Reset asks first; only the positive button runs it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // The success message is shown after a delay, so the looper is run two seconds ahead
        // before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(settings.getString(R.string.settings_data_reset_success_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void showsVersionDataTimesAndPrivacyPage() throws Exception {
        SettingsActivity settings = openSettings(landing(1748));
        // Opened from app 1748, the version text shows both app ids joined by a dash.
        assertEquals("AppId: 1747-1748, Version: 1.0-1", ((TextView) settings.findViewById(R.id.setting_version_value)).getText());
        String updated = ((TextView) settings.findViewById(R.id.setting_last_updated_value)).getText().toString();
        // The update time must follow the label and a space, with no "no data yet" placeholder, so
        // data has already been loaded.
        assertTrue(updated, updated.startsWith(settings.getString(R.string.setting_last_updated_text) + " ")
                && !updated.endsWith("<no data yet>"));
        settings.findViewById(R.id.setting_privacy_policy_button).performClick();
        // The privacy button opens page 212 through the "pageId" extra.
        assertEquals(212, started().getLongExtra("pageId", 0));
    }

    /** Settings' logout button (checked in) checks the delegate out in the CMS and asks for a login again. */
    @Test
    public void logoutChecksOut() throws Exception {
        DelegatesChatCheckInInfo info = new DelegatesChatCheckInInfo();
        info.setSelfPageId(212);
        // The stored check-in must be in place before home opens, so that Settings offers Log out.
        appState.setDelegatesChatCheckInInfo(info);
        LandingActivity home = landing(1747);
        tap(home, "Settings");
        Intent settingsIntent = started();
        SettingsActivity settings = open(SettingsActivity.class, settingsIntent);
        tap(settings, "Log out");
        assertTrue(settings.isFinishing());
        // Robolectric does not pass a finished screen's result to the screen that started it, so
        // the result code and intent are sent back to home by hand.
        shadowOf(home).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Start.settle();
        assertNull(appState.getDelegatesChatCheckInInfo());
        // After checkout the check-in is cleared and the internal login screen is started.
        assertEquals(DelegateInternalLoginActivity.class.getName(), started().getComponent().getClassName());
    }
}
