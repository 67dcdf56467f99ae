package com.norvavo.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norvavo.android.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * This class contains various convenience methods for fetching information
 * about the device the application is running on.
 */
public final class DeviceUtils {

	/**
     * Prevent instantiation of this class.
     */
    private DeviceUtils() {
        // No-op, just to prevent instantiation
    }

    /**
     * Convenience method for fetching a device identifier. The telephony device id
     * is preferred, then the Android id; if neither is available a random string
     * is returned, which differs between calls.
     * <p>
     * @param context The current context.
     * @return A device identifier.
     * @throws IllegalArgumentException if <code>context</code> is null.
     */
    public static String getInternalDeviceId(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        final TelephonyManager teleMgr = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);
        final String devId = teleMgr.getDeviceId();
        if (devId != null) {
            return devId;
        }
        final String androidId = Settings.Secure.getString(
            context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            return androidId;
        }
        return Strings.randomString();
    }
    
    /**
     * Returns a cached id prefixed with "A": the MD5 hex of the telephony device id, or a random
     * string if that fails. It shares the "ApplauseDeviceID" file and "deviceID" key with
     * getDeviceId, so whichever method runs first on a device decides the stored value the other
     * one returns.
     */
    public static String getDeviceIdMD5d(final Context context) {
		String deviceId = null;
    	SharedPreferences sharedPreferences = context.getSharedPreferences("ApplauseDeviceID", Context.MODE_PRIVATE);
        // Once stored, the id is reused on every later call, across launches.
        if (sharedPreferences.contains("deviceID")) {
            deviceId = sharedPreferences.getString("deviceID", null);
        } else {
        	try {
				final TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				final String id = teleMgr.getDeviceId();
	
				// A null device id throws here and lands in the catch below, giving a random id.
				byte[] plainText = id.getBytes("UTF8");
				
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(plainText);
	
				byte[] mdbytes = messageDigest.digest();
	 
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < mdbytes.length; i++) {
				  // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded
				  // pair. For example, byte 0x0A gives "10a", then "0a". The 16 MD5 bytes give 32
				  // characters.
				  sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
				}
	 
				deviceId = sb.toString();
        	}
        	catch (Exception e) {
        		// Any failure yields a random id, which is then persisted so it stays the same on
        		// later calls.
        		deviceId = Strings.randomString();
        	}
        	SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("deviceID", deviceId);
            edit.commit();
        }
        // The prefix is added on each read and never stored: 32 hex characters are returned as 33.
        return "A" + deviceId;
    }

    /**
     * Returns the persisted id, creating it on the first call from the telephony device id. The
     * Android id, then a random string, are used when reading the device id throws or gives none.
     */
    public static String getDeviceId(final Context context) {
    	if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
    	String deviceId = null;
    	SharedPreferences sharedPreferences = context.getSharedPreferences("ApplauseDeviceID", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("deviceID")) {
            deviceId = sharedPreferences.getString("deviceID", null);
        } else {
        	
	    	try {
				final TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = teleMgr.getDeviceId();
				// A device without telephony gives a null id, which lands in the catch below too.
				if (deviceId == null) {
					throw new IllegalStateException("No telephony device id");
				}
	        	
        	} catch (Exception e) {
		        final String androidId = Settings.Secure.getString(
		            context.getContentResolver(), Settings.Secure.ANDROID_ID);
		        if (androidId != null) {
		            deviceId = androidId;
		        } else {
		        	deviceId = Strings.randomString();
		        }
			}
            // commit writes synchronously, so the id is on disk before this method returns.
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("deviceID", deviceId);
            edit.commit();
        }
        
        return deviceId;
    }
    
    /**
     * Fetches the value for a system property, which is defined by the <code>propertyName</code>
     * parameter. This is achieved through reflection, as the class 
     * <code>android.os.SystemProperties</code> is not part of the public Android SDK,
     * but is still available in the internal API.
     * 
     * @param context Current context
     * @param propertyName The property name, e.g. <code>ro.kernel.qemu</code>.
     * @return The value that was fetched, or <code>null</code> if not found for some reason,
     * or if some unexpected exception was thrown. This implies that whenever <code>null</code>
     * is returned, the search was not successful.
     * @throws IllegalArgumentException If the context is null.
     */
    public static String getSystemProperty(final Context context, final String propertyName) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        try {
            final ClassLoader cl = context.getClassLoader();
            final Class<?> propClass = cl.loadClass("android.os.SystemProperties");
            final Class<?>[] paramTypes = new Class<?>[] {String.class};
            final Method getPropMethod = propClass.getMethod("get", paramTypes);
            
            // get is static, so the receiver passed to invoke is ignored.
            return (String) getPropMethod.invoke(propClass, propertyName);
        } catch (final SecurityException ignored) {
            // Ignored, null is returned below
        } catch (final IllegalArgumentException ignored) {
            // Ignored, null is returned below
        } catch (final ClassNotFoundException ignored) {
            // Ignored, null is returned below
        } catch (final NoSuchMethodException ignored) {
            // Ignored, null is returned below
        } catch (final IllegalAccessException ignored) {
            // Ignored, null is returned below
        } catch (final InvocationTargetException ignored) {
            // Ignored, null is returned below
        } 
        return null;
    }
    
    /**
     * Checks whether the application is run inside an emulator instead on a actual
     * physical device.
     * @param context The current context.
     * @return True if running in an emulator, false if not
     */
    public static boolean isEmulator(final Context context) {
        // Check the Build.PRODUCT indicators
        final String[] buildProducts = new String[] { "google_sdk", "sdk", "generic" };
        for (final String bp : buildProducts) {
            if (Build.PRODUCT.equals(bp)) {
                return true;
            }
        }
        
        // Check the Build.BRAND indicators
        if (Build.BRAND != null && Build.BRAND.equals("generic")) {
            return true;
        }
        
        // Check the Build.FINGERPRINT
        if (Build.FINGERPRINT.startsWith("generic")) {
            return true;
        }
        
        // The Build checks above run first, so a null context only throws when none of them
        // matched.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        
        // Check the kernel qemu property
        final String qemu = getSystemProperty(context, "ro.kernel.qemu");
        // Only the exact integer 1 counts; empty, non-numeric or other values fall through to the
        // next check.
        if (qemu != null && qemu.length() > 0) {
            try {
                final int isEmu = Integer.parseInt(qemu);
                if (isEmu == 1) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // Not a number, not treated as an emulator indicator
            }
        }
        
        // Check the network operator name
        final TelephonyManager teleMgr = (TelephonyManager)
        		context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operatorName = teleMgr.getNetworkOperatorName();
        // The operator name must equal "Android" exactly, case included.
        if (operatorName != null && operatorName.equals("Android")) {
        	return true;
        }
        
        return false;
    }
    
    
    /**
     * Tests whether the device supports the <code>minimum</code> API level.
     * @param minimum
     * @return True if supported, false if not
     */
    public static boolean supportsApiVersion(final int minimum) {
        // Build.VERSION.SDK holds the API level as a string and is parsed on each call.
        return Integer.parseInt(Build.VERSION.SDK) >= minimum;
    }
    
}
