/*
 * Holds the callback interfaces: AdManageListener for an ad request's outcome, and AdViewListener
 * for what AdView reports to the app.
 */
package com.velvozo.ad;

/**
 * The SDK's callbacks.
 */
public class Listener {

    //AdManage.AdRequest 的結果
    public interface AdManageListener {
        void getOnRequestErrorURL(String errorURL);

        void getJsonObj(WebServiceDO.ResultDO result, String adID);

        void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyItem);
    }

    //AdView 的結果
    public interface AdViewListener {
        void OnAdViewLoadSuccess();

        void OnAdViewLoadFail();

        void OnAdViewClickToAd();
    }
}
