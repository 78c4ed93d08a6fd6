package app.util;

import android.app.Activity;

import java.lang.reflect.Field;

/**
 * Sets every @ViewId field of the activity (its own class and superclasses) to
 * findViewById(id); call it after setContentView.
 */
public final class ViewInjector {

    private ViewInjector() {
    }

    public static void inject(Activity activity) {
        for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewId id = field.getAnnotation(ViewId.class);
                if (id != null) {
                    field.setAccessible(true);
                    try {
                        field.set(activity, activity.findViewById(id.value()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
