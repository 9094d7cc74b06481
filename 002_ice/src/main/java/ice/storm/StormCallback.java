package ice.storm;

import java.awt.Container;

/**
 * Lets the host program make and drop the containers of top-level viewports.
 */
public interface StormCallback {

	void init(StormBase base);

	/** Returns the container for the viewport, or null to refuse it. */
	Container createTopLevelContainer(Viewport viewport);

	void disposeTopLevelContainer(Viewport viewport);
}
