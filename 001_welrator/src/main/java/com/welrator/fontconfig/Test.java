/*
 * Command-line check that loads the font caches from a base directory, prints every family with
 * its fonts, then resolves a few family names to AWT fonts.
 */
package com.welrator.fontconfig;

import java.awt.Font;
import java.util.Iterator;

public class Test
{
    static
    public void main( String[] args )
    {
        // Without an argument only the usage line is printed, and the run goes on with the default
        // directory.
        if( args.length==0 )
            System.err.println("Usage: Test [base-dir] (default C:\\Temp)");
        FcLoader loader = new FcLocalLoader(args.length>0 ? args[0] : "C:\\Temp");
        FcManager.getInstance().load( loader, new FcDir("fonts") );
        String[] families = FcManager.getInstance().getFamilyNames();
        for( int i=0; i<families.length; i++ ) {
            FcFamily[] farr = FcManager.getInstance().getFamiliesForName( families[i] );
            for( int j=0; j<farr.length; j++ ) {
                FcFamily family = farr[j];
                System.out.println(family.toString());
                Iterator iter = family.getFontsIterator();
                while( iter.hasNext() ) {
                    System.out.println(iter.next());
                }
            }
        }
        // Styles are Font flags: 0 is plain, 2 italic and 3 bold and italic. A family with no
        // match falls back to a Dialog system font.
        Font font = FcManager.getInstance().getFontInstance( "Yehuda CLM", 0, 8 );
        System.out.println("Font="+font);

        font = FcManager.getInstance().getFontInstance( "Verdana", 0, 8 );
        System.out.println("Font="+font);
        font = FcManager.getInstance().getFontInstance( "Verdana", 2, 8 );
        System.out.println("Font="+font);
        font = FcManager.getInstance().getFontInstance( "Verdana", 3, 8 );
        System.out.println("Font="+font);
    }
}
