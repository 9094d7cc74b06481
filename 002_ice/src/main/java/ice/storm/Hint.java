package ice.storm;

import java.net.URL;

/**
* Contain various information used during load of screenable content as well
* as template parsing. Hint may be seen as DTD in XML. The information hint
* may contain may be used to determine parsing model, type of nested
* viewports, or default css used.
*
* @see ContentLoader
*/

public class Hint
{
    /**
	* create hint object
	* @param source content hint applied to
	* @param contentLoader loader used - if not provided, no data will be available
	*/
    public Hint (Object source, ContentLoader contentLoader) {
        this.source = source;
		// The loader is stored even when null. url, location and contentType are copied from a
		// non-null loader only once, here. Later setters change the hint alone, never the loader.
		if ((this.contentLoader = contentLoader) != null) {
			url = contentLoader.getURL();
			location = contentLoader.getLocation();;
			contentType = contentLoader.getContentType();
		}
    }
    
    /**
	* get source hint applied to
	* @return source content hint applied to
	*/
    public Object getSource() { return source; }
    
    /**
	* get content loader used to access content hint is based on. Even not all
	* information carried by hint is passed by the loader, it still may be useful
	* for configuration purposes
	* @return content loader used for loading content hint is based on
	*/
    public ContentLoader getContentLoader() {
    	// May be null; then url, location and contentType stay null unless set.
    	return contentLoader;
    }

	/**
	* get location string of obtained data. Actual location depend on client type.
	* For URL-based clients, location returned is not escaped. 
	* @return location string of content hint is based on
	*/
    public String getLocation() { return location; }
	
    /**
	* set location string of obtained data.
	* @param location location string of content hint is based on
	*/
	public void setLocation(String location) {
    	// Changes only the hint's copy; getContentLoader().getLocation() still reports the
    	// loader's value.
    	this.location = location;
    }

    /**
	* get exception that occurred during data load, if any.
	* @return exception, or null on successful request
	*/
    public Exception getException() {
    	return exception;
    }

	/**
	* set exception occurred during data load.
	* @param exception exception (error code returned or what else)
	*/
    public void setException(Exception exception)
	{ this.exception = exception; }

    /**
	* get custom description for file.
	* @return custom description provided
	*/
    public String getCustomDescription() {
    	return customDescription;
    }
	/**
	* set custom description for file.
	* @param aCustomDescription custom description
	*/
    public void setCustomDescription(String aCustomDescription)
	{ customDescription = aCustomDescription; }

	/**
	* get URL content hint is based on, if any. If not, use getLocation() to
	* discover location string.
	* @return url content is based on (or was relocated to), if any
	* @see #setUrl
	*/
	public URL getUrl() {
    	// After setUrl this may differ from the loader's URL, for example after a relocation.
    	return url;
    }

	/**
	* set URL content hint is based on, if any.
	* @param url new URL for document
	* @see #getUrl
	*/
    public void setUrl(URL url) {
    	this.url = url;
    }

	/**
	* get content description MIME type hint is based on
	* @return content description MIME type hint is based on
	*/
	public String getContentType() {
		// Null when no loader was given and setContentType was never called.
		return contentType;
	}

	/**
	* set content description MIME type hint is based on.
	* @param contentType content description MIME type
	*/
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

/**
	* source provided at initialization (can be null but not very useful)
	*/
    private Object source;

	/**
	* associated custom description, if any
	*/
    private String customDescription;

	/**
	* resource contentLoader used
	*/
    private ContentLoader contentLoader;

	/**
	* string describing location of the resource data
	*/
    private String location;

	/**
	* exception generated during load
	*/
    private Exception exception;

	/**
	* URL data is based on (can be null)
	*/
    private URL url;

	/**
	* resource MIME type
	*/
    private String contentType;
}
