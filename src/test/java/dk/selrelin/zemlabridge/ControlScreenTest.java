package dk.selrelin.zemlabridge;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The control screen before any service runs. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    private static String fieldAfter(MainActivity activity, String caption) {
        android.view.ViewGroup box = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        box = (android.view.ViewGroup) ((android.view.ViewGroup) box.getChildAt(0)).getChildAt(0);
        for (int i = 0; i + 1 < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof android.widget.TextView
                    && caption.equals(((android.widget.TextView) box.getChildAt(i)).getText().toString()))
                return ((EditText) box.getChildAt(i + 1)).getText().toString();
        throw new AssertionError(caption);
    }

    @Test public void fieldsComeFromSettingsUnlessTheLaunchGivesHostAndPort() {
        RuntimeEnvironment.getApplication().getSharedPreferences("bridge", 0).edit()
                .putString("host", "mumble.saved").putString("port", "1234").putString("user", "saved-user").apply();
        MainActivity saved = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("mumble.saved", fieldAfter(saved, "Mumble-server"));
        assertEquals("1234", fieldAfter(saved, "Port"));
        assertEquals("saved-user", fieldAfter(saved, "Brugernavn"));
        assertTrue(AppTestBase.dump(saved.findViewById(android.R.id.content)).contains("|Frakoblet|"));

        MainActivity launched = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("host", "mumble.launch").putExtra("port", 4321)).setup().get();
        assertEquals("mumble.launch", fieldAfter(launched, "Mumble-server"));
        assertEquals("4321", fieldAfter(launched, "Port"));
        assertEquals("saved-user", fieldAfter(launched, "Brugernavn"));
    }
}
