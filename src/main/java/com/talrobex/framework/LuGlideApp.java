/*
 * Configures Glide as the AppGlideModule: it turns off manifest module scanning, logs each setup
 * callback and routes GlideUrl loads through OkHttp. In applyOptions it hands the builder a
 * context-based object plus two executors that share one error strategy.
 */
package com.talrobex.framework;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import j.f_2;

import java.io.InputStream;

import reflectutil.Logger;

import network.ApiClient;

public class LuGlideApp extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from looking for modules declared in the manifest.
        return false;
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        Logger.e("LuGlideApp", "LuGlideApp registerComponents");
        // Load GlideUrl requests through the shared OkHttp client
        registry.r(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(ApiClient.getClient()));
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        Logger.e("LuGlideApp", "LuGlideApp applyOptions");
        // The size argument is 100 * 1024 * 1024, which is 104857600.
        builder.b(new f_2(context, 100 * 1024 * 1024));

        // Any throwable left uncaught in the executors is printed to standard error rather than
        // rethrown.
        GlideExecutor.UncaughtThrowableStrategy listener = new GlideExecutor.UncaughtThrowableStrategy() {
            @Override
            public void handle(Throwable throwable) {
                throwable.printStackTrace();
            }
        };

        builder.c(GlideExecutor.f(listener));
        builder.e(GlideExecutor.i(listener));
    }
}
