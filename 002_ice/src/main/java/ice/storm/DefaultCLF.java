package ice.storm;

import java.net.URL;

/**
 * The default URLClassLoaderFactory: URLClassLoader_jdk11 over the urls.
 */
class DefaultCLF implements URLClassLoaderFactory {

	public ClassLoader createURLClassLoader(URL[] urls) {
		// Each call makes a new loader; nothing is shared or cached between calls.
		return new URLClassLoader_jdk11(urls);
	}
}
