package ice.storm;

import java.awt.Graphics;

/**
 * A pilot that paints itself, so it can also be drawn inside another pilot's
 * content (an embedded object) at the size given to it.
 */
public abstract class LPilot extends Pilot {

	public abstract void paint(Graphics g);

	public abstract int getWidth();

	public abstract int getHeight();

	/**
	 * The size the pilot paints at, as when drawn inside other content.
	 */
	public abstract void setSize(int width, int height);
}
