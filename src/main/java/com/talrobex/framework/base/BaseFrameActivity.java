/*
 * Adds a destroyed flag, reset in initContent and set in onDestroy, and one back-handling path:
 * both the back key and onBackButtonClick run onBackPressed unless interceptBackPress returns
 * true. Requests tied to the activity are cancelled through ApiClient on destroy.
 */
package com.talrobex.framework.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.CallSuper;

import api.ApiClient;

/**
 * 新框架基类Activity
 */
public abstract class BaseFrameActivity extends BaseFragmentActivity {
    protected boolean destroyed = false;

    @Override
    @CallSuper
    protected void initContent(Bundle savedInstanceState) {
        // Overrides must call this so the flag starts false in each new instance.
        destroyed = false;
    }

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    /**
     * 设置返回前是否需要拦截的处理
     *
     * @return 返回true表示拦截back键和导航栏返回按钮的back事件，不继续执行继续响应需要子类自己控制
     */
    protected boolean interceptBackPress() {
        return false;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    public void onBackButtonClick(View view) {
        if (!interceptBackPress()) {
            onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!interceptBackPress()) {
                onBackPressed();
            }
            // Back is consumed even when intercepted, so the default key handling never runs for
            // it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiClient.cancel(this);
        // Set after the superclass teardown and the request cancel, so subclasses can check it in
        // callbacks that arrive later.
        destroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
