/*
 * Handler that asks the registered IDismissDialog to close its progress dialog when a LOAD_FINISH
 * message arrives.
 */
package tw.com.ralvivan.imove.component;

import android.os.Handler;
import android.os.Message;

/**
 * 收到加載完畢消息時關閉進度條
 */
public class ProgressDialogHandler extends Handler {

	/**
	 * 消息常量 加載完畢
	 */
	public static final int LOAD_FINISH = 0x101;

	/**
	 * 上下文, 作用于LISTVIEW的
	 */
	private IDismissDialog mContext;

	/**
	 * 設置埋在listview裡面的的上下文
	 */
	public void setContext(IDismissDialog context) {
		this.mContext = context;
	}

	/**
	 * 消息訊息處理
	 */
	public void handleMessage(Message msg) {
		// Other message codes are ignored; setContext must run before LOAD_FINISH arrives.
		if (msg.what == LOAD_FINISH) {
			mContext.dismissDialog();
		}
	};
}
