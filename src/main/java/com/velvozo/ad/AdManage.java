/*
 * Fetches an ad for a zone and turns the reply into WebServiceDO objects for an AdManageListener.
 * AdRequest first reads the advertising ID on a worker thread. Its onPostExecute then builds the
 * request URL from that ID and the DeviceInfo parameters, and webserviceConnect runs a second task
 * that downloads the body. That task's onPostExecute parses the body with parserAd (urlType 1) or
 * parserThirdParty (urlType 2) and hands the result to the listener. HTTP and network failures
 * become error-report URLs passed to the listener, and many also post their stack trace through
 * sendException. Separate helpers fire impression or click URLs (feebackURL), detect tablets and
 * build a truncated SHA-256 hash.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds a zone ID, advertising ID and P value, which parserThirdParty and
 * sendException use to label error reports; the nested task classes keep their own copies of these
 * IDs.
 */
public class AdManage {

    /**
     * "0" is the placeholder used across this class whenever a zone or advertising ID is missing
     * or empty.
     */
    private String zoneId = "0";
    private String adID = "0";
    /**
     * Only read by parserThirdParty, where it becomes the P= line in the header of a parse-error
     * report.
     */
    private String p_Value = "0";

    //設置Zone_ID
    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Stores the value as given, including null or empty; no "0" fallback is applied here.
     */
    public void setAdid(String adID) {
        this.adID = adID;
    }

    public void setP_Value(String p_Value) {
        // A null argument is ignored, so the previous value (initially "0") is kept; an empty
        // string is accepted and replaces it.
        if (p_Value == null) {
            return;
        }
        this.p_Value = p_Value;
    }

