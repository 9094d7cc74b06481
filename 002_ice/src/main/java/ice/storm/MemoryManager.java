package ice.storm;

/**
 * Tells loaders when the heap runs low, so they can give up memory early.
 */
public class MemoryManager {

	private static MemoryManager instance;

	public static synchronized MemoryManager getInstance() {
		if (instance == null)
			instance = new MemoryManager();
		return instance;
	}

	/** True when less than a tenth of the largest heap is left. */
	public boolean isLowMemory() {
		Runtime rt = Runtime.getRuntime();
		// Unallocated heap plus the free part of the allocated heap. With max 1000, total 600 and
		// free 100, that gives 500, so memory is not low.
		long free = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
		return free < rt.maxMemory() / 10;
	}
}
