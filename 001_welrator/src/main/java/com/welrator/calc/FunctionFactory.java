package com.welrator.calc;

import com.welrator.eib.EibObj;
import com.welrator.eib.PersistentStorage;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Provides factory stuff like the utils namespace and runtime objects
 * 
 */
public class FunctionFactory {

	/**
	 * Filled lazily and shared by all callers; synchronization keeps the filling to a single run.
	 */
	private static SimpleNamespace utilsNs = null;
		
	/**
	 * Returns the utils namespace, filling it on the first call
	 *
	 */
	public synchronized static NamespaceProvider getUtilsNs() {
		// Later calls return the same instance, so changes made by one caller are seen by all.
		if (utilsNs!=null) return utilsNs;	//already added..
		utilsNs = new SimpleNamespace();
		utilsNs.declareConst("Object",Object.class);
		utilsNs.declareConst("System",System.class);
		utilsNs.declareConst("Math",Math.class);
		utilsNs.declareConst("Calendar", Calendar.class);
		
		return utilsNs;
	}
	
	/**
	 * Adds several requested objects to a NamespaceProvider that are 
	 * necessary for the whole execution context
	 * (store context, event source etc..)
	 * 
	 */
	public static void addRuntime(SimpleNamespace ns, EibObj ctx) {
		ns.declareConst("Storage",new Storage(ctx));		
	}
	
	/**
	 * A Storage object 
	 *
	 */
	public static class Storage { 
		/**
		 * Plain methods use keys scoped to the context id; the G methods use one global key space.
		 */
		EibObj ctx;
		PersistentStorage st;
		Storage(EibObj ctx) {
			this.ctx = ctx;
			st = ctx.getProject();
		}
		public void store(String key, Serializable value) {
			st.storageSet(ctx.getId(), key, value);
		}
		/**
		 * A stored null value counts as absent.
		 */
		public boolean contains(String key) {
			return st.storageGet(ctx.getId(),key)!=null;
		}
		public Object load(String key		) {						
			return st.storageGet(ctx.getId(),key);
		}
		public void Gstore(String key, Serializable value) {
			st.storageSet(key,value);
		}
		public boolean Gcontains(String key) {
			return st.storageGet(key)!=null;
		}
		public Object Gload(String key		) {						
			return st.storageGet(key);
		}
	}
}
