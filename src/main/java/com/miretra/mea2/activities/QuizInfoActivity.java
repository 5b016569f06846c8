/*
 * Reads the "title" and "quiz_button_config" extras in onCreate, renders the config's HTML
 * description in a WebView and wires the start button. Starting opens the quiz URL in
 * WebBrowserActivity and finishes this screen.
 */
package com.miretra.mea2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.configurations.QuizButtonConfig;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Shows the quiz's introduction and starts the quiz page in the in-app browser. Starting a
 * one-time quiz marks it taken, so home refuses to open it again.
 */
public class QuizInfoActivity extends ActionBarFragmentActivity {

    private AppState appState;
    /**
     * May be null when the extra is missing. The start button is then disabled, so its listener
     * does not run.
     */
    private QuizButtonConfig config;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        appState = new AppState(this);
        setContentView(R.layout.activity_quiz_info);
        final String title = getIntent().getStringExtra("title");
        setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        config = getIntent().getParcelableExtra("quiz_button_config");
        // A missing description loads an empty page instead of null data.
        String description = config == null ? null : config.getDescription();
        ((WebView) findViewById(R.id.quiz_info)).loadDataWithBaseURL(null, description == null ? "" : description,
                "text/html", "utf-8", null);

        View startButton = findViewById(R.id.quiz_start);
        startButton.setEnabled(config != null && config.getUrl() != null);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (config.isOneTimeQuiz()) {
                    // Marked before the browser opens, so the quiz counts as taken even if the
                    // user leaves it at once.
                    appState.setQuizTaken(appState.getAppId(), true);
                }
                WebBrowserActivity.startActivityForUrl(QuizInfoActivity.this, title, config.getUrl());
                // Finishing here means Back from the quiz page skips this introduction.
                finish();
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
