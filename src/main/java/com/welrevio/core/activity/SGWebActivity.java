/*
 * Loads the URL from the launching intent's "url" extra into a WebView with JavaScript enabled,
 * shows a close button that finishes the activity, and makes Back step through the page history.
 * File inputs on the page are served by starting the system chooser for a result and passing the
 * picked Uri back to the page's pending callback.
 */
package com.welrevio.core.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.welrevio.core.R;
import com.welrevio.core.tools.SGLog;

public class SGWebActivity extends Activity {

    private static final String TAG = "SGWebActivity";
    private final int File_Chooser_Code = 1234;

    private WebView webView;
    /**
     * Pending file-chooser callback, non-null only while a chooser request is outstanding.
     */
    private ValueCallback<Uri[]> uploadMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sgweb);

        findViewById(R.id.btn_close).setOnClickListener(v -> {
            finish();
        });
        String url = this.getIntent().getExtras().getString("url");

        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                SGLog.info(TAG, "onShowFileChooser");

                // An earlier pending callback is answered with null first, so that page request is
                // not left waiting.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();

                try {
                    SGWebActivity.this.startActivityForResult(intent, File_Chooser_Code);
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the chooser intent, the callback is cleared and false
                    // is returned.
                    uploadMessage = null;
                    Toast.makeText(SGWebActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        SGLog.info(TAG, "onActivityResult");

        if (requestCode == File_Chooser_Code) {

            if (uploadMessage == null) {
                return;
            }

            // A cancelled result or missing data yields null, which is passed on as a null array;
            // only data.getData() is read, so at most one Uri is returned.
            Uri result = data == null || resultCode != RESULT_OK? null : data.getData();
            uploadMessage.onReceiveValue(result != null ? new Uri[] { result } : null);
            uploadMessage = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page while there is one; otherwise the default behaviour
        // closes the activity.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }
}
