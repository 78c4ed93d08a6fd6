package config;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * The framework's page hooks: BaseFragmentActivity and BaseFragment ask the listener held in
 * {@link Holder#listener}; with none set, every page may be created.
 */
public final class FrameworkConfig {
    private FrameworkConfig() {
    }

    public interface PageListener {
        /**
         * False stops the page: BaseFragmentActivity then finishes it before initContent.
         */
        boolean allowCreate(Activity activity);

        void dispatchTouchEvent(MotionEvent ev);

        void onPagePause(String pageName);

        void onPageResume(String pageName);
    }

    public static final class Holder {
        private Holder() {
        }

        public static volatile PageListener listener;
    }
}
