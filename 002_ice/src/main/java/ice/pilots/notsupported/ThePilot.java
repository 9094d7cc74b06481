/*
 * Fallback pilot that shows content of a type no other pilot handles. clear records the name that
 * paint displays, and parse keeps the loader and URL and publishes location, title and a hint
 * describing the content type. createComponent returns a MyComponent, which paints through this
 * pilot and calls saveContent when its box is clicked. saveContent asks for a target file in a
 * dialog and copies the loader's stream into it, at most once per pilot.
 */
package ice.pilots.notsupported;

import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.LPilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * A pilot that is used when no other pilot is found.
 */

public class ThePilot extends LPilot {

    /**
     * Default size, replaced when MyComponent's paint calls setSize with its own size.
     */
    private int width = 300;
    private int height = 300;
    private URL url;
    private int bufferSize = 16384;
    private String unsupportedName;
    private ContentLoader loader;

    /**
     * Set after a complete copy; later calls to saveContent return without asking again.
     */
    private boolean saved = false;

    public void clear(String unsupportedName) {
        this.unsupportedName = unsupportedName;
    }

    public void parse(ContentLoader loader) throws IOException {

        this.loader = loader;
        this.url = loader.getURL();
        firePropertyChange("location", null, loader.getLocation());
        firePropertyChange("title", null, loader.getLocation());

        Hint h = new Hint(this, loader);
        h.setCustomDescription("The content of type \"" + loader.getContentType() + "\" is not supported");
        firePropertyChange("hint", null, h);

        getPilotContext().refresh();
    }

    public void paint(Graphics g) {
        int startY = 20;
        int startX = 10;
        int ys = 20;
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.black);
        g.drawString("No pilot found for ", startX, startY);
        g.drawString(unsupportedName, startX, startY + ys);
        g.setColor(Color.black);
        g.drawRect(0, 0, width - 1, height - 1);
    }

    public Component createComponent() {
        return new MyComponent(this);
    }

    void saveContent() throws IOException {

        if (saved) {
            return;
        }

        // The suggested name is the last path segment: "/docs/report.xyz" gives "report.xyz", and
        // a file with no slash gives null, so the dialog has no preset name.
        String f = this.url.getFile();
        int i = f.lastIndexOf('/');
        if (i < 0) {
            f = null;
        } else {
            f = f.substring(i + 1);
        }

        String path = chooseSaveFile(getPilotContext().findViewportByName(getPilotContext().getViewportId()), f);
        if (path == null) {
            return;
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        File file = new File(path);
        // Missing parent directories are created first so that FileOutputStream can open the path.
        if (file.getParent() != null) {
            File parent = new File(file.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }
        }
        if (file != null) {
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bis = new BufferedInputStream(this.loader.getInputStream());
            byte[] buffer = new byte[bufferSize];
            // r starts at 1 to enter the loop; read returns -1 at end of stream, which ends it.
            int r = 1;
            while (r > 0) {
                r = bis.read(buffer, 0, bufferSize);
                if (r > 0) {
                    bos.write(buffer, 0, r);
                }
            }
            bos.flush();
            bos.close();
            fos.flush();
            fos.close();
            bis.close();
            // Reached only after the whole copy; an exception leaves saved false so a later click
            // can try again.
            saved = true;
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    private String chooseSaveFile(Viewport v, String f) {
        // show blocks until the user confirms or cancels; a null file means cancel. The result is
        // the directory string joined directly to the file name.
        FileDialog fd = new FileDialog(new Frame(),
            "Select file to Save:", FileDialog.SAVE);
        if (f != null) {
            fd.setFile(f);
        }
        fd.show();
        if (fd.getFile() == null) {
            return null;
        }
        String dir = fd.getDirectory();
        dir = new String(dir + fd.getFile());
        return dir;
    }

}
