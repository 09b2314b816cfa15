/*
 * Reads module content either from the APK assets or from a private app directory, and on first
 * start copies bundled ZIP archives out of assets and unpacks them there. The three public readers
 * all open their stream through inputStreamForFile, which picks the source by module path prefix,
 * and turn it into text, a list of lines or a drawable. Unpacking runs on a background task, so
 * until it is done, reads of unpacked modules fail and return null.
 */
package de.galrovel.konkordanz.commons;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class KonkordanzFileUtils {

	/**
	 * Root folder of the modules in assets and also the folder the archives unpack into, so both
	 * sources share the same module paths below it.
	 */
	private static final String PREFIX_PATH_MODULES = "BKModules";
	/**
	 * Name passed to getDir for the private directory holding the unpacked archives.
	 */
	private static final String APP_FILES_DIR_MODULES = "BKModulesUnzipped";

	/**
	 * Ends every line with a newline, so line endings come out as \n; an empty file gives an empty
	 * string, any open or read failure gives null.
	 */
	public static String stringWithContentsOfFileInAssets(Activity activity, String module, String filename, String filetype) {

		try (InputStream is = inputStreamForFile(activity, module, filename, filetype)) {

			StringBuilder buf = new StringBuilder();
			BufferedReader in =
				new BufferedReader(new InputStreamReader(is));
			String str;
			while ((str = in.readLine()) != null) {
				buf.append(str).append("\n");
			}
			return buf.toString();

		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Keeps each line as its own element without its terminator; an empty file gives an empty
	 * list, an open or read failure gives null.
	 */
	public static ArrayList<String> arrayListWithContentsOfFileInAssets(Activity activity, String module, String filename, String filetype) {

		try (InputStream is = inputStreamForFile(activity, module, filename, filetype)) {
			ArrayList<String> retVal = new ArrayList<>();
			BufferedReader in =
				new BufferedReader(new InputStreamReader(is));
			String str;
			while ((str = in.readLine()) != null) {
				retVal.add(str);
			}
			return retVal;

		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Null on an open or close failure; Drawable.createFromStream may also return null for data it
	 * can't decode.
	 */
	public static Drawable drawableWithContentsOfFileInAssets(Activity activity, String module, String filename, String filetype) {

		try {
			InputStream is = inputStreamForFile(activity, module, filename, filetype);
			Drawable drawable = Drawable.createFromStream(is, null);
			is.close();
			return drawable;
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Modules under BKModules/Leitgedanken or BKModules/UnsereFamilie come from the unpacked copy,
	 * all others from assets. Example: module BKModules/Leitgedanken, filename 20210101, filetype
	 * html opens BKModules/Leitgedanken/20210101.html below the private directory. The caller must
	 * close the stream.
	 */
	private static InputStream inputStreamForFile(Activity activity, String module, String filename, String filetype) throws IOException {

		InputStream is;
		if (module.startsWith(PREFIX_PATH_MODULES + "/Leitgedanken") ||
			module.startsWith(PREFIX_PATH_MODULES + "/UnsereFamilie")) {
			File directory = activity.getDir(APP_FILES_DIR_MODULES, Context.MODE_PRIVATE);
			File moduleFile = new File(directory + "/" + module, filename + "." + filetype);
			is = new FileInputStream(moduleFile);
		} else {
			AssetManager assetManager = activity.getAssets();
			is = assetManager.open(module + "/" + filename + "." + filetype);
		}
		return is;
	}

	/**
	 * Only starts the task and returns at once, so the files may not exist yet when this returns;
	 * archives whose marker file exists are skipped on later starts.
	 */
	public static void copyAndUnzipLeitgedankenAndUnsereFamilieDataFromAssetsToFilesDirAtFirstStartOfApp(Activity activity) {

		new CopyAndUnzipAsyncTask().execute(activity);

	}

	private static class CopyAndUnzipAsyncTask extends AsyncTask<Activity, Void, Void> {

		@Override
		protected Void doInBackground(Activity... activities) {

			// Each archive is handled on its own, so a failed copy of one doesn't stop the rest;
			// this order sets which modules are ready first.
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken000_2021", "Lists/GEN_2021Sonder_ids.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie000_2021", "Lists/GEN_202101_ids.txt");
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken2021", "Artifacts/20210101.html");
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken2020", "Artifacts/20200101.html");
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken2019", "Artifacts/20190101.html");
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken20152018", "Artifacts/20180101.html");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2021", "Artifacts/2021_24_51_19339.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2020", "Artifacts/2020_24_51_18754.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2019", "Artifacts/2019_24_51_18131.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2018", "Artifacts/2018_24_51_17504.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2017", "Artifacts/2017_24_51_16854.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2016", "Artifacts/2016_24_51_16215.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2015", "Artifacts/2015_24_51_15551.txt");
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken20102014", "Artifacts/20140101.html");
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken20052009", "Artifacts/20090101.html");
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken20002004", "Artifacts/20040101.html");
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken19951999", "Artifacts/19990101.html");
			copyAndUnzipForModule(activities[0], "Leitgedanken", "Leitgedanken19891994", "Artifacts/19940101.html");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2014", "Artifacts/2014_24_45_14896.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2013", "Artifacts/2013_24_45_14386.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2012", "Artifacts/2012_24_43_13857.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2011", "Artifacts/2011_24_42_13253.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2010", "Artifacts/2010_24_43_12658.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2009", "Artifacts/2009_24_42_11995.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2008", "Artifacts/2008_24_43_11242.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2007", "Artifacts/2007_24_43_10322.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2006", "Artifacts/2006_24_43_09374.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2005", "Artifacts/2005_24_43_08477.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2004", "Artifacts/2004_24_43_07733.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2003", "Artifacts/2003_24_43_06915.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2002", "Artifacts/2002_24_43_06058.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2001", "Artifacts/2001_24_41_05177.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie2000", "Artifacts/2000_24_42_04522.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie1999", "Artifacts/1999_24_42_03880.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie1998", "Artifacts/1998_24_42_03253.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie1997", "Artifacts/1997_24_52_02578.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie1996", "Artifacts/1996_24_50_01725.txt");
			copyAndUnzipForModule(activities[0], "UnsereFamilie", "UnsereFamilie1995", "Artifacts/1995_24_51_00907.txt");

			return null;

		}

		/**
		 * Example: module Leitgedanken, name Leitgedanken2021 copies
		 * BKModules/LeitgedankenZIP/Leitgedanken2021.zip to the cache and unpacks it into
		 * BKModules of the private directory.
		 */
		private void copyAndUnzipForModule(Activity activity, String module, String name, String filenameToCheckForExistence) {

			String copyFrom = PREFIX_PATH_MODULES + "/" + module + "ZIP/" + name + ".zip";
			File outFile = new File(activity.getCacheDir(), name + ".zip");

			File directory = activity.getDir(APP_FILES_DIR_MODULES, Context.MODE_PRIVATE);
			// The marker lies under BKModules/<module>, so the archive must hold its entries in a
			// <module> folder at its top for this check to find them after unpacking; otherwise
			// the archive is copied and unpacked again on each start.
			File file = new File(directory + "/" + PREFIX_PATH_MODULES + "/" + module, filenameToCheckForExistence);
			if (!file.exists()) {
				try (InputStream is = activity.getAssets().open(copyFrom); FileOutputStream fos = new FileOutputStream(outFile)) {
					copyFile(is, fos);
					fos.flush();
				} catch (IOException e) {
					// Without a whole copy there is nothing to unpack; the next start tries again.
					return;
				}

				ZipArchive.unzip(outFile.toString(), directory.toString() + "/" + PREFIX_PATH_MODULES, "");
			}

		}

		/**
		 * Copies in 1 KB chunks until read returns -1, writing only the bytes read each time;
		 * neither stream is closed here.
		 */
		private void copyFile(InputStream in, OutputStream out) throws IOException {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}

	}

}
