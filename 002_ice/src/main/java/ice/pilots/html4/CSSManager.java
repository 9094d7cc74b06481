/*
 * Keeps two stylesheets shared by every instance and creates layouts for one document. The
 * user-agent sheet is built from the "ua.css" resource beside this class on first request, and
 * unload drops both sheets so the next request builds them again. setDocument must come before
 * createLayout.
 */
package ice.pilots.html4;

class CSSManager {

    static private DStyleSheet uaSheet;
    static private DStyleSheet emptySheet;

    DDocument doc;

    static DStyleSheet getUaSheet() {
	if (uaSheet == null) {
	    if (DOM.sharedDOM == null)
		DOM.sharedDOM = new DOM();
	    uaSheet = DOM.sharedDOM.createDStyleSheet(2, null, null, null);
            // Any exception from loading or building is ignored, and the sheet is still cached and
            // returned.
            try {
		(new CSSBuilder()).build(uaSheet, (managerClass != null ? managerClass : (managerClass = loadClass("ice.pilots.html4.CSSManager"))).getResource("ua.css"));
	    } catch (Exception e) {
            }
	}
	return uaSheet;
    }

    static DStyleSheet getEmptySheet() {
	if (emptySheet == null) {
	    if (DOM.sharedDOM == null)
		DOM.sharedDOM = new DOM();
	    emptySheet = DOM.sharedDOM.createDStyleSheet(2, null, null, null);
	}
	return emptySheet;
    }

    static void unload() {
	uaSheet = null;
	emptySheet = null;
    }

    void setDocument(DDocument ddoc) {
	doc = ddoc;
    }

    CSSLayout createLayout(String media) {
	CSSMatcher matcher = new CSSMatcher(this, media);
	CSSLayout layout = null;
	// For "print", this returns null when doc.hasFrameset is set, so callers must check for null.
	if (media.equals("print")) {
	    if (doc.hasFrameset)
		return null;
	    layout = new ThePrinter(doc, matcher);
	}
	else layout = new CSSLayout(doc, matcher);
	return layout;
    }

    /**
     * Caches the Class used to find ua.css; loadClass turns ClassNotFoundException into
     * NoClassDefFoundError.
     */
    static Class managerClass;

    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
