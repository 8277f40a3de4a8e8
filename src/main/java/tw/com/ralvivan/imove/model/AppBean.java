/*
 * Holds a package name, exposed by a getter with no matching setter.
 */
package tw.com.ralvivan.imove.model;

public class AppBean {
	private String packageName;

	public String getPackageName() {
		return packageName;
	}
}
