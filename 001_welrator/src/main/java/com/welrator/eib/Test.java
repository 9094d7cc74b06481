/*
 * Builds a small project by hand, with one area, two lines and two devices on the first line, then
 * prints it and looks objects up by bus address. The lookup is repeated after dev2 is removed from
 * the main line, and done with a second address after dev2 joins the test line. Any EibException
 * stops the rest and is printed.
 */
package com.welrator.eib;

import com.welrator.eibbus.EibAddr;

public class Test
{
    public static void main( String[] args)
    {
        try {
            Project prj = new Project("Test EIB Project");
            Area backbone = new Area("Backbone", null, 1);
            Line mainLine = new Line("Main Line", null, 1);
            Line testLine = new Line("Test Line", null, 2);

            backbone.addLine(mainLine);
            backbone.addLine(testLine);

            prj.addArea(backbone);

            Device dev1 = new Device("Dev1", "Dev1 Descr", 1);
            Device dev2 = new Device("Dev2", "Dev2 Descr", 2);

            mainLine.addDevice(dev1);
            mainLine.addDevice(dev2);

            System.out.println(prj.toString());
            System.out.println("Dev1 addr="+dev1.getAddress());
            System.out.println("Dev2 addr="+dev2.getAddress());

            System.out.println(mainLine.toString());

            EibAddr addr = new EibAddr(false, 1, 1, 2);
            EibAddr addr2 = new EibAddr(false, 1, 2, 2);
            System.out.println("Obj = "+prj.get(addr));

            mainLine.removeDevice(dev2);
            System.out.println("Obj = "+prj.get(addr));

            testLine.addDevice(dev2);
            System.out.println("Obj = "+prj.get(addr2));

        } catch (EibException ee) {
            System.out.println("EibException! "+ee.getMessage());
        }
    }
}
