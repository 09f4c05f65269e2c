package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;
import com.alnetra.visionplus2.VisionPlusActivity;

/**
 * 位置情報取得クラス
 */
public class LocationService
{
	private LocationManager locationManager;
	private LocationListener locationListener;
	private int mode;
	private Location lastLocation;

	public LocationService(Context context)
	{
		lastLocation = null;
		mode = 0;
		// Paired with EventBus.getDefault().unregister(this) in unregister(); each instance should be unregistered once it
		// is no longer used.
		EventBus.getDefault().register(this);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		locationListener = new LocationListener()
		{
			public void onLocationChanged(final Location location)
			{
				updateLocation(location);
			}

			public void onProviderDisabled(String provider)
			{

			}

			public void onProviderEnabled(String provider)
			{

			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{

			}
		};
	}

	public void unregister()
	{
		// Only undoes the constructor's EventBus.getDefault().register(this). Listener updates stay active until
		// stopUpdates() is called.
		EventBus.getDefault().unregister(this);
	}

	private void updateLocation(Location location)
	{
		if (isBetterLocation(location))
		{
			lastLocation = location;
			EventBus.getDefault().post(location);
		}
	}

	/**
	 * Any gpsProvider value other than 1, 2 or 3 leaves mode at 0 and returns false.
	 */
	public boolean start(VisionPlusActivity.FlightMode type)
	{
		// Stops the previous source first, so the same listener is never registered twice.
		if (mode != 0)
			stopUpdates();

		boolean success = false;

		switch (VisionPlusActivity.settings.gpsProvider)
		{
			case 1:
				//No position information
				mode = 1;
				success = true;
				break;

			case 2:
				{
					//location manager (uses Android locations/GPS)
					long interval = 0L;
					// Other flight modes keep an interval of 0, which asks for updates as often as
					// the provider delivers them.
					switch (type)
					{
						case GS:
						case POI:
						case FPV:
							interval = 500L;
							break;
					}

					// Network and GPS share one listener. isBetterLocation() then decides between
					// their fixes.
					if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0f, locationListener);
					if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, locationListener);
					// Set to 2 even when neither provider exists.
					mode = 2;
					success = true;
				}
				break;

			case 3:
				mode = 3;
				success = true;
				break;
		}

		// Cleared so the first fix from the new source is accepted whatever its accuracy.
		lastLocation = null;
		return  success;
	}

	public void stopUpdates()
	{
		switch (mode)
		{
			case 1:
			case 3:
				//No position information or event bus
				break;

			case 2:
				locationManager.removeUpdates(locationListener);
				break;

			default:
				Log.d("LocationService", "tried to remove location updates but no providers were being used");
				break;
		}

		mode = 0;
	}

	private static final int TEN_SECONDS = 10000;

	// Determines whether one Location reading is better than the current Location fix
	// {@param location  The new Location that you want to evaluate}
	// The new one is compared against the last accepted location
	protected boolean isBetterLocation(Location location)
	{
		if (lastLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - lastLocation.getTime();
		// Example: a fix 12000 ms newer is accepted even when it is far less accurate.
		boolean isSignificantlyNewer = timeDelta > TEN_SECONDS;
		boolean isSignificantlyOlder = timeDelta < -TEN_SECONDS;
		boolean isNewer = timeDelta > 0;

		// If it's been more than ten seconds since the current location, use the new location
		if (isSignificantlyNewer)
		{
			return true;
			// If the new location is more than ten seconds older, it must be worse
		}
		else if (isSignificantlyOlder)
		{
			return false;
		}

		// Check whether the new location fix is more or less accurate
		float accuracyDelta = location.getAccuracy() - lastLocation.getAccuracy();
		boolean isMoreAccurate = accuracyDelta < 0;
		// Accuracy is a radius in metres, so larger is worse. New 25 m against old 10 m gives 15,
		// which counts as significantly less accurate.
		boolean isSignificantlyLessAccurate = accuracyDelta > 10;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), lastLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		return isMoreAccurate
			|| isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
	}

	// Checks whether two providers are the same
	private boolean isSameProvider(String provider1, String provider2)
	{
		if (provider1 == null)
			return provider2 == null;

		return provider1.equals(provider2);
	}

	public void onEventBackgroundThread(LocationEvent event)
	{
		// Bus events feed locations only in mode 3; in other modes they are dropped.
		if (mode == 3)
			updateLocation(event.getLocation());
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class LocationEvent
	{
		private Location location;

		public LocationEvent(Location l)
		{
			location = l;
		}

		public Location getLocation()
		{
			return location;
		}
	}
}
