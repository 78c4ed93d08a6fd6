package appinfo;

/**
 * Application-wide identity values sent to the server.
 */
public class AppInfo {

    /**
     * The device id the server knows this phone by; "" when the system gives none.
     */
    public static String deviceMid() {
        String id = DeviceIdentity.getDeviceId();
        return id == null ? "" : id;
    }
}
