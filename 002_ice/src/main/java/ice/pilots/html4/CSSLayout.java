package ice.pilots.html4;

import ice.storm.MemoryManager;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
* CSSLayout builds, lays out and paints the box tree of a
* <code>DDocument</code>, using boxes created by a <code>CSSMatcher</code>.
*/
public class CSSLayout {
    /**
     * Read once when the class loads. Boolean.getBoolean is true only when the property is the
     * string "true", ignoring case. When set, rebuild calls System.gc twice right after creating
     * the top box.
     */
    static boolean forceGc = Boolean.getBoolean("ice.browser.forcegc");

    int[] buffer = new int[1000];
    /**
     * Monitor shared by clear, rebuild, layout, paint and getBoxYById. It keeps the box tree, the
     * id map and the painters from changing while they are being read.
     */
    private Object lock = new Object();

    protected CSSBox topBox;

    protected DDocument doc;
    private CSSMatcher matcher;
    private ObjectPool objectPool;
    CSSLayoutListener listener;
    OutlinePainter outlinePainter = new OutlinePainter();

    /**
     * Value of doc.changeCount that the current box tree was built from. clear sets it back to 0.
     */
    private int layoutVersion;

    int zoom = 256;

    /** The widest outline of any box; repaint rectangles are grown by it. */
    int outlineWidth;

	boolean initialized = true;

    // hash that maps nodes to a list of attribute structures
    Hashtable attribsByNode = new Hashtable();

    private Counters counters = new Counters();
    private Vector pendingCounters;

    private CSSBox currentParent;
    CSSBox pendingWrapper;

    // box appended to the next created box once that box's
    // children have been built
    CSSBox pendingSuffix;

	// maps parentless boxes to the box their remaining children
	// are attached to instead
	Hashtable redirects = new Hashtable();

    private FloatPainter floatPainter = new FloatPainter();

    private FixedPainter fixedBoxes = new FixedPainter();
    private FixedPainter absoluteBoxes = new FixedPainter();

    /**
     * Keys are lowercased ids, so getBoxYById finds a box whatever the case of the id it is given.
     */
    private Hashtable boxesById = new Hashtable();

    private String scrollTarget;

    CSSBox focusedBox;
    private FocusManager focusManager;
    /**
     * Set in createBox when a box with a non-null attribs.backgroundImage has bit 4 of attribs.imageFlags and an object pool
     * is present. It makes containsFixedBoxes return true even when fixedBoxes holds nothing.
     */
    private boolean fixedRepeats = false;

    DRange selection;
    boolean hasSelection;

    /**
     * Stays true until a rebuild gets past buildChildren. layout uses it to skip clear(false) when
     * there is no earlier build to throw away.
     */
    private boolean needsBuild = true;

    int nodeCount;

    /**
    * While positive, the low memory check in buildChildren is skipped.
    */
    private int memoryCheckCounter;

    private boolean printBack = true;

    // scrap point for handleEvent 
    // when computing event box/element
    private Point eventPoint = new Point();

    // physically located on mouse over point
    private CSSBox hoverBox;

    // targeted (capture = mouse over)
    private CSSBox lastBox;

    // physically located on mouse over point
    private DNode hoverNode;
    
    // targeted (capture)
    private DNode lastNode;

    private long lastClickTime;

    // scratch rectangle for isHitInRange
    private Rectangle scratchBounds = new Rectangle();
    private int selTop;
    private int selBottom;

    CSSLayout(DDocument doc, CSSMatcher matcher) {
        this.doc = doc;
        this.matcher = matcher;
        selection = doc.getSelection();
    }

    void dispose() {
        topBox = null;
        matcher = null;
        objectPool = null;
        listener = null;
        attribsByNode.clear();
        currentParent = null;
        pendingCounters = null;
        pendingWrapper = null;
        pendingSuffix = null;
        floatPainter.clear();
        fixedBoxes.clear();
        absoluteBoxes.clear();
        selection.empty();
        boxesById.clear();
        scrollTarget = null;
        focusedBox = null;
        focusManager = null;
    }

    void setObjectPool(ObjectPool pool) {
        objectPool = pool;
    }

    Object getLock() {
        return lock;
    }

    /**
     * Returns -1 when no box has this id. postLayout treats -1 as "not yet" and keeps the scroll
     * target. The id must not be null, because it is lowercased.
     */
    int getBoxYById(String id) {
        synchronized (getLock()) {
            CSSBox box = (CSSBox)boxesById.get(id.toLowerCase());
            if (box == null) {
                return -1;
            }
    
            Point p = new Point();
            box.findAbsolutePosition(p);
    
            return p.y;
        }
    }

