/*
 * Launches the app the way the launcher would, using the manifest's launch intent, under
 * Robolectric with native graphics and StandInServer running. It then alternates running the main
 * looper, drawing the decor view and real sleeps for about six seconds, and saves the last frame
 * as a PNG. The log stream, the server and the mounted storage state must all be set before the
 * activity is built, because setup() creates and resumes the activity straight away.
 */
package hpi.de.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, from the manifest's launcher activity, under Robolectric with
 * the stand-in server, and writes a screenshot to target/app-start.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's captured log lines to standard output, so the app's logging shows in
        // the test run.
        ShadowLog.stream = System.out;
        StandInServer.start();
        // Robolectric reports external storage as removed; osmdroid's download provider hands
        // tiles over only through its SQL cache, which it reads back only with storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is looked up from the manifest rather than named in code. If there
        // is no launch intent or component, this fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the decor view has been laid out and has a real size for the bitmap below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric draws no frames by itself: each draw asks for the tiles in view, as a
        // screen refresh would.
        for (int i = 0; i < 30; i++) {
            // Each of the 30 rounds moves simulated time on by 200 ms, draws, then sleeps 200 ms
            // of real time so tile loading off the main thread can finish. That is about 6 s of
            // each kind of time in total.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            root.draw(new Canvas(bitmap));
            Thread.sleep(200);
        }
        // The relative path is resolved against the working directory, and the target folder must
        // already exist or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
