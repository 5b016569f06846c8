/*
 * Logs in to Facebook once the fragment's activity is ready, then fetches the friends' check-ins
 * on a background thread with the returned token. The result is posted back to the main thread to
 * fill the list. friends holds the check-ins in the same order as the displayed names, so a row
 * position indexes both. The hosting activity must be a MapDisplayActivity, which shows a tapped
 * friend.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.mea2.services.CheckinService;
import com.miretra.util.network.FacebookUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The friends tab, shown for a Facebook check-in: the Facebook friends' last check-ins, which the
 * check-in server lists for the user's Facebook session; a tap shows the friend on the map.
 */
public class FriendsFragment extends ListFragment {

    /**
     * Replaced as a whole by showFriends, so its positions match the adapter rows built from it.
     */
    private List<CheckinInfo> friends = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The background thread holds only the application context, not the activity.
        final Context context = getActivity().getApplicationContext();
        FacebookUtils.logIn(getActivity(), new FacebookUtils.FacebookLogInCallback() {
            @Override
            public void success(final String token) {
                // The network call runs off the main thread; only the list update is posted back
                // to it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<CheckinInfo> loaded = CheckinService.getFriends(context, token);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showFriends(loaded);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void showFriends(List<CheckinInfo> loaded) {
        // The fragment may have been detached while the fetch ran. Then there is no activity to
        // build the adapter with, so the result is dropped.
        if (getActivity() == null) {
            return;
        }
        friends = loaded;
        List<String> names = new ArrayList<>();
        for (CheckinInfo friend : friends) {
            names.add(friend.getName());
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    /**
     * The cast requires the hosting activity to be a MapDisplayActivity.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MapDisplayActivity) getActivity()).displayFriend(friends.get(position));
    }
}
