package melvelio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.ArrayMap;

import reflectutil.Logger;
import reflectutil.Reflector;

import java.util.Map;
import java.util.Optional;

/**
 * Loads the compute capability loader from a remote package and caches it per package.
 */
public class MelveLioHelper {

    /**
     * Keyed by remote package name. Only successfully built reflectors are stored, so a failed
     * load is tried again in full on the next call.
     */
    private static Map<String, Reflector> cache = new ArrayMap<>();

    /**
     * load the remote compute capability loader
     *
     * @param context           context
     * @param remotePackageName remote package name
     * @return Optional<Reflector> the reflector holding the remote MelveLioDynamicLoader instance
     */
    public static Optional<Reflector> loadRemote(Context context, String remotePackageName) {
        Reflector reflector = null;
        if (context == null || TextUtils.isEmpty(remotePackageName)) {
            Logger.error("MelveLioReflectHelper", "context or remotePackageName is invalid");
            return Optional.empty();
        }
        // A hit returns the stored reflector without creating any package or split context again.
        if (cache.containsKey(remotePackageName)) {
            return Optional.ofNullable(cache.get(remotePackageName));
        }
        Context remoteContext = null;
        Context splitContext = null;
        try {
            // CONTEXT_INCLUDE_CODE makes the package context able to load the remote package's
            // classes, which the split class loader below depends on. The security check stays on,
            // so a package the system does not let into this process throws SecurityException.
            remoteContext = context.createPackageContext(remotePackageName,
                    Context.CONTEXT_INCLUDE_CODE);
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            Logger.error("MelveLioReflectHelper", "createPackageContext occur error" + e.getMessage());
        }
        if (remoteContext == null) {
            Logger.error("MelveLioReflectHelper", "remoteContext is null");
            return Optional.empty();
        }
        try {
            // The loader class is looked up in the split named "melvelio", so the class
            // loader comes from the split context, not the base package context.
            splitContext = remoteContext.createContextForSplit("melvelio");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("MelveLioReflectHelper", "createContextForSplit occur error" + e.getMessage());
        }
        if (splitContext == null) {
            Logger.error("MelveLioReflectHelper", "splitContext is null");
            return Optional.empty();
        }
        ClassLoader remoteClassLoader = splitContext.getClassLoader();
        try {
            // The loader's constructor takes a Context and receives the split context. Any
            // reflection failure leaves reflector null, which gives an empty result and nothing
            // cached.
            reflector = Reflector.ReflectorFactory.createWithLoader(
                    "com.huawei.hiai.melvelio.MelveLioDynamicLoader",
                    remoteClassLoader)
                    .findConstructor(Context.class)
                    .newInstance(splitContext);
        } catch (ReflectiveOperationException e) {
            Logger.error("MelveLioReflectHelper", "reflect builder occur error" + e.toString());
        }
        if (reflector != null) {
            cache.put(remotePackageName, reflector);
        }
        return Optional.ofNullable(reflector);
    }
}
