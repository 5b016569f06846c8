/*
 * Builds the alerts screen once the app data has loaded. onCreate asks AppState to load the data
 * with this activity as the listener, and onAppDataLoad fills both the sorted alert list and the
 * channel switches. onStart sets the language and starts the DataSynchronizer service each time
 * the activity becomes visible. Every channel switch writes into one AlertChannelSubscriptions
 * object that all the switches share, then hands that object back to AppState. showsChannels reads
 * the launching intent's button config to decide whether the channel section appears.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AlertChannelSubscriptions;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.AlertDetailsDialog;
import com.miretra.mea2.models.Alert;
import com.miretra.mea2.models.AlertChannel;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.configurations.AlertsButtonConfig;
import com.miretra.mea2.services.DataSynchronizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Lists the app's alerts, newest first (undated ones last); a tap shows the alert. Below the list, the
 * alert channels with a switch each, when the button's config says to show them.
 */
public class AlertsActivity extends ActionBarFragmentActivity implements
        AppState.OnAppDataLoadedListener, AlertDetailsDialog.AlertDetailsDialogListener {

    /**
     * Created in onCreate before loadData. The switch listeners use it later to read and save
     * channel subscriptions.
     */
    private AppState appState;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        appState = new AppState(this);
        setContentView(R.layout.activity_alerts);
        setTitle(R.string.media_alerts_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Comes after setContentView because onAppDataLoad looks up views from this layout.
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
        // Sorting a new ArrayList leaves the order of the list held by AppData unchanged.
        final List<Alert> alerts = new ArrayList<Alert>(appData.getAlerts());
        Collections.sort(alerts, new Comparator<Alert>() {
            @Override
            public int compare(Alert lhs, Alert rhs) {
                // Undated alerts sort last. A dated lhs against an undated rhs returns -1, the
                // reverse returns 1, and two undated alerts compare equal, so the stable sort
                // keeps their original order.
                if (lhs.getDate() == null || rhs.getDate() == null) {
                    return lhs.getDate() == rhs.getDate() ? 0 : (lhs.getDate() == null ? 1 : -1);
                }
                // The arguments are swapped for descending order, so the later-dated alert comes
                // first.
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });
        ListView list = (ListView) findViewById(R.id.alerts_list);
        list.setEmptyView(findViewById(R.id.alerts_empty));
        list.setAdapter(new ArrayAdapter<Alert>(this, android.R.layout.simple_list_item_1, alerts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter supplies and recycles the TextView. Only its text is replaced
                // with the title, instead of the alert's toString.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getTitle());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the sorted copy, which is the same list the adapter shows,
                // so each row maps to its own alert.
                AlertDetailsDialog.showDialog(AlertsActivity.this, alerts.get(position));
            }
        });

        List<AlertChannel> channels = appData.getAlertChannels();
        LinearLayout channelsView = (LinearLayout) findViewById(R.id.alert_channels);
        // Cleared first so that a second data load replaces the switches instead of adding a
        // duplicate set.
        channelsView.removeAllViews();
        channelsView.setVisibility(showsChannels(channels.size()) ? View.VISIBLE : View.GONE);
        if (channelsView.getVisibility() == View.VISIBLE) {
            AlertChannelSubscriptions saved = appState.getSavedAlertChannelSubscriptions();
            // With nothing saved, this starts from an empty subscription object, which the first
            // toggle then saves.
            final AlertChannelSubscriptions subscriptions = saved != null ? saved : new AlertChannelSubscriptions();
            for (final AlertChannel channel : channels) {
                Switch channelSwitch = new Switch(this);
                channelSwitch.setText(channel.getTitle());
                // An always-on channel shows as checked whatever the saved subscriptions say.
                channelSwitch.setChecked(channel.getType() == AlertChannel.Type.ALWAYS_ON
                        || subscriptions.isSubscribedForChannel(channel.getId()));
                // A channel that is always on cannot be left.
                channelSwitch.setEnabled(channel.getType() != AlertChannel.Type.ALWAYS_ON);
                channelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // All switches share this one object, so each save writes every channel's
                        // current state, not only this one.
                        subscriptions.setSubscription(channel.getId(), isChecked);
                        // The current push-notification setting is passed through unchanged; only
                        // the channel choices change here.
                        appState.updateAlertChannelSubscriptions(subscriptions, appState.isAlertPushNotificationEnabled());
                    }
                });
                channelsView.addView(channelSwitch);
            }
        }
    }

    /**
     * ALWAYS shows the channels, NEVER hides them, IF_PRESENT (also without a config) shows them
     * when there is more than one.
     */
    private boolean showsChannels(int channelCount) {
        AlertsButtonConfig config = getIntent().getParcelableExtra("buttonConfig");
        AlertsButtonConfig.DisplayChannelsOption option = config == null ? null : config.getDisplayChannelsOption();
        if (option == AlertsButtonConfig.DisplayChannelsOption.ALWAYS) {
            return true;
        }
        // With no config and one channel, option is null and 1 > 1 is false, so the section is
        // hidden. With two channels it shows.
        return option != AlertsButtonConfig.DisplayChannelsOption.NEVER && channelCount > 1;
    }

    @Override
    public void onDismissed(long alertId) {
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
