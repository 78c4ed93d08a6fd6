/*
 * Activity base that gates creation on the global page listener: the final onCreate asks
 * isPrivacyAgreed, then either finishes at once or calls the subclass's initContent. The same
 * listener, when set, sees every touch event before normal dispatch. unregisterReceiver logs
 * failures instead of throwing them.
 */
package com.talrobex.framework.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import reflectutil.Logger;

import config.FrameworkConfig;

/**
 * 基类Activity（FragmentActivity）
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
    protected boolean isPrivacyAgreed() {
        FrameworkConfig.PageListener pageListener = FrameworkConfig.Holder.listener;
        if (pageListener != null) {
            // The listener decides for each activity; with no listener set, creation is allowed.
            return pageListener.allowCreate(this);
        }
        return true;
    }

    /**
     * 触摸事件监听，有需要监听用户触摸事件的重写此方法
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        FrameworkConfig.PageListener pageListener = FrameworkConfig.Holder.listener;
        if (pageListener != null) {
            pageListener.dispatchTouchEvent(ev);
        }
        // The listener only observes, so the result still comes from normal dispatch.
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isPrivacyAgreed()) {
            Logger.log("fzp", "show privacy: " + getClass().getSimpleName());
            // Returning here skips initContent, so a subclass gets no content setup when creation
            // is refused.
            finish();
            return;
        }
        initContent(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            // Unregistering a receiver that was never registered or was already removed throws
            // IllegalArgumentException, which is logged here instead.
            super.unregisterReceiver(receiver);
        } catch (Exception e) {
            // 捕获异常只写日志，不影响程序运行
            Logger.print("unregisterReceiver exception: " + e.getMessage());
        }
    }

    /**
     * 初始化页面内容的具体实现
     *
     * @param savedInstanceState 跟oncreate一样，系统重现创建会返回做异常杀死前的状态数据
     */
    protected abstract void initContent(Bundle savedInstanceState);
}
