package ice.pilots.html4.awt;

/**
 * A component of the document panel that places itself at its box's position, less the
 * scroll position of the panel.
 */
interface Movable
{
    /**
     * The Swing view passes 0, 0: there the whole panel moves inside the viewport, so children
     * keep document positions.
     */
    void syncLocation(int scrollX, int scrollY);
}
