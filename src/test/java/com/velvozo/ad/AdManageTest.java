/*
 * Robolectric tests for the ad SDK's request, parsing, tracking and crash-report tasks, run
 * against a local test service at the AD and TRACK hosts. Each test either records
 * AdManageListener callbacks through Recorder or waits until the expected text appears in the
 * service's log at target/stub.log. Zone ids pick the service's answer, such as an HTTP 404 or
 * 500, a held reply for 408, or a body that is not JSON for 1. waitFor pumps the main looper
 * because AsyncTask delivers its results there.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Needs the stand-in ad service: run through stubs/with-stub.sh (see README). */
@RunWith(RobolectricTestRunner.class)
public class AdManageTest {

    static final String AD = "https://ad.sdkhost.example", TRACK = "https://t.sdkhost.example";

    /** Idles the main looper, where AsyncTask results land, until done (15 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Idles before sleeping so results already posted are delivered; 300 rounds of 50 ms give
        // the 15 s bound.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more so a timeout fails here with "timed out" instead of passing.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until the stand-in ad service has printed that it received text. */
    public static void waitForStub(String text) throws InterruptedException {
        waitFor(() -> {
            try {
                // Rereads the whole log on each poll; a missing or unreadable file counts as not
                // yet.
                return new String(Files.readAllBytes(Paths.get("target/stub.log")), StandardCharsets.UTF_8).contains(text);
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    static class Recorder implements Listener.AdManageListener {
        /**
         * Copy-on-write, so the test thread can read the list while callbacks append to it.
         */
        final List<String> errorURLs = new CopyOnWriteArrayList<>();
        WebServiceDO.ResultDO result;
        String adID;
        WebServiceDO.thirdPartyItem thirdParty;

        public void getOnRequestErrorURL(String errorURL) {
            errorURLs.add(errorURL);
        }

        public void getJsonObj(WebServiceDO.ResultDO result, String adID) {
            this.result = result;
            this.adID = adID;
        }

        public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyItem) {
            thirdParty = thirdPartyItem;
        }
    }

    /**
     * Configures without executing, so tests can also call webserviceConnect directly.
     */
    private static AdManage.AdRequest newRequest(String zone, Recorder recorder) {
        AdManage.AdRequest request = new AdManage.AdRequest(RuntimeEnvironment.getApplication());
        request.setZoneId(zone);
        request.setOnAdManageLoaded(recorder);
        return request;
    }

    private static Recorder request(String zone) throws InterruptedException {
        Recorder recorder = new Recorder();
        newRequest(zone, recorder).execute();
        // Done on success, marked by an adID, or on the failure path's final empty URL, by which
        // time any error URL is already recorded.
        waitFor(() -> recorder.adID != null || recorder.errorURLs.contains(""));
        return recorder;
    }

    @Test
    public void adRequest_sendsDeviceParameters_andHandsOnTheParsedAd() throws Exception {
        Recorder recorder = request("3783");
        // no Play services here: the advertising id is "0"
        assertEquals("0", recorder.adID);
        assertEquals(AD + "/banner.png?z=3783", recorder.result.item.bannerImage);
        assertEquals(AD + "/click?z=3783", recorder.result.item.bannerUrl);
        assertEquals("3783", recorder.result.item.p);
        assertTrue(recorder.errorURLs.isEmpty());
        // The query must carry z and adid first, then DeviceInfo's fragments in field order, here
        // with lat, lng and net empty.
        waitForStub("/adserver/app.json?z=3783&adid=0&lat=&lng=&net=");
        waitForStub("&app=tw.prisazo.museclinic&os=Android&did=");
        waitForStub("&osv=15");
    }

    @Test
    public void adRequest_failures_sendAnErrorURLThenEmpty() throws Exception {
        // errorType follows the failure: 4 for a 404, 5 for a 500, and (below) 6 with statusCode
        // -1 for a timeout; each list ends with the empty URL.
        assertEquals(Arrays.asList(TRACK + "/e?p=0&errorType=4&statusCode=404", ""), request("404").errorURLs);
        assertEquals(Arrays.asList(TRACK + "/e?p=0&errorType=5&statusCode=500", ""), request("500").errorURLs);
        // the stand-in holds zone 408 past the 3 s read timeout
        List<String> timedOut = request("408").errorURLs;
        assertEquals(2, timedOut.size());
        // The middle of the timeout URL varies, so only its start and end are checked.
        assertTrue(timedOut.get(0), timedOut.get(0).startsWith(TRACK + "/e?p=0&errorType=6&statusCode=-1&catch=error"));
        assertTrue(timedOut.get(0), timedOut.get(0).endsWith("&exception=SocketTimeout"));
        assertEquals("", timedOut.get(1));
        // a body that is not JSON parses to null
        Recorder notJson = request("1");
        // A body that is not JSON still reaches getJsonObj, with a null result, rather than going
        // down the error URL path.
        assertEquals("0", notJson.adID);
        assertNull(notJson.result);
    }

    @Test
    public void parserAd_readsEachBannerType() {
        // A string bannerContent becomes bannerImage, the item's capital "P" fills item.p apart
        // from the top-level "p", and hasAction defaults to "0".
        WebServiceDO.ItemDO image = AdManage.parserAd("{\"result\":\"1\",\"p\":\"top\",\"item\":{\"bannerContent\":\"img.png\",\"bannerUrl\":\"go\",\"P\":\"item\"}}").item;
        assertEquals("img.png", image.bannerImage);
        assertEquals("go", image.bannerUrl);
        assertEquals("item", image.p);
        assertEquals("0", image.hasAction);

        // For type 6, bannerContent is an object: background, video and topUrl fill bannerImage,
        // videoUrl and bannerUrl, with topUrl replacing "go", and interstitial_ad comes from the
        // zone object.
        WebServiceDO.ItemDO html = AdManage.parserAd("{\"item\":{\"bannerType\":6,\"bannerUrl\":\"go\",\"zone\":{\"interstitial_ad\":\"1\"},"
                + "\"bannerContent\":{\"background\":\"bg.png\",\"video\":\"v.mp4\",\"topUrl\":\"top\"}}}").item;
        assertEquals("bg.png", html.bannerImage);
        assertEquals("v.mp4", html.videoUrl);
        assertEquals("top", html.bannerUrl);
        assertEquals("1", html.interstitial_ad);

        // Type 8 keeps the content object as JSON text.
        assertEquals("{\"a\":1}", AdManage.parserAd("{\"item\":{\"bannerType\":8,\"bannerContent\":{\"a\":1}}}").item.bannerFBContent);
        WebServiceDO.ItemDO nativeAd = AdManage.parserAd("{\"item\":{\"bannerType\":9,\"zone\":{},\"bannerContent\":{\"title\":\"T\",\"content\":\"B\",\"image\":\"i.png\"}}}").item;
        assertEquals("T", nativeAd.tilte);
        assertEquals("B", nativeAd.body);
        assertEquals("i.png", nativeAd.imagURL);
        assertEquals("v.mp4", AdManage.parserAd("{\"item\":{\"bannerType\":11,\"bannerContent\":{\"video\":\"v.mp4\"}}}").item.v_videoUrl);
        assertEquals("b", AdManage.parserAd("{\"item\":{\"bannerType\":15,\"bannerContent\":{\"bottomUrl\":\"b\"}}}").item.fv_bottomBtnUrl);

        // A result without an item leaves item null; text that is not JSON makes the whole result
        // null.
        assertNull(AdManage.parserAd("{\"result\":\"0\"}").item);
        assertNull(AdManage.parserAd("not json"));
    }

    @Test
    public void thirdParty_listsImpAndClick_andMalformedPostsACrashReport() throws Exception {
        Recorder recorder = new Recorder();
        // Third-party JSON becomes imp and click lists in the served order.
        newRequest("9101", recorder).webserviceConnect(TRACK + "/third?z=9101&n=2", 2);
        waitFor(() -> recorder.thirdParty != null);
        assertEquals(Arrays.asList(TRACK + "/imp?z=9101&n=1", TRACK + "/imp?z=9101&n=2"), recorder.thirdParty.imp);
        assertEquals(Arrays.asList(TRACK + "/click?z=9101&n=1", TRACK + "/click?z=9101&n=2"), recorder.thirdParty.click);

        // AdRequest's parser, on a body that is not JSON
        newRequest("9102", new Recorder()).webserviceConnect(AD + "/adserver/app.json?z=1", 2);
        // The report's filename carries the zone and the exception name, URL-encoded between
        // slashes.
        waitForStub("%2F9102%2FJSONException%2F");

        AdManage adManage = new AdManage();
        assertEquals(Arrays.asList("i"), adManage.parserThirdParty("{\"imp\":[\"i\"],\"click\":[\"c\"]}").imp);
        adManage.setZoneId("9103");
        // A missing click array leaves an empty list and reports a JSONException for the zone set
        // by setZoneId.
        assertTrue(adManage.parserThirdParty("{\"imp\":[\"i\"]}").click.isEmpty());
        waitForStub("%2F9103%2FJSONException%2F0%2F");
    }

    @Test
    public void sendException_postsTheReport() throws Exception {
        new AdManage().sendException("9201", "ad-9201", "report text 9201", "IO");
        waitForStub("POST report.sdkhost.example/sdk_exception?bucket=cf-sdk-exception&filename=");
        // The filename holds the zone, then the type, then the ad id, in that order.
        waitForStub("%2F9201%2FIO%2Fad-9201%2F");
        waitForStub("body: report text 9201");

        // the stand-in holds zone 408's report; later tasks still run once it times out
        new AdManage().sendException("408", "ad-9202", "report text 9202", "IO");
        // AsyncTask.execute runs tasks one at a time, so this completing shows that the held
        // report timed out instead of blocking the queue.
        assertEquals(200, (int) new AdManage.feebackURL().execute(TRACK + "/imp?z=9202").get(10, TimeUnit.SECONDS));
    }

    @Test
    public void feebackURL_getsTheURL_andAFailurePostsACrashReport() throws Exception {
        // The task's result is the HTTP status code, 200 here.
        assertEquals(200, (int) new AdManage.feebackURL().execute(TRACK + "/imp?z=9301").get(10, TimeUnit.SECONDS));
        waitForStub("GET t.sdkhost.example/imp?z=9301");

        AdManage.feebackURL failing = new AdManage.feebackURL();
        failing.setZoneId("9302");
        // An unreachable host yields 0 and posts an IOException report under the zone set on the
        // task.
        assertEquals(0, (int) failing.execute("https://nohost.sdkhost.example/imp").get(10, TimeUnit.SECONDS));
        waitForStub("%2F9302%2FIOException%2F0%2F");

        // the stand-in holds zone 408 past the tracker's 3.5 s timeout
        assertEquals(0, (int) new AdManage.feebackURL().execute(TRACK + "/imp?z=408").get(10, TimeUnit.SECONDS));
    }

    @Test
    public void setCHTHashid36_isTheFirst36HexDigitsOfSHA256() {
        // A SHA-256 digest has 64 hex digits; the test expects the first 36.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b003", AdManage.setCHTHashid36("abc"));
    }

    @Test
    public void isTabletDevice_isFalseOnAPhone() {
        assertFalse(AdManage.isTabletDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "xlarge-mdpi")
    public void isTabletDevice_isTrueOnALargeScreenOfAListedDensity() {
        // The qualifier sets an xlarge screen and mdpi, a density the helper accepts.
        assertTrue(AdManage.isTabletDevice(RuntimeEnvironment.getApplication()));
    }
}
