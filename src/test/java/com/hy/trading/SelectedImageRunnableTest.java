/*
 * Checks that SelectedImageRunnable decodes the file at a path and reports through ImageCallback.
 * A 3x2 PNG written to a temporary folder logs its size, and a missing file logs a warning. Native
 * graphics mode runs the real PNG encoder and decoder. await idles the main looper until each log
 * entry appears.
 */
package com.hy.trading;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.util.Log;

import com.brarario.devicesdk.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectedImageRunnableTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void selectedImageIsDecodedAndHandedToTheCallback() throws IOException, InterruptedException {
        File image = folder.newFile("picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new SelectedImageRunnable(image.getPath()).run();
        TestSupport.await(() -> ShadowLog.getLogsForTag("ImageCallback").size() == 1);
        assertEquals("Selected image: 3x2", ShadowLog.getLogsForTag("ImageCallback").get(0).msg);

        new SelectedImageRunnable(new File(folder.getRoot(), "missing.png").getPath()).run();
        TestSupport.await(() -> ShadowLog.getLogsForTag("ImageCallback").size() == 2);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ImageCallback");
        // ImageCallback logs at WARN only for a null bitmap, so the second entry shows the missing
        // file gave none.
        assertEquals(Log.WARN, logs.get(1).type);
    }
}
