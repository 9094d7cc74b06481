// Stand-in for the Acrobat Viewer JavaBean (com.adobe.acrobat.Viewer), which is not served: a plain
// component that names the document it was given instead of rendering it; only the members the pdf
// pilot calls.
package com.adobe.acrobat;

import java.awt.Label;
import java.io.InputStream;

public class Viewer extends Label {

    public Viewer(boolean toolbar) {
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public void setDocumentURL(String url) {
        setText(url);
    }

    public void setDocumentInputStream(InputStream in) {
        setText("");
    }

    public void zoomTo(double scale) {
    }
}
