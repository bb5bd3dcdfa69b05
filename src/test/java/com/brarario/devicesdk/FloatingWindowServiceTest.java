/*
 * Runs FloatingWindowService with diagnosis data and a URL, then inspects the one view it adds to
 * the WindowManager. A drag moves the window by the finger's offset from 100,100 and opens
 * nothing. A tap on the diagnosis button opens DiagnosisActivity in a new task with the same
 * extras. A tap on close stops the service, and destroying it removes the view.
 */
package com.brarario.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {

    private ServiceController<FloatingWindowService> controller;
    private ShadowWindowManagerImpl windowManager;
    private View floatingView;

    @Before
    public void startService() {
        Intent intent = new Intent()
                .putExtra("diagnosis_data", "{\"uid\":\"42\",\"env\":\"test\"}")
                .putExtra("diagnosis_url", "http://nothing.invalid/health");
        // create then startCommand(flags 0, startId 1) runs onCreate and onStartCommand with the
        // intent, after which the view is expected at index 0.
        controller = Robolectric.buildService(FloatingWindowService.class, intent).create().startCommand(0, 1);
        windowManager = Shadow.extract(controller.get().getSystemService(WindowManager.class));
        floatingView = windowManager.getViews().get(0);
    }

    private static String pageText(Activity page) {
        // Walks content, then the ScrollView, then the TextView, the layout DiagnosisActivity
        // builds in code.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    @Test
    public void windowSitsAt100AndDragMovesIt() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(100, params.y);

        TestSupport.drag(floatingView.findViewById(R.id.diagnosis_button), 50, 30);
        params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
        assertEquals(150, params.x);
        assertEquals(130, params.y);
        // A drag must not count as a tap, so nothing is started.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void diagnosisTapOpensThePageWithDataDeviceInfoAndReport() throws InterruptedException {
        TestSupport.tap(floatingView.findViewById(R.id.diagnosis_button));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DiagnosisActivity.class.getName(), intent.getComponent().getClassName());
        // A Service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity page = Robolectric.buildActivity(DiagnosisActivity.class, intent).setup().get();
        String text = pageText(page);
        assertTrue(text, text.startsWith("uid：42\nenv：test\n\n"));
        assertTrue(text, text.contains("手机机型："));
        // The ping header names only the host taken from the URL; await lets the background
        // diagnosis finish.
        TestSupport.await(() -> pageText(page).contains("Ping 测试 (nothing.invalid)"));
    }

    @Test
    public void pageShowsDataThatIsNotJsonAsItCame() {
        Intent intent = new Intent().putExtra("diagnosis_data", "plain text");
        String text = pageText(Robolectric.buildActivity(DiagnosisActivity.class, intent).setup().get());
        assertTrue(text, text.startsWith("plain text\n\n设备制造商："));
        // With no URL extra the page ends at the network-type line, with nothing appended.
        assertTrue(text, text.endsWith(DeviceInfoUtil.getNetworkType(controller.get())));
    }

    @Test
    public void closeTapStopsTheServiceWhichRemovesTheWindow() {
        TestSupport.tap(floatingView.findViewById(R.id.close_button));
        // Stopping is only requested here; the view leaves the window manager once destroy runs.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        assertTrue(windowManager.getViews().isEmpty());
    }
}
