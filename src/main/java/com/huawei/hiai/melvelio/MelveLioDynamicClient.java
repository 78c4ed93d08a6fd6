/*
 * Bridges calls into a remotely loaded library: each public method asks MelveLioHelper.loadRemote
 * for a Reflector bound to the given context and package, looks up one method by name and
 * parameter type, and invokes it with the caller's argument. Every failure, whether no Reflector,
 * a reflective exception or an unexpected return type, is logged and turned into a default result
 * instead of being thrown. No state is kept between calls, so each call loads the remote side
 * again. All three methods are static synchronized, so calls on the class run one at a time.
 * closeNativeRemoteLibrary takes the handle that loadNativeRemoteLibrary returned.
 */
package com.huawei.hiai.melvelio;

import android.content.Context;

import melvelio.MelveLioHelper;

import reflectutil.Logger;
import reflectutil.Reflector;

import java.util.Optional;

/**
 * 计算力动态加载库辅助类
 *
 */
public class MelveLioDynamicClient {
    private static final String TAG = "MelveLioDynamicClient";

    private MelveLioDynamicClient() {
    }

    /**
     * 获取插件库版本号
     *
     * @param context 上下文
     * @return 插件库版本号
     */
    public static synchronized String getPluginHiAIVersion(Context context, String packageName, String value) {
        // Fallback result used in three cases: the Reflector is absent, the invocation throws, or
        // the result is not a String.
        String pluginHiAIVersion = "000.000.000.000";
        Logger.info(TAG, "get plugin hiai version");
        Optional<Reflector> reflectorOptional = MelveLioHelper.loadRemote(context, packageName);
        Reflector reflect = reflectorOptional.orElse(null);
        if (reflect == null) {
            Logger.error(TAG, "getPluginHiAIVersion reflect is null");
            return pluginHiAIVersion;
        }
        Object returnValue = null;
        try {
            // Resolves the remote method by the exact signature getPluginHiAIVersion(String); a
            // ReflectiveOperationException is only logged and leaves returnValue null.
            returnValue = reflect.findMethod("getPluginHiAIVersion", String.class).invoke(value);
        } catch (ReflectiveOperationException e) {
            Logger.error(TAG, "getPluginHiAIVersion occur error");
        }
        // instanceof is false for null, so a null or non-String result (for example an Integer)
        // keeps the fallback version string.
        if (returnValue instanceof String) {
            pluginHiAIVersion = (String) returnValue;
        }
        Logger.info(TAG, "pluginHiAiVersion is:" + pluginHiAIVersion);
        return pluginHiAIVersion;
    }

    /**
     * 通过远程hiai调用加载so
     *
     * @param context    上下文
     * @param packageName HiAi服务名
     * @param filePath   文件路径
     */
    public static synchronized long loadNativeRemoteLibrary(Context context, String packageName, String filePath) {
        // Zero is the failure value, so callers cannot tell a failed load from a remote method
        // that itself returned 0.
        long libraryPtr = 0L;
        Logger.info(TAG, "load native remote library");
        Optional<Reflector> reflectorOptional = MelveLioHelper.loadRemote(context, packageName);
        Reflector reflect = reflectorOptional.orElse(null);
        if (reflect == null) {
            Logger.error(TAG, "loadNativeRemoteLibrary reflect is null");
            return libraryPtr;
        }
        Object returnValue = null;
        try {
            returnValue = reflect.findMethod("loadLibrary", String.class).invoke(filePath);
        } catch (ReflectiveOperationException e) {
            Logger.error(TAG, "loadNativeRemoteLibrary occur error");
        }
        // Only a boxed Long is accepted and unboxed; any other type, including Integer or null,
        // leaves the result at 0.
        if (returnValue instanceof Long) {
            libraryPtr = (Long) returnValue;
        }
        return libraryPtr;
    }

    /**
     * 释放加载的so
     *
     * @param context      上下文
     * @param packageName  HiAi服务名
     * @param libraryPtr   loadNativeRemoteLibrary返回的ptr句柄
     */
    public static synchronized void closeNativeRemoteLibrary(Context context, String packageName, long libraryPtr) {
        Logger.info(TAG, "close native remote library");
        Optional<Reflector> reflectorOptional = MelveLioHelper.loadRemote(context, packageName);
        Reflector reflect = reflectorOptional.orElse(null);
        if (reflect == null) {
            Logger.error(TAG, "closeNativeRemoteLibrary reflect is null");
            return;
        }
        try {
            // The lookup uses the primitive long.class, so the remote method must take a primitive
            // long; libraryPtr is boxed for invoke, and any result is ignored.
            reflect.findMethod("closeLibrary", long.class).invoke(libraryPtr);
        } catch (ReflectiveOperationException e) {
            Logger.error(TAG, "closeNativeRemoteLibrary occur error");
        }
    }
}
