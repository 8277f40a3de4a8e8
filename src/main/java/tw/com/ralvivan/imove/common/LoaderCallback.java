package tw.com.ralvivan.imove.common;

/**
 * Async Loader呼叫介面
 * @param <T> 回呼參數
 */
public interface LoaderCallback<T> {
	/**
	 * 取回值後回呼的方法
	 */
	public void onSuccess(T callback);
}
