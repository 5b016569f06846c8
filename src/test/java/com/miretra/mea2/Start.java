package com.miretra.mea2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.MyEventAppActivity;
import com.miretra.standin.CalendarProvider;
import com.miretra.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app: the stand-in server on a free port, the app pointed at it
 * (mea.server) and its launcher activity under Robolectric, as a device would run it with its
 * permissions granted. It follows the app to the screen it opens (picking the child app named by
 * -Dstart.child, else the first, when the list shows), prints that screen's texts and writes a PNG
 * of it to target/. -Dstart.tap="Guest,Settings" then taps, one after the other, the view with that
 * text or title (a landing button, a button of a screen or dialog) and does the same for what it
 * opens. Run: mvn -q -B test -Dtest=Start -Dstart.tap="Guest,Settings"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The screens below the current one, each with the intent it started the next one with. */
    private final Deque<Object[]> stack = new ArrayDeque<Object[]>();

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/server/data"));
        System.setProperty("mea.server", "http://127.0.0.1:" + server.port());
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR,
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarProvider.AUTHORITY);
            Activity screen = follow(Robolectric.buildActivity(MyEventAppActivity.class).setup().get());
            show(screen, "start");
            int step = 0;
            for (String text : System.getProperty("start.tap", "").split(",")) {
                if (!text.trim().isEmpty()) {
                    View view = find(screen.getWindow().getDecorView(), text.trim());
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (view == null && dialog != null && dialog.isShowing()) {
                        view = find(dialog.getWindow().getDecorView(), text.trim());
                    }
                    if (view == null) {
                        throw new AssertionError("Nothing to tap titled " + text);
                    }
                    view.performClick();
                    screen = follow(screen);
                    show(screen, "tap" + ++step);
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the app on until it rests: a started screen is opened, a finished one hands its result to
     * the screen below, a child app is picked from the list, and the clock goes on a second at a time
     * while the splash waits.
     */
    Activity follow(Activity screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int second = 0; second < 30; second++) {
            settle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                stack.push(new Object[]{screen, next});
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                second = 0;
            } else if (screen.isFinishing() && !stack.isEmpty()) {
                Object[] below = stack.pop();
                Activity parent = (Activity) below[0];
                shadowOf(parent).receiveResult((Intent) below[1], shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                screen = parent;
                second = 0;
            } else if (isShown(screen.findViewById(R.id.children_list_container))) {
                pickChild((ListView) screen.findViewById(R.id.children_list));
            } else if (second > 0 && !(screen instanceof MyEventAppActivity)) {
                return screen;
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        return screen;
    }

    private static boolean isShown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static void pickChild(ListView list) {
        ListAdapter adapter = list.getAdapter();
        int pick = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.child_title);
            if (title.getText().toString().equals(System.getProperty("start.child"))) {
                pick = i;
            }
        }
        adapter.getView(pick, null, list).performClick();
    }

    /** Idles the main looper until it stays empty for half a second (network replies come in on it). */
    public static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 10; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                Thread.sleep(50);
            } else {
                quiet = 0;
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static void show(Activity screen, String name) throws Exception {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (root.getWidth() == 0) {
            DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The view a tap on the shown title (content description) or text lands on: it or its clickable parent. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
