package com.miretra.mea2;

import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.NavigationBarActivity;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.mea2.services.UserAuthService;
import com.miretra.mea2.views.BannerView;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * The app keeps per-process state in statics (data, stats and user caches, listeners, pollers bound to a
 * main looper). Robolectric keeps one process for all tests, so each test starts from a fresh process.
 */
public final class TestProcess {
    public static void reset() throws Exception {
        for (String name : new String[]{"DATA", "STATS", "USERS", "LISTENERS"}) {
            Object cache = field(AppState.class, name).get(null);
            if (cache instanceof Map) ((Map<?, ?>) cache).clear(); else ((Collection<?>) cache).clear();
        }
        AppState.setLastButtonId(-1);
        NavigationBarActivity.setAppType(null);
        field(LandingActivity.class, "searchCalendarIntent").set(null, null);
        field(BannerView.class, "lastBannerId").set(null, 0L);
        field(UserAuthService.class, "instance").set(null, null);
        field(DelegateMessagesService.class, "instance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
