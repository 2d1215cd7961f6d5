/*
 * Drives the app from its launcher screen to a detail view in one Robolectric run, printing each
 * step. It answers the splash screen's permission request, optionally denying once and pressing
 * the retry button, then builds the list activity from the intent the splash started. Next it
 * selects a list, waits for the ad banner, clicks a row and prints any detail fragment's text.
 */
package tw.prisazo.museclinic;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvozo.ad.AdManageTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The start, not a test (the test run leaves it out): launches the manifest's launcher under
 * Robolectric as Android does, plays the user's part and prints each screen. Options, as -D:
 * deny=true (deny once, then retry), list=N (0 bookmarks, 1-21 the fixed lists), row=M, land=true.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Reads the views live, so each call shows the splash's current state; INVISIBLE and GONE both
     * print as hidden.
     */
    private static String splash(TextView text, Button button) {
        return "splash: text \"" + text.getText() + "\", button \"" + button.getText() + "\" "
                + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden");
    }

    @Test
    public void start() throws Exception {
        // The qualifier has to be set before the launch so that the activity is created in
        // landscape.
        if (Boolean.getBoolean("land")) RuntimeEnvironment.setQualifiers("+land");
        Activity splash = SplashScreenActivityTest.launch();
        TextView text = splash.findViewById(R.id.txtWarning);
        Button button = splash.findViewById(R.id.buttonPermission);
        // Every answer below reuses this array, so the results match the request the activity
        // actually made.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        System.out.println(splash(text, button) + "; it asks for " + Arrays.toString(asked));
        int[] answers = new int[asked.length];
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; any
        // other value skips the denial round.
        if (Boolean.getBoolean("deny")) {
            Arrays.fill(answers, PERMISSION_DENIED);
            SplashScreenActivityTest.answer(splash, asked, answers);
            System.out.println(splash(text, button) + "; pressing the button");
            button.performClick();
        }
        Arrays.fill(answers, PERMISSION_GRANTED);
        SplashScreenActivityTest.answer(splash, asked, answers);
        System.out.println(splash(text, button));

        // getNextStartedActivity returns null if nothing was started, and the next line then
        // throws NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("started " + next.getComponent().getClassName());
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, next).setup().get();
        // Integer.getInteger falls back to 0 when -Dlist is absent or not an integer.
        int n = Integer.getInteger("list", 0);
        list.getActionBar().setSelectedNavigationItem(n);
        ItemListActivityTest.idle();
        System.out.println("list " + n + ": "
                + ItemListActivityTest.rows(list));

        View ad = list.findViewById(R.id.ad2);
        // An AssertionError here only means the banner never became visible, which the next line
        // reports.
        try {
            AdManageTest.waitFor(() -> ad.getVisibility() == View.VISIBLE);
        } catch (AssertionError e) {
            // not loaded: printed below
        }
        System.out.println("list ad banner: " + (ad.getVisibility() == View.VISIBLE ? "loaded" : "not loaded"));

        int row = Integer.getInteger("row", 0);
        shadowOf(ItemListActivityTest.listView(list)).performItemClick(row);
        ItemListActivityTest.idle();
        // Only ItemDetailFragment instances print, and each one's root view is cast to TextView.
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ItemDetailFragment) {
                System.out.println("detail of row " + row + ": \"" + ((TextView) fragment.getView()).getText() + "\"");
            }
        }
    }
}
