// Stand-in for the Acrobat Viewer JavaBean (com.adobe.acrobat.Viewer), which is not served: hands
// the document on to Apache PDFBox, which renders its pages, shown one below the other in a
// scrolling pane; only the members the pdf pilot calls.
package com.adobe.acrobat;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.ScrollPane;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Viewer extends ScrollPane {

    private final List<BufferedImage> pages = new ArrayList<>();
    private byte[] document;
    private double scale = 1;

    /** The rendered pages, one below the other. */
    private final Canvas canvas = new Canvas() {
        public void paint(Graphics g) {
            int y = 0;
            for (BufferedImage page : pages) {
                g.drawImage(page, 0, y, null);
                y += page.getHeight();
            }
        }
    };

    /**
     * The toolbar flag is ignored and no toolbar is drawn, unlike the Acrobat bean, which shows
     * one when it is true.
     */
    public Viewer(boolean toolbar) {
        add(canvas);
    }

    public void activate() {
    }

    public void deactivate() {
        pages.clear();
        document = null;
    }

    public void setDocumentURL(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            setDocumentInputStream(in);
        }
    }

    /** Shows the document read from in; null shows none. */
    public void setDocumentInputStream(InputStream in) throws IOException {
        document = in == null ? null : in.readAllBytes();
        render();
    }

    /** Shows the pages at scale times their size of 72 pixels an inch. */
    public void zoomTo(double scale) throws IOException {
        this.scale = scale;
        render();
    }

    private void render() throws IOException {
        pages.clear();
        int width = 0, height = 0;
        if (document != null) {
            try (PDDocument pdf = Loader.loadPDF(document)) {
                PDFRenderer renderer = new PDFRenderer(pdf);
                for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                    BufferedImage page = renderer.renderImage(i, (float) scale);
                    pages.add(page);
                    width = Math.max(width, page.getWidth());
                    height += page.getHeight();
                }
            }
        }
        canvas.setSize(width, height);
        canvas.setPreferredSize(new Dimension(width, height));
        validate();
        canvas.repaint();
    }
}