    //Parser JSON
    public static WebServiceDO.ResultDO parserAd(String json_result) {
        // ResultDO and ItemDO are inner classes of WebServiceDO, so each needs a fresh
        // WebServiceDO as its enclosing instance.
        WebServiceDO.ResultDO result = new WebServiceDO().new ResultDO();
        JSONObject jsonObject;

        //Json 轉成JSONObject 物件
        try {
            jsonObject = new JSONObject(json_result);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        if (jsonObject == null) {
            return null;
        }

        result.result = jsonObject.optString("result");
        result.error_msg = jsonObject.optString("error_msg");
        result.p = jsonObject.optString("p");

        // optJSONObject gives null when "item" is missing or is not an object, and that skips
        // every item field below.
        JSONObject itemJson = jsonObject.optJSONObject("item");
        if (itemJson != null) {
            result.item = new WebServiceDO().new ItemDO();
            result.item.bannerUrlType = itemJson.optString("bannerUrlType");
            result.item.bannerUrl = itemJson.optString("bannerUrl");
            result.item.mediaType = itemJson.optString("mediaType");
            result.item.impTarck = itemJson.optString("impTarck");
            result.item.icon = itemJson.optString("icon");
            result.item.iconDisplay = itemJson.optString("iconDisplay");
            result.item.iconUrl = itemJson.optString("iconUrl");
            // A missing or non-numeric "bannerType" reads as 0, which falls through to the final
            // else and stores bannerContent as the banner image.
            result.item.bannerType = itemJson.optInt("bannerType");

            // Types 4, 5, 6 and 9 also read "interstitial_ad" from the nested "zone" object. Types
            // 6 and 9 therefore take this step and one of the content branches below.
            if ((result.item.bannerType == 4) || (result.item.bannerType == 5) || (result.item.bannerType == 6) || (result.item.bannerType == 9)) {
                JSONObject zoneJson = itemJson.optJSONObject("zone");
                result.item.interstitial_ad = zoneJson.optString("interstitial_ad");
            }

            // For type 6, bannerContent is an object with the background, video, button images,
            // URLs and video track. bannerUrl is then replaced by topUrl, so with bannerUrl "a"
            // and topUrl "b" the item ends with bannerUrl "b".
            if (result.item.bannerType == 6) {
                JSONObject bannerContent = itemJson.optJSONObject("bannerContent");
                result.item.bannerImage = bannerContent.optString("background");
                result.item.videoUrl = bannerContent.optString("video");
                result.item.leftImage = bannerContent.optString("lBtnImg");
                result.item.rightImage = bannerContent.optString("rBtnImg");
                result.item.leftUrl = bannerContent.optString("lBtnUrl");
                result.item.rightUrl = bannerContent.optString("rBtnUrl");
                result.item.topUrl = bannerContent.optString("topUrl");
                result.item.vTrack = bannerContent.optString("vTrack");
                result.item.bannerUrl = result.item.topUrl;
            } else if (result.item.bannerType == 8) {
                result.item.bannerFBContent = itemJson.optString("bannerContent");
            } else if (result.item.bannerType == 9) {
                JSONObject bannerContent = itemJson.optJSONObject("bannerContent");
                result.item.tilte = bannerContent.optString("title");
                result.item.body = bannerContent.optString("content");
                result.item.advertiser = bannerContent.optString("advertiser");
                result.item.buttonText = bannerContent.optString("button_text");
                result.item.imagURL = bannerContent.optString("image");
            } else if (result.item.bannerType == 11 || result.item.bannerType == 12) {
                JSONObject bannerContent = itemJson.optJSONObject("bannerContent");
                result.item.v_videoUrl = bannerContent.optString("video");
                result.item.v_imageUrl = bannerContent.optString("image");
            } else if (result.item.bannerType == 15) {
                JSONObject bannerContent = itemJson.optJSONObject("bannerContent");
                result.item.fv_videoUrl = bannerContent.optString("video");
                result.item.fv_imageUrl = bannerContent.optString("image");
                result.item.fv_topBtnUrl = bannerContent.optString("topUrl");
                result.item.fv_bottomBtnUrl = bannerContent.optString("bottomUrl");
                result.item.fv_vTrack = bannerContent.optString("vTrack");
            } else {
                result.item.bannerImage = itemJson.optString("bannerContent");
            }

            result.item.hasTrack = itemJson.optString("hasTrack");
            result.item.trackUrl = itemJson.optString("trackUrl");
            result.item.thirdPartyTrack = itemJson.optString("thirdPartyTrack");
            result.item.thirdPartyTrackUrl = itemJson.optString("thirdPartyTrackUrl");
            result.item.bluekaiValue = itemJson.optString("bluekaiValue");
            result.item.clickMarco = itemJson.optString("clickMarco");
            // Always "0" here, whatever the JSON holds.
            result.item.hasAction = "0";
            // The item-level key is upper-case "P", while the top-level key read above is
            // lower-case "p"; both are kept separately.
            result.item.p = itemJson.optString("P");
        }
        return result;
    }

    //parser 第三方 Tracking JSON
    public WebServiceDO.thirdPartyItem parserThirdParty(String json) {
        WebServiceDO.thirdPartyItem thirdPartyItem = new WebServiceDO().new thirdPartyItem();

        String valueP = this.p_Value;
        String device_name = DeviceInfo.getDeviceName();
        // length() is never negative, so only a null name takes the "No Data" fallback; an empty
        // name stays empty.
        if (device_name == null || device_name.length() < 0) {
            device_name = "No Data";
        }
        String Version = Build.VERSION.RELEASE;
        if (Version == null || Version.length() < 0) {
            Version = "No Data";
        }
        // The header is one "key=value" line each for ADID, P, the fixed SDK string, device and
        // OS, then a divider; for example adID "abc" and P "7" give "ADID=abc\nP=7\nSDK=3.7.4\n…".
        String comefrom = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adID, valueP, "3.7.4", device_name, Version);

        try {
            JSONObject jsonResult = new JSONObject(json);
            //解析所有imp
            JSONArray impJsonArray = jsonResult.getJSONArray("imp");
            ArrayList<String> impList = new ArrayList<String>();
            for (int i = 0; i < impJsonArray.length(); i++) {
                impList.add(impJsonArray.getString(i));
            }
            thirdPartyItem.setImp(impList);
            //解析所有click
            JSONArray clickJsonArray = jsonResult.getJSONArray("click");
            ArrayList<String> clickList = new ArrayList<String>();
            for (int i = 0; i < clickJsonArray.length(); i++) {
                clickList.add(clickJsonArray.getString(i));
            }
            thirdPartyItem.setClick(clickList);
        } catch (JSONException ex) {
            //senddexception to crash report server
            CharArrayWriter writer = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            printWriter.close();
            // The header already ends in a newline and the format adds another, so a blank line
            // separates the header from the stack trace in the report.
            String stringWriter = String.format("%s\n%s", comefrom, writer.toString());

            // Reports use this instance's zoneId and adID, which stay "0" unless the setters were
            // called.
            sendException(zoneId, adID, stringWriter, "JSONException");
        } catch (Exception ex) {
            //senddexception to crash report server
            CharArrayWriter writer = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            printWriter.close();
            String stringWriter = String.format("%s\n%s", comefrom, writer.toString());

            sendException(zoneId, adID, stringWriter, "JSONException-01");
        }

        return thirdPartyItem;
    }

    /**
     * The task's own background step only fetches the advertising ID. onPostExecute, on the main
     * thread, builds the URL and starts the download task, so the ID must be known before any ad
     * request is sent.
     */
    public static class AdRequest extends AsyncTask<Void, Void, String> {
        /**
         * Static, so all AdRequest instances share one Context and each new constructor call
         * replaces it for every pending request.
         */
        public static Context context;

        /**
         * Static and shared: it holds the last response body delivered by any request.
         */
        public static String jsonValue;
        /**
         * May stay null; every listener call below is guarded by a null check.
         */
        AdManageListener mAdManageListener;
        /**
         * Used only as the P= line in the header of third-party parse-error reports.
         */
        String value_p;
        /**
         * Has no default, so setZoneId must be called before execute: getConnParameter formats it
         * into the z= parameter, and the error handlers read its length.
         */
        String zoneId;
        /**
         * Set in onPostExecute from the fetched advertising ID and passed to the listener with the
         * parsed result.
         */
        String adID;
        final String requestURLFail = "requestURLFail";
        final String jsonValueFali = "jsonValueFali";

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setValue_p(String value) {
            this.value_p = value;
        }

        //建構子
        public AdRequest(Context app_context) {
            context = app_context;
        }

