package tw.com.ralvivan.imove.component;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter decorator for inserting a pending View at the end of the list. This
 * can be used for "progressWheel" type cells, triggering a data fetch that
 * will result in somewhere to go on the list.
 * 不支援 setSelection，notifyDataSetInvalidated()，需要時再修改。
 * AsyncTask停止要注意維護。
 * */

public abstract class EndlessAdapter extends AdapterWrapper {

	/**
	 * 最外圍的上下文
	 */
	private Context context;

	/**
	 * 可以使用視圖我們自定義的視圖
	 */
	private View pendingView = null;

	/**
	 * 使用原子操作AtomicBoolean
	 * <p/>
	 * true的時候就在列表最後顯示等待視圖並繼續追加數據
	 */
	private AtomicBoolean keepOnAppending = new AtomicBoolean(true);

	/**
	 * 上下文佈局的資源
	 */
	private int pendingResource = -1;

	/**
	 * You must implement this method to append the results of cacheInBackground() to your list. This method is called on the UI thread.
	 */
	protected abstract void appendCachedData();

	/**
	 * You must implement this method to do the work of adding to the data that backs your list.
	 * <p/>
	 * 在這個方法裡面實現取得到數據!!!
	 * <p/>
	 * This method is called on a background thread so you can do your long-running work right here.
	 * <p/>
	 * Return true if there should be more data, false otherwise.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Use this constructor with the default getPendingView, which inflates pendingResource using
	 * this context.
	 */
	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		super(wrapped);
		this.context = context;
		this.pendingResource = pendingResource;
	}

	/**
	 * Leaves context null, so a subclass built this way must override getPendingView or binding
	 * the pending row throws.
	 */
	public EndlessAdapter(ListAdapter wrapped) {
		super(wrapped);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		//如果需要顯示最後的等待變數，kee..是true
		return keepOnAppending.get() ? super.getCount() + 1 : super.getCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getItemViewType(int position) {
		// 如果到了數據的最後，就返回-1的類型
		return (position == getWrappedAdapter().getCount() ? -1 : super.getItemViewType(position));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getViewTypeCount() {
		// Adds room for the pending row on top of the wrapped adapter's view types.
		return (super.getViewTypeCount() + 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;

		// The row just past the wrapped data is the pending row while more data is expected.
		if (position == super.getCount() && keepOnAppending.get()) {
			// 最後一個，而且是自己定義的視圖
			if (pendingView == null) {
				// pendingView doubles as the in-flight flag. Only the first bind of the pending
				// row starts a task, and later binds reuse the same view until onPostExecute
				// clears it.
				pendingView = getPendingView(parent);
				// 開啟任務在後臺
				new AppendTask().execute();
			}

			result = pendingView;
		} else {
			// 是擴展類或者其他實現adapter的
			result = super.getView(position, convertView, parent);
		}

		return (result);
	}

	/**
	 * 如果任務執行時發生異常，可以在這個方法進行異常處理。
	 * <p/>
	 * 返回true，表示還有更多數據。返回false，阻止任何更多的數據被追加。
	 * <p/>
	 * Called when an exception is thrown. You have the option of implementing
	 * this method to handle the exception here, in which case you should return
	 * true if there should be more data or false otherwise.
	 */
	protected boolean onException(View pendingView, Exception e) {
		Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);

		// By default any failure stops further appending, and the pending row drops off on the
		// next refresh.
		return (false);
	}

	/**
	 * 返回一個用於表示上下文正在等待更多數據的視圖
	 * <p/>
	 * Called when there is a pending view to be displayed. It is safe to load the pending view manually if needed.
	 */
	protected View getPendingView(ViewGroup parent) {

		// 如果在構造函數傳入了上下文, 那麼我們只是使用膨脹這一觀點.
		if (context == null) {
			throw new RuntimeException(
					"You must either override getPendingView() or supply a pending View resource via the constructor");
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return (inflater.inflate(pendingResource, parent, false));
	}

	/**
	 * Return Context
	 */
	protected Context getContext() {
		return context;
	}

	/**
	 * Background task to asynchronously simulate loading and appending a set of data to the existing adapter
	 */
	class AppendTask extends AsyncTask<Void, Void, Exception> {
		private boolean hasMore = true;

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Exception doInBackground(Void... params) {
			Exception exception = null;

			try {
				// This runs off the UI thread, so the result is applied in onPostExecute. Returning
				// false removes the pending row once the adapter refreshes.
				hasMore = cacheInBackground();
			} catch (Exception e) {
				exception = e;
			}

			return (exception);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(Exception e) {
			if (e == null) {
				// Only this UI-thread step touches the backing list.
				keepOnAppending.set(hasMore);
				appendCachedData();
			} else {
				keepOnAppending.set(onException(pendingView, e));
			}

			// Cleared before notifyDataSetChanged so the next bind of the pending row inflates a
			// fresh view and starts the next fetch.
			pendingView = null; // usually no longer OK
			notifyDataSetChanged();
		}
	}
}
