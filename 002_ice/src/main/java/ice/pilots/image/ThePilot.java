/*
 * Shows a single image as a page. parse reads the content into an AWT Image, trying a reflective
 * PNG decoder for image/png and otherwise decoding the buffered stream bytes with the toolkit. A
 * renderer chosen by the name given to init draws through paint, which scales the image by an
 * explicit size or by the zoom. The pilot also observes the image, so as loading reports width,
 * height or frames it stores the size, refreshes its context and updates the renderer.
 */
package ice.pilots.image;

import ice.storm.ContentLoader;
import ice.storm.LPilot;
import ice.storm.PilotContext;
import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ThePilot extends LPilot implements ImageObserver
{
    private Image image;
    private URL baseUrl;
    private String pName;
    private ImageComponent renderer;
    /**
     * A value of -1 means no explicit size has been set; the natural size stays at 20 by 20 until
     * the image reports its own.
     */
    private int uWidth=-1,uHeight=-1;
    private int iWidth=20,iHeight=20;

    public void init(PilotContext context,String pName) {
        this.context=context;
        this.pName=pName;
    }

    /**
     * Loads ice.pilots.image.<name>.TheContainer by reflection. If that fails for any name other
     * than awt, it retries once with awt; a failure for awt itself is dropped and the renderer
     * field is returned as it stands.
     */
    public Component createComponent() {
        String classname="ice.pilots.image."+pName+".TheContainer";
        try {
            Class RClass=Class.forName(classname);
            renderer=(ImageComponent)RClass.newInstance();
            renderer.init(this);
        }
        catch( Exception e ) {
            if( !pName.equals("awt") ) {
                pName="awt";
                createComponent();
            }
        }
        return (Component)renderer;
    }

    public StormPrinter createPrinter() {
        return new ThePrinter(this);
    }

    void flushImage() {
        if( image!=null ) {
            image.flush();
        }
        image=null;
    }

    public void clear(String newurl) {
        flushImage();
    }

    public void parse(ContentLoader loader) throws IOException {

        baseUrl=loader.getURL();
        firePropertyChange("location",null,loader.getLocation());
        firePropertyChange("title",null,loader.getLocation());


        // look for png producer

        if( "image/png".equalsIgnoreCase(loader.getContentType()) ) {
            ImageProducer producer=createPngProducer(loader);
            if( producer!=null ) {
                image=Toolkit.getDefaultToolkit().createImage(producer);
            }
        }

        // if not then try image from input stream

        if( image==null ) {
            InputStream inputStream=loader.getInputStream();
            try {
                byte buffer[]= new byte[8192];
                byte bytes[]= new byte[8192];
                boolean eof=false;
                int readCount=0;
                int totalCount=0;
                while( !eof ) {
                    readCount=inputStream.read(buffer);
                    if( readCount==-1 ) {
                        eof=true;
                        break;
                    }
                    else if( (bytes.length-totalCount) > readCount ) {
                        System.arraycopy(buffer,0,bytes,totalCount,readCount);
                        totalCount+=readCount;
                    }
                    else {
                        byte newBytes[]=new byte[Math.max(bytes.length*2,bytes.length+readCount)];
                        System.arraycopy(bytes,0,newBytes,0,totalCount);
                        bytes=newBytes;
                        System.arraycopy(buffer,0,bytes,totalCount,readCount);
                        totalCount+=readCount;
                    }
                }

                // Trims the buffer to the bytes actually read, so the toolkit decodes only the
                // content.
                byte dup[] = new byte[totalCount];
                System.arraycopy(bytes,0,dup,0,totalCount);
                image=Toolkit.getDefaultToolkit().createImage(dup);
            }
            finally {
                inputStream.close();
            }
        }

        if( image==null ) return;

        // Starts loading at the natural size. Width and height may still be -1 here, in which case
        // the earlier values stay and imageUpdate fills them in later.
        Toolkit.getDefaultToolkit().prepareImage(image,-1,-1,this);
        int width=image.getWidth(this);
        int height=image.getHeight(this);
        if( width>0 ) iWidth=width;
        if( height>0 ) iHeight=height;
    }

    public Image getImage() {
        return image;
    }

    public void dispose() {
        flushImage();
    }

    /**
     * Zoom is a fixed-point ratio where 256 means actual size: at zoom 128, a 200-pixel image
     * gives 100.
     */
    public int getWidth() {
        return (iWidth*zoom)>>8;
    }

    public int getHeight() {
        return (iHeight*zoom)>>8;
    }

    public void setSize(int width,int height) {
        uWidth=width;
        uHeight=height;
    }

    public URL getBaseLocation() {
        return baseUrl;
    }

    public void setZoom(int ratio) {
        super.setZoom(ratio);
        getPilotContext().refresh();
        if( renderer!=null ) renderer.updateYourself();
    }

    /**
     * An explicit size from setSize wins over zoom; at zoom 256 the image is drawn at its natural
     * size.
     */
    public void paint(Graphics g) {
        if( image!=null ) {
            if( uWidth>=0 && uHeight>=0 ) {
                g.drawImage(image,0,0,uWidth,uHeight,0,0,iWidth,iHeight,this);
            }
            else if( zoom!=256 ) {
                int width=(iWidth*zoom)>>8;
                int height=(iHeight*zoom)>>8;
                g.drawImage(image,0,0,width,height,0,0,iWidth,iHeight,this);
            }
            else {
                g.drawImage(image,0,0,iWidth,iHeight,this);
            }
        }
    }

    /**
     * Returning false once all bits have arrived, or loading aborted or failed, tells AWT to send
     * no more updates for this image.
     */
    public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,int height) {
        if( (infoflags&ImageObserver.WIDTH)!=0 ) {
            iWidth=width;
        }
        if( (infoflags&ImageObserver.HEIGHT)!=0 ) {
            iHeight=height;
        }
        if( (infoflags&(ImageObserver.WIDTH|ImageObserver.HEIGHT|ImageObserver.FRAMEBITS|ImageObserver.ALLBITS))!=0 ) {
            getPilotContext().refresh();
            if( renderer!=null ) renderer.updateYourself();
        }
        if( (infoflags&(ImageObserver.ALLBITS|ImageObserver.ABORT|ImageObserver.ERROR))!=0 ) {
            return false;
        }
        return true;
    }

    // if its a png try the sixlegs renderer

    static Class inputStreamClass;

    /**
     * Builds com.sixlegs.image.png.PngImage over the loader's stream by reflection, caching the
     * InputStream class; any failure, including the library being absent, yields null.
     */
    ImageProducer createPngProducer(ContentLoader loader) {
        ImageProducer producer=null;
        try {
            Class pngimageClass=Class.forName("com.sixlegs.image.png.PngImage");
            java.lang.reflect.Constructor constructor= pngimageClass.getConstructor(
                new Class[] {
                    inputStreamClass!=null
                        ? inputStreamClass
                        : (inputStreamClass=classForName("java.io.InputStream"))
                }
            );
            producer=(ImageProducer)constructor.newInstance(new Object[] { loader.getInputStream() } );
        }
        catch( Exception ignore ) {
        }
        return producer;
    }

    /**
     * Turns a missing class into an error instead of a checked exception.
     */
    static Class classForName(String klass) {
        try {
            return Class.forName(klass);
        }
        catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
