/*
 * Static helpers shared by the recorder code: the folder, serialization whose errors are printed
 * and swallowed, a recursive size sum, and list orders whose sort keys come from AudioDescribe
 * getters.
 */
package com.wellelor.recorder;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;

/**
 * The recordings folder, Java-serialized files, and the orders the recording list can take.
 */
public class Utils {

	/**
	 * The recordings folder on external storage, made when absent.
	 */
	public static File createRootPath() {

		File root = new File(Environment.getExternalStorageDirectory(), "保益随心录");
		if (!root.exists()) {

			root.mkdirs();
		}
		return root;
	}

	public static void writeToFile(File file, Object object) {

		ObjectOutputStream out = null;
		try {

			out = new ObjectOutputStream(new FileOutputStream(file));
			// The object and everything it references must be Serializable; otherwise writeObject
			// throws an IOException that is only printed, after FileOutputStream has already
			// truncated the file.
			out.writeObject(object);
		} catch (IOException e) {

			e.printStackTrace();
		} finally {

			close(out);
		}
	}

	/**
	 * Returns null when the file is missing, empty or not a serialized object.
	 */
	public static Object getObjectFromFile(File file) {

		ObjectInputStream in = null;
		try {

			in = new ObjectInputStream(new FileInputStream(file));
			// The caller casts the result; an InvalidClassException from an incompatible class
			// version is an IOException, so it also yields null.
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {

			e.printStackTrace();
			return null;
		} finally {

			close(in);
		}
	}

	private static void close(Closeable closeable) {

		if (closeable != null) {

			try {

				closeable.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	public static long getFolderSize(File folder) {

		long size = 0;
		// listFiles gives null for a non-directory or an I/O error, which counts as 0; for
		// example, files of 10 and 20 bytes plus a subfolder holding 5 give 35.
		File[] files = folder.listFiles();
		if (files != null) {

			for (File file : files) {

				size += file.isDirectory() ? getFolderSize(file) : file.length();
			}
		}
		return size;
	}

	/**
	 * 默认: newest first.
	 */
	public static class DefaltComparator implements Comparator<AudioDescribe> {

		@Override
		public int compare(AudioDescribe a, AudioDescribe b) {

			// Arguments are swapped, so larger create times sort first: 200 comes before 100.
			return Long.compare(b.getCreateTime(), a.getCreateTime());
		}
	}

	/**
	 * 大小: largest first.
	 */
	public static class SizeComparator implements Comparator<AudioDescribe> {

		@Override
		public int compare(AudioDescribe a, AudioDescribe b) {

			return Long.compare(b.getFileSize(), a.getFileSize());
		}
	}

	/**
	 * 时长: longest first.
	 */
	public static class DurationComparator implements Comparator<AudioDescribe> {

		@Override
		public int compare(AudioDescribe a, AudioDescribe b) {

			return Long.compare(b.getDuration(), a.getDuration());
		}
	}

	/**
	 * 名称: by name.
	 */
	public static class NameComparator implements Comparator<AudioDescribe> {

		@Override
		public int compare(AudioDescribe a, AudioDescribe b) {

			// Plain String.compareTo, so order follows UTF-16 code units, not locale collation;
			// names must not be null.
			return a.getName().compareTo(b.getName());
		}
	}
}
