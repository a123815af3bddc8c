package com.appyet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.ForumServer;
import stubs.WebServer;

/**
 * Starts the app as the launcher would, with the stand-in servers on loopback, and prints the
 * screen: the toolbar title, then the texts of the visible views. A PNG of the window is saved as
 * target/screen.png. Run: mvn -q test -Dtest=StartApp; -Dstart.preview=URL starts with the preview of
 * that feed link instead, as a VIEW intent would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ForumServer.startShared();
        WebServer.startShared();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("start.preview") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.preview")));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 3000;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        View root = activity.getWindow().getDecorView();
        for (String text : TestSupport.texts(root)) System.out.println(text);

        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("(saved target/screen.png)");
        } catch (RuntimeException | LinkageError ex) {
            System.out.println("(no picture in this graphics mode: " + ex + ")");
        }
    }
}
