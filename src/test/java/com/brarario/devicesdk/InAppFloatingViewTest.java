/*
 * Tests InAppFloatingView, which adds a draggable view to an Activity's content frame, and the
 * input dialog it leads to. Showing twice leaves one view at margins 100,100. A drag shifts the
 * margins, close removes the view, and restore brings it back at its starting place. A diagnosis
 * tap hides the view and starts InputDialogActivity; confirming there starts DiagnosisActivity,
 * and destroying the dialog page restores the view.
 */
package com.brarario.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppFloatingViewTest {

    private static final String JSON = "{\"uid\":\"42\"}";
    private static final String URL = "https://www.example.com";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ViewGroup content = activity.findViewById(android.R.id.content);

    private FrameLayout.LayoutParams params() {
        // Requiring exactly one child also checks that the second show added no duplicate.
        assertEquals(1, content.getChildCount());
        return (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
    }

    @Test
    public void showDragCloseAndRestore() {
        InAppFloatingView.show(activity, JSON, URL);
        InAppFloatingView.show(activity, JSON, URL);
        assertEquals(100, params().leftMargin);
        assertEquals(100, params().topMargin);

        View close = content.getChildAt(0).findViewById(R.id.close_button);
        TestSupport.drag(close, 50, 30);
        assertEquals(150, params().leftMargin);
        assertEquals(130, params().topMargin);

        TestSupport.tap(close);
        assertEquals(0, content.getChildCount());

        InAppFloatingView.restore();
        assertEquals(100, params().leftMargin);

        // Showing in another activity takes the view out of the first activity's content.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        InAppFloatingView.show(other, JSON, URL);
        assertEquals(0, content.getChildCount());
    }

    /** Opens the input dialog from the intent, types into it and confirms; returns the page's intent. */
    private Intent confirm(ActivityController<InputDialogActivity> dialogPage, String typed) {
        // The dialog page must already be set up so its AlertDialog is the latest; the field must
        // start with the default URL.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals(URL, field.getText().toString());
        field.setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog dismissal reaches its listener through the main looper, so idling it is what runs
        // finish() before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogPage.get().isFinishing());
        return shadowOf(dialogPage.get()).getNextStartedActivity();
    }

    @Test
    public void diagnosisTapAsksForTheAddressOpensThePageAndComesBack() {
        InAppFloatingView.show(activity, JSON, URL);
        TestSupport.tap(content.getChildAt(0).findViewById(R.id.diagnosis_button));
        // The tap removes the floating view before the dialog page opens.
        assertEquals(0, content.getChildCount());

        Intent input = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputDialogActivity.class.getName(), input.getComponent().getClassName());
        assertEquals(URL, input.getStringExtra("default_url"));
        ActivityController<InputDialogActivity> dialogPage =
                Robolectric.buildActivity(InputDialogActivity.class, input).setup();

        // The surrounding spaces are trimmed before the URL is passed on.
        Intent page = confirm(dialogPage, " 127.0.0.1 ");
        assertEquals(DiagnosisActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("127.0.0.1", page.getStringExtra("diagnosis_url"));
        assertEquals(JSON, page.getStringExtra("diagnosis_data"));

        // Destroying the dialog page runs its onDestroy, which puts the view back in the original
        // activity.
        dialogPage.destroy();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void emptiedFieldFallsBackToTheDefaultUrl() {
        Intent input = new Intent(activity, InputDialogActivity.class)
                .putExtra("diagnosis_data", JSON).putExtra("default_url", URL);
        // An emptied field sends the default URL instead of an empty address.
        Intent page = confirm(Robolectric.buildActivity(InputDialogActivity.class, input).setup(), "");
        assertEquals(URL, page.getStringExtra("diagnosis_url"));
    }
}
