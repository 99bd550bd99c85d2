package com.ixvabex.uprops;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The app's start as a user sees it: SplashActivity, then MainActivity with the home tab loaded
 * from the backend replacement, saved as a PNG. Run through the README's start command; against
 * -Duprops.server when given, else against an in-process backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String server = System.getProperty("uprops.server");
        if (server == null || server.isEmpty())
            TestSupport.startBackend();
        try {
            final MainActivity main = TestSupport.launch(0);
            TestSupport.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return main.findViewById(R.id.listView) != null
                            && ((android.widget.ListView) main.findViewById(R.id.listView)).getCount() > 1;
                }
            });
            TestSupport.settle();
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("uprops.png", "target/start.png"));
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screen saved to " + png.getAbsolutePath());
            assertTrue(png.length() > 0);
        } finally {
            TestSupport.stopBackend();
        }
    }
}
