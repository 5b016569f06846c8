package com.miretra.mea2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.MyEventAppActivity;
import com.miretra.standin.CalendarProvider;
import com.miretra.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app: the stand-in server on a free port, the app pointed at it
 * (mea.server) and its launcher activity under Robolectric, as a device would run it with its
 * permissions granted, a camera and a location (phone()) and its services running. It follows the
 * app to the screen it opens (picking the child app named by -Dstart.child, else the first, when the
 * list shows), prints that screen's texts and writes a PNG of it to target/.
 * -Dstart.tap="Guest,Settings" then taps, one after the other, the view with that text or title (a
 * landing button, a list row, a button of a screen or dialog) and does the same for what it opens.
 * Run: mvn -q -B test -Dtest=Start -Dstart.tap="Guest,Settings"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.PhotoCamera.class)
public class Start {

    /** The device's camera: what it sees is a red 64x48 picture, handed over as JPEG. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** The screens below the current one, each with the intent it started the next one with. */
    private final Deque<Object[]> stack = new ArrayDeque<Object[]>();
    /** The services the app started, by class name, running until it stops them. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * The phone the app runs on: every permission its manifest asks for granted, a back and a front
     * camera (PhotoCamera's pictures), and GPS on with a fix at the festival's place.
     */
    public static void phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_LOCATION_GPS}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo lens = new Camera.CameraInfo();
            lens.facing = facing;
            lens.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, lens);
        }
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(45.4215, -75.6972));
    }

    /** A GPS fix at that place, taken now. */
    public static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/server/data"));
        System.setProperty("mea.server", "http://127.0.0.1:" + server.port());
        try {
            phone();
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
                    if (view.getParent() instanceof AdapterView && !view.isClickable()) {
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    } else {
                        view.performClick();
                    }
                    screen = follow(screen);
                    show(screen, "tap" + ++step);
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the app on until it rests: started and stopped services run and end, a started screen is
     * opened, a finished one hands its result to the screen below, a child app is picked from the
     * list, and the clock goes on a second at a time while the splash waits.
     */
    Activity follow(Activity screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int second = 0; second < 30; second++) {
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                String name = start.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create());
                }
                services.get(name).withIntent(start).startCommand(0, 1);
            }
            for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(stop.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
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

    /**
     * The view a tap on the shown title (content description) or text lands on: it or its clickable
     * parent, or its row in a list.
     */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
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
