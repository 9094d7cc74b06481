package ice.pilots.html4;

import java.awt.Component;
import java.awt.Container;

/**
 * A toolkit's view of the page (ice.pilots.html4.awt or .swing TheFactory): the document view, the form
 * controls and the containers of embedded objects.
 */
public interface ComponentFactory {
    /** mode 2 gives a view without scrollbars. */
    Component createDocView(ThePilot pilot, CSSLayout cssLayout, int mode);

    /**
     * Returns the painter that draws the control of the given form element.
     */
    ObjectPainter createFormControl(DElement element);

    Container createEmbeddedContainer(EmbeddedObject embed, Component component);

    /** The CSS medium the layout is made for. */
    String getMedia();

    void dispose();
}
