/*
 * Prints each packet of several IR commands twice: once as the packet's visualize() text and once
 * through its toString(). main builds one command with the IrCmdRC5 constructor, two with
 * IrCmdGCIRE.parse and one with IrCmdStd.parse. It passes each command to dump, separating them
 * with a rule of '=' signs. dump asks the command's capabilities which packet variants exist and
 * prints only those.
 */
package com.welrator.ir.spi;

import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;

public class Test {

    /**
     * Two capability flags pick the variants. Odd/even with press/release gives four packets,
     * odd/even alone gives EVEN and ODD, and press/release alone gives PRESS and RELEASE. With
     * neither flag, dump prints the NONE packet, preceded by its preamble when there is one.
     */
    public static void dump(IrCmd cmd){
        if (cmd.getCapabilities().isOddOrEven()) {
            if (cmd.getCapabilities().isPressRelease()) {
                System.out.println("Visual EVEN,PRESS=" + cmd.getPacket(IrCmdVariant.EVEN_PRESS).visualize());
                System.out.println("Visual ODD,PRESS =" + cmd.getPacket(IrCmdVariant.ODD_PRESS).visualize());
                System.out.println("Visual EVEN,RELSE=" + cmd.getPacket(IrCmdVariant.EVEN_RELEASE).visualize());
                System.out.println("Visual ODD,RELSE =" + cmd.getPacket(IrCmdVariant.ODD_RELEASE).visualize());
                // String concatenation calls toString() on each packet, so these "Dump" lines show
                // that text rather than visualize().
                System.out.println("Dump   EVEN,PRESS=" + cmd.getPacket(IrCmdVariant.EVEN_PRESS));
                System.out.println("Dump   ODD,PRESS =" + cmd.getPacket(IrCmdVariant.ODD_PRESS));
                System.out.println("Dump   EVEN,RELSE=" + cmd.getPacket(IrCmdVariant.EVEN_RELEASE));
                System.out.println("Dump   ODD,RESLE =" + cmd.getPacket(IrCmdVariant.ODD_RELEASE));
            } else {
                System.out.println("Visual EVEN=" + cmd.getPacket(IrCmdVariant.EVEN).visualize());
                System.out.println("Visual ODD =" + cmd.getPacket(IrCmdVariant.ODD).visualize());
                System.out.println("Dump   EVEN=" + cmd.getPacket(IrCmdVariant.EVEN));
                System.out.println("Dump   ODD =" + cmd.getPacket(IrCmdVariant.ODD));
            }
        } else {
            if (cmd.getCapabilities().isPressRelease()) {
                System.out.println("Visual PRESS=" + cmd.getPacket(IrCmdVariant.PRESS).visualize());
                System.out.println("Visual RELSE=" + cmd.getPacket(IrCmdVariant.RELEASE).visualize());
                System.out.println("Dump   PRESS=" + cmd.getPacket(IrCmdVariant.PRESS));
                System.out.println("Dump   RELSE=" + cmd.getPacket(IrCmdVariant.RELEASE));
            } else {
                // The preamble is looked up only in the plain case, and is printed only when
                // getPreamble returns non-null for NONE. It is fetched again for each of the two
                // prints.
                if (cmd.getPreamble(IrCmdVariant.NONE) != null) {
                    System.out.println("PVisual=" + cmd.getPreamble(IrCmdVariant.NONE).visualize());
                    System.out.println("PDump  =" + cmd.getPreamble(IrCmdVariant.NONE));
                }
                System.out.println("Visual =" + cmd.getPacket(IrCmdVariant.NONE).visualize());
                System.out.println("Dump   =" + cmd.getPacket(IrCmdVariant.NONE));
            }
        }
    }
    public static void main(String[] args) {

        // Built directly from two integer arguments rather than parsed from text.
        IrCmd cmd = new IrCmdRC5(0x0, 0x01);
        dump(cmd);
        System.out.println("=====================");
        // This string and the next differ in their first field and in how their numbers are
        // written. Both go to the same parser.
        cmd = IrCmdGCIRE.parse("GC-IRE,38000,32,31,64,31AAAA,32,63,64,63AB,32,757");
        dump(cmd);
        System.out.println("=====================");
        cmd = IrCmdGCIRE.parse("GC-IRL,37000,10,35,10,83,10,28,11,104,10,45,10,44,10,28,10,77,10,523,10,35,10,72,10,28,10,28,10,45,10,28,10,28,10,28,10,746");
        dump(cmd);
        System.out.println("=====================");
        // This command is parsed from a single string of space-separated four-digit hexadecimal
        // words by a different parser.
        cmd = IrCmdStd.parse("0000 006d 0022 0003 00ab 00aa 0016 003f 0016 0014 0016 003e 0016 003f 0016 0014 0016 003e 0016 0014 0016 0014 0016 003e 0016 0014 0016 003e 0016 003f 0016 0014 0016 003e 0016 0014 0016 0014 0016 003e 0016 0014 0016 003f 0016 0014 0016 003e 0016 003e 0016 003f 0016 0014 0016 0014 0016 003f 0016 0014 0016 003e 0016 0014 0016 0014 0016 0014 0016 003e 0016 06c3 00ab 00aa 0016 0014 0016 0e7d");
        dump(cmd);
    }
}
