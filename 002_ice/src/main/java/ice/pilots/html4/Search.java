package ice.pilots.html4;

/**
 * Finding text in a page (ThePilot.getSearch). Only the constructor has a caller so far; the find
 * itself comes with H9.
 */
public class Search {
    DDocument doc;
    CSSLayout cssLayout;

    public Search(DDocument doc, CSSLayout cssLayout) {
        this.doc = doc;
        this.cssLayout = cssLayout;
    }
}
