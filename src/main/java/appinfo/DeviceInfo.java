/*
 * Exposes device facts: brand, model and SDK level are read straight from Build, while an x86
 * flag, device id and serial are computed on first request and cached in fields.
 */
package appinfo;

import android.os.Build;

import app.device.SystemProperties;
import reflectutil.Logger;

/**
 * 设备信息
 */
public class DeviceInfo {
    private static String TAG = "ThisDevice";

    private String deviceId = null;
    private String serial = null;
    private Boolean isX86 = null;

    DeviceInfo() {
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public boolean isX86() {
        if (isX86 == null) {
            String abi = null;
            try {
                abi = SystemProperties.getProperty("ro.product.cpu.abi");
                // A null abi makes contains throw NullPointerException, which lands in the catch,
                // so the result is cached as false and never re-read.
                isX86 = abi.contains("x86") || abi.contains("x32");
            } catch (Throwable e) {
                Logger.i(TAG, e.getMessage());
                isX86 = false;
            }
        }
        return isX86;
    }

    public String getDeviceId() {
        // A null result from DeviceIdentity is not cached, so it is asked again on the next call.
        if (deviceId == null) {
            deviceId = DeviceIdentity.getDeviceId();
        }
        return deviceId;
    }

    public String getSerial() {
        if (serial == null) {
            serial = DeviceIdentity.getSerial();
        }
        return serial;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
