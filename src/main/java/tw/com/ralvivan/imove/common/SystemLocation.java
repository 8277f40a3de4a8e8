/*
 * Keeps one shared device position for the app as a GeoPoint in microdegrees, starting from a
 * fixed default point. The constructor seeds the current fix from the provider's last known
 * location. It then registers a SystemLocationListener on each of the network and GPS providers
 * that is enabled at that moment. Each incoming fix replaces currentLocation only when
 * isBetterLocation accepts it, and point is then recomputed, so getLocation always returns the
 * latest accepted position. The network listener unregisters itself after its first fix, and
 * removeAllListener stops whatever is still registered.
 */
package tw.com.ralvivan.imove.common;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.maps.GeoPoint;

public class SystemLocation {
		private LocationManager locationManager; 
		private String locationPrivider="";
		/**
		 * Best fix accepted so far, shared by both listeners; every new fix is compared against
		 * it.
		 */
		private Location currentLocation;
		private static SystemLocation instance = null;
		private LocationListener mGPSListener,mNetworkListener;  
		/**
		 * Time window in milliseconds that isBetterLocation uses to treat a fix as significantly
		 * newer or older.
		 */
		private static final int CHECK_INTERVAL =30 * 1000; // 30 seconds
		public static final String EVENT_LOCATION_CHANGE = null;
		/**
		 * Returned by getLocation until a last known or live fix replaces it; the coordinates are
		 * degrees times 1E6.
		 */
		private GeoPoint point = new GeoPoint(25033611,121564444);
		
