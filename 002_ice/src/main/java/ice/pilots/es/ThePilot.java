/*
 * Console for ECMAScript: parse copies the text at the content URL into the input area, and the
 * Evaluate button sends the whole input area to the context's "ECMAScript" scripter, appending any
 * non-null result to the output area. createComponent must run before parse, because parse writes
 * to inputArea.
 */
package ice.pilots.es;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Scripter;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
ECMAScript Interpreter Console
 */
public class ThePilot extends Pilot implements ActionListener {
  private Panel   panel;
  private TextArea inputArea;
  private TextArea outputArea;
  private Button   evalButton;

  public Component createComponent() {

    panel = new Panel();
    panel.setLayout(new BorderLayout(0, 0));

    inputArea = new TextArea(30, 40);
    panel.add(inputArea, BorderLayout.CENTER);

    outputArea = new TextArea("Output\n", 5, 40);
    panel.add(outputArea, BorderLayout.NORTH);

    evalButton = new Button("--- Evaluate ---");
    evalButton.addActionListener(this);
    panel.add(evalButton, BorderLayout.SOUTH);

    return panel;
  }

  public void parse(ContentLoader contentLoader) {
    try {
      URL url = contentLoader.getURL();
      String href = url.toExternalForm();
      context.firePropertyChange("location", null, href);
      // Counts characters without line breaks; progress events carry "href length -1" while
      // reading and "href length length" once the stream ends.
      int length = 0;
      BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        inputArea.append(line + "\n");
        length += line.length();
        context.firePropertyChange("contentLoadingProgress", null, href + " " + length + " -1");
      }
      reader.close();
      context.firePropertyChange("contentLoadingProgress", null, href + " " + length + " " + length);
    } catch (Exception e) {}
  }

  public void actionPerformed(ActionEvent e) {
    Scripter scripter = context.getScripter("ECMAScript");
    // When the context has no ECMAScript scripter, the click has no effect.
    if (scripter != null) {
      // eval entire context
      Object result = scripter.eval(null, inputArea.getText(), "<ecmascript console>", 0, this);
      if (result != null)
        outputArea.append(result.toString() + "\n");
    }
  }
}
