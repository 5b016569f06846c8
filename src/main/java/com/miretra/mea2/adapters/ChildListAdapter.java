/*
 * Drives a list of children with an automatic choice. The constructor picks the default child,
 * else the closest by place, else the closest by average, and if one is found it starts a
 * one-second tick on the main looper. Each tick decrements secondsLeft and redraws, so the row
 * shows the seconds remaining; at zero the picked child goes to the listener. A tap on any row
 * goes through the same select path, which first stops the timer and clears the automatic choice.
 */
package com.miretra.mea2.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Festival;

import java.util.List;

/**
 * The list of child apps to choose from. The rows of the closest children (by place, by average
 * place) and of the default or last chosen child are marked. The default child, else the closest
 * one, is highlighted and chosen by itself when the countdown runs out; a tap chooses a row and
 * stops the countdown.
 */
public class ChildListAdapter extends BaseAdapter {

    public interface ChildListAdapterListener {
        public void onItemSelected(Festival.Child child);
    }

    /**
     * Seconds until the automatic choice, unless setCountDownInterval changes it.
     */
    private static final int DEFAULT_COUNT_DOWN_SECONDS = 10;

    private final Context context;
    private final List<Festival.Child> children;
    private final long closestByPlaceChildId;
    private final long closestByAverageChildId;
    private final long defaultChildId;
    private final ChildListAdapterListener listener;
    /**
     * A main-looper handler, so the ticks, the redraws and the listener calls run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The child chosen when the countdown ends; it is null once the timer is cancelled, which also
     * removes its highlight.
     */
    private Festival.Child autoSelectChild;
    private int secondsLeft = DEFAULT_COUNT_DOWN_SECONDS;

    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            // Starting from 10, the tenth tick brings secondsLeft to 0 and selects, so the choice
            // comes about ten seconds after construction.
            if (secondsLeft <= 0) {
                select(autoSelectChild);
            } else {
                notifyDataSetChanged();
                handler.postDelayed(this, 1000);
            }
        }
    };

    public ChildListAdapter(Context context, List<Festival.Child> children, long closestByPlaceChildId,
            long closestByAverageChildId, long defaultChildId, ChildListAdapterListener listener) {
        this.context = context;
        this.children = children;
        this.closestByPlaceChildId = closestByPlaceChildId;
        this.closestByAverageChildId = closestByAverageChildId;
        this.defaultChildId = defaultChildId;
        this.listener = listener;
        // An id that matches no child gives null and the next fallback is tried; if none matches,
        // no timer is started.
        autoSelectChild = findChild(defaultChildId);
        if (autoSelectChild == null) {
            autoSelectChild = findChild(closestByPlaceChildId);
        }
        if (autoSelectChild == null) {
            autoSelectChild = findChild(closestByAverageChildId);
        }
        if (autoSelectChild != null) {
            handler.postDelayed(countDown, 1000);
        }
    }

    /** Seconds before the highlighted child is chosen. */
    public void setCountDownInterval(int seconds) {
        // Changes only the count; it does not start a timer if none is running.
        secondsLeft = seconds;
        notifyDataSetChanged();
    }

    public void cancelAutoSelectTimer() {
        handler.removeCallbacks(countDown);
        autoSelectChild = null;
        notifyDataSetChanged();
    }

    private Festival.Child findChild(long id) {
        for (Festival.Child child : children) {
            if (child.getId() == id) {
                return child;
            }
        }
        return null;
    }

    private void select(Festival.Child child) {
        // Cancelled first so that a pending tick cannot choose again after the listener has been
        // told.
        cancelAutoSelectTimer();
        listener.onItemSelected(child);
    }

    @Override
    public int getCount() {
        return children.size();
    }

    @Override
    public Festival.Child getItem(int position) {
        return children.get(position);
    }

    @Override
    public long getItemId(int position) {
        return children.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.child_list_item, parent, false);
        final Festival.Child child = getItem(position);
        ((TextView) view.findViewById(R.id.child_title)).setText(child.getTitle());

        String marker = "";
        // Only one id marker is shown: the default wins over closest by place, which wins over
        // closest by average.
        if (child.getId() == defaultChildId) {
            marker = context.getString(R.string.child_default);
        } else if (child.getId() == closestByPlaceChildId) {
            marker = context.getString(R.string.child_closest_by_place);
        } else if (child.getId() == closestByAverageChildId) {
            marker = context.getString(R.string.child_closest_by_average);
        }
        if (child == autoSelectChild) {
            // The child_auto_select string is formatted with the seconds left.
            marker += " " + context.getString(R.string.child_auto_select, secondsLeft);
        }
        TextView markerView = (TextView) view.findViewById(R.id.child_marker);
        // Trimmed because the marker starts with a space when only the countdown text was added.
        markerView.setText(marker.trim());
        markerView.setVisibility(marker.trim().isEmpty() ? View.GONE : View.VISIBLE);
        // Comparing by identity works because autoSelectChild is one of the objects in children.
        view.setSelected(child == autoSelectChild);
        // The listener is set each time the row is bound, so a recycled row selects the child it
        // now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(child);
            }
        });
        return view;
    }
}
