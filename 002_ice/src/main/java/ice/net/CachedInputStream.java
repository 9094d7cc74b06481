package ice.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * This input stream takes an input stream and passes the input stream
 * through for read operations but caches the data passed while
 * reading.  If all the data is read from the stream the stream
 * submits the data to the cache manager.
 *
 **/
public class CachedInputStream extends InputStream {
    private CacheManager cacheManager;
    private Connection connection;
    private byte[] buffer;

    private int readIndex;
    private int available;

    // the cache.
    protected byte[] cache;
    private int cachePos;
    private int totalCached;
    
    // Used to get Headers of cached data.
    private java.net.HttpURLConnection httpConnection;
    private byte[] singleByte = new byte[1];
    private Object readLock = new Object();
    private Object cacheLock = new Object();
    private Object closeLock = new Object();
    private boolean submitted = false;

    /**
     * Construct a cached input stream. This needs a connection and
     * pre-buffes data that happens to of have been read prior to
     * setting up the stream.
     *
     * @param urlCon the HttpURLConnection that was read from
     * @param manager the cache manager to submit the data to if complete
     * @param connection the connection used to read the data
     * @param preData any data that was prebuffered
     * @param offset where the prebuffered data starts in preData
     * @param preRead how much data was prebuffered
     *
     **/
    public CachedInputStream(java.net.HttpURLConnection urlCon, CacheManager manager, Connection connection, byte[]preData, int offset, int preRead) {
	// A null preData becomes a zeroed array of preRead bytes, so offset must then be 0.
	if (preData == null) {
	    preData = new byte[preRead];
	}

	cacheManager = manager;
	this.connection = connection;
	httpConnection = urlCon;
	buffer = new byte[preRead];
	// The prebuffered bytes are copied, so the caller may reuse preData.
	System.arraycopy(preData, offset, buffer, 0, preRead);
	// start the buffers
	readIndex = 0;
	available = preRead;
    }

    /**
     * Submit the cachedObject to the cache manager, This can be called if only
     * part of the data has been read, or all of the data has been read.
     *
     **/
    protected void submitToCache() {
	synchronized (cacheLock) {
	    // Data is submitted at most once. The flag is set only when something was cached, so a
	    // stream that cached nothing can still submit later.
	    if (submitted) {
		return;
	    }
	    if (cacheManager != null) {
		// The copy trims the cache to the bytes actually received.
		byte[] data = new byte[totalCached];
		if (cache != null) {
		    System.arraycopy(cache, 0, data, 0, totalCached);
		    cacheManager.submit(data, httpConnection);
		    submitted = true;
		}
	    }
	}
    }

    /**
     * Add data to the cache. When the cache is too small it is doubled,
     * or grown by the length of the data if doubling is not enough.
     **/
    protected void addCache(byte[]buf, int offset, int len) {
	try {
	    if (cache == null) {
		cache = new byte[4000];
		cachePos = 0;
		totalCached = 0;
	    }
	    // One byte is kept spare. With a 4000-byte cache at position 3900, 200 bytes double it to
	    // 8000. 9000 bytes exceed the 4100 that doubling frees, so it grows to 13000 instead.
	    if (cache.length - (cachePos+1) < len) { // need to expand the cache
		byte[] newBuffer = null;
		int available = cache.length-cachePos;
		if (len > (cache.length + available)) {
		    newBuffer = new byte[cache.length+len];
		} else {
		    newBuffer = new byte[cache.length*2];
		}
		System.arraycopy(cache,0,newBuffer, 0, cachePos);
		cache = null;
		cache = newBuffer;
	    }
	    System.arraycopy(buf,offset,cache, cachePos, len);
	    cachePos += len;
	    totalCached += len;
	} catch (OutOfMemoryError e) {
	    cache = null;
	    throw new OutOfMemoryError();
	}
    }

