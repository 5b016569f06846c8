/*
 * Checks the information-items list opened by home's More button, the pages it opens and how those
 * pages handle links, going back and location requests. Rows are read and clicked through the list
 * adapter. Each started Intent is run with open, and the WebView's state is read through its
 * Robolectric shadow: the last loaded HTML or URL, and the installed WebViewClient and
 * WebChromeClient. The last two tests start InfoItemActivity straight from an Intent that carries
 * inline HTML, so they need no server data.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.InformationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The MORE button's information items by its tags and weight, a page item and a link item. */
@RunWith(RobolectricTestRunner.class)
public class InfoItemsTest extends HomeFixture {

    @Test
    public void listsItemsByWeightAndOpensPageAndLink() throws Exception {
        LandingActivity home = landing(1747);
        // Drains Intents started while home loaded, so the next started() is the More screen.
        while (started() != null) {
            // drops what home started before
        }
        tap(home, "More");
        InfoItemsActivity more = open(InfoItemsActivity.class, started());
        assertEquals("More", more.getTitle());
        ListView list = (ListView) more.findViewById(R.id.listView1);
        ListAdapter rows = list.getAdapter();
        // Exactly three items are listed, and they must come in the given order.
        assertEquals(3, rows.getCount());
        String[] titles = {"Lost and found", "Accessibility", "Festival map (PDF)"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((InformationItem) rows.getItem(i)).getTitle());
        }

        // getView with a null convertView builds a new row whose click handler starts the item's
        // screen.
        rows.getView(0, null, list).performClick();
        InfoItemActivity page = open(InfoItemActivity.class, started());
        assertEquals("Lost and found", page.getTitle());
        String html = shadowOf((WebView) page.findViewById(R.id.infoWebView)).getLastLoadDataWithBaseURL().data;
        // The loaded HTML holds the item's body plus a script tag, so the activity wraps the body
        // rather than loading it bare.
        assertTrue(html.contains("<p>At the main gate.</p>") && html.contains("<script"));

        rows.getView(1, null, list).performClick();
        InfoItemActivity link = open(InfoItemActivity.class, started());
        WebView linkView = (WebView) link.findViewById(R.id.infoWebView);
        // A link item loads its URL directly, not as inline HTML.
        assertEquals("https://www.example.org/access", shadowOf(linkView).getLastLoadedUrl());

        // links in an item: web pages stay, documents go to the browser's viewer, mail goes out
        WebViewClient client = shadowOf(linkView).getWebViewClient();
        // False means the WebView keeps the page itself.
        assertFalse(client.shouldOverrideUrlLoading(linkView, "https://www.example.org/next"));
        // True means the client handled the link itself: here a PDF is sent to WebBrowserActivity.
        assertTrue(client.shouldOverrideUrlLoading(linkView, "https://www.example.org/plan.pdf"));
        Intent viewer = started();
        assertEquals(WebBrowserActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra(WebBrowserActivity.URL_KEY).startsWith("http://docs.google.com/viewer?url=https%3A%2F%2Fwww.example.org%2Fplan.pdf"));
        assertTrue(client.shouldOverrideUrlLoading(linkView, "mailto:info@example.org"));
        // A mailto link becomes an ACTION_SENDTO Intent rather than a page load.
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
    }

    /** Back from a link followed in an inline page shows the page as it first loaded, scripts and all. */
    @Test
    public void backToAnInlinePageReloadsItWithItsScripts() throws Exception {
        // intent(...) builds a launch Intent, and the page-key extra supplies the HTML, so the
        // item data never comes from the server.
        InfoItemActivity page = open(InfoItemActivity.class, intent(InfoItemActivity.class)
                .putExtra(InfoItemActivity.INFO_ITEM_PAGE_KEY, "<p>At the main gate.</p>"));
        WebView view = (WebView) page.findViewById(R.id.infoWebView);
        String first = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // Marking the view as able to go back makes the activity take its history branch on back.
        shadowOf(view).setCanGoBack(true);
        page.onBackPressed();
        // After back, the loaded data equals the first load exactly, so the wrapper and scripts
        // are put back as well.
        assertEquals(first, shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    /** A page in an item gets the location only when the user allows it, each time it asks. */
    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllows() throws Exception {
        InfoItemActivity page = open(InfoItemActivity.class, intent(InfoItemActivity.class)
                .putExtra(InfoItemActivity.INFO_ITEM_PAGE_KEY, "<p>At the main gate.</p>"));
        WebView view = (WebView) page.findViewById(R.id.infoWebView);
        List<Boolean> answers = new ArrayList<>();
        // The callback only records the allow flag; it stays empty until a dialog button is
        // pressed.
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.org",
                (origin, allow, retain) -> answers.add(allow));
        assertTrue(answers.isEmpty());
        // Denying answers the first prompt with false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.org",
                (origin, allow, retain) -> answers.add(allow));
        // The second prompt asks again instead of reusing the earlier denial, and allowing answers
        // true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The list order false then true shows each prompt was answered on its own.
        assertEquals(Arrays.asList(false, true), answers);
    }
}
