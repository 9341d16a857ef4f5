/*
 * Turns web-page actions into intents on the Activity given at construction: dialing a phone
 * number, and opening a decoded URL in the home-page web view screen.
 */
package navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import eco.app.suwonlibrary.common.web.HomePageWebView;

import helper.LibUtils;

/**
 * 웹페이지에서 발생하는 이벤트, 동작 등을 모아놓은 클래스
 */
public class LinkNavigator {
    private Activity activity = null;

    public LinkNavigator(Activity activity) {
        this.activity = activity;
    }

    // 전화걸기
    public void callNumber(String phoneNumbers) {
        if (phoneNumbers != null) {
            // Example: "031)123-4567~8" is cut at ~ to "031)123-4567", loses ) to become
            // "031123-4567", then gets the tel: prefix.
            if (phoneNumbers.contains("~")) {
                phoneNumbers = phoneNumbers.substring(0, phoneNumbers.indexOf("~"));
            }

            if (phoneNumbers.contains(")")) {
                phoneNumbers = phoneNumbers.replace(")", "");
            }

            String phoneUri = phoneNumbers;

            if (!phoneUri.contains("tel")) {
                phoneUri = "tel:" + phoneUri;
            }

            final Uri toCall = Uri.parse(phoneUri);
            // ACTION_DIAL only fills in the dialer without placing a call; null input does
            // nothing.
            Intent intent = new Intent(Intent.ACTION_DIAL, toCall);
            activity.startActivity(intent);
        }
    }

    // 홈페이지를 열기위한 액티비티를 열고, 필요한 변수를 담아 실행시킨다.
    public void openHomePage(String currentPageUrl) {
        Intent intent = new Intent(activity, HomePageWebView.class);
        intent.putExtra("webViewUrl", LibUtils.decodeUrl(currentPageUrl));
        this.activity.startActivity(intent);

    }

}
