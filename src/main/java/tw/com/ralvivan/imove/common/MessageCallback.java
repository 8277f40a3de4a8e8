/*
 * Callback interface with one no-argument onSuccess that carries no result value.
 */
package tw.com.ralvivan.imove.common;

public interface MessageCallback {
	public void onSuccess();
}
