package ice.storm;

import java.net.URL;

/**
 * Makes the class loaders for code loaded from urls (applets, pilots).
 */
public interface URLClassLoaderFactory {

	ClassLoader createURLClassLoader(URL[] urls);
}
