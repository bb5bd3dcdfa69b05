// Stand-in for the outside class sh.sh.sh.sh.sh.jw, whose source can't be had and that no
// registry serves: it decodes an image file off the main thread and hands the Bitmap (null where
// the file is missing or not an image) to its callback on the main thread.
package sh.sh.sh.sh.sh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;

public class jw extends AsyncTask<File, Void, Bitmap> {

    public interface Callback {
        void onResult(Bitmap bitmap);
    }

    private final Callback callback;

    public jw(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(File... files) {
        return BitmapFactory.decodeFile(files[0].getPath());
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        callback.onResult(bitmap);
    }
}
