/*
 * Covers FloatingWindowManager.start without overlay permission: it opens the overlay-permission
 * screen for this package with request code 1001 and starts no service. Then onActivityResult
 * starts FloatingWindowService once permission exists. With permission already granted, start
 * launches the service directly with the data and URL as extras, and stop stops that same service.
 */
package com.brarario.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Takes the next started service from the shadow's queue, so each call consumes one start.
     */
    private void assertServiceStartedWithData() {
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), service.getComponent().getClassName());
        assertEquals("{\"uid\":\"42\"}", service.getStringExtra("diagnosis_data"));
        assertEquals("https://www.example.com", service.getStringExtra("diagnosis_url"));
    }

    @Test
    public void withoutPermissionAsksForItAndStartsOnceGranted() {
        FloatingWindowManager.start(activity, "{\"uid\":\"42\"}", "https://www.example.com");

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
        assertEquals(1001, request.requestCode);
        assertNull(shadowOf(activity).getNextStartedService());

        // Only the code, result and activity reach onActivityResult, yet the started service must
        // carry the data and URL from the earlier start call, so they are kept across the
        // permission round-trip.
        ShadowSettings.setCanDrawOverlays(true);
        FloatingWindowManager.onActivityResult(1001, Activity.RESULT_OK, activity);
        assertServiceStartedWithData();
    }

    @Test
    public void withPermissionStartsTheServiceAndStopStopsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        FloatingWindowManager.start(activity, "{\"uid\":\"42\"}", "https://www.example.com");
        assertServiceStartedWithData();

        FloatingWindowManager.stop(activity);
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}
