/*
 * Keeps one Serializable object in a named file under the app's files folder. write replaces the
 * whole file and read deserializes it. I/O errors are logged and swallowed: a failed write goes
 * unnoticed by the caller, and a failed read returns null like a missing file.
 */
package com.norvavo.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores one Serializable object in a file of the app's files folder, so that every process of
 * the app reads the same object.
 */
public class InterprocessPreferences {

	private static final String TAG = InterprocessPreferences.class.getSimpleName();

	private final File file;

	public InterprocessPreferences(Context context, String name) {
		file = new File(context.getFilesDir(), name);
	}

	public void write(Object object) {
		// Opening the FileOutputStream truncates the file first, so a write that fails midway can
		// leave a partial object, which read then returns as null.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		} catch (IOException e) {
			LibLog.d(TAG, "Can't write " + file + ": " + e);
		}
	}

	/**
	 * @return The stored object, or null when none was written or it can't be read.
	 */
	public Object read() throws ClassNotFoundException {
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// A ClassNotFoundException passes to the caller, unlike I/O errors.
			return in.readObject();
		} catch (IOException e) {
			LibLog.d(TAG, "Can't read " + file + ": " + e);
			return null;
		}
	}
}
