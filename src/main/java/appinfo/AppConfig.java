/*
 * Holds the app id, app key and a channel name fixed once at construction. The constructor starts
 * crash reporting and then resolves the channel from persisted preferences in the "app" store. For
 * the default channel it falls back to a HumeSDK lookup.
 */
package appinfo;

import android.text.TextUtils;

import com.bytedance.hume.readapk.HumeSDK;

import prefs.PrefsStore;
import app.startup.AppInitializer;
import com.talrobex.dorvizo.App;

/**
 * 应用配置
 */
public class AppConfig {
    private final int appId;
    private final String appKey;
    private String channel;

    AppConfig(int appId, String appName, String appKey, String hardDefaultChannel,
              String metaData, int year) {
        this.appId = appId;
        this.appKey = appKey;
        AppInitializer.INSTANCE.initCrashReport(App.instance);
        initChannel(hardDefaultChannel);
    }

    private void initChannel(String hardDefaultChannel) {
        String channelTmp = PrefsStore.getString(
                "channel", "", "app");

        if (!TextUtils.isEmpty(channelTmp)) {
            // 使用已保存的渠道名
            // Use the stored channel.
            channel = channelTmp;
        } else {
            // The first default seen is persisted, so later launches keep it even if a different
            // hardDefaultChannel is passed.
            channel = hardDefaultChannel;
            PrefsStore.putString("channel", hardDefaultChannel, "app");
        }

        if ("ch000".equals(channel)) {
            // 默认渠道时，优先使用已保存的 tt_channel，否则从 HumeSDK 读取并保存
            // For the default channel, prefer the stored tt_channel, otherwise read it from HumeSDK and store it.
            channel = PrefsStore.getString(
                    "tt_channel", "", "app");
            if (!TextUtils.isEmpty(channel)) {
                return;
            }
            // Example: a stored channel "ch000" with no stored tt_channel reaches HumeSDK, and its
            // result is saved. The next launch then returns early with that tt_channel, unless the
            // saved value was empty, in which case HumeSDK is asked again.
            channel = HumeSDK.getChannel(App.instance);
            PrefsStore.putString("tt_channel", channel, "app");
        }
    }

    public String getChannel() {
        return channel;
    }

    public String getAppKey() {
        return appKey;
    }

    public int getAppId() {
        return appId;
    }

}
