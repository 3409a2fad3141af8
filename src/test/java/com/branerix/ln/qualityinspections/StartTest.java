package com.branerix.ln.qualityinspections;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.settings.ServerSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher routes the start. */
public class StartTest extends AppTestCase {

    @Test
    public void firstStartOpensServerSettings() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = nextStarted(main);
        assertEquals(ServerSettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
