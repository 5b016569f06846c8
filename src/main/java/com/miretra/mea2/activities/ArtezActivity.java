/*
 * Fills the Artez screen from the loaded app data using three intent extras. "title" sets the
 * action bar, "ArtezEventId" goes into the event text, and "ArtezButtonId" finds the button whose
 * config holds the page URL. onCreate starts the load, and onAppDataLoad builds the event line,
 * the leaderboard rows sorted by score and the open button. onStart refreshes the language and
 * starts DataSynchronizer.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.LeaderboardItem;
import com.miretra.mea2.models.configurations.ArtezButtonConfig;
import com.miretra.mea2.services.DataSynchronizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * The festival's Artez (fundraising) event: its id, the festival's leaderboard, highest score
 * first, and a button that opens the page the Artez button's config names.
 */
public class ArtezActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {

    private AppState appState;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        appState = new AppState(this);
        setContentView(R.layout.activity_artez);
        setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appState.loadData(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        appState.initLanguage();
        startService(new Intent(getApplicationContext(), DataSynchronizer.class));
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        super.onAppDataLoad(appData);
        ((TextView) findViewById(R.id.artez_event)).setText(
                getString(R.string.media_artez_event, getIntent().getStringExtra("ArtezEventId")));

        // Stays empty when the festival has no leaderboard, leaving the list with no rows.
        List<String> rows = new ArrayList<String>();
        List<LeaderboardItem> leaderboard = appData.getFestival().getLeaderboard();
        if (leaderboard != null) {
            // The leaderboard is sorted on a copy so the festival's own list keeps its order.
            leaderboard = new ArrayList<LeaderboardItem>(leaderboard);
            Collections.sort(leaderboard, new Comparator<LeaderboardItem>() {
                @Override
                public int compare(LeaderboardItem lhs, LeaderboardItem rhs) {
                    // The arguments are swapped for descending scores: a score of 120 comes before
                    // a score of 80.
                    return Long.compare(rhs.getScore(), lhs.getScore());
                }
            });
            for (LeaderboardItem item : leaderboard) {
                // Each row is the name, two spaces, then the score.
                rows.add(item.getName() + "  " + item.getScore());
            }
        }
        ListView list = (ListView) findViewById(R.id.artez_leaderboard);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));

        // -1 is returned when the extra is absent. The null check on the found button covers both
        // that case and an unknown id.
        Button button = appData.findButton(getIntent().getLongExtra("ArtezButtonId", -1));
        final ArtezButtonConfig config = button == null ? null : button.getArtezConfig();
        View openButton = findViewById(R.id.artez_open);
        // The button is hidden without a URL, so the click listener below runs only when both
        // config and its URL are non-null.
        openButton.setVisibility(config != null && config.getUrl() != null ? View.VISIBLE : View.GONE);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The browser gets this activity's title, which came from the "title" extra.
                WebBrowserActivity.startActivityForUrl(ArtezActivity.this, getTitle().toString(), config.getUrl());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
