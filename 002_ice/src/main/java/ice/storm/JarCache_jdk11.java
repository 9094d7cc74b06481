/*
 * Holds one shared cache of jar contents. loadJar downloads a jar once and reads each entry into a
 * byte array, stored under the key "jar:" plus the jar URL, "!/" and the entry name. getResource
 * looks entries up by that same string key.
 */
package ice.storm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class JarCache_jdk11 {
	private Hashtable loadedUrls = new Hashtable();
	private Hashtable resources = new Hashtable();
	private static JarCache_jdk11 instance;
	
	static JarCache_jdk11 getInstance() {
		if (instance == null) {
			instance = new JarCache_jdk11();
		}
		return instance;
	}
	
	synchronized void clear() {
		loadedUrls.clear();
		resources.clear();
	}
	
	synchronized void loadJar(URL jarUrl) {
		// A jar is marked loaded only after all its entries are read, so a failed read is retried
		// on a later call; entries read before the failure stay cached.
		if (loadedUrls.get(jarUrl) != null) {
			return;
		}
		ZipInputStream zis = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		
		try {
			URLConnection uc = jarUrl.openConnection();
			is = uc.getInputStream();
			bis = new BufferedInputStream(is);
		} catch (Exception connEx) {
			// If the connection fails, nothing is cached and the jar stays unmarked, so
			// getResource returns null for its entries.
			return;
		}
		
		byte [] buf = new byte[1024];
		try {
			zis = new ZipInputStream(bis);
			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null) {
				String fileName = entry.getName();
				String urlKey = "jar:" + jarUrl.toString()
							+ "!/" + fileName;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int read;
				// ZipInputStream returns -1 at the end of the current entry, so this loop copies
				// exactly one entry.
				while ((read = zis.read(buf)) >= 0) {
					baos.write(buf, 0, read);
				}

				byte [] data = baos.toByteArray();
				resources.put(urlKey, data);
			}
			loadedUrls.put(jarUrl, jarUrl);
		} catch (IOException zipIoEx) {
			
		} catch (Throwable ex) {
			
		} finally {
			if (zis != null) {
				try { zis.close(); } catch (Exception e) {}
			}
		}
	}
	
	synchronized byte [] getResource(URL url) {
		// The lookup uses the URL's string form, which must match the key built in loadJar
		// character for character.
		return (byte [])resources.get(url.toString());
	}
	
	synchronized byte [] getResource(String urlString) {
		return (byte [])resources.get(urlString);
	}
}
