/*
 * Inflates every layout under src/main/res/layout in a Robolectric activity that carries the app
 * theme, so any custom view, attribute or resource that cannot inflate fails the test. The failure
 * message names the layout that broke.
 */
package qsbk.app.werewolf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Every layout of the app inflates with the app's theme, custom views and resources. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The theme is set before the inflater is made, so theme attributes in the layouts resolve
        // against the app theme and not the default one.
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        int count = 0;
        // R.layout also holds the layouts of library dependencies, so each field is matched to a
        // source file by its name.
        for (Field layout : R.layout.class.getFields()) {
            File file = new File("src/main/res/layout/" + layout.getName() + ".xml");
            if (!file.exists()) continue; // the libraries' own layouts
            // A layout with a merge root only inflates when it is attached to a parent, so
            // attachToRoot is true exactly for those. For the others the throwaway FrameLayout
            // only supplies the layout params.
            boolean merge = new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<merge");
            count++;
            try {
                assertNotNull(inflater.inflate(layout.getInt(null), new FrameLayout(activity), merge));
            } catch (RuntimeException e) {
                // Wraps the failure so that the report names the layout, with the original
                // exception kept as the cause.
                throw new AssertionError("layout " + layout.getName(), e);
            }
        }
        // Stops the loop from passing when it checks nothing. For example, if the working
        // directory is not the module root, no file exists and count stays 0.
        assertTrue(count >= 137);
    }
}
