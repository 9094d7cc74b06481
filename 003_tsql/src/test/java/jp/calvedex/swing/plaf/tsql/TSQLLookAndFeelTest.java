/*
 * Installs a new TSQLLookAndFeel through UIManager and checks that the current Metal theme
 * afterwards is the one named TSQL.
 */
package jp.calvedex.swing.plaf.tsql;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.jupiter.api.Test;

class TSQLLookAndFeelTest {

    @Test
    void installsTheTsqlTheme() throws Exception {
        UIManager.setLookAndFeel(new TSQLLookAndFeel());
        assertEquals("TSQL", MetalLookAndFeel.getCurrentTheme().getName());
    }
}
