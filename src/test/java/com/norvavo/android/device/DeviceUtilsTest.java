/*
 * Checks DeviceUtils' device ids, emulator detection and API level test against Robolectric's
 * shadows of telephony, settings, system properties and Build. Each test changes the shadow state
 * step by step and asserts what DeviceUtils returns after each change.
 */
package com.norvavo.android.device;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowTelephonyManager telephony =
			shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

	@Test
	public void theFirstIdIsPersistedAndSharedByBothPersistedIds() {
		telephony.setDeviceId("356938035643809");
		assertEquals("356938035643809", DeviceUtils.getDeviceId(context));

		telephony.setDeviceId("490154203237518");
		// A later telephony id does not change getDeviceId, which keeps the first id it returned.
		// getDeviceIdMD5d shows that same first id behind an A prefix, while getInternalDeviceId
		// follows the current telephony id.
		assertEquals("356938035643809", DeviceUtils.getDeviceId(context));
		assertEquals("A356938035643809", DeviceUtils.getDeviceIdMD5d(context));
		assertEquals("490154203237518", DeviceUtils.getInternalDeviceId(context));
	}

	@Test
	public void md5dIdIsTheDigestOfTheTelephonyIdOrAPersistedRandomOne() {
		telephony.setDeviceId("356938035643809");
		// With a fresh store, the value is A followed by 32 hex characters.
		assertEquals("Aaf2d48f2495881aed1737bb21017f9b6", DeviceUtils.getDeviceIdMD5d(context));

		// Clearing the ApplauseDeviceID preferences removes the persisted id, so the next call
		// must produce a new one.
		context.getSharedPreferences("ApplauseDeviceID", Context.MODE_PRIVATE).edit().clear().commit();
		telephony.setDeviceId(null);
		final String random = DeviceUtils.getDeviceIdMD5d(context);
		// With no telephony id, the result is more than the bare prefix, and a second call returns
		// the same value, so the random one is persisted.
		assertNotEquals("A", random);
		assertEquals(random, DeviceUtils.getDeviceIdMD5d(context));
	}

	@Test
	public void idsFallBackToTheAndroidIdThenARandomOne() {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", DeviceUtils.getInternalDeviceId(context));
		// No telephony id, as on a Wi-Fi tablet.
		assertEquals("9774d56d682e549c", DeviceUtils.getDeviceId(context));

		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		context.getSharedPreferences("ApplauseDeviceID", Context.MODE_PRIVATE).edit().clear().commit();
		// With no ANDROID_ID, an empty store and no phone-state permission, getDeviceId still
		// returns the same value on two calls.
		telephony.setReadPhoneStatePermission(false);
		final String random = DeviceUtils.getDeviceId(context);
		assertEquals(random, DeviceUtils.getDeviceId(context));
		telephony.setReadPhoneStatePermission(true);
		// With the permission back but still no telephony id or ANDROID_ID, getInternalDeviceId
		// gives a new value on each call, unlike getDeviceId.
		assertNotEquals(DeviceUtils.getInternalDeviceId(context), DeviceUtils.getInternalDeviceId(context));
	}

	@Test
	public void emulatorIsToldByTheBuildTheQemuPropertyOrTheOperatorName() {
		// Robolectric's default Build, properties and operator name are not taken for an emulator.
		assertFalse(DeviceUtils.isEmulator(context));

		ShadowSystemProperties.override("ro.kernel.qemu", "yes");
		// Only a qemu value of exactly 1 counts; yes does not. Setting it back to 0 keeps it from
		// hiding the checks below.
		assertFalse(DeviceUtils.isEmulator(context));
		ShadowSystemProperties.override("ro.kernel.qemu", "1");
		assertTrue(DeviceUtils.isEmulator(context));
		ShadowSystemProperties.override("ro.kernel.qemu", "0");

		telephony.setNetworkOperatorName("android");
		// The operator name check is case-sensitive: only Android matches.
		assertFalse(DeviceUtils.isEmulator(context));
		telephony.setNetworkOperatorName("Android");
		assertTrue(DeviceUtils.isEmulator(context));
		// Resetting the operator name leaves the product as the only remaining emulator sign.
		telephony.setNetworkOperatorName("T-Mobile");

		// A product of sdk alone is enough.
		ShadowBuild.setProduct("sdk");
		assertTrue(DeviceUtils.isEmulator(context));
	}

	@Test
	public void apiLevelIsComparedWithTheDevices() {
		// Expects the run at SDK level 35: the device's own level passes and the next level up
		// fails.
		assertTrue(DeviceUtils.supportsApiVersion(35));
		assertFalse(DeviceUtils.supportsApiVersion(36));
	}
}
