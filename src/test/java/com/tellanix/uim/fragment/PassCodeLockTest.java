package com.tellanix.uim.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.testing.LaunchFixture;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stand_in.server.Backend;

/** Jobs 11-14 and 93: the pass-code screen as MainActivity shows it, pressed key by key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReactiveNetwork.class)
public class PassCodeLockTest {
    private static final int[] DIGITS = {R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three,
            R.id.btn_four, R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine};

    private LaunchFixture fixture;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Backend.User me;

    @Before
    public void launch() throws Exception {
        fixture = LaunchFixture.start();
        controller = fixture.launch();
        main = controller.get();
        me = fixture.server.backend.userByDevice(App.uuid);
    }

    @After
    public void stop() {
        App.checkPassCode = true;
        fixture.stop();
    }

    /** More tab → Privacy settings → one of its switches, as a person taps them. */
    private void tapPrivacySwitch(int id) {
        ((BottomNavigationView) main.findViewById(R.id.view_bottom_bar)).setSelectedItemId(R.id.bb_menu_more);
        idle();
        main.getCurrentFragment().getView().findViewById(R.id.private_settings).performClick();
        idle();
        main.getCurrentFragment().getView().findViewById(id).performClick();
        idle();
    }

    /** Presses the keypad's digit buttons, letting each click's debounce and the code check run. */
    private void type(String code) {
        for (char digit : code.toCharArray()) {
            main.getCurrentFragment().getView().findViewById(DIGITS[digit - '0']).performClick();
            idle();
        }
    }

    private String shown(int id) {
        TextView view = main.getCurrentFragment().getView().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lock as job 11 leaves it, then MainActivity comes back to the front (job 12's start). */
    private void lockWith(String code) {
        App.shared().setScreenLockerPassword(code);
        App.shared().setScreenLocker(true);
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(main.getCurrentFragment() instanceof PasswordFragment);
    }

    // Job 11: the code is kept only when the confirmation repeats it; then back to Privacy settings
    @Test
    public void aCodeIsSetWhenTheSecondEntryRepeatsIt() {
        tapPrivacySwitch(R.id.switch_screen_locker);
        assertTrue(main.getCurrentFragment() instanceof PasswordFragment);

        type("1234");
        assertEquals(main.getString(R.string.login_enter_confirm_password), shown(R.id.invalid_code));
        type("1243");
        assertEquals(main.getString(R.string.login_invalid_code), shown(R.id.invalid_code));
        assertFalse(App.shared().isScreenLocker());

        type("1234");
        assertTrue(App.shared().isScreenLocker());
        assertEquals("1234", App.shared().getScreenLockerPassword());
        assertTrue(main.getCurrentFragment() instanceof PrivateSettingsFragment);
    }

    // Jobs 12 and 93: a wrong code is refused; the right one reports 0 wrong codes and opens the tabs
    @Test
    public void theLockAtStartOpensOnlyForTheStoredCode() {
        me.wrongPasswordCount = 2;
        lockWith("2580");
        assertEquals(View.GONE, main.getCurrentFragment().getView().findViewById(R.id.btn_cancel).getVisibility());

        type("0852");
        assertEquals(main.getString(R.string.login_invalid_code), shown(R.id.invalid_code));
        assertTrue(main.getCurrentFragment() instanceof PasswordFragment);

        type("2580");
        ServerFixture.until(() -> me.wrongPasswordCount == 0);
        assertTrue(main.getCurrentFragment() instanceof BaseChatFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_bottom_bar).getVisibility());
        assertFalse(App.shared().isDestructed());
    }

    // Job 13: switching the lock off asks for the code; only the right one clears it
    @Test
    public void theLockIsTurnedOffOnlyWithTheStoredCode() {
        lockWith("1111");
        type("1111");
        tapPrivacySwitch(R.id.switch_screen_locker);
        assertTrue(main.getCurrentFragment() instanceof PasswordFragment);

        type("2222");
        assertEquals(main.getString(R.string.login_invalid_code), shown(R.id.invalid_code));
        assertTrue(App.shared().isScreenLocker());

        type("1111");
        assertFalse(App.shared().isScreenLocker());
        assertEquals("", App.shared().getScreenLockerPassword());
        assertTrue(main.getCurrentFragment() instanceof PrivateSettingsFragment);
    }

    // Jobs 14 and 93: in save mode each wrong code is counted and reported; the third hides the history
    @Test
    public void inSaveModeTheThirdWrongCodeMarksTheDataDestructed() {
        lockWith("4321");
        type("4321");
        tapPrivacySwitch(R.id.switch_save_mode);
        assertTrue(App.shared().isSaveMode());

        controller.pause().stop().restart().start().resume();
        idle();
        long before = System.currentTimeMillis();
        type("1111");
        // each count is sent by a worker of its own: the next code is typed once this one is reported
        ServerFixture.until(() -> me.wrongPasswordCount == 1);
        type("2222");
        assertEquals(main.getString(R.string.text_remaining_times, "2"), shown(R.id.remaining_times));
        ServerFixture.until(() -> me.wrongPasswordCount == 2);
        assertFalse(App.shared().isDestructed());

        type("3333");
        ServerFixture.until(() -> App.shared().isDestructed());
        assertTrue(App.shared().getDestructedTime() >= before);
        ServerFixture.until(() -> me.wrongPasswordCount == 3);
        assertTrue(main.getCurrentFragment() instanceof PasswordFragment);
    }
}
