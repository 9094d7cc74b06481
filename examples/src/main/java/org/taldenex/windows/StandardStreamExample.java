package org.taldenex.windows;

import java.io.BufferedReader;
import java.io.IOException;

import org.openide.windows.InputOutput;

/**
 * Example: StandardStreamInputOutput over System.in and System.out. Echoes each input line
 * through the output writer, then prints "example OUTPUT : done".
 */
public class StandardStreamExample {

    public static void main(String[] args) throws IOException {
        InputOutput io = new StandardStreamInputOutput("example", System.in, System.out);
        BufferedReader in = new BufferedReader(io.getIn());
        // readLine gives null at end of input, which ends the loop; until then every line is
        // echoed.
        for (String line; (line = in.readLine()) != null; )
            io.getOut().println(line, null);
        io.getOut().println("done", null);
        // Closed after the last line, so "done" is the final output.
        io.closeInputOutput();
    }
}
