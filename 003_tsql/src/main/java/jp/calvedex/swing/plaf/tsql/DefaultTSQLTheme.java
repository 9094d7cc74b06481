package jp.calvedex.swing.plaf.tsql;

import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * TSQL デフォルトテーマ<br>
 * The Metal theme that TSQLLookAndFeel installs.
 */
public class DefaultTSQLTheme extends DefaultMetalTheme {
	@Override
	public String getName() {
		// TSQLLookAndFeelTest checks for exactly this name.
		return "TSQL";
	}
}
