package dialog;

/**
 * Dialog的listener
 *
 */
public interface DialogListener {
    //dialog显示
    void onShow(DialogEvent event);

    //dialog隐藏
    void onHide(DialogEvent event);

}
