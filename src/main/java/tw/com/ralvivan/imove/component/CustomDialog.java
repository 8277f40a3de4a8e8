/*
 * A Dialog built with a caller-chosen theme that also holds a collected flag; callers set and read
 * the flag, and the dialog itself never acts on it.
 */
package tw.com.ralvivan.imove.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

/**顯示自行定義的DIALOG*/
public class CustomDialog extends Dialog{
    private Handler handler;
    //是否類型收藏
    private boolean collected;
    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }
    public CustomDialog(Context context, int theme) {
        super(context, theme);


    }
}
