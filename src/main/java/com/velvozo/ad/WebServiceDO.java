/*
 * Plain holders for the parsed ad-server and third-party tracker JSON, with public fields and no
 * logic. The classes are inner, not static, so creating one needs an enclosing WebServiceDO
 * instance.
 */
package com.velvozo.ad;

import java.util.ArrayList;

/**
 * What AdManage parses out of the ad server's and the third-party tracker's JSON.
 */
public class WebServiceDO {

    public class ResultDO {
        public String result;
        public String error_msg;
        public String p;
        /**
         * Null when the response has no item, as for a result of "0".
         */
        public ItemDO item;
    }

    public class ItemDO {
        /**
         * Selects which group of fields below the parser fills.
         */
        public int bannerType;
        public String bannerUrlType, bannerUrl, mediaType, impTarck, icon, iconDisplay, iconUrl;
        public String interstitial_ad;
        public String bannerImage;
        //bannerType 6
        public String videoUrl, leftImage, rightImage, leftUrl, rightUrl, topUrl, vTrack;
        //bannerType 8
        public String bannerFBContent;
        //bannerType 9
        public String tilte, body, advertiser, buttonText, imagURL;
        //bannerType 11, 12
        public String v_videoUrl, v_imageUrl;
        //bannerType 15
        public String fv_videoUrl, fv_imageUrl, fv_topBtnUrl, fv_bottomBtnUrl, fv_vTrack;
        public String hasTrack, trackUrl, thirdPartyTrack, thirdPartyTrackUrl, bluekaiValue, clickMarco;
        public String hasAction;
        public String p;
    }

    public class thirdPartyItem {
        /**
         * These start empty rather than null, so a response without a click array leaves an empty
         * list.
         */
        public ArrayList<String> imp = new ArrayList<String>();
        public ArrayList<String> click = new ArrayList<String>();

        public void setImp(ArrayList<String> imp) {
            this.imp = imp;
        }

        public void setClick(ArrayList<String> click) {
            this.click = click;
        }
    }
}
