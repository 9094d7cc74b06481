/*
 * Prints the pilot's image as a single page. layoutNextPage answers true on its first call only,
 * and printPage draws the image 10 pixels in from the top left.
 */
package ice.pilots.image;

import ice.storm.StormPrinter;

import java.awt.Graphics;

class ThePrinter implements StormPrinter
{
    private int printWidth,printHeight;
    private ThePilot pilot;
    private boolean first=true;

    ThePrinter(ThePilot pilot) {
        this.pilot=pilot;
    }

    public void setPageSize(int width,int height) {
        printWidth=width-20;
        printHeight=height-10;
    }

    public boolean layoutNextPage() {
        if( first ) {
            first=false;
            return true;
        }
        return false;
    }

    public void printPage(Graphics g) {
        g.drawImage(pilot.getImage(),10,10,null,null);
    }

    public void dispose() {
    }
}
