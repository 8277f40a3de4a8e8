package tw.com.ralvivan.imove;

public class BuildValues {
	/** True only in debug builds: the API server domain may then be changed in the settings. */
	public static final boolean DEBUG = false;
}
