/*
 * Enforces a sandbox policy by inspecting the call stack through getClassContext, treating classes
 * from loaders other than the one that loaded this manager as foreign. Most checks defer to
 * isTrusted, which passes when classLoaderDepth finds no foreign or ScriptRuntime frame or when
 * the StormBase context field is set; otherwise they throw SecurityException. Network checks
 * compare the target host with the host of the URL that a URLClassLoader_jdk11 returns as security
 * context. currentClassLoader, inClass and classLoaderDepth rebuild stack queries over
 * getClassContext and are shared by the checks.
 */
package ice.storm;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class SecurityManager_jdk11 extends SecurityManager
{
	/**
	 * Class of the loader that loaded this manager; frames whose loader has this class count as
	 * local in classLoaderDepth. It stays null when the bootstrap loader defined this class, and
	 * then any frame with a non-null loader counts as foreign.
	 */
	private Class loaderClass;

	public SecurityManager_jdk11()
	{
		super();
		
		ClassLoader loader = getClass().getClassLoader();
		if (loader != null)
			loaderClass = loader.getClass();
	}

	public Object getSecurityContext() 
	{ 
		// Only a URLClassLoader_jdk11 as nearest non-system, non-platform loader supplies a
		// context; any other loader, or none, yields null.
		ClassLoader loader = currentClassLoader();
		if (loader instanceof URLClassLoader_jdk11)
		{
			return ((URLClassLoader_jdk11) loader).getSecurityContext();
		}
		return null; 
	}

	/**
	 * Decides whether an "unsafe" operation is allowed.
	 * It is allowed when no foreign class loader is on the stack
	 * or the StormBase context field is set.
	 */
	private boolean isTrusted()
	{
		// -1 means classLoaderDepth found neither a ScriptRuntime frame nor a foreign-loaded frame
		// on the stack.
		if (classLoaderDepth() == -1)
			return true; // system operation
		if (DynEnv.getContextFieldOrNull(StormBase.contextLock) != null)
			return true;
		getSecurityContext();
		return false;
	}

	public synchronized void checkCreateClassLoader() 
	{
		// Only a first foreign or ScriptRuntime frame at depth 2 leads to the trust check; at any
		// other depth, including -1, creating a loader is allowed.
		switch (classLoaderDepth()) 
		{
			case 2: 
				break;
			default: 
				return;
		}
		if (!isTrusted())
			throw new SecurityException("classloader");
	}

	public synchronized void checkAccess(Thread thread) 
	{
		if (!isTrusted())
			super.checkAccess(thread);
	}

	public synchronized void checkAccess(ThreadGroup tg) 
	{
		if (!isTrusted())
			super.checkAccess(tg);
	}

	public synchronized void checkExit(int code) 
	{
		if (isTrusted())
			return;
		throw new SecurityException("exit " + String.valueOf(code));
	}

	public synchronized void checkExec(String cmd) 
	{
		System.out.println("Checking " + cmd);
		if (isTrusted())
			return;
		throw new SecurityException("exec " + cmd);
	}

	public synchronized void checkLink(String lib) 
	{
		// Linking is refused whenever the first foreign frame sits at depth 2 or 3, without
		// consulting isTrusted; every other depth passes.
		switch (classLoaderDepth()) 
		{
			case 2:
			case 3:
				break;
			default: 
				return;
		}
		throw new SecurityException("link " + lib);
	}

	public synchronized void checkPropertiesAccess() 
	{
		// Only depth 2 is refused; trust is not consulted here.
		if (classLoaderDepth() == 2)
			throw new SecurityException("properties");
	}

	public synchronized void checkPropertyAccess(String key) 
	{
		if (isTrusted())
			return;

		// Untrusted code may still read any property other than these five.
		if (key.equals("java.home") 
				|| key.equals("java.class.path") 
				|| key.equals("user.name") 
				|| key.equals("user.home") 
				|| key.equals("user.dir")) 
		{
			throw new SecurityException("properties attempt to access " + key);
		}
		return;
	}

	public synchronized void checkRead(String file) 
	{
		if (isTrusted())
			return;
		throw new SecurityException("file.read " + file);
	}

	public synchronized void checkRead(String file, Object o) 
	{
		if (isTrusted())
			return;
		throw new SecurityException("file.read " + file);
	}

	public synchronized void checkWrite(String file) 
	{
		if (isTrusted())
			return;
		throw new SecurityException("file.write " + file);
	}

	public void checkDelete(String file) 
	{
		if (isTrusted())
			return;
		throw new SecurityException("file.delete " + file);
	}

	public synchronized void checkRead(FileDescriptor fd) 
	{
		// An invalid descriptor is refused even for trusted callers; a valid one passes when
		// trusted or when java.net.SocketInputStream is on the stack.
		if (!(isTrusted() || inClass("java.net.SocketInputStream")) || !fd.valid())
			throw new SecurityException("fd.read");
	}

	public synchronized void checkWrite(FileDescriptor fd) 
	{
		if (!(isTrusted() || inClass("java.net.SocketOutputStream")) || !fd.valid())
			throw new SecurityException("fd.write");
	}

	public synchronized void checkListen(int port) 
	{
		if (isTrusted())
			return;
		throw new SecurityException("socket.listen " + String.valueOf(port));
	}

	public synchronized void checkAccept(String host, int port) 
	{
		if (isTrusted())
			return;
		throw new SecurityException("socket.accept " + host + ":" + String.valueOf(port));
	}

	public void checkMulticast(InetAddress maddr) 
	{
		if (isTrusted())
			return;
		else
			throw new SecurityException("checkmulticast");
	}

	public void checkMulticast(InetAddress maddr, byte ttl) 
	{
		if (isTrusted())
			return;
		else
			throw new SecurityException("checkmulticast");
	}

	public synchronized void checkConnect(String host, int port) 
	{
		// With ScriptRuntime on the stack the connect is allowed outright, although
		// classLoaderDepth treats that same frame as the boundary for isTrusted.
		if (isTrusted() || inClass("org.mozilla.javascript.ScriptRuntime"))
			return;

		Object o = getSecurityContext();
		// Untrusted code may connect only to the host its URL context came from; with no URL
		// context the connect is refused.
		if (o != null && (o instanceof URL)) 
		{
			URL url = (URL) o;
			String url_host = url.getHost();
			checkConnect(url_host, host);
			return;
		}
		throw new SecurityException("checkConnect To " + host + ":" + port);
	}

	private synchronized void checkConnect(String url, String dest) 
	{
		try 
		{
			// inCheck stays true across the name lookups and is cleared in finally on every exit,
			// including the early returns and throws.
			inCheck = true;
			if (url.equals(dest))
				return;
			// An empty destination passes without any lookup.
			if (dest.length() <= 0)
				return;

			InetAddress req = InetAddress.getByName(dest);
			// Names that differ as strings still pass when both resolve to equal addresses, such
			// as a host name and its literal IP.
			if (!InetAddress.getByName(url).equals(req)) 
			{
				String msg = "checkConnect To " + dest + " From " + url + "\nURL = " + getSecurityContext();
				throw new SecurityException(msg);
			}
		} 
		catch (UnknownHostException uhe) 
		{
			// A name that cannot be resolved is refused.
			throw new SecurityException("checkConnect To " + dest + " From " + url);
		} 
		finally 
		{
			inCheck = false;
		}
	}

	public void checkConnect(String host, int port, Object o) 
	{
		// The two-argument check runs first; a non-null context must then be a URL with a matching
		// host, and any other context type is refused even if the first check passed.
		checkConnect(host, port);
		if (o != null) 
		{
			if (o instanceof URL) 
			{
				URL url = (URL) o;
				String url_host = url.getHost();
				checkConnect(url_host, host);
			} 
			else 
			{
				throw new SecurityException("checkConnect (unknown context). To " + host);
			}
		}
	}

	public synchronized boolean checkTopLevelWindow(Object o) 
	{
		if (!isTrusted() && !inClass("org.mozilla.javascript.ScriptRuntime")) 
		{
			return false;
		}

		return true;
	}

	public synchronized void checkPackageAccess(String pkg) 
	{
		if (isTrusted())
			return;

		// Each dotted prefix is checked against a system property: for "a.b.c" the loop tests
		// package.restrict.access.a and then package.restrict.access.a.b, never the full name.
		// Boolean.getBoolean is true only when the property equals "true" ignoring case. A name
		// with no dot, or starting with a dot, checks nothing.
		int idx = pkg.indexOf('.');
		while (idx > 0) 
		{
			String top = pkg.substring(0, idx);
			String sec_prop = "package.restrict.access." + top;
			boolean restrict = Boolean.getBoolean(sec_prop);

			if (restrict)
				throw new SecurityException("checkpackageaccess " + pkg);

			idx = pkg.indexOf('.', idx + 1);
		}
	}

	public synchronized void checkPackageDefinition(String pkg) 
	{
		if (isTrusted())
			return;

		// Same prefix walk as checkPackageAccess, against package.restrict.definition properties.
		int idx = pkg.indexOf('.');
		while (idx > 0) 
		{
			String top = pkg.substring(0, idx);
			String sec_prop = "package.restrict.definition." + top;
			boolean restrict = Boolean.getBoolean(sec_prop);

			if (restrict)
				throw new SecurityException("checkpackagedefinition " + pkg);

			idx = pkg.indexOf('.', idx + 1);
		}
	}

	public synchronized void checkSetFactory() 
	{
		// As in checkCreateClassLoader, only depth 2 consults isTrusted.
		switch (classLoaderDepth()) 
		{
			case 2: 
				break;
			default: 
				return;
		}
		if (!isTrusted())
			throw new SecurityException("cannotsetfactory");
	}

	public void checkPrintJobAccess() 
	{
		if (isTrusted())
			return;
		else
			throw new SecurityException("getPrintJob");
	}

	public void checkSystemClipboardAccess() 
	{
		if (isTrusted())
			return;
		else
			throw new SecurityException("checksystemclipboardaccess");
	}

	public void checkAwtEventQueueAccess() 
	{
		if (isTrusted())
			return;
		else
			throw new SecurityException("checkawteventqueueaccess");
	}

	public void checkMemberAccess(Class clazz, int which) 
	{
		// Public members are always allowed; otherwise the target class must come from the same
		// loader as the nearest non-system, non-platform frame, and with no such frame access is
		// allowed.
		if (which == java.lang.reflect.Member.PUBLIC)
			return;
		ClassLoader loader = currentClassLoader();
		if (loader == null)
			return;
		ClassLoader caller_loader = clazz.getClassLoader();
		if (loader != caller_loader)
			throw new SecurityException("checkmemberaccess");
	}

	public void checkSecurityAccess(String target) 
	{
		// Only trusted callers are allowed.
		if (isTrusted())
			return;
		throw new SecurityException("checksecurityaccess " + target);
	}

	// The JDK 1.1 members below were removed from SecurityManager; they are rebuilt over
	// getClassContext.

	/** Set while checkConnect resolves host names. */
	protected boolean inCheck;

	/**
	 * Returns the loader of the nearest class on the stack that neither the system nor the
	 * platform loader defined, or null.
	 */
	protected ClassLoader currentClassLoader()
	{
		// Scans from the innermost frame outward, skipping classes from the bootstrap (null),
		// system and platform loaders.
		Class stack[] = getClassContext();
		for (int i = 0; i < stack.length; i++)
		{
			ClassLoader loader = stack[i].getClassLoader();
			if (loader != null && loader != ClassLoader.getSystemClassLoader()
				&& loader != ClassLoader.getPlatformClassLoader())
				return loader;
		}
		return null;
	}

	/** Whether a method of the named class is on the stack. */
	protected boolean inClass(String name)
	{
		Class stack[] = getClassContext();
		for (int i = 0; i < stack.length; i++)
		{
			if (stack[i].getName().equals(name))
				return true;
		}
		return false;
	}

	protected boolean inClassLoader()
	{
		return currentClassLoader() != null;
	}

	/**
	 * Returns the stack depth, minus one, of the first frame that is
	 * ScriptRuntime or was loaded by a foreign class loader; -1 if none.
	 */
	public int classLoaderDepth() 
	{
		Class stack[] = getClassContext();
		ClassLoader loader;
		
		// The result is the frame index minus one: a foreign class at index 3 gives 2, the depth
		// that checkCreateClassLoader and checkSetFactory inspect.
		for (int i = 0; i < stack.length; i++) 
		{
			loader = stack[i].getClassLoader();
			// A ScriptRuntime frame ends the scan even when its class was loaded locally.
			if (stack[i].getName().equals("org.mozilla.javascript.ScriptRuntime")) 
			{
				return i - 1;
			}
			
			if ((loader != null) && (loader.getClass() != loaderClass))
			{
				return i - 1;
			}
		}
		
		return -1;
	}
}
