/*
 * Scroll pane holding an image pilot's drawing component. init must run before updateYourself,
 * which resizes that component and revalidates so the scrollbars follow.
 */
package ice.pilots.image.awt;

import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.ScrollPane;

public class TheContainer extends ScrollPane implements ImageComponent
{
    private TheImpl impl;

    public TheContainer() {
        super(ScrollPane.SCROLLBARS_AS_NEEDED);
    }

    public void init(ThePilot pilot) {
        impl= new TheImpl(pilot);
        add(impl);
    }

    public void updateYourself() {
        impl.updateYourself();
        validate();
    }
}
