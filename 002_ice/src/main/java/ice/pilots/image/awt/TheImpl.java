/*
 * Draws the pilot's image and reports the pilot's zoomed width and height as both its size and its
 * preferred size, so the scroll pane sizes itself around it.
 */
package ice.pilots.image.awt;

import ice.pilots.image.ThePilot;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

class TheImpl extends Component
{
    private ThePilot pilot;

    TheImpl(ThePilot pilot) {
        this.pilot=pilot;
    }

    public void updateYourself() {
        setSize(pilot.getWidth(),pilot.getHeight());
    }

    public Dimension getSize() {
        return new Dimension(pilot.getWidth(),pilot.getHeight());
    }

    public Dimension getPreferredSize() {
        return getSize();
    }

    public void paint(Graphics g) {
        pilot.paint(g);
    }
}