    /**
     * add one byte to the cache.
     **/
    protected void addCache(byte b) {
	try {
	    if (cache == null) {
		cache = new byte[4000];
		cachePos = 0;
		totalCached = 0;
	    }
	    if (cache.length - cachePos > 0) { // room left in the cache
		cache[cachePos] = b;
		cachePos++;
		totalCached++;
	    } else { // need to expand the cache
		byte[] newBuffer = new byte[cache.length*2];
		System.arraycopy(cache,0,newBuffer, 0, cachePos);
		cache = null;
		cache = newBuffer;
		cache[cachePos] = b;
		cachePos++;
		totalCached++;
	    }
	    
	} catch (OutOfMemoryError e) {
	    cache = null;
	    throw new OutOfMemoryError();
	}
    }

    /**
     * Available will return the number of bytes buffered in memory.
     * If the stream is in an invalid state then zero will be returned
     *
     **/
    public int available() throws IOException {
	if (buffer != null) {
	    return available;
	} else {
	    return 0;
	}
    }


    /**
     * close the cached input stream. This results in the submission
     * of the data to the cache manager.
     *
     **/
    public void close() throws IOException {
	// Submission must come first, because the block below clears cacheManager.
	submitToCache();
	synchronized (closeLock) {
	    buffer = null;
	    connection.close();
	    if (httpConnection instanceof IceConnection) {
		((IceConnection)httpConnection).remove();
	    }
	    httpConnection = null;
	    cacheManager = null;
	}
    }

    public int read() throws IOException {	
	synchronized (readLock) {	    
	    if (available > 0) {
		int index = readIndex;
		readIndex++;
		available--;
		addCache(buffer[index]);
		// Masking to 0..255 keeps -1 free for end of stream.
		return buffer[index] & 0xFF;
	    } else {
		readIndex = 0;
		available = 0;
		// Clearing buffer lets pushData accept the next packet, since it refuses while a buffer is
		// held.
		buffer = null;
		if (connection.moreData()) {
		    readIndex++;
		    available--;
		    addCache(buffer[readIndex-1]);
		    return buffer[readIndex-1] & 0xFF;
		}
		// read until end - mark cache stream as complete, then
		// return -1
		submitToCache();
		return -1;
	    }
	}
    }

    /**
     * This is used for Connection based connections. If a new packet
     * of data has arrived then the data needs to get into the buffer.
     * If the data is there already then false should be returned.
     *
     **/
    public synchronized boolean pushData(byte[]buf, int offset, int len) {
	if (buffer != null) {
	    return false; // data not used
	}
	buffer = new byte[len];
	readIndex = 0;
	available = len;
	System.arraycopy(buf,offset,buffer, 0, len);
	return true;
    }


    public int read(byte[]buf, int offset, int len) throws IOException {

	synchronized (readLock) {	    
	    // first try to get data from the buffer
	    int read = 0;
	    // A request the buffer can fill exactly takes the direct copy below; shorter buffers drain
	    // into buf and loop while the connection has more data.
	    if (available < len) {
		// if not enough in buffer read more
		do {
		    if (available >= len) {
			System.arraycopy(buffer, readIndex, buf, offset, len);
			addCache(buffer, readIndex, len);
			read+=len;
			available -= len;
			readIndex += len;
			return read;
		    } else {
			if (buffer != null) {
			    // copy partial from buffer
			    System.arraycopy(buffer, readIndex, buf, offset, available);
			    addCache(buffer, readIndex, available);
			    offset+=available;
			    read += available;
			    len -= available;
			    // now need to read more data
			    readIndex = 0;
			    available = 0;
			    buffer = null;
			}
		    }
		} while (connection.moreData());
		// submit what was read to the cache
		submitToCache();
		// EOF and mark cache stream as complete.
		if (read == 0) {
		    // -1 is returned only when nothing was copied; a short final read returns its count.
		    return -1;
		}
		return read;
	    }
	    // put data into buf
	    System.arraycopy(buffer, readIndex, buf, offset, len);
	    addCache(buffer, readIndex, len);
	    readIndex += len;
	    available -= len;
	    return len;
	}
    }
}
