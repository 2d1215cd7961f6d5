/*
 * Robolectric tests of the launcher screen's permission flow for storage and location. launch
 * starts whatever activity the manifest names as launcher, answer plays the system permission
 * dialog, and assertOpensList checks the hand-off to ItemListActivity with the splash finishing.
 * The cases cover all permissions granted up front, asking only for the missing ones, a denial
 * that reveals a retry button, and an interrupted request.
 */
package tw.prisazo.museclinic;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity as Android does. */
    static Activity launch() throws Exception {
        // Resolving the launch intent keeps the test tied to the manifest rather than to a class
        // name.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Asserts that the system's permission dialog was opened for these, and answers it as the system does. */
    static void answer(Activity splash, String[] asked, int... results) {
        Intent dialog = shadowOf(splash).getNextStartedActivity();
        // Activity.requestPermissions starts an activity with this action, so the request shows up
        // among the started intents.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.getAction());
        assertArrayEquals(asked, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // results needs one entry per asked permission.
        for (int i = 0; i < asked.length; i++) {
            // Only granted ones are given to the app, so later permission checks agree with the
            // results.
            if (results[i] == PERMISSION_GRANTED) shadowOf(app()).grantPermissions(asked[i]);
        }
        // The result carries the names and results arrays in the extras the platform uses for a
        // permission answer, and is routed to the activity's permission callback.
        shadowOf(splash).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private static void assertOpensList(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes, so Back does not return to it.
        assertTrue(splash.isFinishing());
    }

    private static String warning(Activity splash) {
        return ((TextView) splash.findViewById(R.id.txtWarning)).getText().toString();
    }

    @Test
    public void allGranted_opensListAtOnce() throws Exception {
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
                ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        assertOpensList(launch());
    }

    @Test
    public void asksForTheMissingOnesOnly_andOpensListOnceGranted() throws Exception {
        // Only write storage and fine location are missing, so only they are asked for, in that
        // order.
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION);
        Activity splash = launch();
        assertFalse(splash.isFinishing());
        answer(splash, new String[] {WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION}, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals("授權完成，跳轉中", warning(splash));
        assertOpensList(splash);
    }

    @Test
    public void denial_revealsRetry_whichAsksAgainThenMovesOn() throws Exception {
        Activity splash = launch();
        Button retry = splash.findViewById(R.id.buttonPermission);
        assertEquals(View.GONE, retry.getVisibility());
        // With nothing granted, all four are asked for; one denial is enough to show the warning
        // and the retry button.
        answer(splash, new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
                PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals("權限不足，請重新授權", warning(splash));
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("重新授權", retry.getText().toString());
        assertFalse(splash.isFinishing());

        retry.performClick();
        // Retry asks again only for what is still missing; a second denial starts nothing.
        answer(splash, new String[] {WRITE_EXTERNAL_STORAGE}, PERMISSION_DENIED);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // granted meanwhile in the settings
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With nothing missing, retry opens the list without a dialog.
        retry.performClick();
        assertOpensList(splash);
    }

    @Test
    public void interruptedRequest_revealsRetry() throws Exception {
        Activity splash = launch();
        // an interrupted request comes back with no data, so with empty arrays
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("權限不足，請重新授權", warning(splash));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.buttonPermission).getVisibility());
        // Nothing is started, so the splash stays until the user retries.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
