package dialog;

/**
 * Marks what a DialogListener is told about when a dialog shows or hides.
 */
public interface DialogEvent {
}
