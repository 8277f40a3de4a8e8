/*
 * Callback that ProgressDialogHandler invokes to close a progress dialog once loading finishes.
 */
package tw.com.ralvivan.imove.component;

/**
 * 用於消除掉進度條
 */
public interface IDismissDialog {
    public void dismissDialog();
}
