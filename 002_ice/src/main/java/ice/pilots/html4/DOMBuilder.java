package ice.pilots.html4;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

/**
 * Receives lexer callbacks and builds DOM nodes under rootNode. Attributes arrive through
 * elementAttribute before the startElement call that consumes them. Text is held back until the
 * next tag or the end of the document.
 */
public final
class DOMBuilder
	implements LexCallback
{
	// Document and node to use as parent. This is not always the same
	// as the document.

	private DDocument             doc;
	private ThePilot			  pilot;
	private DNode                 rootNode;
	private DNode                 currentNode;
	private HtmlDOMFixer          fixer;
	private boolean               charsetSeen = false;
	private String                contentLength;

	// Character data is gathered here until the next tag or eof is
	// seen. This helps normalize text nodes and also gives us a way
	// to detect whitespace that is applied implicity to improve
	// readability.

	private static final int TEXT_SIZE = 2048;
	private boolean			spaceEmitted = false;
	private boolean			preserveSpace = false;
	private boolean			skipPreNewline = false;   
	private boolean       	inRawText = false;
	private boolean			skipRawNewline = false;  
	private StringBuffer	scriptBuffer;
	private String			scriptLanguage;
	private String			scriptId;
	private String			scriptName;

	// Attribute info for the current tag
	private int[]	       attrIds = new int[100];
	private String[]	   attrNames = new String[100];
	private String[]	   attrValues = new String[100];
	private int			   attrCount;
	
	// Namespace info for the current tag
	private boolean		   hasNamespaces = false;
	/**
	 * Holds NSEntry objects. The newest entries are on top, and popScopes removes them in the
	 * order the elements nest.
	 */
	private Stack	       prefixStack = new Stack();
	private Stack	       defaultStack = new Stack();
	private int			   namespace;

	// Current form
	private DFormElement	currentForm;
	// Scripts to be run after object construction
	private Vector			pendingScripts = new Vector();
	// To hold an xsl stylesheet 
	private String			xslHref;
	
	// Current text characters stored here.
	private char[] textBuffer = new char[TEXT_SIZE];
	private int textLength;

	public
	DOMBuilder(DDocument doc, ThePilot pilot)
	{
		// The document is its own root, which is the only case where progress reports anything.
		this(doc, doc, pilot);
	}
	
	public
	DOMBuilder(DDocument doc, DNode parent, ThePilot pilot)
	{
		this.doc = doc;
		this.rootNode = parent;
		this.pilot = pilot;
	}

	/**
	 *  Return true if the parsing should be stopped
	*/
	public
	boolean isStopRequested() 
	{
		if(pilot == null)
			return false;
		return pilot.getPilotContext().isStopRequested();
	}
	

	public
	void progress(int position, ProgressDetail detail)
	{
		if (rootNode != doc)
			return; // not working with a whole document
		if (pilot == null)
			return;
		URL baseURL = pilot.getBaseLocation();
		if (baseURL == null)
			return;
		// The header is read once and cached. When it is missing, "-1" is reported, for example
		// "/index.html 4096 -1".
		if (contentLength == null) {
			contentLength = pilot.getPageInfo("content-length");
			if (contentLength == null)
				contentLength = "-1";
		}
		pilot.getPilotContext().firePropertyChange("contentLoadingProgress", 
			detail,
			baseURL.getFile() + " " +
			position + " " +
			contentLength);
	}
	
	public
	void startDocument()
	{
		// This also runs again after a meta charset switch has cleared the document. charsetSeen
		// is not reset here, so the encoding changes at most once.
		fixer = new HtmlDOMFixer(doc);
		attrCount = 0;
		currentNode = rootNode;
		namespace = doc.namespace;
	}

	public
	void endDocument()
	{
		// Flush any outstanding text.
		if (textLength > 0)
			flushText();
		currentNode = null;
		currentForm = null;
		fixer = null;
		prefixStack.removeAllElements();
		defaultStack.removeAllElements();
		// Run any scripts we couldn't earlier
		for (int i = 0; i < pendingScripts.size(); i += 3) {
			String id = (String)pendingScripts.elementAt(i);
			String name = (String)pendingScripts.elementAt(i+1);
			String source = (String)pendingScripts.elementAt(i+2);
			DNode node = null;
			// "document" and "window" map to the body. An unknown id is skipped silently.
			if (!id.equals("document") && !id.equals("window"))
				node = (DNode)doc.getElementById(id);
			else
				node = doc.getDBody();
			if (node != null)
				node.setDAttr(Names.instance.getAttrId(2, name), source, false);
		}
		pendingScripts.removeAllElements();
		if (pilot != null)
			pilot.applyPendingSlots();
		if (xslHref != null)
		{
			xslHref = null;
		}
	}

	public
	void ignorableWhitespace(char[] ch, int start, int length)
	{
		// Inside pre, line endings are normalized. Inside textarea, the raw variant is used.
		if (preserveSpace || inRawText) {
			if (preserveSpace)
				appendCollapsed(ch, start, length);
			else
				appendCollapsedRaw(ch, start, length);
		} else {
			// Only append whitespace if we don't already have it.
			if (!spaceEmitted) {
				// Only add space if its already part of a text
				// node. Otherwise we need to decide whether a
				// space belongs in the current node or not.
				if (textLength > 0) {
					appendSpace();
					spaceEmitted = true;
				} else if (fixer.isPlaceable(currentNode)) {
					appendSpace();
				}
				// This is set even when no space was appended, so the rest of the whitespace run
				// is dropped until characters() clears the flag.
				spaceEmitted = true;
			}
		}
	}
	
	public
	void characters(char[] ch, int start, int length)
	{
		appendText(ch, start, length);
		spaceEmitted = false;
	}

	
	public
	void startElement(Lex2 lex, char[] name, int start, int nameLength, 
					  int prefixLength, boolean direct)
	{
		if (textLength > 0)
			flushText();

		if (name[start] == '!') {
			// comment, doctype or such.
			attrCount = 0;
			return;
		}
		if (name[start] == '?') {
			// processing instructions
			String pi = new String(name, start + 1, nameLength - 1);
			if (pi.equalsIgnoreCase("xml-stylesheet")) {
				String href = null;
				String type = null;
				String media = null;
				for (int i = 0; i < attrCount; i++) {
					if (attrNames[i].equals("href"))
						href = attrValues[i];
					else if (attrNames[i].equals("type"))
						type = attrValues[i];
					else if (attrNames[i].equals("media"))
						media = attrValues[i];
				}
				if (href != null)
					loadStylesheet(lex, href, type, media, null, doc);
			}
			attrCount = 0;
			return;
		}

		// Scan for xmlns: attributes.
		// Prefixed declarations go on the prefix stack, default
		// declarations on the default stack.
		if (hasNamespaces) {
			String item;
			int pf;
			// A default declaration changes namespace at once, so the declaring tag itself is
			// resolved in it. Unknown namespace URIs are ignored. Entries start with a null node
			// until the element exists.
			for(int i = 0; i < attrCount; i++)
			{
				item = attrNames[i];
				if(item.startsWith("xmlns"))
				{
					pf = item.indexOf(':');
					if(pf < 0)
					{
						int ns = Names.instance.getNamespace(attrValues[i]);
						if(ns >= 0)
						{
							namespace = ns;
							NSEntry entry = new NSEntry(null, ns, null);
							defaultStack.push(entry);
						}
					}
					else
					{
						int ns = Names.instance.getNamespace(attrValues[i]);
						if(ns >= 0)
						{
							NSEntry entry = 
								new NSEntry(null, ns, item.substring(pf + 1));
							prefixStack.push(entry);
						}
					}
				}
			}
		}
		
		int namespaceID = namespace;
		if (prefixLength > 0) {
 			// prefixLength includes the separator. For "svg:rect", prefixLength is 4, the prefix
 			// is "svg" and the local name starts at start + 4.
 			namespaceID = lookupPrefix(new String(name, start, prefixLength - 1));
			if (namespaceID < 0) {
				// It is unlikely but we could not find the prefix
				hasNamespaces = false;
				attrCount = 0;
				return;
			}
		}
		int tagId = Names.instance.getTagId(namespaceID, name, start + prefixLength, nameLength - prefixLength);
		if(tagId < 0)
		{
			hasNamespaces = false;
			attrCount = 0;
			return;
		}
		
		// A line break counts as whitespace already emitted.
		if (tagId == 14)
			spaceEmitted = true;
		
		// Forms do not nest and must exist somewhere. If one is 
		// already in progress, ignore this one.
		if (tagId == 32 && currentForm != null) {
			hasNamespaces = false;
			attrCount = 0;
			return;
		}
		DElement node = doc.createElement(tagId);
		// This is now a qualified name so we add its qualified name
		if (prefixLength > 0) 
			node.qualifiedName = new String(name, start, nameLength);

		// Set scope for any declared namespaces.
		if (hasNamespaces) {
			hasNamespaces = false;
			// The entries this tag just pushed are the top ones with a null node. This loop claims
			// them for the new element and stops at the first entry an outer element already owns.
			for (int i = defaultStack.size() - 1; i >= 0; i--) {
				NSEntry entry = (NSEntry) defaultStack.elementAt(i);
				if (entry.node != null)
					break;
				else
					entry.node = node;
			}
			for (int i = prefixStack.size() - 1; i >= 0; i--) {
				NSEntry entry = (NSEntry) prefixStack.elementAt(i);
				if (entry.node != null)
					break;
				else
					entry.node = node;
			}			
			// Prepare attributes for the DElement to consume
			int activeCount = 0;
			for (int i = 0; i < attrCount; i++) {
				String item = attrNames[i];
				int pf = item.indexOf(':');
				if(pf < 0)
				{
					attrIds[activeCount] = Names.instance.getAttrId(namespaceID, item);
				}
				else
				{
					// An unknown attribute prefix falls back to the element's namespace.
					int ns = namespaceID;
					String nsPrefix = item.substring(0, pf);
					item = item.substring(pf + 1);
					int id = lookupPrefix(nsPrefix);
					if(id >= 0)
						ns = id;
					attrIds[activeCount] = Names.instance.getAttrId(ns, item);
				}
				if(activeCount != i)
					attrValues[activeCount] = attrValues[i];
				activeCount++;
			}
			attrCount = activeCount;
		} else {
			for(int i = 0; i < attrCount; i++) {
				attrIds[i] = Names.instance.getAttrId(namespaceID, attrNames[i]);
			}
		}
		node.setAttributes(attrIds, attrValues, attrCount);
		attrCount = 0;
		
		// Add to the current node tree, letting the tagging control
		// the parent.
		
		currentNode = fixer.insert(currentNode, node);

		// If this is a direct node, pop back immediately.
		if (direct && currentNode != null && currentNode.nameId == tagId)
			currentNode = currentNode.getParentDNode();

		// Nothing below the new element is open, so no end tag will release what it declared. Its
		// namespace scopes are popped now.
		if (currentNode != node)
			popScopes(node, currentNode);

		// Process elements that have immediate implications for the 
		// pilot and Document.
		switch (tagId) {

			case 8: // base
				// Remember an explicit base.
				String href = node.getAttribute(46);
				String target = node.getAttribute(108);
				if (href != null)
					doc.setBaseUrl(doc.resolveURL(href));
				if (target != null)
					doc.setTarget(target);
				break;
				
			case 13: // body
				// Take the document colors from the body.
				node.doc.setLinkColor(node.getAttribute(55));
				node.doc.setVlinkColor(node.getAttribute(117));
				node.doc.setAlinkColor(node.getAttribute(7));
				node.doc.setBgColor(node.getAttribute(12));
				node.doc.setFgColor(node.getAttribute(109));
				break;
				
			case 15: // button
			case 47: // input
				if  (currentForm != null) {
					currentForm.associate(node);
					// A form element that the fixer left outside the tree is placed just before
					// its first control so that it becomes part of the document.
					if(currentForm.getParentDNode() == null && node.getParentDNode() != null)
						node.getParentDNode().insertBefore(currentForm, node);
				}
				break;

			case 71: // select
				if  (currentForm != null) {
					currentForm.associate(node);
					if(currentForm.getParentDNode() == null && node.getParentDNode() != null)
						node.getParentDNode().insertBefore(currentForm, node);
				}
				break;
				
			case 82: // textarea
				inRawText = true;
				skipRawNewline = true;
				if  (currentForm != null) {
					currentForm.associate(node);
					if(currentForm.getParentDNode() == null && node.getParentDNode() != null)
						node.getParentDNode().insertBefore(currentForm, node);
				}
				break;

			case 57: // meta
				String content = node.getAttribute(31);
				String equiv = node.getAttribute(49);
				
				if (equiv != null && content != null) {
					if (equiv.equalsIgnoreCase("content-type")) {
						int pos = content.indexOf("charset");
						// Only the first content-type meta is honoured. For "text/html;
						// charset=utf-8", the charset read is "utf-8".
						if (pos > 0 && !charsetSeen) {
							charsetSeen = true;
							pos = content.indexOf('=', pos);
							if (pos > 0) {
								String charset = content.substring(pos + 1).trim();
								// When the lexer accepts the new encoding, everything built so far
								// is discarded and rebuilding starts from scratch. Returning skips
								// any further handling of this tag.
								if (lex.changeEncoding(charset)) {
									doc.clear();
									doc.setDefaultCharset(charset);
									startDocument();
									return;
								}
							}
						}
					} else if (equiv.equalsIgnoreCase("set-cookie")) {
						doc.setCookie(content);
					}
				}
				break;

			case 32: // form
				currentForm = (DFormElement)node;
				break;

			case 34: // frameset
				doc.hasFrameset = true;
				break;

			case 66: // pre
				preserveSpace = true;
				skipPreNewline = true;
				break;
				
			case 54: // link
				String type = node.getAttribute(111);
				String rel = node.getAttribute(90);
				href = node.getAttribute(46);
				String media = node.getAttribute(60);
				String title = node.getAttribute(110);
				if(rel != null && href != null && rel.equalsIgnoreCase("stylesheet"))
					loadStylesheet(lex, href, type, media, title, node);
				break;
				
			case 70: // script
				// save language for running to process contents
				scriptLanguage = node.getAttribute(54);
				if (scriptLanguage == null) {
					scriptLanguage = "ECMAScript";
				}
				scriptName = node.getAttribute(121);
				scriptId = node.getAttribute(41);
				// gather script text and execute on exit
				scriptBuffer = new StringBuffer();
				// read the content of the src script, if any, into the script buffer
				String defaultURL = node.getAttribute(102);
				// The src text is read synchronously. If the fetch fails, it is ignored and only
				// the inline text runs.
				if(defaultURL != null)
				{
					try
					{
						String script = readUrl(lex, doc.resolveURL(defaultURL));
						if(script != null)
							scriptBuffer.append(script);
					}
					catch(Exception ex) {}
				}
				// If scripts are not containers, run it now.
				if (direct) {
					String script = scriptBuffer.toString();
					scriptBuffer = null;
					// Scripts that carry both an id and a name are stored as attributes at
					// endDocument instead of being evaluated.
					if(scriptId != null && scriptName != null)
					{
						pendingScripts.addElement(scriptId);
						pendingScripts.addElement(scriptName);
						pendingScripts.addElement(script);
					}
					else
					{
						if(pilot != null)
							pilot.evalScript(scriptLanguage, script, null);
					}
				} else {
					// Set to raw mode.
					lex.enterRawModeOne();
				}
				return;

			case 76: // style
				// Set raw mode.
				lex.enterRawModeTwo();
				return;
		}
	}

	public
	void elementAttribute(char[] name, int start, int nameLength,
						  int prefixLength, int valueStart, int valueLength)
	{
		// Record names and values into parallel arrays. The values
		// are not looked up yet since we may need to register a
		// leading namespace first.
		if(prefixLength > 0)
			hasNamespaces = true;
		else if(nameLength > 3 && name[start] == 'x' && name[start + 1] == 'm' && name[start + 2] == 'l')
			hasNamespaces = true;
		String aname = new String(name, start, nameLength);
		String value = new String(name, valueStart, valueLength);
		// Fudge on quirk for option tags where the default value is 
		// the same as the name. Cosmetic fudge...
		if (start == valueStart && aname.equalsIgnoreCase("value"))
			return;
		attrNames[attrCount] = aname;
		attrValues[attrCount] = value;
		attrCount++;
	}
	
	public
	void endElement(Lex2 lex, char[] name, int start, int length,
					int prefixLength)
	{
		if (textLength > 0)
			flushText();

		int namespaceID = namespace;
		if (prefixLength > 0) {
			// If the prefix is not in scope, the close tag is dropped.
			int id = lookupPrefix(new String(name, start, prefixLength - 1));
			if (id < 0)
				// This namespace was never opened so its likely to be 
				// bogus and we should ignore the close tag.
				return;
			else
				namespaceID = id;
		}
		int tagId = Names.instance.getTagId(namespaceID, name, start + prefixLength, length - prefixLength);

		// Swallow a title end tag the fixer has marked as pending.
		if (tagId == 86 && fixer.result != null) {
			fixer.result = null;
			return;
		}
		// Ignore unrecognized close tags.
		if(tagId < 0)
			return;

		DElement node;
		String scriptText = null;
		
		switch (tagId) {
			case 5: // applet
				if(currentNode != null && currentNode instanceof DAppletElement)
				{
					((DAppletElement)currentNode).markLoaded();
					doc.appletCount++;
				}
				break;
			case 32: // form
				currentForm = null;
				break;
			case 43: // html
				// the html element of an HTML document is left open
				if(doc.namespace == 2)
					return;
				break;
			case 45: // iframe
				node = (DElement)currentNode;
				break;
			case 66: // pre
				preserveSpace = false;
				break;
			// scriptBuffer is null here when a self-closed script was already handled in
			// startElement.
			case 70: // script
				// handle any evals that were requested
				if (pilot != null && scriptBuffer != null)
				{
					String script = scriptBuffer.toString();
					scriptBuffer = null;
					if(scriptId != null && scriptName != null)
					{
						pendingScripts.addElement(scriptId);
						pendingScripts.addElement(scriptName);
						pendingScripts.addElement(script);
					}
					else
					{
						scriptText = script;
					}
				}
				break;
			case 82: // textarea
				inRawText = false;
				break;
			case 86: // title
				if(pilot != null)
					pilot.getPilotContext().firePropertyChange("title", null, doc.getTitle());
				break;
		}

		// Close nodes until we hit the element this tag closes,
		// skipping synthetic elements and stopping at an element
		// that may not be left unclosed.
		for (DNode current = currentNode; current != null; current = current.getParentDNode())
		{
			if (!(current instanceof DElement))
				continue;
			DElement element = (DElement)current;
			if (element.getSynthetic())
				continue;
			if (element.nameId == tagId || fixer.isPairedWith(element, tagId)) {
				DNode child = currentNode;
				currentNode = element.getParentDNode();
				// This releases the namespace scopes of every element that was closed, not only
				// the matched one.
				popScopes(child, currentNode);
				break;
			}
			if (!fixer.canContain(current, tagId))
				break;
		}
		
		// Process any scripts the Pilot needs
		if (scriptText != null) {
			// The script runs only after its element is closed. A trailing "-->" left by a comment
			// wrapper is removed.
			scriptText = scriptText.trim();
			if (scriptText.endsWith("-->")) {
				scriptText = scriptText.substring(0, scriptText.length() - 3);
			}
			if (pilot != null) {
				pilot.evalScript(scriptLanguage, scriptText, null);
				StringBuffer inserts = pilot.takeGeneratedContent();
				if (inserts != null) {
					// Content the script generated is fed back to the lexer and parsed next.
					lex.insertText(inserts);
				}
			}
		}
	}


	String
	takeText()
	{
		// Returns the buffered text and empties the buffer.
		String s = new String(textBuffer, 0, textLength);
		textLength = 0;
		return s;
	}

	private final
	void flushText()
	{
		// Text inside pre or textarea is created with the preserve flag set.
		DTextNode node = doc.createDTextNode(textBuffer, 0, textLength, preserveSpace || inRawText);
		currentNode = fixer.insert(currentNode, node);
		textLength = 0;
		// The node returned by the fixer is the container that style and script raw content is
		// checked against.
		if (currentNode instanceof DElement) {
			DElement element = (DElement)currentNode;
			if(element.nameId == 76)
			{
				// load CSS 
				try
				{
					if (DOM.sharedDOM == null)
						DOM.sharedDOM = new DOM();
					DStyleSheet css = DOM.sharedDOM.createDStyleSheet(doc.namespace, element, null, null);
					CSSBuilder builder = new CSSBuilder();
					// Relative URLs in inline CSS resolve against the document URL. Parse errors
					// are swallowed.
					builder.build(css, new CharArrayReader(node.chars), doc.resolveURL(""));
					doc.addStyleSheet(css);
				}
				catch(Exception ex) 
				{
				}
			}
			else if (element.nameId == 70)
			{
				scriptBuffer.append(node.getNodeValue());
			}
		}
	}
	
	private final
	void appendText(char[] ch, int start, int length) {

		// Expand buffer if needed.
		if (textLength + length >= textBuffer.length) {
			// Double size until it fits.
			int size = textBuffer.length * 2;
			while (textLength + length > size) {
				size = size * 2;
			}
			char[] next = new char[size];
			System.arraycopy(textBuffer, 0, next, 0, textLength);
			textBuffer = next;
		}

		// Copy to end of buffer.
		System.arraycopy(ch, start, textBuffer, textLength, length);
		textLength = textLength + length;
	}

	private final
	void appendSpace() {

		// Expand buffer if needed.
		if (textLength + 1 >= textBuffer.length) {
			// Double size until it fits.
			int size = textBuffer.length * 2;
			char[] next = new char[size];
			System.arraycopy(textBuffer, 0, next, 0, textLength);
			textBuffer = next;
		}

		// Copy to end of buffer.
		textBuffer[textLength] = ' ';
		textLength++;
	}

	private final
	void appendCollapsed(char[] ch, int start, int length) {

		// Expand buffer if needed.
		if (textLength + length >= textBuffer.length) {
			// Double size until it fits.
			int size = textBuffer.length * 2;
			while (textLength + length > size) {
				size = size * 2;
			}
			char[] next = new char[size];
			System.arraycopy(textBuffer, 0, next, 0, textLength);
			textBuffer = next;
		}

		// Copy to end of buffer, collapsing linefeeds.
		int index = textLength;
		char ch0;
		// "\r\n", "\n\r" and a lone '\r' become a single '\n'. '\f' becomes '\n' and tab becomes a
		// space. Pairs are only joined inside one chunk.
		for (int i = start; i < start + length; i++) {
			ch0 = ch[i];
			if (ch0 == '\f')
				ch0 = '\n';
			else if (ch0 == '\n') {
				if (i < start + length - 1 && ch[i + 1] == '\r')
					i++;
			} else if (ch0 == '\r')	{
				if (i < start + length - 1 && ch[i + 1] == '\n') 
					i++;
				ch0 = '\n';
			} else if (ch0 == '\t') {
				ch0 = ' ';
			}
			// Only the first character processed after the pre start tag is checked. For example,
			// "\r\nabc" becomes "abc" when the buffer is empty.
			if (skipPreNewline && index == 0 && ch0 == '\n') {
				// Skip this char.
			} else
				textBuffer[index++] = ch0;
				
			skipPreNewline = false;
		}
		textLength = index;
	}
	
	private final
	void appendCollapsedRaw(char[] ch, int start, int length) {

		// Expand buffer if needed.
		if (textLength + length >= textBuffer.length) {
			// Double size until it fits.
			int size = textBuffer.length * 2;
			while (textLength + length > size) {
				size = size * 2;
			}
			char[] next = new char[size];
			System.arraycopy(textBuffer, 0, next, 0, textLength);
			textBuffer = next;
		}

		// Copy to end of buffer, collapsing linefeeds.
		int index = textLength;
		char ch0;
		for (int i = start; i < start + length; i++) {
			ch0 = ch[i];
			if (ch0 == '\f')
				ch0 = '\n';
			else if (ch0 == '\n') {
				if (i < start + length - 1 && ch[i + 1] == '\r')
					i++;
			} else if (ch0 == '\r')	{
				if (i < start + length - 1 && ch[i + 1] == '\n') 
					i++;
				ch0 = '\n';
			} else if (ch0 == '\t') {
				ch0 = ' ';
			}
			// Textarea counterpart of the pre rule: one leading newline is dropped.
			if (skipRawNewline && index == 0 && ch0 == '\n') {
				// Skip this char.
			} else
				textBuffer[index++] = ch0;
				
			skipRawNewline = false;
		}
		textLength = index;
	}
	
	/**
	 *  Reads the whole content of the given URL as text.
	 */
	final
	String readUrl(Lex2 lex, URL url) throws IOException
	{
		InputStream in = url.openConnection().getInputStream();
		Reader reader = null;
		String encoding = lex.getEncoding();
		if(encoding != null)
			reader = Lex2.createReader(in, encoding);
		// Without a lexer encoding, or if createReader returns null, the platform default charset
		// is used.
		if(reader == null)
			reader = new InputStreamReader(in);
		int position = 0;
		char[] buffer = new char[2048];
		
		int len = reader.read(buffer, position, buffer.length - position);
		while(len > 0)
		{
			position += len;
			// The buffer grows as soon as it is full, so read is never asked for 0 chars. A
			// zero-length request would return 0 and end the loop early.
			if(position == buffer.length)
			{
				char[] larger = new char[buffer.length * 2];
				System.arraycopy(buffer, 0, larger, 0, buffer.length);
				buffer = larger;
			}
			len = reader.read(buffer, position, buffer.length - position);
		}
		reader.close();
		return new String(buffer, 0, position);
	}
	
	/**
	 * Loads a CSS stylesheet from an external file and adds it to the
	 * document. An XSL stylesheet is only remembered.
	 */
	final 
	DStyleSheet loadStylesheet(Lex2 lex, String href, String type, String media, String title, DNode head)
	{
		CSSBuilder builder;
		DStyleSheet css;
		
		// A missing type counts as CSS. XSL is only remembered, and any other type is ignored.
		if(type != null)
		{
			if(type.equalsIgnoreCase("text/xsl")) {
				xslHref = href;
				return null;
			}
			else if(!type.equalsIgnoreCase("text/css"))
				return null;
		}
		try
		{
			URL url = doc.resolveURL(href);
			String script = readUrl(lex, url);

			if (DOM.sharedDOM == null)
				DOM.sharedDOM = new DOM();
			css = DOM.sharedDOM.createDStyleSheet(doc.namespace, head, null, null);
			css.setHref(url.toExternalForm());
			if (head != null)
				css.setTitle(title);
			if (media != null)
				css.getMedia().setMediaText(media);
			builder = new CSSBuilder();
			builder.build(css, new StringReader(script), url);
			doc.addStyleSheet(css);
			return css;
		}
		catch(Exception ex) 
		{
			return null;
		}
	}
	
	// remove any namespace entries opened by the node
	private final void 
	popScopes(DNode child, DNode parent)
	{
		// Walks from child up to parent, popping the entries owned by each closed node.
		while (child != null && child != parent) {
			while (!prefixStack.empty() && ((NSEntry)prefixStack.peek()).node == child)
				prefixStack.pop();
			while (!defaultStack.empty() && ((NSEntry)defaultStack.peek()).node == child)
				defaultStack.pop();
			child = child.getParentDNode();
		}
		// Restore the innermost default namespace still in scope.
		if (defaultStack.empty())
			namespace = doc.namespace;
		else
			namespace = ((NSEntry)defaultStack.peek()).namespaceId;
	}

	private final int 
	lookupPrefix(String prefix) {
		// scan all entries of stack from top
		for (int i = prefixStack.size() - 1; i >= 0; i--) {
			NSEntry entry = (NSEntry)prefixStack.elementAt(i);
			if (entry.prefix.equals(prefix))
				return entry.namespaceId;
		}
		return -1;
	}

}
