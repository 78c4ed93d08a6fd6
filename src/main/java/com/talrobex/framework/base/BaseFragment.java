/*
 * Fragment base that reports each pause and resume to the global page listener under the
 * fragment's canonical class name, skipping the report when no listener is set. On detach it
 * cancels the ApiClient requests tied to this fragment.
 */
package com.talrobex.framework.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import api.ApiClient;

import config.FrameworkConfig;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ApiClient.cancel(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        FrameworkConfig.PageListener pageListener = FrameworkConfig.Holder.listener;
        if (pageListener != null) {
            // getCanonicalName is null for anonymous or local subclasses, so the listener can
            // receive null here.
            pageListener.onPagePause(getClass().getCanonicalName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FrameworkConfig.PageListener pageListener = FrameworkConfig.Holder.listener;
        if (pageListener != null) {
            pageListener.onPageResume(getClass().getCanonicalName());
        }
    }
}
