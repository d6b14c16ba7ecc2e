package com.briteria.aacenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.fragment.ChatMessageFragment;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;
import com.tellanix.uim.ui.AudioPlayerView;
import com.tellanix.uim.utils.MediaFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A voice note (job 41): held on the room's record button, recorded from the microphone, encoded to AAC,
 * sent on release; the sent note keeps its file and shows its length.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReactiveNetwork.class)
public class VoAACEncoderTest {
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    // Jobs 41, 39: a note recorded in a room is sent as AAC; once sent its recording is deleted and the message links
    // the company server's copy (media_data of its reply); in the room opened again the bubble shows the copy's length
    @Test
    public void aVoiceNoteHeldAndReleasedIsSentWithItsFileAndLength() throws Exception {
        String roomId = ServerFixture.await(fixture.signIn().createGroupDialog(Arrays.asList(fixture.otherSide("Bob").user.id, fixture.otherSide("Carol").user.id), null));
        // a room keeps what is sent after its first sync, to the second (processQBChatMessages)
        long synced = System.currentTimeMillis();
        ServerFixture.until(() -> System.currentTimeMillis() >= synced + 1000);
        shadowOf(App.shared()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device's player reads each recording as 1.5 s long (notes under 1 s are dropped)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View room = open(controller.get(), roomId);
        room.findViewById(R.id.btn_mic).performClick();
        View record = room.findViewById(R.id.btn_record);
        record.performLongClick();
        Thread.sleep(300);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        // sent: the recording is gone, the message links the company server's copy of it, made of ADTS frames
        ServerFixture.until(() -> stored(roomId) != null);
        assertFalse(Arrays.stream(App.fileDir.listFiles()).anyMatch(f -> f.getName().endsWith(".aac")));
        byte[] head = Files.readAllBytes(stored(roomId).toPath());
        assertEquals((byte) 0xFF, head[0]);
        assertEquals(0xF0, head[1] & 0xF6);
        controller.close();

        // the room opened again: the bubble reads its file's length (1.5 s, as the device's decoder reports it)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(App.shared(), Uri.fromFile(stored(roomId))), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        View again = open(controller.get(), roomId);
        ServerFixture.until(() -> note(again) != null && "00:01".equals(((TextView) note(again).findViewById(R.id.play)).getText().toString()));
        controller.close();
    }

    /** The sent note's stored file (null until it is there). */
    private static File stored(String roomId) {
        for (Message message : RealmManager.getInstance("default").getRoom(roomId).getMessages()) {
            if (MessageType.Audio.toString().equals(message.getType())) return MediaFileUtils.getAttachmentFile(message.getAttachments());
        }
        return null;
    }

    private static View open(MainActivity main, String roomId) {
        main.pushFragment(ChatMessageFragment.newInstance(roomId));
        ServerFixture.until(() -> main.getCurrentFragment() instanceof ChatMessageFragment && main.getCurrentFragment().getView() != null);
        return main.getCurrentFragment().getView();
    }

    /** The note's player in the room's list, laid out as on screen (null when none). */
    private static AudioPlayerView note(View room) {
        RecyclerView list = room.findViewById(R.id.chat_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.view_audio) != null) return list.getChildAt(i).findViewById(R.id.view_audio);
        }
        return null;
    }
}
