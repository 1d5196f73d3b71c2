/*
 * Checks the start path: the launcher intent is resolved within the app's package and each screen
 * it starts is followed, landing on the launcher, whose buttons each start their own screen. Also
 * checks the login button's background resource and lack of tint.
 */
package com.cylenor.meeting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.cylenor.meeting.mobile.MobileJoinActivity;
import com.cylenor.meeting.mobile.MobileLauncherActivity;
import com.cylenor.meeting.mobile.MobileLoginActivity;
import com.cylenor.meeting.mobile.MobileRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Screens.follow starts each activity the current screen asks for and returns the last one, so
     * redirects on start are followed.
     */
    private static Activity launch() {
        return Screens.follow(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void startWithoutTokenShowsLauncherWhoseButtonsOpenLoginRegisterAndJoin() {
        Activity launcher = launch();
        assertTrue(launcher instanceof MobileLauncherActivity);
        assertTrue(Screens.texts(launcher).containsAll(java.util.Arrays.asList("登录", "注册", "加入会议")));

        int[] buttons = {R.id.btn_login, R.id.btn_reg, R.id.btn_join};
        Class<?>[] screens = {MobileLoginActivity.class, MobileRegisterActivity.class, MobileJoinActivity.class};
        // buttons and screens are paired by index.
        for (int i = 0; i < buttons.length; i++) {
            Screens.click(launcher, buttons[i]);
            // getNextStartedActivity consumes the intent, so each pass reads only the one its
            // click started; starting it confirms the class resolves and runs.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertTrue(screens[i].isInstance(Screens.start(started)));
        }
    }

    @Test
    public void launcherLoginButtonShowsItsLayoutBackgroundUntinted() {
        View login = Screens.open(MobileLauncherActivity.class).findViewById(R.id.btn_login);
        // The background must come from that shape resource, with no tint list over it.
        assertEquals(R.drawable.shape_dae8fe_2, shadowOf(login.getBackground()).getCreatedFromResId());
        assertNull(ViewCompat.getBackgroundTintList(login));
    }
}