    void setScrollTarget(String id) {
        scrollTarget = id;
    }

    /**
    * Sets the zoom level for the document.  Values outside
    * the range 64 to 4000 are ignored.
    */
    public void setZoom(int newzoom) {
        // Values outside the range leave zoom unchanged, e.g. 50 or 5000.
        if (newzoom < 64 || newzoom > 4000) {
            return;
        }
        zoom = newzoom;

        // Increase the document change ID so the layout
        // version is no longer current.
		doc.changeCount++;
        requestUpdate();
    }

    public int getZoom() {
        return zoom;
    }

    void clear() {
        clear(true);
    }

    /**
     * Called with cursor == false from layout, which has already reset the cursor itself. In that
     * case the listener is not asked to clear.
     */
    private void clear(boolean cursor) {
        layoutVersion = 0;
        if (listener != null && cursor) {
            listener.setCursor(0);
            listener.reqClear();
        }

        synchronized (getLock()) {
            lastBox = null;
            hoverBox = null;
            lastNode = null;
            hoverNode = null;
            selection.empty();
            attribsByNode.clear();
            boxesById.clear();

            counters.clear();

            if (topBox != null) {
                topBox.dispose();
                topBox = null;
            }
            currentParent = null;
            focusedBox = null;
            floatPainter.clear();
            fixedBoxes.clear();
            absoluteBoxes.clear();
            if (focusManager != null) {
                focusManager.reset();
            }
            fixedRepeats = false;
            outlinePainter.clear();
            needsBuild = true;
        }
    }

    public void checkAutoLayout() {
        // if document has changed, ask the listener for a reflow
        if (doc.changeCount != layoutVersion) {
            listener.reqReflow();
        }
    }

    boolean isUpToDate() {
        // if document has changed, return false
	    if (listener == null) {
            return true;
        }

        if (doc.changeCount != layoutVersion) {
            return false;
        } else {
            return true;
        }
    }

    /**
    * Asks the listener for a reflow if the document has changed
    * since the last layout, otherwise for a repaint.
    */
    void requestUpdate() {
        if (listener == null) {
            return;
        }
        
        // if document has changed, ask the listener for a reflow
        if (doc.changeCount != layoutVersion) {
            listener.reqReflow();
        } else {
            listener.reqRepaint();
        }
    }

    public void addCSSLayoutListener(CSSLayoutListener l) {
        this.listener = l;
    }

    public int getWidth() {
        if (topBox != null) {
            return topBox.width;
        }
		return 0;
    }

    public int getHeight() {
        if (topBox != null) {
            return topBox.height;
        }
        return 0;
    }

