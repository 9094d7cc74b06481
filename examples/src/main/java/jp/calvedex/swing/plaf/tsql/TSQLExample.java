/*
 * Installs TSQLLookAndFeel and prints the names of the look and feel and of the current Metal
 * theme. It then builds and shows a small window of common Swing controls.
 */
package jp.calvedex.swing.plaf.tsql;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Example: the TSQL look and feel on a small Swing window.
 */
public class TSQLExample {

    public static void main(String[] args) throws Exception {
        // The look and feel is set before any component exists, so every component created later
        // takes its UI from it.
        UIManager.setLookAndFeel(new TSQLLookAndFeel());
        System.out.println("Look and feel: " + UIManager.getLookAndFeel().getName()
                + ", theme: " + MetalLookAndFeel.getCurrentTheme().getName());
        // The window is built and shown on the event dispatch thread, and closing it exits the
        // JVM.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("TSQL look and feel");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new FlowLayout());
            frame.add(new JLabel("Name:"));
            frame.add(new JTextField("TSQL", 12));
            frame.add(new JComboBox<>(new String[] {"one", "two", "three"}));
            frame.add(new JCheckBox("Checked", true));
            frame.add(new JButton("OK"));
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
