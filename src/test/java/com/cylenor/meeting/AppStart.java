package com.cylenor.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android starts it: the manifest's MAIN/LAUNCHER activity, or with
 * -Dstart.uri=... the activity a link opens, agreeing when it asks. Prints the screen it lands on
 * and its texts. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String uri = System.getProperty("start.uri");
        Intent intent;
        if (TextUtils.isEmpty(uri)) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        }
        Activity screen = Screens.follow(intent);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask != null && ask.isShowing()) {
            // A sign-in link asks first; the user agrees.
            System.out.println("Asked: " + shadowOf(ask).getMessage());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The start screen moves on once the backend has answered.
        while (screen instanceof InitActivity || screen.isFinishing()) {
            screen = Screens.awaitNext();
        }
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Screens.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
