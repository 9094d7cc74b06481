/*
 * Loads classes and resources from a URL list: urls[0] is a base read directly, and the rest are
 * handed to JarCache_jdk11 at construction, though only urls[1] is queried for entries. Each
 * lookup tries the system loader first, then the jar at urls[1], then the base URL.
 */
package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class URLClassLoader_jdk11 extends ClassLoader {

  private URL     baseUrl;
  private URL[]  urls;

  /**
   * The array must have at least one element, because urls[0] becomes the base.
   */
  URLClassLoader_jdk11(URL[] urls) {
    super();
    this.urls = urls;
    this.baseUrl = urls[0];
    for (int i = 1; i < urls.length; ++i) {
      JarCache_jdk11.getInstance().loadJar(urls[i]);
    }
  }

  /**
   * Classes already defined are found first, then system classes. Those are returned directly, so
   * resolve is not applied to them. Any read or define failure is printed and ends as
   * ClassNotFoundException.
   */
  public synchronized Class<?> loadClass(String className, boolean resolve)
    throws ClassNotFoundException {
    Class clazz = findLoadedClass(className);
    if (clazz == null) {
      try {
        return findSystemClass(className);
      } catch (ClassNotFoundException ex) {
        try {
          byte[] b = getResourceAsByteArray(className.replace('.','/') + ".class");
          if (b != null)
            clazz = defineClass(className, b, 0, b.length);
        } catch (Exception ex2) {
          ex2.printStackTrace();
        }
      }
    }

    if (clazz == null)
	  	throw new ClassNotFoundException("Class <"+className+"> not found anywhere");

    if (resolve) {
      resolveClass(clazz);
    }
    return clazz;
  }

  /**
   * Jar entries are addressed as "jar:<urls[1]>!/name". Otherwise the name is read from the base
   * URL and the trimmed bytes are returned, or null on an IOException.
   */
  public byte[] getResourceAsByteArray(String name) {
    byte[] ret = null;
    if (urls.length > 1) {
      String jarUrl = "jar:" + urls[1]+"!/"+name;
      ret = JarCache_jdk11.getInstance().getResource(jarUrl);
    }
    if (ret == null && baseUrl != null) {
      try {
        InputStream is = new URL(baseUrl, name).openStream();
        byte[] tmp = new byte[4096];
        int resp = 0;
        int n = is.read(tmp, resp, tmp.length-resp);
        while (n > 0) {
          resp += n;
          // The buffer doubles once it is full, so the next read always has room and the loop
          // stops only at end of stream.
          if (resp == tmp.length) {
            byte[] t = new byte[tmp.length*2];
            System.arraycopy(tmp, 0, t, 0, tmp.length);
            tmp = t;
          }

          n = is.read(tmp, resp, tmp.length-resp);
        }
        is.close();
        ret = new byte[resp];
        System.arraycopy(tmp, 0, ret, 0, resp);
        return ret;
      } catch (IOException ex) {
      }
    }
    return ret;
  }

  /**
   * A jar: URL is returned only if the cache holds that entry. The base-relative URL is returned
   * without checking that it exists.
   */
  public URL getResource(String name) {
    URL url = getSystemResource(name);
    if (url != null) return url;
    if (urls.length > 1) {
      try {
        String jarUrl = "jar:" + urls[1] + "!/" + name;
        if (JarCache_jdk11.getInstance().getResource(jarUrl) != null)
          return new URL(jarUrl);
      } catch (MalformedURLException ex) {}
    }
    if (baseUrl != null) {
      try {
        url = new URL(baseUrl, name);
      } catch (Exception ex) {
        url = null;
      }
    }
    return url;
  }

  public InputStream getResourceAsStream(String name) {
    InputStream rstr = ClassLoader.getSystemResourceAsStream(name);
    if (rstr != null) return rstr;
    if (urls.length > 1) {
      byte[] b = getResourceAsByteArray(name);
      if (b != null) {
        rstr = new ByteArrayInputStream(b);
      }
    }
    if (rstr == null && baseUrl != null) {
      try {
        URL url = getResource(name);
        URLConnection uc = url.openConnection();
        rstr = uc.getInputStream();
        // An HTTP status of 400 or above counts as not found and yields null.
        if (uc instanceof HttpURLConnection) {
          if ( ((HttpURLConnection)uc).getResponseCode() >= 400)
            rstr = null;
        }
      } catch (Exception ex) {
      }
    }
    return rstr;
  }

  /** Returns the base URL. */
  public synchronized Object getSecurityContext() {
    return baseUrl;
  }

}