		private SystemLocation(Context context){
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Must run before the null check below, because it is the only step here that can fill
			// currentLocation before any listener fires.
			getLocationPrivider();//取得目前定位提供者,若未開啟GPS，使用者選擇設定時，由此取得GPS位置
			
			if(currentLocation!=null){
				point = getGeoByLocation(currentLocation);
			}
			if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				mNetworkListener = new SystemLocationListener();
				// Asks for network updates at most every 13 s with no minimum distance, so the
				// update rate depends on time only.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 13000,0, mNetworkListener);
			}
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				// Listeners are registered only in this constructor, so a provider switched on
				// later, for example after checkGPS, gets no listener on the existing instance.
				mGPSListener = new SystemLocationListener();
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 0, mGPSListener);
			}
		}
		/**
		 * Not synchronized, and the context is used only on the first call; later calls return the
		 * same instance whatever context they pass.
		 */
		public static SystemLocation getInstance(Context context){
			if(instance==null){
				instance=new SystemLocation(context);
			}
			return instance;
		}
		public void checkGPS(Context context) {
	        LocationManager locationManager01 = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        // Only opens the system location settings screen when GPS is off; it does not wait for
	        // the user or register any listener.
	        if(!locationManager01.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	        	Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
	        	context.startActivity(callGPSSettingIntent);
	        }
	    }

		public GeoPoint getLocation(){
			return point;
		}
		
		public static GeoPoint generateGeoPoint(double lat,double lng){
			// Scales degrees to microdegrees and truncates toward zero, e.g. 25.5 becomes
			// 25500000.
			return new GeoPoint((int)(lat*1E6), (int)(lng*1E6));
		}
		
		private GeoPoint getGeoByLocation(Location location) {
			GeoPoint gp = null;
			try {
				// A null location yields a null GeoPoint, which the callers here never pass
				// because they check currentLocation first.
				if (location != null) {
					double geoLatitude = location.getLatitude()*1E6;
					double geoLongitude = location.getLongitude()*1E6;
					gp = new GeoPoint((int) geoLatitude, (int) geoLongitude);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return gp;
		}
		
		/** 取得Privider */
		public void getLocationPrivider(){
			Criteria mCriteria01 = new Criteria();
			mCriteria01.setAccuracy(Criteria.ACCURACY_FINE);
			mCriteria01.setAltitudeRequired(false);
			mCriteria01.setBearingRequired(false);
			mCriteria01.setCostAllowed(true);
			mCriteria01.setPowerRequirement(Criteria.POWER_LOW);
		 
			// Passing true limits the choice to enabled providers; if none is enabled the result
			// is null and currentLocation keeps its earlier value.
			locationPrivider = locationManager.getBestProvider(mCriteria01, true);
			if (locationPrivider != null) {
				currentLocation = locationManager.getLastKnownLocation(locationPrivider);
				// Falls back to the GPS and then the network last known fix when the chosen
				// provider has none cached.
				if(currentLocation==null)
					currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(currentLocation==null)
					currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
			}
		}
			/** Determines whether one Location reading is better than the current Location fix
		  * @param location  The new Location that you want to evaluate
		  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
		  */
		protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		        boolean isBetter = false;
		        if (currentBestLocation == null) {
		            // A new location is always better than no location
		            isBetter = true;
		        }else{
		        	
			        // Check whether the new location fix is newer or older
			        long timeDelta = location.getTime() - currentBestLocation.getTime();
			        // A gap over 30000 ms decides by time alone, e.g. a fix 45 s newer is accepted
			        // and one 45 s older is rejected, whatever its accuracy.
			        boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
			        boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
			        boolean isNewer = timeDelta > 0;
			        
			        // If it's been more than CHECK_INTERVAL since the current location, use the new location
			        if (isSignificantlyNewer) {
			            isBetter = true;
			        // If the new location is more than CHECK_INTERVAL older, it must be worse
			        } else if (isSignificantlyOlder) {
			            isBetter = false;
			        } else {
				        // Check whether the new location fix is more or less accurate
				        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				        // The accuracy difference in metres is truncated to an int, so a gap under
				        // 1 m counts as equal and neither branch below sees it as more accurate.
				        boolean isLessAccurate = accuracyDelta > 0;
				        boolean isMoreAccurate = accuracyDelta < 0;
				        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
				        
				        // Check if the old and new location are from the same provider
				        boolean isFromSameProvider = isSameProvider(location.getProvider(),
				                currentBestLocation.getProvider());
				        
				        // Determine location quality using a combination of timeliness and accuracy
				        if (isMoreAccurate) {
				            isBetter = true;
				        } else if (isNewer && !isLessAccurate) {
				            isBetter = true;
				        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
				            // Example: a newer fix with 50 m accuracy against a 20 m fix gives a
				            // delta of 30, so it is accepted only when both come from the same
				            // provider.
				            isBetter = true;
				        }
			        }
		        }
		        return isBetter;
		    }
		 
		    /** Checks whether two providers are the same */
		    private boolean isSameProvider(String provider1, String provider2) {
			        // Two null providers count as the same provider.
			        if (provider1 == null) {
			          return provider2 == null;
			        }
			        return provider1.equals(provider2);
		    }
		    
		/**
		 * Safe to call when a provider was disabled at construction, because its listener field
		 * stays null and is skipped.
		 */
		public void removeAllListener(){
			if(mGPSListener!=null)
				locationManager.removeUpdates(mGPSListener);
			if(mNetworkListener!=null)
				locationManager.removeUpdates(mNetworkListener);
		}
		private class SystemLocationListener implements LocationListener {

			public SystemLocationListener() {
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override 
			public void onLocationChanged(Location location) { 
				if(LocationManager.NETWORK_PROVIDER.equals(location.getProvider())){
					Log.v("Location", "NETWORK_PROVIDER ");
				}
				if(LocationManager.GPS_PROVIDER.equals(location.getProvider())){
					Log.v("Location", "GPS_PROVIDER ");
				}
				// The first fix is accepted without any quality check; later fixes must pass
				// isBetterLocation.
				if(currentLocation !=null){
					if (isBetterLocation(location, currentLocation)) {  
						currentLocation = location;//原本就有目前位置的話
				        Log.v("Location", "get better location ");
				        showLocation(currentLocation);
				        point = getGeoByLocation(currentLocation);
					}else{
						Log.v("Location", "not very good!");
					}
				}else{
		        	Log.v("Location", "it's first location");
					currentLocation = location;//第一次為空，直接用爛的location
					showLocation(currentLocation);
					point = getGeoByLocation(currentLocation);
				}
				// 網路定位只取一次，收到後即停止更新
				if(LocationManager.NETWORK_PROVIDER.equals(location.getProvider())){
					// Runs after the fix is evaluated, so the network listener stops after its
					// first fix even when that fix was rejected, leaving GPS updates alone.
					locationManager.removeUpdates(this);
				}
			} 
			
			private void showLocation(Location location) { 
				Log.v("Location", "location lon:" + location.getLongitude() + " lat:" +location.getLatitude()); 
			}
			
		}
}
