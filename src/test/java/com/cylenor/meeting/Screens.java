package com.cylenor.meeting;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs screens the way Android does under Robolectric: an intent is resolved through the package
 * manager, and the activities a screen starts are started in turn.
 */
public final class Screens {
    private Screens() {
    }

    /** Runs what is queued on the main thread. */
    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main thread until cond holds, letting HTTP and socket replies arrive. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity the intent resolves to, resumed and visible. */
    public static Activity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no activity for " + intent);
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        try {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app asked to start, started; null when there is none. */
    public static Activity next() {
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Waits for the app to start one of its activities, then starts it. */
    public static Activity awaitNext() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && app.getPackageManager().resolveActivity(started[0], 0) != null);
        return start(started[0]);
    }

    /** Starts the intent's activity and follows the chain of starts until a screen stays. */
    public static Activity follow(Intent intent) {
        Activity screen = start(intent);
        for (Activity next = next(); next != null; next = next()) {
            screen = next;
        }
        return screen;
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Signs in through the app's API as a new account named name; returns its phone number. */
    public static String signIn(String name) {
        String phone = Backend.newPhone();
        Backend.register(phone, name);
        int[] code = {-1};
        com.cylenor.meeting.api.Api.login(phone, "secret1", null, (c, msg) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        if (code[0] != 0) {
            throw new AssertionError("sign-in failed: " + code[0]);
        }
        return phone;
    }

    /** Types into the text field with the id. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Starts one of the app's screens directly. */
    public static Activity open(Class<? extends Activity> screen) {
        return start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Clicks the view with the id, as a user's tap. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }
}
