/*
 * Collects lexer callbacks for an inline style, keeping only declarations: each is parsed into a
 * CSSDecl chain and put in front of a pending list, which takePending hands over and clears.
 */
package ice.pilots.html4;

/**
 * Collects the declarations of an inline style; selectors and blocks are
 * ignored.
 */
class CSSInlineBuilder implements CSSLexCallback {

	/**
	 * Head of the chain collected since the last takePending; later declarations come first.
	 */
	private CSSDecl pending;

	/**
	 * Each chain is handed out once; null if nothing parsed.
	 */
	CSSDecl takePending() {
		CSSDecl ret = pending;
		pending = null;
		return ret;
	}

		public void startStylesheet() {}

		public void endStylesheet() {}

		public void atRule(char[] ca, int ofs, int len) {}

		public void startBlock() {}

		public void endBlock() {}

		public void startSelector() {}

		public void endSelector() {}

		public void selectorCombinator(char ch) {}

		public void typeSelector(char[] ca, int ns_ofs, int ns_len, int t_ofs) {}

		public void attributeSelector(char[] ca, int ofs, int len) {}

		public void classSelector(char[] ca, int ofs, int len) {}

		public void pseudoSelector(char[] ca, int ofs, int len) {}

		public void idSelector(char[] ca, int ofs, int len) {}

		public void startDeclBlock() {}

		public void endDeclBlock() {}

		public void declaration(char[] ca, int prop_ofs, int prop_len, int val_ofs, int val_len) {
			CSSDecl decl = CSSLookup.parseDeclaration(ca, prop_ofs, prop_len, val_ofs, val_len);

			if (decl != null)
			{
				// prepend the new declarations to the pending list
				CSSDecl last = decl;

				while (last.next != null) last = last.next;

				// One declaration may yield several linked entries, so its tail is found first and
				// the whole group goes ahead of earlier ones, keeping its own order.
				last.next = pending;

				pending = decl;
			}
		}
	}