        //設置Listener
        public void setOnAdManageLoaded(AdManageListener monAdManageListener) {
            mAdManageListener = monAdManageListener;
        }

        /**
         * getAdvertisingIdInfo blocks on a Play services call, which is why it runs here on the
         * worker thread. Any failure leaves idInfo null and the method returns "0".
         */
        @Override
        protected String doInBackground(Void... params) {
            String adID = "0";
            AdvertisingIdClient.Info idInfo = null;

            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {

                // When a caught exception above left idInfo null, this call throws
                // NullPointerException, which is caught so adID keeps "0".
                adID = idInfo.getId();

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            //如果拿不到ADID,給ADID = 0
            if (adID == null) {
                adID = "0";
            }

            // Never null at this point, so onPostExecute always receives an ID string.
            return adID;
        }

        @Override
        protected void onPostExecute(String result) {
            String _adID = "";

            if (result != null && !"".equals(result)) {
                _adID = result;
            }
            // An empty result stays empty here rather than becoming "0"; doInBackground normally
            // returns "0" or a real ID.
            adID = _adID;
            //產生 URL 參數
            String connPara = getConnParameter(context, result);
            //檢查URL長度
            if (("".equals(connPara)) || (connPara.length() < 1)) {
                // An empty URL stops here, before any network task is started.
                return;
            }

            //與Ad server 連線
            webserviceConnect(connPara, 1);
        }

        //產生URL 參數
        private String getConnParameter(Context context, String ad_ID) {
            String adID = "";
            if (ad_ID == null) {
                // A null ID is sent as adid=0, the same placeholder used when the ID lookup fails.
                adID = String.format("adid=%s", "0");//notadid
            } else {
                adID = String.format("adid=%s", ad_ID);
            }

            DeviceInfo deviceInfo = new DeviceInfo();
            String lat = deviceInfo.getConnectionPara(context).lat;
            String lng = deviceInfo.getConnectionPara(context).lng;
            String net = deviceInfo.getConnectionPara(context).net;
            String appID = deviceInfo.getConnectionPara(context).appID;
            String osID = deviceInfo.getConnectionPara(context).osID;
            String deviceID = deviceInfo.getConnectionPara(context).deviceID;
            String ipsID = deviceInfo.getConnectionPara(context).ipsID;
            String versionNum = deviceInfo.getConnectionPara(context).versionNum;
            String deviceBrand = deviceInfo.getConnectionPara(context).deviceBrand;
            String screenWidth = deviceInfo.getConnectionPara(context).screenWidth;
            String screenHigh = deviceInfo.getConnectionPara(context).screenHigh;
            String DPI = deviceInfo.getConnectionPara(context).dpi;
            String OSVer = deviceInfo.getConnectionPara(context).osVer;

            String connPara = "";

            // Fifteen placeholders take the fifteen arguments in order; adding or removing a
            // parameter means changing both the format string and the argument list.
            connPara = String.format("https://ad.sdkhost.example/adserver/app.json?z=%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s"
                    , zoneId, adID, lat, lng, net, appID, osID, deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh, DPI, OSVer);

            return connPara;
        }


        //與Ad webservers沟通
        public void webserviceConnect(final String connPara, final int urlType) {
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {

                    // Collects the response body, with lines joined and no separators because
                    // readLine strips line endings. On failure it is reset to "error" or "error1".
                    StringBuilder builder = new StringBuilder();
                    HttpURLConnection connection = null;
                    // Stage marker: the number of the last step reached (0 to 5), sent as lineNum
                    // in exception error URLs. For example, a timeout inside connect() leaves it
                    // at 3 and gives lineNum=3.
                    int result = 0;
                    // Stays -1 until a response code is read, so an exception error URL shows
                    // statusCode=-1 when the failure came before the response.
                    int httpResult = -1;
                    String errorURL = "";

                    try {
                        //检查连线URL正确性
                        if (params[0] == null || params[0].length() < 1) {
                            return "";
                        }

                        URL connectURL = new URL(params[0]);

                        //連線
                        result = 1;
                        connection = (HttpURLConnection) connectURL.openConnection();

                        //设置参数
                        result = 2;
                        connection.setDoInput(true);
                        // Connect and read each wait at most 3 seconds; a timeout surfaces as
                        // SocketTimeoutException and is caught below.
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(3000);

                        // 連線
                        result = 3;
                        connection.connect();

                        //得到回應碼
                        result = 4;
                        httpResult = connection.getResponseCode();

                        //判斷 http status code
                        result = 5;

                        //正常連線
                        if (httpResult == HttpURLConnection.HTTP_OK) {
                            InputStream is = connection.getInputStream();
                            InputStreamReader isr = new InputStreamReader(is);
                            BufferedReader br = new BufferedReader(isr);
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                builder.append(line);
                            }
                        } else if ((httpResult >= 400) && (httpResult < 500)) { //400~499發generic error ad to /e?errorType=4
                            StringBuilder b_errorURL = new StringBuilder();
                            // The arguments are strings, so MessageFormat inserts them as-is
                            // without number formatting.
                            b_errorURL.append(MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "4"));//notzoneid
                            b_errorURL.append("&statusCode=");
                            b_errorURL.append(httpResult);
                            errorURL = b_errorURL.toString();
                            if (mAdManageListener != null) {
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                            }

                        } else { //others发generic error ad to /e?errorType=5
                            if (httpResult >= 500) {
                                // For 5xx the same two-call pattern happens with errorType 5.
                                errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "5");//notzoneid
                                errorURL = errorURL + "&statusCode=" + httpResult;
                                if (mAdManageListener != null) {
                                    mAdManageListener.getOnRequestErrorURL(errorURL);
                                }
                            }
                        }

                        // Normal path disconnect; each catch below disconnects in its own finally,
                        // because an exception skips this line.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (SSLHandshakeException ex) {
                        try {
                            // "error" means no body had been read yet and "error1" means a partial
                            // body was thrown away. onPostExecute treats both as failure.
                            if (builder.length() == 0)
                                builder.append("error");
                            else {
                                builder.setLength(0);
                                builder.append("error1");
                            }

                            // Empty IDs become "0" so the report filename built by sendException
                            // keeps all of its path segments; this changes the enclosing
                            // AdRequest's fields.
                            if (zoneId.length() < 1) {
                                zoneId = "0";
                            }
                            if (adID.length() < 1) {
                                adID = "0";
                            }

                            CharArrayWriter writer = new CharArrayWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            ex.printStackTrace(printWriter);
                            printWriter.close();
                            String stringWriter = writer.toString();
                            // Posts the stack trace to the report endpoint. The SocketTimeout,
                            // Protocol and Runtime branches skip this step and only build the
                            // error URL.
                            setSendException(zoneId, adID, stringWriter, "SSLHandshake");
                            errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "6");//notzoneid

                            // errorType 6 marks an exception, followed by the code, marker, stage
                            // and exception name; a handshake failure during connect gives
                            // "…errorType=6&statusCode=-1&catch=error&lineNum=3&exception=SSLHandshake".
                            errorURL = errorURL + "&statusCode=" + httpResult + "&catch=" + builder.toString() + "&lineNum=" + result + "&exception=SSLHandshake";

                            if (mAdManageListener != null)
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }

                    } catch (SocketTimeoutException ex) {
                        try {
                            if (builder.length() == 0)
                                builder.append("error");
                            else {
                                builder.setLength(0);
                                builder.append("error1");
                            }

                            if (zoneId.length() < 1) {
                                zoneId = "0";
                            }
                            if (adID.length() < 1) {
                                adID = "0";
                            }
                            CharArrayWriter writer = new CharArrayWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            ex.printStackTrace(printWriter);
                            printWriter.close();
                            String stringWriter = writer.toString();
                            errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "6");//notzoneid
                            errorURL = errorURL + "&statusCode=" + httpResult + "&catch=" + builder.toString() + "&lineNum=" + result + "&exception=SocketTimeout";
                            if (mAdManageListener != null)
                                mAdManageListener.getOnRequestErrorURL(errorURL);

                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } catch (IllegalStateException ex) {
                        try {
                            // Also prints to the log before reporting, which the other branches do
                            // not do.
                            ex.printStackTrace();

                            if (builder.length() == 0)
                                builder.append("error");
                            else {
                                builder.setLength(0);
                                builder.append("error1");
                            }

                            //senddexception to crash report server
                            if (zoneId.length() < 1) {
                                zoneId = "0";
                            }
                            if (adID.length() < 1) {
                                adID = "0";
                            }
                            CharArrayWriter writer = new CharArrayWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            ex.printStackTrace(printWriter);
                            printWriter.close();
                            String stringWriter = writer.toString();
                            setSendException(zoneId, adID, stringWriter, "IllegalState");
                            errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "6");//notzoneid
                            errorURL = errorURL + "&statusCode=" + httpResult + "&catch=" + builder.toString() + "&lineNum=" + result + "&exception=IllegalState";
                            if (mAdManageListener != null)
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } catch (SecurityException ex) {
                        try {
                            if (builder.length() == 0)
                                builder.append("error");
                            else {
                                builder.setLength(0);
                                builder.append("error1");
                            }

                            //senddexception to crash report server
                            if (zoneId.length() < 1) {
                                zoneId = "0";
                            }
                            if (adID.length() < 1) {
                                adID = "0";
                            }
                            CharArrayWriter writer = new CharArrayWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            ex.printStackTrace(printWriter);
                            printWriter.close();
                            String stringWriter = writer.toString();
                            setSendException(zoneId, adID, stringWriter, "Security");
                            errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "6");//notzoneid
                            errorURL = errorURL + "&statusCode=" + httpResult + "&catch=" + builder.toString() + "&lineNum=" + result + "&exception=Security";
                            if (mAdManageListener != null)
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } catch (ProtocolException ex) {
                        try {
                            if (builder.length() == 0)
                                builder.append("error");
                            else {
                                builder.setLength(0);
                                builder.append("error1");
                            }

                            if (zoneId.length() < 1) {
                                zoneId = "0";
                            }
                            if (adID.length() < 1) {
                                adID = "0";
                            }
                            CharArrayWriter writer = new CharArrayWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            ex.printStackTrace(printWriter);
                            printWriter.close();
                            String stringWriter = writer.toString();
                            errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "6");//notzoneid
                            errorURL = errorURL + "&statusCode=" + httpResult + "&catch=" + builder.toString() + "&lineNum=" + result + "&exception=Protocol";

                            if (mAdManageListener != null)
                                mAdManageListener.getOnRequestErrorURL(errorURL);

                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } catch (HttpRetryException ex) {
                        try {
                            if (builder.length() == 0)
                                builder.append("error");
                            else {
                                builder.setLength(0);
                                builder.append("error1");
                            }

                            //senddexception to crash report server
                            if (zoneId.length() < 1) {
                                zoneId = "0";
                            }
                            if (adID.length() < 1) {
                                adID = "0";
                            }
                            CharArrayWriter writer = new CharArrayWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            ex.printStackTrace(printWriter);
                            printWriter.close();
                            String stringWriter = writer.toString();
                            setSendException(zoneId, adID, stringWriter, "HttpRetry");
                            errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "6");//notzoneid
                            errorURL = errorURL + "&statusCode=" + httpResult + "&catch=" + builder.toString() + "&lineNum=" + result + "&exception=HttpRetry";
                            if (mAdManageListener != null)
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }

                        }
                    } catch (RuntimeException ex) {
                        try {
                            if (builder.length() == 0)
                                builder.append("error");
                            else {
                                builder.setLength(0);
                                builder.append("error1");
                            }

                            if (zoneId.length() < 1) {
                                zoneId = "0";
                            }
                            if (adID.length() < 1) {
                                adID = "0";
                            }
                            CharArrayWriter writer = new CharArrayWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            ex.printStackTrace(printWriter);
                            printWriter.close();
                            String stringWriter = writer.toString();
                            errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "6");//notzoneid
                            errorURL = errorURL + "&statusCode=" + httpResult + "&catch=" + builder.toString() + "&lineNum=" + result + "&exception=Runtime";

                            if (mAdManageListener != null)
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } catch (IOException ex) {

                        try {

                            if (builder.length() == 0)
                                builder.append("error");
                            else {
                                builder.setLength(0);
                                builder.append("error1");
                            }

                            //senddexception to crash report server
                            if (zoneId.length() < 1) {
                                zoneId = "0";
                            }
                            if (adID.length() < 1) {
                                adID = "0";
                            }
                            CharArrayWriter writer = new CharArrayWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            ex.printStackTrace(printWriter);
                            printWriter.close();
                            String stringWriter = writer.toString();
                            setSendException(zoneId, adID, stringWriter, "IO");
                            errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "6");//notzoneid
                            errorURL = errorURL + "&statusCode=" + httpResult + "&catch=" + builder.toString() + "&lineNum=" + result + "&exception=IO";
                            if (mAdManageListener != null)
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }

                        return "end";

                    } catch (Exception ex) {
                        try {

                            if (builder.length() == 0)
                                builder.append("error");
                            else {
                                builder.setLength(0);
                                builder.append("error1");
                            }

                            //senddexception to crash report server
                            if (zoneId.length() < 1) {
                                zoneId = "0";
                            }
                            if (adID.length() < 1) {
                                adID = "0";
                            }
                            CharArrayWriter writer = new CharArrayWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            ex.printStackTrace(printWriter);
                            printWriter.close();
                            String stringWriter = writer.toString();

                            setSendException(zoneId, adID, stringWriter, "Exception");
                            errorURL = MessageFormat.format("https://t.sdkhost.example/e?p={0}&errorType={1}", "0", "6");//notzoneid
                            errorURL = errorURL + "&statusCode=" + httpResult + "&catch=" + builder.toString() + "&lineNum=" + result + "&exception=Exception";
                            if (mAdManageListener != null)
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                    // Returns the body on success, "" when nothing was read, or "error"/"error1"
                    // after a caught exception.
                    return builder.toString();

                }

                @Override
                protected void onPostExecute(String result) {
                    jsonValue = result;

                    //return null
                    if (("".equals(jsonValue)) || (jsonValue.length() <= 0) || ("error".equals(jsonValue)) ||
                            ("error1".equals(jsonValue)) || ("end".equals(jsonValue))) {
                        if (mAdManageListener != null) {
                            mAdManageListener.getOnRequestErrorURL("");
                        }
                    }

                    //success
                    else {
                        if (mAdManageListener != null) {

                            if (urlType == 1) {
                                // parserAd returns null when the body is not a JSON object, and
                                // that null is passed to getJsonObj as it is, together with the
                                // advertising ID.
                                WebServiceDO.ResultDO allResult = parserAd(jsonValue);
                                mAdManageListener.getJsonObj(allResult, adID);
                            } else if (urlType == 2) {
                                // Uses this AdRequest's own parser, which labels failures with
                                // value_p and reports them through setSendException.
                                WebServiceDO.thirdPartyItem thirdPartyItem = parserThirdParty(jsonValue);
                                mAdManageListener.getThirdPartyJsonObj(thirdPartyItem);
                            }
                        }
                    }
                }
            }.execute(connPara);
        }


        //Parser JSON
        private static WebServiceDO.ResultDO parserAd(String json_result) {
            WebServiceDO.ResultDO result;
            JSONObject jsonObject = null;

            result = new WebServiceDO().new ResultDO();

            //Json 轉成JSONObject 物件
            try {
                jsonObject = new JSONObject(json_result);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObject = null;
            }

            // A parse failure gives null instead of an empty ResultDO, so callers can tell an
            // unparseable body from a reply without an item.
            if (jsonObject == null) {
                result = null;
                return result;
            } else {
                //取出JSON result
                result.result = jsonObject.optString("result");

                //取出JSON error_msg
                result.error_msg = jsonObject.optString("error_msg");

                //取出 P 值
                result.p = jsonObject.optString("p");

                //取出 JSON item 物件
                JSONObject itemJson = jsonObject.optJSONObject("item");

                if (itemJson != null) {
                    result.item = new WebServiceDO().new ItemDO();
                    //取出 bannerUrlType
                    result.item.bannerUrlType = itemJson.optString("bannerUrlType");

                    //取出 bannerUrl
                    result.item.bannerUrl = itemJson.optString("bannerUrl");

                    //取出 mediaType
                    result.item.mediaType = itemJson.optString("mediaType");

                    //取出 impTarck
                    result.item.impTarck = itemJson.optString("impTarck");

                    result.item.icon = itemJson.optString("icon");

                    result.item.iconDisplay = itemJson.optString("iconDisplay");

                    result.item.iconUrl = itemJson.optString("iconUrl");


                    //取出 bannerType
                    result.item.bannerType = itemJson.optInt("bannerType");
                    // Same rule as the outer parser: types 4, 5, 6 and 9 read "interstitial_ad"
                    // from the "zone" object before their content branch.
                    if ((result.item.bannerType == 4) || (result.item.bannerType == 5) || (result.item.bannerType == 6) || (result.item.bannerType == 9)) {

                        JSONObject zoneJson = itemJson.optJSONObject("zone");
                        //插入有無去取出 zone or no_zone
                        result.item.interstitial_ad = zoneJson.optString("interstitial_ad");
                    }

                    //bannerType == 6 HTML所需要的資訊
                    if (result.item.bannerType == 6) {

                        JSONObject bannerContent = itemJson.optJSONObject("bannerContent");
                        //bannerImage net
                        result.item.bannerImage = bannerContent.optString("background");
                        //videoUrl
                        result.item.videoUrl = bannerContent.optString("video");
                        //leftImage
                        result.item.leftImage = bannerContent.optString("lBtnImg");
                        //rightImage
                        result.item.rightImage = bannerContent.optString("rBtnImg");
                        //leftUrl
                        result.item.leftUrl = bannerContent.optString("lBtnUrl");
                        //rightUrl
                        result.item.rightUrl = bannerContent.optString("rBtnUrl");
                        //topUrl
                        result.item.topUrl = bannerContent.optString("topUrl");
                        //video track
                        result.item.vTrack = bannerContent.optString("vTrack");

                        // The type 6 click target becomes topUrl, overriding the bannerUrl read
                        // earlier.
                        result.item.bannerUrl = result.item.topUrl;
                    }
                    //Facebook Native banner
                    else if (result.item.bannerType == 8) {
                        result.item.bannerFBContent = itemJson.optString("bannerContent");
                    }
                    else if (result.item.bannerType == 9) {

                        JSONObject bannerContent = itemJson.optJSONObject("bannerContent");
                        result.item.tilte = bannerContent.optString("title");
                        result.item.body = bannerContent.optString("content");
                        result.item.advertiser = bannerContent.optString("advertiser");
                        result.item.buttonText = bannerContent.optString("button_text");
                        result.item.imagURL = bannerContent.optString("image");


                    }
                    //Video Native //Image Native
                    else if (result.item.bannerType == 11 || result.item.bannerType == 12) {

                        JSONObject bannerContent = itemJson.optJSONObject("bannerContent");
                        result.item.v_videoUrl = bannerContent.optString("video");
                        result.item.v_imageUrl = bannerContent.optString("image");

                    } else if (result.item.bannerType == 15) {
                        JSONObject bannerContent = itemJson.optJSONObject("bannerContent");
                        result.item.fv_videoUrl = bannerContent.optString("video");
                        result.item.fv_imageUrl = bannerContent.optString("image");
                        result.item.fv_topBtnUrl = bannerContent.optString("topUrl");
                        result.item.fv_bottomBtnUrl = bannerContent.optString("bottomUrl");
                        result.item.fv_vTrack = bannerContent.optString("vTrack");

                    } else {
                        // Any type not handled above, including 0 from a missing key, stores the
                        // raw bannerContent string as the banner image.
                        result.item.bannerImage = itemJson.optString("bannerContent");
                    }


                    //has video track
                    result.item.hasTrack = itemJson.optString("hasTrack");

                    //video track Url
                    result.item.trackUrl = itemJson.optString("trackUrl");

                    //Third Party Tracking
                    result.item.thirdPartyTrack = itemJson.optString("thirdPartyTrack");
                    result.item.thirdPartyTrackUrl = itemJson.optString("thirdPartyTrackUrl");

                    //Has Action
                    result.item.hasAction = "0";


                    //bluekai tracking value
                    result.item.bluekaiValue = itemJson.optString("bluekaiValue");


                    //clickMarco
                    result.item.clickMarco = itemJson.optString("clickMarco");

                    //取出 item 的 P 值
                    result.item.p = itemJson.optString("P");

                }
                return result;
            }
        }


        //parser 第三方 Tracking JSON
        private WebServiceDO.thirdPartyItem parserThirdParty(String json) {
            WebServiceDO.thirdPartyItem thirdPartyItem = new WebServiceDO().new thirdPartyItem();

            String valueP = this.value_p;
            String device_name = DeviceInfo.getDeviceName();
            if (device_name == null || device_name.length() < 0) {
                device_name = "No Data";
            }
            // Only a null version string takes the fallback, because length() is never negative.
            String Version = android.os.Build.VERSION.RELEASE;    // e.g. 2.1
            if (Version == null || Version.length() < 0) {
                Version = "No Data";
            }
            String comefrom = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adID, valueP, "3.7.4", device_name, Version);

            try {
                JSONObject jsonResult = new JSONObject(json);
                //解析所有imp
                JSONArray impJsonArray = jsonResult.getJSONArray("imp");
                ArrayList<String> impList = new ArrayList<String>();
                for (int i = 0; i < impJsonArray.length(); i++) {
                    impList.add(impJsonArray.getString(i));
                }
                thirdPartyItem.setImp(impList);
                //解析所有click
                JSONArray clickJsonArray = jsonResult.getJSONArray("click");
                ArrayList<String> clickList = new ArrayList<String>();
                for (int i = 0; i < clickJsonArray.length(); i++) {
                    clickList.add(clickJsonArray.getString(i));
                }
                thirdPartyItem.setClick(clickList);
            } catch (JSONException ex) {
                //senddexception to crash report server
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                printWriter.close();
                String stringWriter = String.format("%s\n%s", comefrom, writer.toString());

                setSendException(zoneId, adID, stringWriter, "JSONException");
            } catch (Exception ex) {
                //senddexception to crash report server
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                printWriter.close();
                String stringWriter = String.format("%s\n%s", comefrom, writer.toString());

                setSendException(zoneId, adID, stringWriter, "JSONException-01");
            }

            return thirdPartyItem;
        }


        //發送Exception到server
        private void setSendException(String zoneID, String ad_ID, String stackTrace, String reasonName) {
            AdManage adManage = new AdManage();
            adManage.sendException(zoneID, ad_ID, stackTrace, reasonName);
        }

    }

    /**
     * Posts a stack trace as the raw request body to the report endpoint on a background task,
     * naming the object by date, zone, reason, advertising ID and a unique suffix. Nothing waits
     * for or reads the outcome.
     */
    public void sendException(final String zoneID, final String ad_ID, final String stackTrace, final String reasonName) {
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(String... params) {
                URL connectURL;
                HttpURLConnection httpURLConnection = null;
                try {

                    // SimpleDateFormat uses the device's default time zone, so the date folders
                    // follow local time rather than UTC.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    Date today = new Date();
                    String todayFullYear = d.format(today);
                    String yearMonth = new SimpleDateFormat("yyyy-MM").format(today);
                    String ex = reasonName;
                    String fileName = null;

                    // Seconds since the epoch plus a random UUID make each filename unique, even
                    // for several reports in the same second.
                    UUID uuid = UUID.randomUUID();

                    Long tsLong = System.currentTimeMillis() / 1000;

                    fileName = tsLong.toString() + "-" + uuid;

                    // The eleven pieces form "yyyy-MM/yyyy-MM-dd/zone/reason/adID/seconds-uuid"
                    // with each slash written as "%2F". For zone "12", reason "IO" and ID "abc"
                    // the middle reads "%2F12%2FIO%2Fabc%2F". The IDs are inserted without
                    // URL-encoding.
                    fileName = String.format("%s%s%s%s%s%s%s%s%s%s%s", yearMonth, "%2F", todayFullYear, "%2F", zoneID, "%2F", ex, "%2F", ad_ID, "%2F", fileName);
                    String urlSendException = "https://report.sdkhost.example/sdk_exception?bucket=cf-sdk-exception&filename=" + fileName;

                    connectURL = new URL(urlSendException);
                    // 打开连接
                    httpURLConnection = (HttpURLConnection) connectURL.openConnection();
                    // 3.5 s, as feebackURL gives the SDK's own host, so a server that never answers
                    // can't stall later tasks.
                    httpURLConnection.setReadTimeout(3500);
                    // Declares the body as UTF-8 plain text for the report server.
                    httpURLConnection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                    //设置请求的方式
                    httpURLConnection.setRequestMethod("POST");
                    // 设置 httpURLConnection 的DoOutput为true，便为post请求
                    httpURLConnection.setDoOutput(true);

                    // 获取httpUrlConnection的输出流
                    OutputStream out = httpURLConnection.getOutputStream();
                    // 直接使用 Data Stream 进行 write操作
                    DataOutputStream wr = new DataOutputStream(out);
                    // writeBytes sends one byte per char of the trace, and nothing is written
                    // after it.
                    wr.writeBytes(stackTrace);
                    //get response code
                    int respStateCode = httpURLConnection.getResponseCode();
                    // getResponseCode sends the request and waits for the reply, so this line is
                    // where the read timeout applies.
                    return respStateCode;
                } catch (Exception e) {
                    // Any failure returns null; no code reads the result.
                    return null;
                } finally {
                    if (httpURLConnection != null)
                        httpURLConnection.disconnect();
                }
            }

            protected void onPostExecute(int result) {

            }

        }.execute();
    }

    //是否平版
    public static boolean isTabletDevice(Context context) {
        // The mask keeps only the size bits of screenLayout, and the size constants grow with
        // screen size, so ">= LARGE" also accepts xlarge.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Fills metrics from the default display; only densityDpi is used.
        w.getDefaultDisplay().getMetrics(metrics);
        return (xlarge && ((metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) ||
                (metrics.densityDpi == DisplayMetrics.DENSITY_560) ||
                (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) ||
                (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) ||
                (metrics.densityDpi == DisplayMetrics.DENSITY_280) ||
                (metrics.densityDpi == DisplayMetrics.DENSITY_TV) ||
                (metrics.densityDpi == DisplayMetrics.DENSITY_400) ||
                (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) ||
                (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) ||
                (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH)));
    }

    //發 Impression or Click feedback URL
    public static class feebackURL extends AsyncTask<String, Integer, Integer> {
        private String zoneId = "0";
        private String adID = "0";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            URL connectURL;
            HttpURLConnection httpURLConnection = null;
            // 0 stands for "no response" and is what both catch blocks return.
            Integer result = 0;
            try {
                //检查连线URL正确性
                if (params[0] == null || params[0].length() < 1)
                    return result;

                connectURL = new URL(params[0]);

                // 打开连接
                httpURLConnection = (HttpURLConnection) connectURL.openConnection();

                // 设置是否从httpUrlConnection读入，默认情况下是true;
                httpURLConnection.setDoInput(true);
                // 设置请求的超时时间
                if (params[0].contains("t.sdkhost.example")) {
                    // URLs containing the SDK's tracking host get a 3.5-second connect limit;
                    // every other URL gets 10 seconds.
                    httpURLConnection.setConnectTimeout(3500);
                } else {
                    httpURLConnection.setConnectTimeout(10000);
                }
                // Reads wait as long as the connect, so a server that never answers can't stall later tasks.
                httpURLConnection.setReadTimeout(httpURLConnection.getConnectTimeout());
                // Sends the platform's default HTTP agent string taken from the http.agent system
                // property.
                httpURLConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                // 连接
                httpURLConnection.connect();
                //得到回应碼
                result = httpURLConnection.getResponseCode();

            } catch (IOException ex) {
                //senddexception to crash report server
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                printWriter.close();
                String stringWriter = writer.toString();
                // Network failures are reported under reason "IOException" and other exceptions
                // under "Exception", so the two can be told apart in the report filename.
                setSendException(zoneId, adID, stringWriter, "IOException");
                result = 0;
            } catch (Exception ex) {
                //senddexception to crash report server
                if (zoneId.length() < 1) {
                    zoneId = "0";
                }
                if (adID.length() < 1) {
                    adID = "0";
                }
                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                printWriter.close();
                String stringWriter = writer.toString();
                setSendException(zoneId, adID, stringWriter, "Exception");
                result = 0;
            } finally {
                if (httpURLConnection != null)
                    httpURLConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer httpResult) {
            if (httpResult == HttpURLConnection.HTTP_OK) {
            } else if (httpResult >= 400 && httpResult < 500) {

            } else {

            }
        }

        //設置Zone_ID
        public void setZoneId(String zone_ID) {
            // Must be called before execute to label failure reports; the empty-string check in
            // the catch blocks turns "" back into "0".
            this.zoneId = zone_ID;
        }

        //設置ADID
        public void setAdid(String ad_ID) {
            this.adID = ad_ID;
        }

        //發送Exception到server
        public void setSendException(String zoneID, String ad_ID, String stackTrace, String reasonName) {
            // Same path as AdRequest.setSendException: a fresh AdManage posts the trace using only
            // the arguments.
            AdManage adManage = new AdManage();
            adManage.sendException(zoneID, ad_ID, stackTrace, reasonName);
        }

    }

    /**
     * Returns the first 36 hex characters of the SHA-256 digest of the string's UTF-8 bytes.
     * "%064x" pads on the left with zeros, because BigInteger drops leading zero bytes; a digest
     * starting with byte 0x0a therefore still begins "0a" instead of "a".
     */
    public static String setCHTHashid36(String baseString) {
        String encodedString = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // "utf8" is accepted as an alias of the UTF-8 charset name.
            byte[] byteData = digest.digest(baseString.getBytes("utf8"));
            encodedString = String.format("%064x", new BigInteger(1, byteData));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 36 of the 64 hex characters keep 144 of the digest's 256 bits.
        encodedString = encodedString.substring(0, 36);

        return encodedString;
    }
}
