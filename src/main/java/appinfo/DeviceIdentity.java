package appinfo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;

import com.talrobex.dorvizo.App;

/**
 * The device's own identifiers; null where the system does not give one.
 */
public class DeviceIdentity {

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        return Settings.Secure.getString(App.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSerial() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Build.SERIAL;
        }
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return null;
        }
    }
}
