package ice.storm;

import java.util.Enumeration;

/**
 * Makes the pilot for a content type.
 */
public interface PilotFactory {

	/**
	 * DynamicFactory returns null when no enabled pilot fits, the fallback included, or when its
	 * class fails.
	 */
	Pilot createPilot(String contentType);

	Pilot createPilot(ContentLoader contentLoader);

	/** Enumerates the PilotInfo of every pilot known. */
	Enumeration getAllPilotInfos();

	/** Whether pilot can show the loader's content, or contentType when there is no loader. */
	boolean isContentTypeSupported(Pilot pilot, ContentLoader contentLoader, String contentType);
}
