/*
 * Stand-in for the mzip library's ZipArchive, which no registry serves: it hands the unpacking on
 * to zip4j. A missing or broken archive is skipped, so that the caller goes on with the next one.
 */
package ir.mahdi.mzip.zip;

import net.lingala.zip4j.ZipFile;

import java.io.IOException;

public class ZipArchive {

	public static void unzip(String zipFilePath, String destinationDir, String password) {
		try {
			ZipFile zipFile = new ZipFile(zipFilePath);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(password.toCharArray());
			}
			zipFile.extractAll(destinationDir);
		} catch (IOException ignored) {}
	}

}
