/*
 * Static holder for the single AppConfig and DeviceInfo, which init builds together; the getters
 * return null until init has run.
 */
package appinfo;

/**
 * 全局信息类，包含应用配置信息（AppId、AppKey、渠道等）以及设备信息
 * Global information class, including app config (AppId, AppKey, channel etc..) and Device info.
 */
public class Global {
    private static AppConfig config;
    private static DeviceInfo device;

    public static void init(int appId, String appName, String appKey, String channel,
                            String metaData, int year) {
        // Only config is tested; if the AppConfig constructor throws, config stays null and init
        // may be called again.
        if (config != null) {
            throw new IllegalStateException("Global can't be init twice.");
        }
        config = new AppConfig(appId, appName, appKey, channel, metaData, year);
        device = new DeviceInfo();
    }

    public static AppConfig getConfig() {
        return config;
    }
    public static DeviceInfo getDevice() {
        return device;
    }
}
