/*
 * Opens the main screen against TestSupport.service, waits for it to be built, saves it as a PNG
 * under target, and prints the service URL and the file path.
 */
package net.telmerel.android.umaevents;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (`mvn -Pstart test`): runs the app as its host does and saves a picture of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static { TestSupport.dataService(); }

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.openMain();
        // Four children in fs_context show that the fast settings rows are built, so the picture
        // is not taken half-loaded.
        TestSupport.waitFor(() -> activity.findViewById(R.id.fs_context) != null
                && ((android.view.ViewGroup) activity.findViewById(R.id.fs_context)).getChildCount() == 4);
        View root = activity.getWindow().getDecorView();
        // A bitmap the size of the decor view, which is drawn into it with native graphics.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Data service: " + TestSupport.service.url() + "\nMain screen: " + file.getAbsolutePath());
        assertTrue(file.length() > 0);
    }
}
