/*
 * Hosts an embedded object's pilot inside the HTML layout as a Viewport, and paints it for an
 * ObjectBox. A lightweight LPilot is sized and painted directly; any other pilot is wrapped in a
 * container made by the ComponentFactory. Sizing, measuring and drawing use the container when
 * there is one, otherwise the LPilot, otherwise they fall back to nothing or 0. The constructor
 * registers the object with the pilot context as a viewport child.
 */
package ice.pilots.html4;

import ice.storm.LPilot;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;

public class EmbeddedObject extends Viewport implements ObjectPainter
{
	private ThePilot thePilot;
	private DElement element;
	ComponentFactory componentFactory;
	ObjectBox box;
	/**
	 * Stays 0 until the first LPilot draw at non-zero width. That draw asks the box to reflow and
	 * repaint, paints nothing, and sets this to 1.
	 */
	private int reflowRequested;

	EmbeddedObject(DElement element, ThePilot tpilot, String loadpath, ComponentFactory cf)
	{
		super(loadpath);

		this.element = element;
		thePilot = tpilot;
		this.componentFactory = cf;
		tpilot.getPilotContext().addViewportChild(this);
	}

	public void dispose()
	{
		// The container is detached from its AWT parent before the references are cleared, so it
		// leaves the host component tree.
		if (container != null)
		{
			Container parent = container.getParent();
			if (parent != null)
				parent.remove(container);
		}
		thePilot = null;
		element = null;
		box = null;
		super.dispose();
	}

	public void setForeground(Color clr)
	{
	}
	public void setBackground(Color clr)
	{
	}

	public void setBox(ObjectBox box)
	{
		this.box = box;
	}

	public ObjectBox getBox()
	{
		return(box);
	}

	public void setSize(int width, int height)
	{
		if (container != null)
			container.setSize(width, height);
		else
			if (pilot instanceof LPilot)
				((LPilot)pilot).setSize(width,height);
	}

	public int getWidth()
	{
		if (container != null)
			return(container.getSize().width);
		else
			if (pilot instanceof LPilot)
				return(((LPilot)pilot).getWidth());
			else
				return(0);
	}

	public int getHeight()
	{
		if (container != null)
			return(container.getSize().height);
		else
			if (pilot instanceof LPilot)
				return(((LPilot)pilot).getHeight());
			else
				return(0);
	}
	
	public void draw(Graphics g)
	{
		if (container != null)
		{
			// A visible container paints itself; only a hidden one gets the light gray outline.
			if (container.isVisible())
				return;

			g.setColor(Color.lightGray);
			g.drawRect(0,0,getWidth()-1,getHeight()-1);
		}
		else
			if (pilot instanceof LPilot)
			{
				if (reflowRequested == 0 && getWidth() > 0)
                        {
                                box.reqReflow();
                                box.reqRepaint();
                                reflowRequested = 1;
                                return;
                        }
				((LPilot)pilot).paint(g);
			}
	}

	//-- admin
	public void setPilot(Pilot pilot)
	{
		// An LPilot replaces the current pilot after removePilot and gets no container. Any other
		// pilot goes to the superclass, and a container is made only once, when a pilot component
		// exists.
		if (pilot instanceof LPilot)
		{
			if (this.pilot != null)
				removePilot();
			this.pilot = pilot;
		}
		else
		{
			super.setPilot(pilot);
			if (pilotComponent != null && container == null)
				container = componentFactory.createEmbeddedContainer(this, pilotComponent);
		}
	}

	
	public Container getContainer()
	{
		// This returns the pilot context's container, not this object's own container field.
		return(thePilot.getPilotContext().getContainer());
	}
}
