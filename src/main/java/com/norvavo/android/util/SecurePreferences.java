/*
 * Wraps a private SharedPreferences file so that strings are encrypted on put and decrypted on
 * getString, both through crypt. The AES key is the SHA-256 digest of secureKey, so the same
 * secureKey always gives the same key. With encryptKeys, names are encrypted too. Because this
 * transformation maps equal input to equal output, a name always maps to the same stored key,
 * which is what lets getString and removeValue find it.
 */
package com.norvavo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values, and key names when asked, are stored AES-encrypted as Base64
 * text under a key made from secureKey.
 */
public class SecurePreferences {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private final SharedPreferences preferences;
	private final SecretKeySpec key;
	private final boolean encryptKeys;

	public SecurePreferences(Context context, String name, String secureKey, boolean encryptKeys) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		try {
			// The 32-byte digest gives a 256-bit AES key.
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(digest, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void put(String key, String value) {
		// commit writes synchronously; its boolean result is not checked.
		preferences.edit().putString(storedKey(key), crypt(Cipher.ENCRYPT_MODE, value)).commit();
	}

	/**
	 * @return The value, or null when none is stored under key.
	 */
	public String getString(String key) {
		final String stored = preferences.getString(storedKey(key), null);
		// Decrypting with a secureKey other than the one used to write can throw
		// IllegalStateException instead of returning null.
		return stored == null ? null : crypt(Cipher.DECRYPT_MODE, stored);
	}

	public void removeValue(String key) {
		preferences.edit().remove(storedKey(key)).commit();
	}

	private String storedKey(String key) {
		return encryptKeys ? crypt(Cipher.ENCRYPT_MODE, key) : key;
	}

	private String crypt(int mode, String text) {
		try {
			// A new Cipher is made on each call, so no instance is shared between calls or
			// threads.
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			if (mode == Cipher.ENCRYPT_MODE) {
				// NO_WRAP keeps the Base64 text on one line, and decoding uses the same flag.
				return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
			}
			return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			// Every crypto failure becomes unchecked, so put and getString declare none.
			throw new IllegalStateException(e);
		}
	}
}
