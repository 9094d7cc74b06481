/*
 * Draws the not-supported pilot's message with a "Save content" box under it and saves the content
 * when that box is clicked. paint first copies the component's size into the pilot so the pilot
 * fills the area it is shown in.
 */
package ice.pilots.notsupported;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

class MyComponent extends Component implements MouseListener {

    private ThePilot p;

    MyComponent(ThePilot p) {
	this.p = p;
	addMouseListener(this);
    }

    public void paint(Graphics g) {
	Dimension d = getSize();
	if (d.width != p.getWidth() || d.height != p.getHeight()) {
	    p.setSize(d.width, d.height);
	}
	p.paint(g);
	g.drawRect(10, 60, 80, 15);
	g.setFont(new Font("sans serif", Font.PLAIN, 12));
	g.drawString("Save content ", 15, 72);
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
	// The hit area is the inside of the 80x15 rectangle drawn at (10,60); an IOException while
	// saving is silently dropped.
	if ((e.getX() > 10 && e.getX() < 90) && (e.getY() > 60 && e.getY() < 75)) {
	    try {
		p.saveContent();
	    } catch (IOException err) {
	    }
	}
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

}
