// Stand-in for Google Maps Android API v1 (com.google.android.maps): the activity base of v1
// maps; the app only names the class.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
