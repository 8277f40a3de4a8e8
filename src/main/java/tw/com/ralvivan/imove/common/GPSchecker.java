/*
 * Reports whether the device's GPS location provider is currently enabled, as read from the system
 * LocationManager.
 */
package tw.com.ralvivan.imove.common;

import android.content.Context;
import android.location.LocationManager;

//判斷GPS有沒有開啟
public class GPSchecker {

	//判斷是否有開啟GPS功能
	public static boolean haveGPSenable(Context context)
	{
		boolean gpsEnabled = 
		((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).
		isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		return gpsEnabled;
	}
	
}
