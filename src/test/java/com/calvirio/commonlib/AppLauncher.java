package com.calvirio.commonlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpsServer;

import stub.cloud.CloudApiServer;

import java.io.File;
import java.net.BindException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * "Starts the app" under Robolectric: launches an activity, prints the texts of the visible views and
 * writes a PNG screenshot of its window. Not a *Test class, so `mvn test` does not run it; run it with
 *   mvn -q test-compile exec:exec@run-app [-Dapp.activity=com.calvirio.commonlib.MainActivity] [-Dapp.png=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static HttpsServer server;

    /** The host's part, up before Robolectric creates the Application (as a phone's network is): the stand-in cloud
     *  server the app talks to (unless one already listens on the port). */
    @BeforeClass
    public static void startCloud() throws Exception {
        try {
            server = CloudApiServer.start("127.0.0.1", Integer.getInteger("stub.port", 443),
                    System.getProperty("stub.keystore", "target/certs/server.p12"), "changeit".toCharArray());
        } catch (BindException e) {
            System.out.println("== cloud stand-in: using the server already on the port (" + e.getMessage() + ")");
        }
    }

    @Test
    public void launch() throws Exception {
        String activityName = System.getProperty("app.activity", "com.calvirio.commonlib.MainActivity");
        String png = System.getProperty("app.png", "target/screen.png");
        String qualifiers = System.getProperty("app.qualifiers", "w360dp-h640dp-xhdpi");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activityName);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // An activity that hands over and finishes at once (the launcher opening the first-run guide) is followed,
        // as the system would show the next one.
        Intent next;
        while (activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextCls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activityName = nextCls.getName();
            activity = Robolectric.buildActivity(nextCls, next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        // -Dapp.settleMs=N: let background work (e.g. network threads) post its results to the main looper
        for (long end = System.currentTimeMillis() + Long.getLong("app.settleMs", 0); System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activityName + " (" + decor.getWidth() + "x" + decor.getHeight() + " px)");
        dump(decor, 0);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(png).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot: " + out);
        if (server != null) server.stop(0);
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return; // hidden or off screen
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                String id = v.getId() != View.NO_ID && v.getId() > 0 ? safeName(v) : "";
                System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + ": " + t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    private static String safeName(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { return ""; }
    }
}
