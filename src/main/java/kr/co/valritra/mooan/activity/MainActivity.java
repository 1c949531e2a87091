package kr.co.valritra.mooan.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.valritra.mooan.comm.App;
import kr.co.valritra.mooan.util.AndroidBug5497Workaround;
import kr.co.valritra.mooan.util.BackCloseHandler;

/**
 * Shows the site in a WebView, opening the intent's "url" extra or the home page. On the first run
 * it marks the run done and registers the install.
 */
public class MainActivity extends Activity {
    private BackCloseHandler backCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        AndroidBug5497Workaround.assistActivity(this);
        backCloseHandler = new BackCloseHandler(this);

        String url = getIntent().getStringExtra("url");
        if (url == null || url.equals("")) {
            url = "https://m.comicsite.example/";
        }
        webView.loadUrl(url);

        App app = App.getApp();
        if (app.getIsFirst().equals("Y")) {
            app.setIsFirst();
            app.sendInfo();
        }
    }

    @Override
    public void onBackPressed() {
        backCloseHandler.onBackPressed();
    }
}
