package com.branerix.ln.qualityinspections;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.offline.QIApplication;
import com.branerix.ln.qualityinspections.settings.Server;
import com.branerix.ln.qualityinspections.settings.SettingsUtil;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.StubServer;

/**
 * Base of the app's tests: a fresh stand-in server (stubs/stubserver) for each test, the app's
 * singletons and static state reset between tests (Robolectric keeps classes loaded across tests),
 * and waiting for the app's background work (AsyncTask, HTTPS) while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0, System.getProperty("test.tls.keystore"), "changeit");
    }

    @After
    public void stopServer() {
        // The app's requests and offline store run on AsyncTask's serial executor and would go on
        // into the next test: let them finish while the main looper takes their results.
        for (int round = 0; round < 3; round++) {
            CountDownLatch reached = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(reached::countDown);
            waitFor("the app's background work", () -> reached.getCount() == 0);
        }
        server.stop();
    }

    /** The settings text a user pastes into Server settings for the stand-in server. */
    protected String settingsText() {
        String base = "https://localhost:" + server.getPort();
        return "{\"ci\":\"qi\",\"cs\":\"secret\",\"iu\":\"" + base + "/gw\",\"pu\":\"" + base + "/as/\","
                + "\"oa\":\"authorize\",\"ot\":\"token\",\"or\":\"revoke\",\"ru\":\"qi://cb\",\"ti\":\"TENANT1\","
                + "\"ev\":\"X\",\"v\":\"1\",\"cn\":\"LN Quality Inspections Android\",\"sc\":[\"openid\",\"profile\"]}";
    }

    /** What ServerSettingsActivity does when a user selects a server. */
    protected void selectServer() {
        Server server = SettingsUtil.parseJSONServerData(settingsText());
        server.serverId = "test-server";
        SettingsUtil.setServerDataInPreferences(app, server);
    }

    /** Starts the launcher as Android does and waits until its start has ended. */
    protected MainActivity startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        waitFor("the start to end", () -> !QIApplication.IS_SPLASH);
        return controller.get();
    }

    /** An HTTPS gateway on this machine that answers every request with the handler. */
    protected static HttpsServer gateway(HttpHandler handler) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer gateway = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(ssl));
        gateway.createContext("/", handler);
        gateway.start();
        return gateway;
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The started activity that the given one asked for last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every view of the given type below root, in layout order. */
    protected static <T extends View> List<T> viewsOf(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(viewsOf(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** Robolectric keeps classes loaded from one test to the next: clear the app's static state. */
    protected static void resetStatics() throws Exception {
        String[][] singletons = {
                {"com.branerix.ln.qualityinspections.network.XMLParser", "xmlParser"},
                {"com.branerix.ln.qualityinspections.mdm.ManageConfigurations", "appliedServers"},
                {"com.branerix.ln.qualityinspections.sharedpreferences.LoginSession", "loginSession"},
                {"com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs", "sharedPrefs"},
                {"com.branerix.ln.qualityinspections.offline.QISqliteDatabase", "qiSqliteDatabase"},
                {"com.branerix.ln.qualityinspections.offline.QIDBOperations", "instance"},
                {"com.branerix.ln.qualityinspections.inspectionorderslist.RequestProperties", "requestProperties"},
                {"com.branerix.ln.qualityinspections.inspectionorderslist.RequestProperties", "appContext"},
                {"com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity", "connectionListener"},
                {"com.branerix.authentication.AuthenticationManager", "sInstance"},
                {"androidx.core.content.FileProvider", "sCache"},
        };
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof java.util.Map) {
                ((java.util.Map<?, ?>) value).clear();
            } else if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, null);
            }
        }
        Utils.inspectionOrders = new ArrayList<>();
        Utils.orderInspectionArrayList = new ArrayList<>();
        Utils.isAutoRefreshed = false;
        Utils.filteredInspection = null;
        Utils.filteredBarcode = "";
        for (String name : new String[]{"totalFileSize", "isDialogShown"}) {
            Field field = Utils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == int.class ? (Object) 0 : (Object) false);
        }
        QIApplication.TIMER_HAS_FINISHED = false;
        QIApplication.IS_APP_BACKGROUND = false;
        QIApplication.IS_SPLASH = true;
    }
}
