/*
 * Checks that AdView reports a failed load exactly once and stays hidden, both for an HTTP error
 * and for a body that is not JSON.
 */
package com.velvozo.ad;

import static com.velvozo.ad.AdManageTest.waitFor;
import static com.velvozo.ad.AdManageTest.waitForStub;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** Needs the stand-in ad service: run through stubs/with-stub.sh (see README). */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    /** Requests zone's ad and returns how many load failures its listener heard. */
    private static int failuresFor(int zone) throws Exception {
        AdView ad = new AdView(Robolectric.setupActivity(android.app.Activity.class), null);
        AtomicInteger failures = new AtomicInteger();
        ad.getAd(zone, AdSize.MA320X50, true);
        // Setting the listener after getAd still works, since callbacks arrive only when waitFor
        // idles the main looper.
        ad.setOnAdViewLoaded(new Listener.AdViewListener() {
            public void OnAdViewLoadSuccess() {
                throw new AssertionError("no ad expected");
            }

            public void OnAdViewLoadFail() {
                failures.incrementAndGet();
            }

            public void OnAdViewClickToAd() {
            }
        });
        waitFor(() -> failures.get() > 0);
        // Waits and idles once more so that a second, late failure would be counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // AdView never makes itself visible; only show() does.
        assertEquals(View.GONE, ad.getVisibility());
        return failures.get();
    }

    @Test
    public void failedRequest_sendsItsErrorURL_andFailsOnce() throws Exception {
        assertEquals(1, failuresFor(404));
        // The failure's error URL is also fetched from the tracker.
        waitForStub("GET t.sdkhost.example/e?p=0&errorType=4&statusCode=404");
        // a body that is not JSON
        assertEquals(1, failuresFor(1));
    }
}
