/*
 * Shows a web page in an in-app WebView. onCreate reads the URL and title from the intent,
 * configures the WebView and the close button, then loads the page and posts a 10-second timeout
 * on the main handler. A finished load cancels the timeout and fills the caption. An error or the
 * timeout shows a network-error hint whose retry resets the flags and loads the page again. The
 * loadError and timedOut flags are shared by the WebViewClient callbacks, the timeout runnable and
 * retry, and all of them run on the main thread.
 */
package com.talrobex.dorvizo.ai.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.HintView;
import com.talrobex.dorvizo.databinding.ActivityBrowserBinding;

import app.util.NetworkUtils;

import reflectutil.Logger;

public class TalrobexBrowserActivity extends Activity {
    /**
     * Text for the close button; only a non-null, non-empty value replaces the layout's default.
     */
    public static String  EXTRA_BACK_NAME = "key_back_name"; // name

    /**
     * When true, the close button is hidden and gets no click listener.
     */
    public static String EXTRA_BACK_EVENT = "key_back_event";  // bool

    /**
     * Sets only ARG_URL, so the caption comes from the loaded page's title.
     */
    static public Intent createIntent(String url) {
        Intent intent = new Intent(App.instance, TalrobexBrowserActivity.class);
        intent.putExtra("ARG_URL", url);
        return intent;
    }

    /**
     * While null, onPageFinished takes the caption from the page instead of this value.
     */
    public String title = null;
    public String url = "";
    /**
     * Set when the timeout fires and cleared on retry; while true, a late onPageFinished leaves
     * the error hint visible.
     */
    public boolean timedOut = false;
    public boolean loadError = false;

    private ActivityBrowserBinding binding;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The title is applied to the caption only when it is non-empty.
     */
    private void readIntentExtras(Intent intent) {
        url = intent.getStringExtra("ARG_URL");
        title = intent.getStringExtra("ARG_TITLE");
        String token = intent.getStringExtra("ARG_TOKEN");
        if (!TextUtils.isEmpty(title)) {
            binding.caption.setText(title);
        }
        boolean showProgressbar = intent.getBooleanExtra("SHOW_PROGRESSBAR", false);
    }

    private void setupWebView() {
        // webview config
        binding.webView.getSettings().setDomStorageEnabled(true);
        binding.webView.getSettings().setDatabaseEnabled(true);
        binding.webView.getSettings().setLoadWithOverviewMode(true);
        binding.webView.getSettings().setUseWideViewPort(true);
        binding.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        binding.webView.requestFocus(View.FOCUS_DOWN);
        // 适配http/https混合内容
        binding.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 删除系统内置接口
        binding.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        binding.webView.removeJavascriptInterface("accessibility");
        binding.webView.removeJavascriptInterface("accessibilityTraversal");
        // 设置Web视图
        binding.webView.setWebChromeClient(new WebChromeClient());
        // 设置Web视图
        binding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                Log.d("browserAlger", "onPageFinished:" + loadError);
                // Runs only for a load that had no error and did not time out. A load that
                // finishes after the timeout already fired therefore cannot hide the error hint.
                if (!loadError && !timedOut) {
                    mainHandler.removeCallbacks(timeoutRunnable);
                    if (title == null) {
                        String pageTitle = binding.webView.getTitle();
                        if (!TextUtils.isEmpty(pageTitle) && pageTitle.startsWith("http")) {
                            // 标题是网址时不显示
                            pageTitle = "";
                        }
                        binding.caption.setText(pageTitle);
                    } else {
                        binding.caption.setText(title);
                    }
                    binding.hint.setVisibility(View.GONE);
                }
                // Cleared after every finish so the next load starts without a stale error; the
                // error callback sets it before this callback runs for a failed load.
                loadError = false;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                loadError = true;
                mainHandler.removeCallbacks(timeoutRunnable);
                try {
                    view.stopLoading();
                } catch (Exception e) {
                }
                try {
                    view.clearView();
                } catch (Exception e) {
                }

                Log.d("browserAlger", "onReceivedError" + errorCode + description);
                binding.hint.setVisibility(View.VISIBLE);
                binding.caption.setText("");
                binding.hint.updateState(HintView.ViewState.NETWORK_ERROR, getString(R.string.network_loading_error), getString(R.string.re_load));
            }
        });
    }

    private void setupBackButton() {
        String backButtonName = getIntent().getStringExtra(EXTRA_BACK_NAME);
        boolean backEvent = getIntent().getBooleanExtra(EXTRA_BACK_EVENT, false);
        if (backButtonName != null) {
            if(!backButtonName.isEmpty())
             binding.close.setText(backButtonName);
        }

        // INVISIBLE keeps the button's layout space while hiding it.
        if (backEvent) {
            binding.close.setVisibility(View.INVISIBLE);
        } else {
            binding.close.setOnClickListener(this::onBackClicked);
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Resets both flags before reloading. When offline it does not load; the 500 ms timeout then
     * shows the error hint again, so a tap gives half a second of loading state followed by the
     * error.
     */
    private void onRetryClicked(View view) {
        binding.hint.setVisibility(View.VISIBLE);
        binding.caption.setText("");
        binding.hint.setState(HintView.ViewState.LOADING);
        loadError = false;
        timedOut = false;
        if (NetworkUtils.isConnected()) {
            binding.webView.loadUrl(url);
            mainHandler.postDelayed(timeoutRunnable, 10000);
        } else {
            mainHandler.postDelayed(timeoutRunnable, 500);
        }
    }

    /**
     * One shared instance, because removeCallbacks only cancels the exact Runnable object that was
     * posted.
     */
    Runnable timeoutRunnable = () -> onLoadTimeout();

    /**
     * Sets timedOut first so a late page finish cannot clear the error. A Throwable from the view
     * calls, such as after the view is destroyed, is only logged.
     */
    private void onLoadTimeout() {
        timedOut = true;
        try {
            binding.webView.stopLoading();
            binding.hint.setVisibility(View.VISIBLE);
            binding.caption.setText("");
            binding.hint.updateState(HintView.ViewState.NETWORK_ERROR, getString(R.string.network_loading_error), getString(R.string.re_load));
        } catch (Throwable ignored) {
            Logger.info("browserAlger", "stopLoading after destroyedview");
        }
    }

    /**
     * Attaches the retry handler to the hint before the first load; the timeout gives the page
     * 10000 ms to finish.
     */
    private void loadPage() {
        binding.hint.setErrorListener(this::onRetryClicked);
        binding.hint.setState(HintView.ViewState.LOADING);
        binding.webView.loadUrl(url);
        mainHandler.postDelayed(timeoutRunnable, 10000);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView's history first and closes the activity only when there is
        // no earlier page.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBrowserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        readIntentExtras(getIntent());

        setupWebView();
        setupBackButton();
        loadPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout before destroying the WebView, so onLoadTimeout cannot run
        // against a destroyed view.
        mainHandler.removeCallbacks(timeoutRunnable);
        binding.webView.destroy();
    }
}
