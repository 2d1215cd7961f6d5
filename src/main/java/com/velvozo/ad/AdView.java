/*
 * Shows one banner ad as an image view that stays hidden until show() is called. getAd sizes the
 * view from the AdSize, then starts an AdManage.AdRequest with this view as its listener, and the
 * request answers through getJsonObj or getOnRequestErrorURL. On a parsed item, the banner image
 * is downloaded on a background AsyncTask and set on the view, and the app's AdViewListener hears
 * success or failure. A failure's error URL is fetched through feebackURL before the final empty
 * URL reports the failure. A tap notifies the listener and opens the item's link.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdViewListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The SDK's banner view. getAd requests an ad for a zone; the item's banner image is shown once
 * show() is called, and a tap opens the item's bannerUrl.
 */
public class AdView extends ImageView implements AdManageListener, View.OnClickListener {

    /**
     * Optional; each callback checks it for null, so events before it is set are dropped.
     */
    private AdViewListener mAdViewListener;
    /**
     * Kept so an error URL can be reported with the zone and ad id of the request that failed.
     */
    private AdManage.AdRequest adRequest;
    /**
     * Set by getJsonObj; onClick reads its bannerUrl.
     */
    private WebServiceDO.ItemDO item;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //隱藏, 直到 show()
        setVisibility(GONE);
        setOnClickListener(this);
    }

    //設置Listener
    public void setOnAdViewLoaded(AdViewListener listener) {
        mAdViewListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    // flag: nothing in the SDK shows what it selects, so it is left unused.
    public void getAd(int zone, AdSize adSize, boolean flag) {
        // Converts dp to pixels: at density 2.0 the 320x50 size gives a 640x100 minimum.
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.width * density));
        setMinimumHeight(Math.round(adSize.height * density));
        adRequest = new AdManage.AdRequest(getContext());
        adRequest.setZoneId(String.valueOf(zone));
        adRequest.setOnAdManageLoaded(this);
        adRequest.execute();
    }

    @Override
    public void getOnRequestErrorURL(String errorURL) {
        if (errorURL.length() > 0) {
            AdManage.feebackURL feebackURL = new AdManage.feebackURL();
            feebackURL.setZoneId(adRequest.zoneId);
            feebackURL.setAdid(adRequest.adID);
            feebackURL.execute(errorURL);
        } else {
            //每個失敗的請求最後都送出 ""
            loadFail();
        }
    }

    @Override
    public void getJsonObj(WebServiceDO.ResultDO result, String adID) {
        if (result == null || result.item == null) {
            loadFail();
            return;
        }
        item = result.item;
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    // Runs off the main thread; any IOException yields null, which onPostExecute
                    // turns into a load failure.
                    URLConnection connection = new URL(params[0]).openConnection();
                    // 3 s, as the ad request, so a server that never answers can't stall later tasks
                    connection.setReadTimeout(3000);
                    try (InputStream in = connection.getInputStream()) {
                        // decodeStream also returns null for data that is not an image, which
                        // takes the same failure path.
                        return BitmapFactory.decodeStream(in);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    loadFail();
                    return;
                }
                setImageBitmap(bitmap);
                if (mAdViewListener != null) {
                    mAdViewListener.OnAdViewLoadSuccess();
                }
            }
        }.execute(item.bannerImage);
    }

    //AdView 不請求第三方 Tracking
    @Override
    public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyItem) {
    }

    @Override
    public void onClick(View view) {
        if (mAdViewListener != null) {
            mAdViewListener.OnAdViewClickToAd();
        }
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.bannerUrl)));
    }

    private void loadFail() {
        if (mAdViewListener != null) {
            mAdViewListener.OnAdViewLoadFail();
        }
    }
}
