/*
 * Opens a url from the game's main activity, either inside SGWebActivity or through whatever app
 * the system picks for ACTION_VIEW. Both calls log the url and need a main activity to be
 * available.
 */
package com.welrevio.core.executor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welrevio.core.activity.SGWebActivity;
import com.welrevio.core.tools.SGLog;

//网页执行器,从游戏的主Activity打开网页
public class SGWebExecutor {
    private static final String TAG = "SGWebExecutor";

    //在SGWebActivity中打开，url通过extra "url"传入
    public static void showWebView(String url) {
        SGLog.info(TAG, "showWebView:" + url);
        Activity activity = SGActivityExecutor.mainActivity();
        Intent intent = new Intent(activity, SGWebActivity.class);
        // The extra key "url" must match the key SGWebActivity reads.
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    //交给系统浏览器打开
    public static void showSystemWeb(String url) {
        SGLog.info(TAG, "showSystemWeb:" + url);
        Activity activity = SGActivityExecutor.mainActivity();
        // ACTION_VIEW with the parsed uri lets the system choose the handling app.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
