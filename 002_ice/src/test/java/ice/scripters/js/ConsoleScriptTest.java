/*
 * Loads a .js file, which the main viewport shows with the ECMAScript console pilot. The console's
 * input, output and evaluate button are found by their BorderLayout positions. The test then fires
 * the button's first action listener directly, checking the output text and the "statusLine"
 * changes the listener collects.
 */
package ice.scripters.js;

import static org.junit.jupiter.api.Assertions.*;

import ice.examples.Browser;
import ice.storm.StormBase;
import ice.storm.Viewport;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ECMAScript console pilot runs its text through the scripter named in storm.properties. */
class ConsoleScriptTest {

    @TempDir
    Path dir;
    private StormBase storm;

    @AfterEach
    void dispose() {
        if (storm != null) {
            storm.dispose();
        }
    }

    @Test
    void consoleEvaluatesOnePlusTwoAndReportsAnError() throws Exception {
        File script = Files.writeString(dir.resolve("sum.js"), "1+2").toFile();
        storm = Browser.show(new Panel(), script.getPath());
        // A Vector is synchronized, so the listener can add to it while the test thread reads it.
        List<Object> status = new Vector<>();
        storm.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("statusLine")) {
                status.add(e.getNewValue());
            }
        }, null);
        for (int i = 0; i < 200 && !"done".equals(storm.getViewportState("main")); i++) {
            Thread.sleep(50);
        }
        Viewport main = storm.findViewportByName("main");
        assertEquals("ice.pilots.es.ThePilot", main.getPilot().getClass().getName());
        BorderLayout layout = (BorderLayout) ((Panel) main.getPilotComponent()).getLayout();
        TextArea input = (TextArea) layout.getLayoutComponent(BorderLayout.CENTER);
        TextArea output = (TextArea) layout.getLayoutComponent(BorderLayout.NORTH);
        Button evaluate = (Button) layout.getLayoutComponent(BorderLayout.SOUTH);

        // The input starts out holding the file's text "1+2", so the first evaluation appends 3
        // under the "Output" heading.
        evaluate.getActionListeners()[0].actionPerformed(new ActionEvent(evaluate, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals("Output\n3\n", output.getText());
        assertTrue(storm.getScripter("javascript") instanceof TheScripter);

        // x.nosuch() throws, so the output stays unchanged and exactly one status message reports
        // the error.
        input.setText("var x = 2;\nx.nosuch();");
        evaluate.getActionListeners()[0].actionPerformed(new ActionEvent(evaluate, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals("Output\n3\n", output.getText());
        assertEquals(1, status.size());
        assertTrue(status.get(0).toString().startsWith("JavaScript error: "), status.toString());
        // x was set by the failed script before its error, and x * 3 gives 6, so variables persist
        // across evaluations.
        input.setText("x * 3");
        evaluate.getActionListeners()[0].actionPerformed(new ActionEvent(evaluate, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals("Output\n3\n6\n", output.getText());
    }
}
