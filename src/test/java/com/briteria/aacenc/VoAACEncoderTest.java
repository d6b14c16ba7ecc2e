package com.briteria.aacenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A voice note: recorded from the microphone, encoded to AAC, completed with its file. */
@RunWith(RobolectricTestRunner.class)
public class VoAACEncoderTest {

    @Test
    public void recordingStartedAndStoppedCompletesWithAnAacFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File file = new File(app.getCacheDir(), "note.aac");
        VoAACEncoder encoder = new VoAACEncoder(file);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<File> completed = new AtomicReference<>();
        encoder.setCompleteListener(f -> {
            completed.set(f);
            done.countDown();
        });
        encoder.start4();
        Thread.sleep(300);
        encoder.stop();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(file, completed.get());
        byte[] head = java.nio.file.Files.readAllBytes(file.toPath());
        assertTrue("encoded frames written", head.length > 7);
        // every frame starts with an ADTS sync word
        assertEquals((byte) 0xFF, head[0]);
        assertEquals(0xF0, head[1] & 0xF6);
    }
}
