package com.tellanix.uim;

import android.graphics.Bitmap;
import android.view.View;

import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.testing.LaunchFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README, "Start"): `mvn -B test -Dtest=StartApp`. Launches the app as on a
 * first run, against the servers' stand-ins on loopback, and draws the screen it reaches to
 * target/start/screen.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowReactiveNetwork.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        LaunchFixture fixture = LaunchFixture.start();
        ActivityController<MainActivity> main = fixture.launch();
        View screen = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File out = new File("target/start/screen.png");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("start: the screen reached is in " + out.getAbsolutePath());
        fixture.stop();
    }
}
