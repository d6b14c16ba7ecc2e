package com.tellanix.uim.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.LoginActivity;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.testing.LaunchFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stand_in.server.Backend;

/** The More tab (signed in on a first run) and the profile screen it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReactiveNetwork.class)
public class MoreTabTest {
    private LaunchFixture fixture;
    private MainActivity main;
    private Backend.User me;

    @Before
    public void openMoreTab() throws Exception {
        fixture = LaunchFixture.start();
        main = fixture.launch().get();
        me = fixture.server.backend.userByDevice(App.uuid);
        ((BottomNavigationView) main.findViewById(R.id.view_bottom_bar)).setSelectedItemId(R.id.bb_menu_more);
        LaunchFixture.waitFor(() -> main.getCurrentFragment() instanceof MoreInfoFragment
                && ((TextView) view(R.id.view_alias)).length() > 0 && !view(R.id.view_switch_push_sound).isActivated());
    }

    @After
    public void stopServers() {
        App.shared().enablePushNotificationSound(true);
        App.shared().setFontScale(1.0f);
        App.shared().setQRCodePath("");
        App.shared().setRestart(false);
        fixture.stop();
    }

    private View view(int id) {
        return main.getCurrentFragment().getView().findViewById(id);
    }

    private void open(int id, Class<?> screen) throws InterruptedException {
        view(id).performClick();
        LaunchFixture.waitFor(() -> screen.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().getView() != null);
    }

    // Jobs 67 and 68: the More tab shows my ID (the alias others find me by) and the version; Profile
    // -> name saves a new display name on the company server, then on QuickBlox, which the stored
    // "Me" row and the Profile's name follow.
    @Test
    public void theMoreTabShowsMyIdAndTheProfileRenamesMe() throws Exception {
        assertEquals(me.alias, ((TextView) view(R.id.view_alias)).getText().toString());
        assertEquals(main.getString(R.string.text_version) + ": 1.3.40 (63)", ((TextView) view(R.id.version)).getText().toString());

        open(R.id.profile, BaseProfileFragment.class);
        view(R.id.name).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Bob");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        LaunchFixture.waitFor(() -> "Bob".equals(RealmManager.getRealm("default").getUser(me.id).getDisplayName()));
        assertEquals("Bob", me.fullName);
        LaunchFixture.waitFor(() -> "Bob".equals(((TextView) view(R.id.view_name)).getText().toString()));
    }

    // Job 70: the notification-sound switch is stored once the company server has it, with a toast.
    @Test
    public void theSoundSwitchTurnsNotificationSoundOffOnTheServerAndHere() throws Exception {
        assertTrue(me.notifySound);
        assertTrue(App.shared().isPushNotificationSound());
        assertTrue(((android.widget.CompoundButton) view(R.id.view_switch_push_sound)).isChecked());
        view(R.id.view_switch_push_sound).performClick();
        LaunchFixture.waitFor(() -> !App.shared().isPushNotificationSound());
        assertFalse(me.notifySound);
        assertEquals(main.getString(R.string.disable_notification_sound), ShadowToast.getTextOfLatestToast());
    }

    // Job 71: a drag of the font slider that ends on its fourth step stores 130 %.
    @Test
    public void draggingTheFontSliderStoresTheFontScale() throws Exception {
        SeekBar slider = (SeekBar) view(R.id.slider_font_size);
        int track = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float start = slider.getPaddingLeft();
        float end = start + track * 3f / slider.getMax();
        float y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, end, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, end, y, 0));
        assertEquals(1.3f, App.shared().getFontScale(), 0.001f);
    }

    // Job 18: Profile -> QR icon draws my QR code, saved as "MyQRCode", and keeps its path.
    @Test
    public void myQrCodeIsSavedAndItsPathKept() throws Exception {
        open(R.id.profile, BaseProfileFragment.class);
        open(R.id.view_qr_code, QRcodeFragment.class);
        // until the code is shown too (its wait dialog closed): a screen closed before it would crash
        LaunchFixture.waitFor(() -> !App.shared().getQRCodePath().isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        File file = new File(App.shared().getQRCodePath());
        assertTrue(file.getName().startsWith("MyQRCode"));
        assertTrue(file.isFile());
        file.delete();
    }

    // Job 73: the toolbar's Log out asks with the log-out dialog; confirmed, the device is unbound
    // from its account, signed out of chat, and the app starts over from the launcher.
    @Test
    public void logOutFromTheToolbarMenu() throws Exception {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.logout_affirmation), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        LaunchFixture.waitFor(() -> App.shared().isRestart());
        assertEquals("", me.deviceId);
        assertFalse(QuickbloxManagerBase.getOrCreate("default").isConnected());
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 69: Profile -> avatar -> a picture picked from the camera folder (a path with capitals)
    // becomes my avatar on QuickBlox, and its copy the stored "Me" row's.
    @Test
    public void aPickedPictureBecomesMyAvatar() throws Exception {
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.jpg");
        picture.getParentFile().mkdirs();
        byte[] content = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(picture.toPath(), content);
        Shadows.shadowOf(App.shared()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open(R.id.profile, BaseProfileFragment.class);

        view(R.id.avatar).performClick();
        Intent picker = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        LaunchFixture.waitFor(() -> !TextUtils.isEmpty(RealmManager.getRealm("default").getUser(me.id).getAvatar()));
        assertArrayEquals(content, Files.readAllBytes(new File(RealmManager.getRealm("default").getUser(me.id).getAvatar()).toPath()));
    }
}
