/*
 * Holds a Dialog reference and forwards show and hide events to a DialogListener; with no listener
 * set, both calls do nothing. release only drops the reference and does not dismiss the dialog.
 */
package dialog;

import android.app.Dialog;

public class DialogHolder {
    private Dialog dialog;
    private DialogListener listener;

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * 显示
     */
    public void show(DialogEvent event) {
        if (listener != null) {
            listener.onShow(event);
        }
    }

    /**
     * 隐藏
     */
    public void hide(DialogEvent event) {
        if (listener != null) {
            listener.onHide(event);
        }
    }

    /**
     * 释放
     */
    public void release() {
        if (dialog != null) {
            dialog = null;
        }
    }
}
