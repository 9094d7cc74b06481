package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * What an ObjectBox shows: an image, a form control or an embedded viewport, sized and drawn by the box.
 */
public interface ObjectPainter {
    /**
     * The box this painter draws for; getBox returns the box set here.
     */
    void setBox(ObjectBox box);

    ObjectBox getBox();

    void setSize(int width, int height);

    int getWidth();

    int getHeight();

    void setForeground(Color color);

    void setBackground(Color color);

    void draw(Graphics g);

    void dispose();
}
