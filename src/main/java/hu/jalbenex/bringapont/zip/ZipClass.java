package hu.jalbenex.bringapont.zip;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs a KML document into a KMZ file and reads it back.
 */
public class ZipClass {

	/**
	 * Writes content as the only entry of a new zip file, named like the KML file.
	 *
	 * @param kmlFile the KML file the content was written to; only its name is used, unless
	 * deleteKml is set
	 * @param deleteKml also delete kmlFile once the zip is written
	 * @return the path of the zip file
	 */
	public static String zip(String content, String kmlFile, String zipFile, boolean deleteKml)
			throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// Only the KML file's base name is used, so the zip never holds directory entries.
			out.putNextEntry(new ZipEntry(new File(kmlFile).getName()));
			// The bytes are UTF-8, and unzip returns them undecoded, so readers must decode them
			// as UTF-8.
			out.write(content.getBytes("UTF-8"));
			out.closeEntry();
		} finally {
			// Closing in finally releases the file even when a write fails, but a half-written zip
			// then stays on disk.
			out.close();
		}
		if (deleteKml) {
			// The result of delete is ignored, so a KML file that can't be removed stays without
			// an error.
			new File(kmlFile).delete();
		}
		return zipFile;
	}

	/**
	 * Reads the first .kml entry of a KMZ file.
	 *
	 * @param extract also write that entry beside the KMZ file, with the KMZ file's name and a
	 * .kml extension
	 * @return the bytes of the entry
	 */
	public static byte[] unzip(String zipFile, Context ctx, boolean extract) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".kml")) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;) {
						bytes.write(buffer, 0, n);
					}
					byte[] kml = bytes.toByteArray();
					if (extract) {
						FileOutputStream out = new FileOutputStream(
								zipFile.replaceFirst("\\.[^./]*$", "") + ".kml");
						try {
							out.write(kml);
						} finally {
							out.close();
						}
					}
					// Only the first .kml entry, matched case-insensitively, is read; later
					// entries are ignored.
					return kml;
				}
			}
		} finally {
			in.close();
		}
		// Reached for an empty zip or one whose entries are all directories or non-.kml files.
		throw new FileNotFoundException("no .kml entry in " + zipFile);
	}
}
