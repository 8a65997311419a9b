package com.unity3d.player;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

class Sensors implements SensorEventListener
					   , LocationListener
{
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	private static final int LocationService_Stopped = 0;
	private static final int LocationService_Initializing = 1;
	private static final int LocationService_Running = 2;
	private static final int LocationService_Failed = 3;

	private float mSensorX;
	private float mSensorY;
	private float mSensorZ;
	private long mSensorTimestamp;

    private float mGyroX;
    private float mGyroY;
    private float mGyroZ;	
    private long mGyroTimestamp;	

    private float mGravityX;
    private float mGravityY;
    private float mGravityZ;
    private long mGravityTimestamp;	
		
    private float mLinearAccX;
    private float mLinearAccY;
    private float mLinearAccZ;
    private long mLinearAccTimestamp;	
		
    private float mAttitudeI;
    private float mAttitudeJ;
    private float mAttitudeK;
    private float mAttitudeR;
    private long mAttitudeTimestamp;	
	
	private final UnityPlayer mPlayer;
	private final Context mContext;
	private final WindowManager mWindowMgr;

	protected Sensors(Context context, UnityPlayer player)
	{
		mContext = context;
		mPlayer = player;
		mWindowMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
	}

	// --- Locations Services BEGIN ---

	private Location mLocationCurrent;

	private float mLocationDistance = 0;
	private boolean mLocationListenerRegistered = false;
	private int mLocationAccuracy = 0;
	private boolean mLocationService_StartOnResume = false;
	private int mLocationService_Status = LocationService_Stopped;

	// Returns true if any location provider is enabled
	public boolean isLocationServiceEnabledByUser()
	{
		LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		// An empty Criteria matches any provider; true limits the list to enabled ones.
		List<String> providers = lm.getProviders(new Criteria(), true);
		return !providers.isEmpty();
	}

	public void setDistanceFilter(float distance)
	{
		mLocationDistance = distance;
	}

	public void setDesiredAccuracy(float accuracy)
	{
		// Below 500 gives fine and anything else gives coarse. Only coarse makes startUpdatingLocation
		// prefer a coarse provider.
		if (accuracy < 100)
			mLocationAccuracy = Criteria.ACCURACY_FINE;
		else if (accuracy < 500)
			mLocationAccuracy = Criteria.ACCURACY_FINE;
		else
			mLocationAccuracy = Criteria.ACCURACY_COARSE;
	}

	public void startUpdatingLocation()
	{
		// An explicit start clears the pending restart, so a later resume does not start a second
		// time.
		mLocationService_StartOnResume = false;

		// This guards against registering this listener twice.
		if (mLocationListenerRegistered){
			Log.Log(android.util.Log.WARN, "Location_StartUpdatingLocation already started!");
		}
		else{
			// We can easily check here if the user has any providers enabled
			if(	!isLocationServiceEnabledByUser() ){
				setLocationStatus(LocationService_Failed);
			}
			else{

				LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

				// The status stays Initializing until the first onLocationChanged sets Running.
				setLocationStatus(LocationService_Initializing);

				List<String> providers = lm.getProviders(true);

				if (providers.isEmpty())
					setLocationStatus(LocationService_Failed);
				else {
					LocationProvider coarseProvider = null;
					if (mLocationAccuracy == Criteria.ACCURACY_COARSE) {
						// Search for a coarse accuracy provider
						for (String provider : providers) {
							LocationProvider lp = lm.getProvider(provider);
							if (lp.getAccuracy() == Criteria.ACCURACY_COARSE) {
								coarseProvider = lp;
								break;
							}
						}
					}

					// When a coarse provider exists, fine providers are skipped and every other
					// enabled provider is registered. Each provider's last known fix is offered
					// first, and updateLocation ignores a null one.
					for (String provider : providers) {
						if (coarseProvider != null) {
							// Skip any fine accuracy providers
							if (lm.getProvider(provider).getAccuracy() == Criteria.ACCURACY_FINE)
								continue;
						}
						Location l = lm.getLastKnownLocation(provider);
						updateLocation(l);
						// minTime 0 means updates are limited only by the distance filter.
						// Callbacks arrive on the main looper.
						lm.requestLocationUpdates(provider, 0, mLocationDistance, this, mContext.getMainLooper());
						mLocationListenerRegistered = true;
					}
				}
			}
		}
	}

	public void stopUpdatingLocation()
	{
		LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);

		mLocationListenerRegistered = false;
		// Clearing the fix lets the next start accept any first location.
		mLocationCurrent = null;
		setLocationStatus(LocationService_Stopped);
	}

	public void pauseLocationListener()
	{
		// Only an active service is remembered for restart; Stopped and Failed are left as they
		// are.
		if (mLocationService_Status == LocationService_Initializing || mLocationService_Status == LocationService_Running)
		{
			mLocationService_StartOnResume = true; // restart the location updates in resumeLocationListener()
			stopUpdatingLocation();
		}
	}

	public void resumeLocationListener()
	{
			if (mLocationService_StartOnResume)
			{
				startUpdatingLocation();
			}
	}

	//
	// SensorEventListener
	//

	@Override	
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	private float[] mGravs = new float[3];
	private float[] mGeoMags = new float[3];
	private double mCompassTimestamp;

	// scaling factor to ensure ios and android APIs output
	// sensor data in identical units (1 / 9.80665).
	private static final float INV_UNITY_ONE_G = 0.10197162f;	
	
	/**
	 * Four rows of four, one per row index: sign for x, sign for y, the event.values index copied
	 * into x, the index copied into y. Row 3 gives x = values[1] and y = -values[0]; z is never
	 * remapped.
	 */
	private static final int[] mCanonicalToWorld = new int[] {
		 1,  1, 0, 1,
		-1,  1, 1, 0,
		-1, -1, 0, 1,
		 1, -1, 1, 0
	};

	@Override	
	public void onSensorChanged(SensorEvent event)
	{
		int rotationIndex = mWindowMgr.getDefaultDisplay().getOrientation();
		// Map the display rotation to a row of mCanonicalToWorld; "& 3" wraps the result into
		// 0..3, so ROTATION_0 (0) gives row 3 and ROTATION_90 (1) gives row 0.
		int iosRotationIndex = (rotationIndex - 1) & 3;
		
		float x_mul = mCanonicalToWorld[4 * iosRotationIndex + 0];
		float y_mul = mCanonicalToWorld[4 * iosRotationIndex + 1];
		int x_index = mCanonicalToWorld[4 * iosRotationIndex + 2];
		int y_index = mCanonicalToWorld[4 * iosRotationIndex + 3];
		
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
				// Copy the values so later events cannot change the stored reading.
				mGravs = event.values.clone();
				reportAccelerometer(event);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				mGeoMags = event.values.clone();
				// This is wall-clock seconds, unlike the event.timestamp values stored by the
				// other sensors.
				mCompassTimestamp = System.currentTimeMillis()/1000.0;

				// compute the composite rotation matrix
				if (SensorManager.getRotationMatrix(mSensorRotation, null, mGravs, mGeoMags))
				{
					// extract the orientation of the device
					SensorManager.getOrientation(mSensorRotation, mSensorOrientation);
										
					// switch from radians to degrees
					float azimuth =	(float)Math.toDegrees(mSensorOrientation[0]);

					// adjust orientation for device rotation relative
					// to device natural orientation.
					switch (rotationIndex)
					{
						case Surface.ROTATION_0:
							break;

						case Surface.ROTATION_90:
							azimuth += 90.0f;				
							break;

						case Surface.ROTATION_180:
							azimuth += 180.0f;					
							break;

						case Surface.ROTATION_270:
							azimuth += 270.0f;
							break;		
					}					
									
					// make sure azimuth is in range
					while (azimuth >= 360.0f)
							azimuth -= 360.0f;

					if (azimuth < 0.0f)
							azimuth += 360.0f;
											
					// save magnetic north relative to device's rotation angle
					mCompassXYZ_North_TrueNorth[0] = mGeoMags[0];
					mCompassXYZ_North_TrueNorth[1] = mGeoMags[1];
					mCompassXYZ_North_TrueNorth[2] = mGeoMags[2];
					mCompassXYZ_North_TrueNorth[3] = azimuth;
					
					// If we have a fairly recent location
					// then use it to compute the true north angle.
					if (mLocationCurrent != null && (System.currentTimeMillis()-mLocationCurrent.getTime()) < TWO_MINUTES * 10) {
						// calculate true north relative to magnetic north.
						GeomagneticField f = new GeomagneticField((float)mLocationCurrent.getLatitude(),(float)mLocationCurrent.getLongitude(), (float)mLocationCurrent.getAltitude(), mLocationCurrent.getTime());										
						azimuth += f.getDeclination();						
					}
					
					// and ensure true north angle is in range
					while (azimuth >= 360.0f)
							azimuth -= 360.0f;

					if (azimuth < 0.0f)
							azimuth += 360.0f;									

					// save modified true north relative to device's rotation angle
					mCompassXYZ_North_TrueNorth[4] = azimuth;
					
					// queue up a call to pass this data to native only if we
					// are able to compute both the magnetic north and true north
					// relative to the device's default orientation.	
					mPlayer.queueEvent(mNativeCompassRunnable);							
				}
				break;
				
			case Sensor.TYPE_GYROSCOPE:
				mGyroX = event.values[x_index] * x_mul;
				mGyroY = event.values[y_index] * y_mul;
				mGyroZ = event.values[2];			
				mGyroTimestamp = event.timestamp;
				mPlayer.queueEvent(mNativeGyroRunnable);		
				break;

			case Sensor.TYPE_GRAVITY:
				mGravityX = -INV_UNITY_ONE_G * x_mul * event.values[x_index];
				mGravityY = -INV_UNITY_ONE_G * y_mul * event.values[y_index];
				mGravityZ = -INV_UNITY_ONE_G * event.values[2];
				mGravityTimestamp = event.timestamp;		
				mPlayer.queueEvent(mNativeGravityRunnable);		
				break;

			case Sensor.TYPE_LINEAR_ACCELERATION:	
				mLinearAccX = -INV_UNITY_ONE_G * x_mul * event.values[x_index];
				mLinearAccY = -INV_UNITY_ONE_G * y_mul * event.values[y_index];
				mLinearAccZ = -INV_UNITY_ONE_G * event.values[2];
				mLinearAccTimestamp = event.timestamp;				
				mPlayer.queueEvent(mNativeLinearAccRunnable);		
				break;

		case Sensor.TYPE_ROTATION_VECTOR:
				mAttitudeI = event.values[0];
				mAttitudeJ = event.values[1];
				mAttitudeK = event.values[2];				
				if (event.values.length == 4)
					mAttitudeR = event.values[3];
				else
				{
					// A unit rotation quaternion has w = sqrt(1 - (i² + j² + k²)). For example, i
					// = j = k = 0.5 gives a sum of 0.75 and w = 0.5. A sum of 1 or more gives 0
					// instead of taking the root of a negative number.
					float sumOfSquares = mAttitudeI * mAttitudeI + mAttitudeJ * mAttitudeJ + mAttitudeK * mAttitudeK;
					mAttitudeR = sumOfSquares < 1.0f ? (float)Math.sqrt(1.0f - sumOfSquares) : 0.0f;
				}
				mAttitudeTimestamp = event.timestamp;
				mPlayer.queueEvent(mNativeAttitudeRunnable);
				break;
		}
	}

	/**
	 * Each runnable reads the fields when it runs, not when it is queued. Several queued runs may
	 * therefore pass the same, latest values.
	 */
	private Runnable mNativeSensorRunnable = new Runnable()
	{
		public void run()
		{
			mPlayer.nativeSensor(mSensorX, mSensorY, mSensorZ, mSensorTimestamp);
		}
	};
	
	private Runnable mNativeGyroRunnable = new Runnable()
	{
		public void run()
		{
			mPlayer.nativeGyro(mGyroX, mGyroY, mGyroZ, mGyroTimestamp);
		}
	};	
 
 	private Runnable mNativeGravityRunnable = new Runnable()
	{
		public void run()
		{
			mPlayer.nativeGravity(mGravityX, mGravityY, mGravityZ, mGravityTimestamp);
		}
	};
 	
 	private Runnable mNativeLinearAccRunnable = new Runnable()
	{
		public void run()
		{
			mPlayer.nativeLinearAcc(mLinearAccX, mLinearAccY, mLinearAccZ, mLinearAccTimestamp);
		}
	};
	
	private Runnable mNativeAttitudeRunnable = new Runnable()
	{
		public void run()
		{
			mPlayer.nativeAttitude(mAttitudeR, mAttitudeI, mAttitudeJ, mAttitudeK, mAttitudeTimestamp);
		}
	};

			
	/**
	 * Slots 0-2 hold the raw field, slot 3 the magnetic azimuth and slot 4 the true-north azimuth,
	 * all in degrees.
	 */
	private float[] mCompassXYZ_North_TrueNorth = new float[5];

	private Runnable mNativeCompassRunnable = new Runnable()
	{
	public void run()
		{
			mPlayer.nativeCompass(mCompassXYZ_North_TrueNorth[0], mCompassXYZ_North_TrueNorth[1], mCompassXYZ_North_TrueNorth[2], mCompassXYZ_North_TrueNorth[3], mCompassXYZ_North_TrueNorth[4], mCompassTimestamp);
		}
	};	

	private float[] mSensorRotation = new float[9];
	private float[] mSensorOrientation = new float[3];

	private Runnable mNativeDeviceOrientationRunnable = new Runnable()
	{
		public void run()
		{
			mPlayer.nativeDeviceOrientation(mDiscreteOrientation);
		}
	};

	// Invoked by onSensorChanged(), computes discrete device orientation, queues an event
	// to pass it to native. Also queues the acceleration data for native.
	private void reportAccelerometer(SensorEvent event)
	{
		int rotationIndex = mWindowMgr.getDefaultDisplay().getOrientation();
		int iosRotationIndex = (rotationIndex - 1) & 3;
		
		float x_mul = mCanonicalToWorld[4 * iosRotationIndex + 0];
		float y_mul = mCanonicalToWorld[4 * iosRotationIndex + 1];
		int x_index = mCanonicalToWorld[4 * iosRotationIndex + 2];
		int y_index = mCanonicalToWorld[4 * iosRotationIndex + 3];

		mSensorX = -INV_UNITY_ONE_G * x_mul * event.values[x_index];
		mSensorY = -INV_UNITY_ONE_G * y_mul * event.values[y_index];
		mSensorZ = -INV_UNITY_ONE_G * event.values[2];
		mSensorTimestamp = event.timestamp;
		mPlayer.queueEvent(mNativeSensorRunnable);

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// An all-zero reading makes this infinite, so x, y and z become NaN. Every comparison
		// below then fails and orientation stays 0.
		float oolen = 1/(float)Math.sqrt(x*x + y*y + z*z);
		x *= oolen;
		y *= oolen;
		z *= oolen;

		int currentOrientation = mPlayer.getOrientation();

		// Map the requested screen orientation to a rotation index
		int orientationIndex = 0;
		if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			orientationIndex = 0;
		else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			orientationIndex = 1;
		else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
			orientationIndex = 2;
		else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
			orientationIndex = 3;

		// For example, rotationIndex 0 with a landscape request (1) gives 3. A difference of 2
		// leaves x and y unchanged.
		int diffOffset = (rotationIndex - orientationIndex) & 3;
		float temp;
		switch (diffOffset) {
		case 1: // 90 degrees CCW
			temp = x;
			x = -y;
			y = temp;
			break;
		case 3: // 90 degrees CW
			temp = x;
			x = y;
			y = -temp;
			break;
		}

		final double sqrt3 = Math.sqrt(3.0);

		int orientation = 0;
		float oldprob = -1.0f;

		// Determine discrete orientation by taking the largest magnitude over the axes
		if (oldprob < y) {
			oldprob = y;
			orientation = 1;
		}
		if (oldprob < -y) {
			oldprob = -y;
			orientation = 2;
		}
		if (oldprob < x) {
			oldprob = x;
			orientation = 3;
		}
		if (oldprob < -x) {
			oldprob = -x;
			orientation = 4;
		}
		if (oldprob < z) {
			oldprob = z;
			orientation = 5;
		}
		if (oldprob < -z) {
			oldprob = -z;
			orientation = 6;
		}
		// 0.5 * sqrt(3) ≈ 0.866 = cos 30°, so an axis only wins if it lies within 30° of the
		// normalized vector. Otherwise the result is 0. Ties keep the earlier axis because each
		// test is a strict "<".
		if (oldprob < 0.5*sqrt3) {
			orientation = 0;
		}
			
		mDiscreteOrientation = orientation;
		mPlayer.queueEvent(mNativeDeviceOrientationRunnable);
	}

	private int mDiscreteOrientation;
	
	//
	// LocationListener
	//

	@Override
	public void onLocationChanged(Location location)
	{
		setLocationStatus(LocationService_Running);
		updateLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// With no current fix, the next fix from any provider is accepted.
		mLocationCurrent = null;
	}


	private void updateLocation(Location location)
	{
		if (	location != null &&
				isBetterLocation(location, mLocationCurrent) )
		{
			mLocationCurrent = location;
			// Time is converted from milliseconds to seconds for native.
			mPlayer.nativeSetLocation((float)location.getLatitude(), (float)location.getLongitude(), (float)location.getAltitude(), location.getAccuracy(), location.getTime() / 1000.0);

		}
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one.
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		boolean retVal = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			retVal = true;
		}
		else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Both limits are 120,000 ms. A fix older than that is always rejected, whatever its
			// accuracy.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			if (isSignificantlyNewer) {
				retVal = true;

			}
			else if (isSignificantlyOlder) {
				// If the new location is more than two minutes older, it must be worse
				retVal = false;
			}
			else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// For example, a fix 30 s newer with accuracy 250 vs 20 (delta 230) is rejected
				// even from the same provider. A delta of 150 is accepted when the provider
				// matches.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Accuracy 0 is a special case
				isSignificantlyLessAccurate = isSignificantlyLessAccurate || (location.getAccuracy() == 0);

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					retVal = true;
				}
				else if (isNewer && !isLessAccurate) {
					retVal = true;
				}
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					retVal = true;
				}
			}
		}

		return retVal;
	}

	/** Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2)
	{
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	private void setLocationStatus(int status)
	{
		// pauseLocationListener and getLocationStatus read this Java copy, never native.
		mLocationService_Status = status; // keep the status in Java in sync with what is in native
		mPlayer.nativeSetLocationStatus(status);
	}

	public int getLocationStatus()
	{
		return mLocationService_Status;
	}

	// --- Locations Services END ---
}
