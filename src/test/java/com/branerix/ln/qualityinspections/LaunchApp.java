package com.branerix.ln.qualityinspections;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubserver.StubServer;

/**
 * Starts the app under Robolectric the way Android starts it, against the stand-in server, and
 * saves a screenshot of the screen it reaches. Not one of the tests (surefire's default pattern
 * skips the name); run it with
 *   mvn -q test -Dtest=LaunchApp                     (stand-in server on port 8443)
 *   mvn -q test -Dtest=LaunchApp -Dstub.port=9443    (another port)
 * The application class (QIApplication, from the manifest) is created by Robolectric; the
 * manifest's launcher activity is started with the launch intent, and the activities it starts
 * are started in turn. The PNGs land in target/screenshots/, named after the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        int port = Integer.parseInt(System.getProperty("stub.port", "8443"));
        StubServer server = StubServer.start(port, System.getProperty("test.tls.keystore", "target/tls/server.p12"), "changeit");
        try {
            System.out.println("Settings text for this server (paste it in Server settings):");
            System.out.println(settingsText(server.getPort()));

            // Android starts ProcessLifecycleOwner through its content provider; Robolectric starts
            // no providers, so it is set up here, before the first activity.
            Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertNotNull("no LAUNCHER activity in the manifest", launch);

            Activity top = start(launch, null);
            for (int hops = 0; hops < 5; hops++) {
                Intent next = shadowOf(top).getNextStartedActivity();
                if (next == null || next.getComponent() == null
                        || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                    break;
                }
                top = start(next, top);
            }

            File dir = new File(System.getProperty("shots.dir", "target/screenshots"));
            String name = top.getClass().getSimpleName();
            File page = shoot(top.getWindow().getDecorView(), new File(dir, name + ".png"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                shoot(dialog.getWindow().getDecorView(), new File(dir, name + "-dialog.png"));
            }
            System.out.println("The app shows " + name + ".");
            assertTrue(page.length() > 1000);
        } finally {
            server.stop();
        }
    }

    /** Starts an activity (for a result of caller, when given) and lets its start settle. */
    private static Activity start(Intent intent, Activity caller) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, caller.getClass()));
        }
        Activity activity = controller.setup().get();
        // Background work (database, HTTPS) runs on other threads and answers on the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What a user pastes in Server settings for the stand-in server on this port. */
    static String settingsText(int port) {
        String base = "https://localhost:" + port;
        return "{\"ci\":\"qi\",\"cs\":\"secret\",\"iu\":\"" + base + "/gw\",\"pu\":\"" + base + "/as/\","
                + "\"oa\":\"authorize\",\"ot\":\"token\",\"or\":\"revoke\",\"ru\":\"qi://cb\",\"ti\":\"TENANT1\","
                + "\"ev\":\"X\",\"v\":\"1\",\"cn\":\"LN Quality Inspections Android\",\"sc\":[\"openid\",\"profile\"]}";
    }

    static File shoot(View view, File out) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out + " (" + view.getWidth() + "x" + view.getHeight() + ")");
        return out;
    }
}
