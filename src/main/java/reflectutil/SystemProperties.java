/*
 * Reads Android system properties by reflectively calling android.os.SystemProperties.get(key,
 * default), and derives two debug checks from specific property values.
 */
package reflectutil;

import android.text.TextUtils;

/**
 * get system properties
 */
public class SystemProperties {
    /**
     * get system properties
     */
    public static String getProp(String key, String defaultValue) {
        String valueStr = null;
        try {
            Reflector reflect =
                    Reflector.ReflectorFactory.createForName("android.os.SystemProperties")
                            .newInstance().findMethod("get", String.class, String.class);
            // If findMethod found nothing, invoke returns a plain Object, which fails the String
            // check below and yields defaultValue.
            Object value = reflect.invoke(key, defaultValue);
            if (value instanceof String) {
                valueStr = (String) value;
            } else {
                Logger.error("SystemPropertiesUtil", "it is not instance of String");
                return defaultValue;
            }
        } catch (ReflectiveOperationException e) {
            Logger.error("SystemPropertiesUtil", "getProp occur ReflectiveOperationException");
        }
        // A reflection failure leaves valueStr null, and an empty property counts as unset too, so
        // both cases return defaultValue.
        if (TextUtils.isEmpty(valueStr)) {
            return defaultValue;
        } else {
            return valueStr;
        }
    }

    /**
     * check whether the log system user type is 3 or 5
     *
     * @return boolean
     */
    public static boolean isDebugUserType() {
        // A missing property gives the default "1", which is neither 3 nor 5, so the result is
        // false.
        String userType = getProp("ro.logsystem.usertype", "1");
        Logger.info("SystemPropertiesUtil", "userType is:" + userType);
        return "3".equals(userType) || "5".equals(userType);
    }

    /**
     * check whether the debug flag is on
     *
     * @return boolean
     */
    public static boolean isDebugOn() {
        // Only the exact value "1" counts as on; the default "0" or anything else is off.
        String debugOnFlag = getProp("persist.sys.huawei.debug.on", "0");
        Logger.info("SystemPropertiesUtil", "debugOnFlag is:" + debugOnFlag);
        return "1".equals(debugOnFlag);
    }
}