    public boolean containsFixedBoxes() {
        if (fixedBoxes != null) {
            // Returns false only when fixedBoxes.isEmpty() is true and no box set fixedRepeats.
            if (fixedBoxes.isEmpty() && !fixedRepeats) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
    * Paints the document in the specified graphics context.
    * To get the document size, use the 
    * <code>getWidth</code> and <code>getHeight</code>
    * methods.
    */
    public void paint(Graphics g) {
        // Paint order sets stacking, and later drawing covers earlier drawing. The order is
        // background, the paintBelow pass of floats and absolute boxes, the box tree, their paintAbove pass,
        // then outlines last.
        outlinePainter.clear();
        synchronized (getLock()) {
            if (topBox != null) {
                Rectangle clip = g.getClipBounds();
                // The background covers the whole document size, not just the clip.
                topBox.paintBackground(g, clip, 0, 0, getWidth(), getHeight(), 0);
                floatPainter.paintBelow(g);
                absoluteBoxes.paintBelow(g);
    
                topBox.paint(g);
    
                floatPainter.paintAbove(g);
                absoluteBoxes.paintAbove(g);
                outlinePainter.paint(g);
            }
        }
    }


    /**
    * Paints the fixed top-level boxes in this CSS document.
    */
    public void paintFixed(Graphics g) {
        // Fixed boxes are laid out against the viewport, so the caller paints them separately from
        // paint().
        if (fixedBoxes != null) {
            fixedBoxes.paintBelow(g);
			fixedBoxes.paintAbove(g);
        }
    }

    /**
    * Computes the layout for the current document.  The specified
    * <code>availWidth</code> and <code>availHeight</code> values
    * are the size of the document display area -- not the size of
    * the document itself.
    * <br>
    * The box tree is rebuilt first if the document has changed
    * since the last build.
    */
    public void layout(int availWidth, int availHeight) {
        if (listener != null) {
            listener.setCursor(0);
        }
        doc.fireRenderingBegin();
        if (layoutVersion != doc.changeCount) {
            // On the first layout needsBuild is true, so there is nothing to clear before
            // rebuilding.
            if (!needsBuild) {
                clear(false);
            }
            rebuild();
        }

    synchronized (getLock()) {
        floatPainter.clear();
        if (topBox == null) {
            // Every path out after doc.fireRenderingBegin() reaches doc.fireRenderingEnd(), including this early return.
            doc.fireRenderingEnd();
            return;
        }

        topBox.computeWidths();

        // The top box sits at the origin and takes the full available width before it is laid out.
        topBox.ox = 0;
        topBox.oy = 0;

        topBox.width = availWidth;
        FloatManager floatManager = FloatManager.obtain(0, availWidth);
        topBox.layout(availWidth, availHeight, floatManager);
        // Boxes still held by the manager must be taken with getFirst before dispose, or floatPainter
        // never sees them.
        topBox.height += floatManager.clear(availWidth);
        CSSBox floatsRemaining = floatManager.getFirst();
        if (floatsRemaining != null) {
            floatPainter.add(floatsRemaining);
        }
        floatManager.dispose();

        // relative to browser viewport
        fixedBoxes.layout(availWidth, availHeight);

        // relative to page
        absoluteBoxes.layout(topBox.width, topBox.height);
        // Absolute boxes are laid out against the page size just computed, and the page then grows
        // to cover them. For example, width 800 with contentWidth 1200 gives width 1200.
        if (absoluteBoxes.contentWidth > topBox.width) {
            topBox.width = absoluteBoxes.contentWidth;
        }
        if (absoluteBoxes.contentHeight > topBox.height) {
            topBox.height = absoluteBoxes.contentHeight;
        }

        // If the top box needs more than the available width,
        // widen the overall layout to fit it.
        if (availWidth < topBox.minWidth &&
            topBox.width < topBox.minWidth) {
            // Example: availWidth 600, width 600 and minWidth 750 give width 750.
            topBox.width = topBox.minWidth;
        }


    } // end synch

    if (focusManager != null) {
        focusManager.flush();
    }
    doc.fireRenderingEnd();
    }

    public void postLayout() {
        // The target is kept until its box exists, so a later postLayout tries again.
        if (scrollTarget != null) {
            int scrolly = getBoxYById(scrollTarget);
            if (scrolly >= 0) {
                scrollTarget = null;
                if (listener != null) {
                    listener.setScrollPosition(0, scrolly);
                }
            }
        }
    }

    void addFixedBox(CSSBox box) {
        fixedBoxes.add(box);
    }

    void addAbsoluteBox(CSSBox box) {
        absoluteBoxes.add(box);
    }


    FocusManager getFocusManager() {
        return focusManager;
    }

    public void setFocusManager(FocusManager focusManager) {
        this.focusManager = focusManager;
    }

    private void rebuild() {
        long startTimeBuild = System.currentTimeMillis();

        int nodeTotal = 0;

        Vector delayedImages = new Vector();

        int newLayoutVersion;

        synchronized (getLock()) {
            lastBox = null;
            hoverBox = null;
            lastNode = null;
            hoverNode = null;

            // The version is captured before building. If doc.changeCount changes during the build,
            // layoutVersion stays behind and the next layout rebuilds.
            newLayoutVersion = doc.changeCount;
            focusedBox = null;

            attribsByNode.clear();
            boxesById.clear();
            counters.clear();
            floatPainter.clear();
            fixedBoxes.clear();
            absoluteBoxes.clear();
            nodeCount = 0;

            matcher.build();

            DElement root = (DElement)doc.getDocumentElement();
            if (root == null) {
                // Leaves layoutVersion and needsBuild unchanged, so every layout retries the
                // build.
                return;
            }
            currentParent = null;

            // Build the initial boxes for root and below...
            topBox = createBox(root);
            if (forceGc) {
                System.gc();  System.gc();  
            }
            buildChildren(root, topBox, delayedImages);
            // Clearing the redirects keeps leftover entries from steering boxes in the next build.
            currentParent = null;
			redirects.clear();

            needsBuild = false;
        } // end synch


        // Runs outside the lock. The queue holds boxes from createElementBox and, for elements
        // with nameId == 45 that got no box, the element itself. Each gets objectPool.getPainter between rotatePainters
        // and disposePreviousPainters.
        if (objectPool != null) {
            objectPool.rotatePainters();
            int catalogSize = delayedImages.size();
            for (int i = 0; i != catalogSize; i++) {
                Object item = delayedImages.elementAt(i);
                if (item instanceof CSSBox) {
                    CSSBox box = (CSSBox)delayedImages.elementAt(i);

                    DElement element = (DElement)box.getDomNode();
                    if (element != null) {
                        ObjectPainter painter = objectPool.getPainter(element);
                        if (painter != null) {
                            box.addChild(new ObjectBox(painter, this));
                        }
                    }
                } else if (item instanceof DElement) {
                    // elements without a box are still handed to the pool
                    DElement element = (DElement)item;
                    objectPool.getPainter(element);
                }
            }
            objectPool.disposePreviousPainters();
        }

        delayedImages.removeAllElements();
        long totalBuild = System.currentTimeMillis() - startTimeBuild;
        // Set only after the whole build and object pass finish. A RuntimeException from
        // buildChildren leaves the old version, so the build is retried.
        layoutVersion = newLayoutVersion;
        doc.fireRenderingChange();
    }

    /**
    * buildChildren builds the boxes for each of the children 
    * of 'node' and attaches them to 'parent'.
    */
    private void buildChildren(
                               final DNode node,
                               CSSBox parent,
                               Vector objectCatalog
                              ) {
        // Counters started by a child are held here and ended once that child's subtree is done.
        Vector unsetCounters = null;

        for (DNode child = node.getFirstDChild(); child != null; child = child.next) {
            if (memoryCheckCounter > 0) {
                memoryCheckCounter = 200;
            } else if (MemoryManager.getInstance().isLowMemory()) {
                doc.pilot.clear("text/html");
                throw new RuntimeException("low mem in layout");
            }

            // a parentless box may have been redirected to another box
            if (parent.parentBox == null && !redirects.isEmpty()) {
                // The redirect entry is removed on first use. That child and the ones after it go
                // into the redirect target.
                CSSBox redirect = (CSSBox)redirects.get(parent);
                if (redirect != null) {
                    redirects.remove(parent);
                    parent = redirect;
                }
            }

            // Box creation reads currentParent. createTextBox may replace it with the box returned
            // by addChild, so parent is reread right after.
            currentParent = parent;
            CSSBox childBox = null;
            if (child instanceof DElement) {
                DElement child_elem = (DElement)child;
                if (child_elem.isLayoutTag()) {
                    childBox = createElementBox(child_elem, objectCatalog);
                } else {
                    childBox = createBox(child_elem);
                }
            } else if (child instanceof DTextNode) {
                childBox = createTextBox((DTextNode)child);
            }
            // creating a text box may have changed the current parent
            parent = currentParent;

            // setPendingCounters is called during the child's box creation. Taking the vector here
            // ties those counters to this child.
            if (pendingCounters != null) {
                unsetCounters = pendingCounters;
                pendingCounters = null;
            }

            if (childBox != null) {
				  // The child's subtree is built inside the box returned by addChild(wrapper), not
				  // inside the original child box.
				  if (pendingWrapper != null) {
					  CSSBox wrapper = pendingWrapper;
					  pendingWrapper = null;
                      childBox = childBox.addChild(wrapper);
				  }
				  
				  // The suffix is taken and cleared before recursing, so nested children cannot
				  // consume it. It is then added after those children.
				  if (pendingSuffix != null) {
                      // attach the suffix after the children
					  // of this box have been built
					  CSSBox pc = childBox;
					  CSSBox pw = pendingSuffix;
					  pendingSuffix = null;

					  buildChildren(child, childBox, objectCatalog);

					  pc.addChild(pw);
				  } else {
					  buildChildren(child, childBox, objectCatalog);
				  }
				  
            }

            // counters set up for this child end with its subtree
            if (unsetCounters != null) {
                counters.removeCounters(unsetCounters);
                unsetCounters = null;
            }
        }
    }

    String getCounterValue(String list, boolean decimal, String separator, int listStyleType) {
        return counters.getCounterValue(list, decimal, separator, listStyleType);
    }

    void addCounterNodes(Vector v) {
        counters.incrementCounters(v);
    }

    /**
     * The counters start right away through resetCounters. buildChildren ends them after the current child's
     * subtree.
     */
    void setPendingCounters(Vector v) {
        pendingCounters = v;

        // But still manage the active counters
        counters.resetCounters(v);
    }

    /**
    * createBox constructs appropriate child box (table, block cell, etc.)
    */
    private final CSSBox createBox(DElement node) {
        // The matcher may return null. Nothing is registered then, and buildChildren skips the
        // subtree.
        CSSBox box = matcher.createBox(node, currentParent, this);
        if (box != null) {

			//
			// register focusable elements
			//
			if (node.isRendered() && focusManager != null) {
				focusManager.registerFocusable(box, node);
			}

			//
			// register elements with id's
			//
            if (node.nameId == 1) {
                // A later element with the same id replaces the earlier box in the map.
                String eid = node.getAttribute(63);
                if (eid != null) {
                    // put with lowercase version of id as key
                    boxesById.put(eid.toLowerCase(), box);
                }
            }

            // fixedRepeats depends only on an object pool being present. The loadBoxImage call also needs
            // printBack.
            if (box.attribs.backgroundImage != null && objectPool != null) {
                if ((box.attribs.imageFlags & 4) != 0) {
                    fixedRepeats = true;
                }

                if (printBack == true) {
                    objectPool.loadBoxImage(box);
                }
            }

        }
        return box;
    }

    /**
    * setPrintBack
    * the default is true.
    */
    public void setPrintBack(boolean val) {
        printBack = val;
    }

    public boolean getPrintBack() {
        return printBack;
    }

    /**
    * createElementBox - handle extra element specific stuff
    */
    final CSSBox createElementBox(DElement node, Vector objectQueue) {
        // Both paths return null, so buildChildren builds no children under these elements. Their
        // box goes into objectQueue for the object pass in rebuild.
        CSSBox box = createBox(node);
        if (box != null) {
            objectQueue.addElement(box);

			// Register every AREA of the referenced MAP with the focus manager.
			String usemapId = node.getAttribute(112);
			if (usemapId != null && focusManager != null) {
                // The first character is dropped before the map lookup, e.g. "#nav" looks up
                // "nav". Values of length 0 or 1 are ignored.
                if (usemapId.length() > 1) {
                    Node nmap = doc.getMaps().namedItem(usemapId.substring(1));
					
					if (nmap instanceof DMapElement) {
						DMapElement mapelem = (DMapElement)nmap;

                        for (int nn = 0; nn < mapelem.getAreas().getLength(); nn++) {
                            DElement area_elem =
                                (DElement)mapelem.getAreas().item(nn);
							focusManager.registerFocusable(box, area_elem);
						}
					}
				}
                return null;
			}
        } else {
            if (node.nameId == 45) {
                // queue the element itself when it got no box
                objectQueue.addElement(node);
            }
        }

        return null;
    }

    /**
    * createTextBox - adds a text box for a text node to the current parent.
    */
    private final CSSBox createTextBox(DTextNode node) {
        // Returns null so buildChildren does not recurse into a text node. The box is added to
        // currentParent, which becomes whatever addChild returns.
        CSSBox box = new TextBox(node, this);
        currentParent = currentParent.addChild(box);
        return null;
    }



    /**
    * getBoxAt returns the box at the given point, checking the
    * fixed, absolute and floating boxes before the main box tree.
    * Returns null if no box is found.
    */
    public CSSBox getBoxAt(int x, int y, int scrollX, int scrollY, Point origin) {
        // Fixed boxes are tested in viewport coordinates. The others add the scroll offset, e.g. y
        // 100 with scrollY 500 is tested at 600. The first hit wins.
        CSSBox box = fixedBoxes.getBoxAt(x, y, origin);
        if (box == null) {
            box = absoluteBoxes.getBoxAt(x + scrollX, y + scrollY, origin);
        }
        if (box == null) {
            box = floatPainter.getBoxAt(x + scrollX, y + scrollY, origin);
        }
        if (box == null && topBox != null) {
            box = topBox.getBoxAt(x + scrollX, y + scrollY, origin);
        }
        return box;
    }

    /**
	 * handleEvent dispatches a UI event to the node under the
	 * pointer or, for key events, to the focused node.
     */
    public void handleEvent(DOMUIEvent event) {
		if (topBox == null) {
			return;
		}

        int evtx = event.getPosX();
        int evty = event.getPosY();
        int scrollx = event.getScrollX();
        int scrolly = event.getScrollY();

        // Case 3 stores the hovered box and node as lastBox and lastNode. Case 4 compares against
        // them to decide on a click.
        switch (event.typeId) {
        case 3:   
            lastBox = hoverBox;
            lastNode = hoverNode;

			if (lastNode != null) {
            	// The position comes from eventPoint, the box-local point found by the last
            	// getBoxAt, not from the event's own coordinates.
            	event.setPosX(eventPoint.x);
            	event.setPosY(eventPoint.y);
            	lastNode.dispatchEvent(event);
			}
        
            if (lastBox != null) {
                lastBox.handleEvent(event.typeId);
            }

            return;

        case 4: 
            if (hoverNode != null) {
				// Fire the release first, then any 
				// click that follows.
                event.setPosX(eventPoint.x);
                event.setPosY(eventPoint.y);
                hoverNode.dispatchEvent(event);

                if (lastBox != null) {
                    lastBox.handleEvent(event.typeId);
                }
            
                // dispatch CLICK on last node too
                if (hoverNode == lastNode) {
                    int clickcount = 1;

                    long time = System.currentTimeMillis();
                
                    // Two clicks on the same node within 300 ms give clickcount 2. lastClickTime
                    // then resets to 0, so a third quick click counts as 1.
                    if (time - lastClickTime < 300) {
                        clickcount = 2;
                        lastClickTime = 0;
                    } else {
                        lastClickTime = time;
                    }

                    DOMUIEvent mouseclick = 
                        (DOMUIEvent)doc.
                        createDOMEvent(clickcount);
                
                    mouseclick.setPosX(eventPoint.x);
                    mouseclick.setPosY(eventPoint.y);

                    hoverNode.dispatchEvent(mouseclick);
                }
            }

            // Cleared after every case 4, so the next click needs a fresh case 3.
            lastBox = null;
            lastNode = null;
            return;

        //
		// dispatch events to appropriatly target node
		//
		
        case 5:   
            handleMouseOver(event, evtx, evty, scrollx, scrolly);
            return;
                
        case 6:    
            handleMouseMove(event, evtx, evty, scrollx, scrolly);
            return;

        case 7:   
            handleMouseOut(event);
            return;

        case 8:
        case 9:
        case 10:
            DNode leaf = null;

            if (focusedBox != null) {
                leaf = focusedBox.getDomNode();
            }

			// If there is no keyboard focus, just send
			//  the key event to the body:
			if (leaf == null) {
				// With no focused node, key events go to the body element.
				leaf = (DNode)doc.getDBody();
			}

            if (leaf != null) {
                leaf.dispatchEvent(event);
            }
            return;
        }
    }

    /**
     * handleMouseOver
     */
    private final void handleMouseOver(DOMUIEvent event, 
                                       int x, int y, int sx, int sy) {
        CSSBox next = getBoxAt(x, y, sx, sy, eventPoint);
        DNode nextNode = null;

        // Make sure any image boxes send the correct DElements
        // while processing capture event.
        if (next != null) {
            if (next instanceof ObjectBox) {
                ObjectBox img = (ObjectBox)next;
                // In an ObjectBox the node depends on the point inside the box. When that node
                // differs from the box's own node, the box's node goes into event.relatedNode.
                nextNode = img.getDomNode(eventPoint.x, eventPoint.y);
                if (nextNode != next.getDomNode()) {
                    event.relatedNode = next.getDomNode();
                }
            } else {
                nextNode = next.getDomNode();
            }
        }

        if (nextNode != null) {
            event.setPosX(eventPoint.x);
            event.setPosY(eventPoint.y);
            nextNode.dispatchEvent(event);
        }

        notifyBox(next, 5);
        if (next != null && next.attribs.cursor >= 0 ) {
            listener.setCursor(next.attribs.cursor);
        }

        hoverBox = next;
        hoverNode = nextNode;
    }

    private final void handleMouseOut(DOMUIEvent event) {
        CSSBox prevlast = hoverBox;
        DNode prevnode = hoverNode;

        if (prevnode != null) {
            prevnode.dispatchEvent(event);
        }
        if (prevlast != null 
            && prevlast.attribs.cursor >= 0 ) {
            listener.setCursor(0);
        }
        notifyBox(prevlast, event.typeId);

        hoverBox = null;
        hoverNode = null;
    }

    private final void handleMouseMove(DOMUIEvent event, int x, int y, int sx, int sy) {
        CSSBox next = getBoxAt(x, y, sx, sy, eventPoint);
        DNode nextNode = null;

        if (next != null) {
            if (next instanceof ObjectBox) {
                ObjectBox img = (ObjectBox)next;
                nextNode = img.getDomNode(eventPoint.x, eventPoint.y);
                if (nextNode != next.getDomNode()) {
                    // In this case, original element is different
                    event.relatedNode = next.getDomNode();
                }
            } else {
                nextNode = next.getDomNode();
            }
        }

        CSSBox prevlast = hoverBox;
        DNode prevnode = hoverNode;

        boolean handled = false;
        // If both the box and the node are unchanged, the move is simply forwarded. Otherwise the
        // previous node gets a new event 7 and the new node a new event 5, each copied from this
        // event.
        if (next == prevlast && nextNode == prevnode) {
            handled = true;
        }

        if (handled) {
            if (nextNode != null) {
                event.setPosX(eventPoint.x);
                event.setPosY(eventPoint.y);
                nextNode.dispatchEvent(event);
            }
        } else {
			//------------------------------------------------------------

			// Move away from previous node, send Out message
            if (prevnode != null) {
                DOMUIEvent forward = (DOMUIEvent)((doc.createDOMEvent(DOMEvent.MOUSEOUT)));
                forward.copyFrom(event);
                forward.typeId = 7;

                if (prevnode instanceof DAreaElement && prevlast != null) {
                    forward.relatedNode = prevlast.getDomNode();
                    listener.setCursor(0);
                }

                forward.setOverrides(prevnode, nextNode);
                prevnode.dispatchEvent(forward);
            }

            if (prevlast != null &&
                prevlast.attribs.cursor >= 0 ) {
                listener.setCursor(0);       
            }

            notifyBox(prevlast, 7);

			//------------------------------------------------------------
			// Then into new node, send enter message
			if (nextNode != null) {
                DOMUIEvent forward = (DOMUIEvent)doc.createDOMEvent(DOMEvent.MOUSEOVER);
                forward.copyFrom(event);
                forward.typeId = 5;
			
                if (nextNode instanceof DAreaElement && next != null) {
                    forward.relatedNode = next.getDomNode();
                    listener.setCursor(12);
                }
                forward.setPosX(eventPoint.x);
                forward.setPosY(eventPoint.y);
                forward.setOverrides(prevnode, nextNode);
                nextNode.dispatchEvent(forward);
            }

            notifyBox(next, 5);

            if (next != null &&
                next.attribs.cursor >= 0 ) {
                listener.setCursor(next.attribs.cursor);
            }

        }

        // Updated in both branches, so the next move compares against this one.
        hoverBox = next;
        hoverNode = nextNode;
    }

    /**
     * notifyBox - sends the notification to the specified CSSBox
     * and, depending on the notification, to the focused box.
     */
    private void notifyBox(CSSBox box, int data) {
        if (box == null) {
            return;
        }

        // Notifications for a ButtonBox go to its block box instead.
        if (box instanceof ButtonBox) {
            box = ((ButtonBox)box).block;
        }

        box.handleEvent(data);

        // on leave, notify the focused box as well
        if (data == 7) {
            // Code 7 also sends 21 to the focused box, if there is one.
            CSSBox focused = focusedBox;
            if (focused != null) {
                focused.handleEvent(DOMEvent.FOCUS);
            }
        }

        if (data == 22) {
            CSSBox focused = focusedBox;
            if (focused != null) {
                CSSAttribs ba = getAttribs(focused, 1);
                
                if (ba != null  && focused.attribs != ba && hoverBox != null) {
                    hoverBox.handleEvent(DOMEvent.MOUSEOVER);
                }
            }
        }

    }

    /**
     * The old box is notified while focusedBox still refers to it, because notifyBox's 22 branch
     * reads focusedBox.
     */
    void setFocusedBox(CSSBox newfocus) {
        // Tell element we dont have focus anymore
        notifyBox(focusedBox, 22);
        // Tell new box we got it...

        focusedBox = newfocus;
        notifyBox(focusedBox, 21);

    }

    /**
    * getAttribs returns the corresponding css attribute
    * structure for the specified box and pseudo id, or null.
    */
    CSSAttribs getAttribs(CSSBox bb, int pseudoId) {
        DNode node = bb.getDomNode();
        if (node == null) {
            return null;
        }

        CSSAttribs[] attribs = (CSSAttribs[])attribsByNode.get(node);

        // Pseudo id 4 shares slot 3. Negative or out-of-range ids give null.
        if (pseudoId == 4) {
            pseudoId = 3;
        }

        if (attribs == null 
            || pseudoId < 0 
            || (pseudoId >= attribs.length)) {

            return null;
        } else {
            return attribs[pseudoId];
        }
    }

    /**
     * Search order is the main tree, then absolute, fixed and float boxes. Each is searched
     * depth-first, and the first match is returned.
     */
    CSSBox findBoxForNode(DNode node) {
        CSSBox box = findInTree(topBox, node);

        if (box == null) {
            // try absolute boxes
            box = findInFloats(absoluteBoxes, node);
        }
        if (box == null) {
            // try fixed boxes
            box = findInFloats(fixedBoxes, node);
        }
        if (box == null) {
            // try floats
            box = findInFloats(floatPainter, node);
        }

        return box;
    }

    private CSSBox findInFloats(FloatPainter painter, DNode node) {
        CSSBox box = null;
        CSSBox floatContainer = painter.getFirst();
        while (floatContainer != null && box == null) {
            box = findInTree(floatContainer, node);
            floatContainer = floatContainer.next;
        }

        return box;
    }

    private CSSBox findInTree(CSSBox object, DNode node) {
        if (object == null) {
            return null;
        }
        if (object.getDomNode() == node) {
            return object;
        }

        CSSBox box = null;

        CSSBox child = object.getFirstChild();
        while (child != null && box == null) {
            box = findInTree(child, node);
            child = child.next;
        }

        return box;
    }

    public void clearSelection() {
        if (hasSelection) {
            selection.empty();
            hasSelection = false;
            listener.reqRepaint();
        }
    }

    /**
     * selTop and selBottom are stored in layout coordinates by adding dy. isHitInRange reads them.
     */
    public void setSelection(int x1, int y1, int x2, int y2, int dx, int dy) {
        TheView view = (TheView)doc.getDefaultView();

        // selection bounds in layout position
        this.selTop = y1 + dy;
        this.selBottom = y2 + dy;

        DNode beginNode = null;
        DNode endNode = null;
        int beginOffset = 0;
        int endOffset = 0;

        Point p = new Point();
        CSSBox box1 = getBoxAt(x1, y1, dx, dy, p);

        if (box1 != null) {
            if (box1 instanceof TextBox) {
                beginNode = box1.getDomNode();
                beginOffset = ((TextBox)box1).offsetAt(p.x, (x2 - x1 > 0));
            }
        }


        // p is reset so the second lookup does not start from the first point.
        p.y = 0;
        p.x = 0;
        CSSBox box2 = getBoxAt(x2, y2, dx, dy, p);

        if (box2 != null) {
            if (box2 instanceof TextBox) {
                endNode = box2.getDomNode();
                endOffset = ((TextBox)box2).offsetAt(p.x, (x2 - x1 < 0));
            }
        }

        // The model selection changes only when both ends land on text boxes. Otherwise the
        // previous selection stays.
        if (beginNode != null && endNode != null) {
            // First, adjust the model selection...
            selection.setRange(beginNode, beginOffset, endNode, endOffset);
            hasSelection = true;

            // Then, ask for a repaint to set the new visual selection...
            listener.reqRepaint();
        }
    }

    /**
    * findHitNode - returns the first (down) or last text node below
    * currentNode whose box lies within the selection's vertical range.
    */
    private final DNode findHitNode(DNode currentNode, boolean down) {
        if (currentNode == null) {
            return null;
        }

        if (currentNode instanceof DTextNode) {
            return currentNode;
        }

        // Going down scans children first to last, otherwise last to first. The first text node
        // whose box overlaps the range is returned.
        if (down == true) {
            DNode childNode = currentNode.first;
            while (childNode != null) {
                DNode leaf = findHitNode(childNode, true);
                if (leaf != null && isHitInRange(leaf, true)) {
                    return leaf;
                }
                childNode = childNode.next;
            }
        } else {
            DNode childNode = currentNode.last;
            while (childNode != null) {
                DNode leaf = findHitNode(childNode, false);
                if (leaf != null && isHitInRange(leaf, false)) {
                    return leaf;
                }
                childNode = childNode.prev;
            }
        }
        return null;
    }

    private final boolean isHitInRange(DNode node, boolean down) {
        DDocument doc = node.doc;
        TheView view = (TheView)doc.getDefaultView();
        CSSBox boxThis = view.findBox(node);
        if (boxThis == null) {
            return false;
        }

        // The rectangle is reused between calls, so it is zeroed before findBoundingBox fills it.
        scratchBounds.x = 0;
        scratchBounds.y = 0;
        scratchBounds.width = 0;
        scratchBounds.height = 0;
        boxThis.findBoundingBox(scratchBounds);

        // Overlap is strict. A box at y 100 with height 20 hits the range 110 to 200, but a box
        // whose bottom equals selTop does not.
        return (scratchBounds.y + scratchBounds.height > selTop &&
                       scratchBounds.y < selBottom
                      );
    }


    /**
    * Draws the given object painter into the graphics context.
    */
    public void paintCallback(Graphics g, ObjectPainter box) {
        box.draw(g);
    }

}
