/*
 * Metal look and feel that installs DefaultTSQLTheme as its theme in place of Metal's own default.
 */
package jp.calvedex.swing.plaf.tsql;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * TSQL ルックアンドフィールクラス<br>
 * <br>
 * 
 *
 */
public class TSQLLookAndFeel extends MetalLookAndFeel {
	/* (非 Javadoc)
	 * @see javax.swing.plaf.metal.MetalLookAndFeel#createDefaultTheme()
	 */
	@Override
	protected void createDefaultTheme() {
		// Setting the static current theme here means Metal reads its colors and fonts from
		// DefaultTSQLTheme.
		MetalLookAndFeel.setCurrentTheme(new DefaultTSQLTheme());
	}
}
