package ice.storm;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * A history manager class that simulates viewports' histories by
 * recording the URLs rendered in each viewport, so they can be
 * restored when the user goes back or forward.
 * <p>
 * The viewport trees are rebuilt on demand by rerendering the URLs
 * stored within pseudo-viewports and combining them into the
 * original viewport structure.
 */
public class PseudoHistoryManager extends HistoryManager {
	private IntHash backHistories = new IntHash();		// keyed by IDs of top-level viewport
	private IntHash forwardHistories = new IntHash();	// keyed by IDs of top-level viewport
	private IntHash rootViewports = new IntHash();		// keyed by IDs of top-level viewport	
	private Hashtable currentLocation = new Hashtable();	// keyed by viewports' unique IDs	
	private IntHash pendingTrees = new IntHash();		// keyed by numeric IDs of viewports
	private IntHash pendingSnapshots = new IntHash();	// keyed by numeric IDS of viewports
	private IntHash pendingPostData = new IntHash();	// keyed by numeric IDS of viewports
	private IntHash pendingScrolls = new IntHash();  	// keyed by numeric IDs of viewports
	private Hashtable lastLoaded = new Hashtable();		// keyed by viewports' unique IDS
	
	public PseudoHistoryManager(StormBase base) {
		super(base);
	}
	
	/**
	 * Resolves the viewport to its top-level root, since histories are kept per root; a view with
	 * no match throws.
	 */
	private String [] do_getHistory(String uniqueViewportId, IntHash histories) {
		Viewport viewport = base.findViewportByName(uniqueViewportId);
		int rootId = Map.getInstance().getId(viewport.getName());
		Stack source = get(rootId, histories);
		int size = source.size();
		String [] retval = new String[size];
		for (int i = 0; i < size; i++) {
			retval[i] = ((PseudoViewport)source.elementAt(i)).url;
		}
		return retval;
	}
	
	public String [] getBackHistory(String uniqueViewportId) {
		return do_getHistory(uniqueViewportId, backHistories);
	}

	public void clearAllHistories() {
	}
	
	public void clearHistoryForViewport(String viewportId) {
	}

	public String [] getForwardHistory(String uniqueViewportId) {
		return do_getHistory(uniqueViewportId, forwardHistories);
	}

	public void killHistories(String viewportId) {
	}
	
	public String getCurrentLocation(String viewportId) {
		return (String)currentLocation.get(viewportId);
	}

	/**
	 * Rerenders only the viewport's own URL, not each child frame.
	 */
	public void reload(String viewportId) {
		Viewport viewport = base.findViewportByName(viewportId);
		int vpId = Map.getInstance().getId(viewport.getName());
		PseudoViewport reloadPv = findRootPseudoViewport(vpId);
		if (reloadPv != null) {
			reloadPv = findPseudoViewport(reloadPv, vpId);
		}
		
		/*
		 * Abort reload when no viewport tree information is available.
		 */
		if (reloadPv == null) {
			return;
		}
		
		reloadViewport(reloadPv);
	}

	/**
	 * Add to the historical tree a pseudo-viewport identified by the
	 * ID <code>pvpId</code>. Because multiple branches of a viewport
	 * structure may exist within the history of a root viewport, 
	 * adding a pseudo-viewport to the existing viewport tree is not
	 * always a very trivial process.
	 */
	private void addPseudoViewport(int pvpId, String location) {
		// Walks to the top-level viewport, remembering the direct parent along the way; root stays
		// true only if the viewport has no parent.
		String oldParentName = null;
		String pvpName = Map.getInstance().getName(pvpId);
		Viewport pvp = base.findViewportByName(pvpName);
		Viewport parent = pvp;
		boolean root = true;
		while (parent.getParent() != null) {
			parent = parent.getParent();
			if (root) {
				oldParentName = parent.getName();
			}
			root = false;
		}
		
		PseudoViewport pseudo = new PseudoViewport(pvpId, location);
		// POST data captured on the "request" event is consumed by the next recorded location of
		// that viewport.
		byte [] pendingPost = (byte [])pendingPostData.get(pvpId);
		if (pendingPost != null) {
			pseudo.postData = pendingPost;
			pendingPostData.remove(pvpId);
		}
		
		if (root == true) {
			rootViewports.put(pvpId, pseudo);
			return;
		}
		
		// Missing ancestors are first recorded from their current location, so the new node always
		// has a parent to hang from.
		int oldRootId = Map.getInstance().getId(parent.getName());
		PseudoViewport oldRoot = findRootPseudoViewport(oldRootId);
		if (oldRoot == null) {
			addPseudoViewport(oldRootId, 
					(String)currentLocation.get(parent.getId()));
			oldRoot = findRootPseudoViewport(oldRootId);
		}

		int parentId = Map.getInstance().getId(oldParentName);
		PseudoViewport oldParent = findPseudoViewport(oldRoot, parentId);
		if (oldParent == null) {
			addPseudoViewport(parentId, 
					(String)currentLocation.get(base.findViewportByName(
							oldParentName).getId()));
			oldParent = findPseudoViewport(oldRoot, parentId);
		}
		
		PseudoViewport currentTree = findPseudoViewport(oldParent, pvpId);
		if (currentTree != null) {
			/*
			 * The pseudo-viewport is already part of the tree. Replace
			 * it within a copy of the tree, so the tree referenced by
			 * existing history entries stays unchanged, and make the
			 * copy the new root.
			 */
			PseudoViewport copy = copyPseudoTree(oldRoot);
			PseudoViewport copyOldParent = findPseudoViewport(copy, parentId);
			PseudoViewport oldChild = findPseudoViewport(copyOldParent, pvpId);
			replacePseudoViewport(copyOldParent, oldChild, pseudo); 
			rootViewports.put(oldRootId, copy);
		} else {
			attachPseudoViewport(oldParent, pseudo);
		}
	}
	
	/**
	 * Given <code>pvpId</code>, a unique integer identifying
	 * a particular viewport in this viewport tree, return the 
	 * root viewport of the current viewport structure. Return
	 * <code>null</code> if no root viewport was found.
	 */
	private PseudoViewport findRootPseudoViewport(int pvpId) {
		String pvpName = Map.getInstance().getName(pvpId);
		Viewport pvp = base.findViewportByName(pvpName);
		PseudoViewport rootPvp = (PseudoViewport)rootViewports.get(pvpId);
		// A non-root ID is mapped to its top-level viewport, so any viewport in the tree yields
		// the same root.
		if (rootPvp == null) {
			/*
			 * Make sure that the passed-in ID is actually identifying
			 * a root viewport - if not, get to the root viewport
			 * and try again.
			 */ 
			while (pvp.getParent() != null) {
				pvp = pvp.getParent();
			}
			rootPvp = (PseudoViewport)rootViewports.get(
					Map.getInstance().getId(pvp.getName()));
			return rootPvp;	
		}
		return rootPvp;
	}
	
	/**
	 * Any viewport ID is accepted; the stack is always that of its top-level viewport and is
	 * created on first use.
	 */
	private Stack get(int rootViewportId, IntHash histories) {
		String pvpName = Map.getInstance().getName(rootViewportId);
		Viewport pvp = base.findViewportByName(pvpName);
		Viewport parent = pvp;
		while (parent.getParent() != null) {
			parent = parent.getParent();
		}
		int parentId = Map.getInstance().getId(parent.getName());
		Stack retval = (Stack)histories.get(parentId);
		
		if (retval == null) {
			retval = new Stack();
			histories.put(parentId, retval);
		} else {
			// Trims at most one entry per call, so a stack may briefly hold historySize + 1
			// entries.
			int historySize = 
				(histories == backHistories) ?
				backHistorySize : forwardHistorySize;
			
			/*
			 * Drop the oldest entry once the configured limit is exceeded.
			 */
			if (retval.size() > historySize) {
				clearPseudoTree((PseudoViewport)retval.elementAt(0));
				retval.removeElementAt(0);
			}
		}
		return retval;
	}
	
	public void goBack(String viewportId) {
		if (!canGoBack(viewportId)) {
			return;
		}
		do_go(viewportId, backHistories, forwardHistories);
	}
	
	private void do_go(String viewportId, IntHash popHistories, IntHash pushHistories) {
		Viewport viewport = base.findViewportByName(viewportId);
		int vpId = Map.getInstance().getId(viewport.getName());
		Stack popSource = get(vpId, popHistories);
		
		if (popSource.isEmpty()) {
			return;
		}

		// The entry is popped even when nothing needs restoring, so that history step is dropped.
		PseudoViewport pseudo = (PseudoViewport)popSource.pop();
		
		/*
		 * Nothing to do if the viewport tree already shows the
		 * requested state.
		 */
		PseudoViewport unrestored = findUnrestoredChild(pseudo);
		if (unrestored == null) {
			return;
		}

		// The current tree is pushed onto the opposite stack before restoring, so the move can be
		// undone.
		PseudoViewport rootPseudo = findRootPseudoViewport(vpId);
		Stack pushTarget = get(vpId, pushHistories);
		pushTarget.push(rootPseudo);
		restoreViewport(unrestored);
	}
	
	public void goForward(String viewportId) {
		if (!canGoForward(viewportId)) {
			return;
		}
		do_go(viewportId, forwardHistories, backHistories);
	}
	
	public void goingSomewhere(String location, String viewportId) {
		if (location == null) {
			return;
		}
		
		// The old location must be read before it is overwritten, to tell whether this is a real
		// navigation.
		String oldLocation = (String)currentLocation.get(viewportId);
		currentLocation.put(viewportId, location);
		Viewport viewport = base.findViewportByName(viewportId);
		int vpId = Map.getInstance().getId(viewport.getName());
		PseudoViewport rootPseudo = findRootPseudoViewport(vpId);
		addPseudoViewport(vpId, location);
		
		/*
		 * URLs loaded while restoring the history tree are recorded
		 * in lastLoaded, so that loading them neither adds a back
		 * history entry nor clears the forward histories.
		 */
		String lastUrl = (String)lastLoaded.get(viewportId);
		// A load started by history restore matches lastLoaded and skips the push; any other load
		// clears lastLoaded.
		if (lastUrl == null || !lastUrl.equals(location)) {
			if (oldLocation != null && !oldLocation.equals(location)) {
				get(vpId, backHistories).push(rootPseudo);
				// A new navigation discards forward history of every top-level viewport, clearing
				// the popped trees.
				Enumeration en = forwardHistories.elements();
				Stack stack;
				while (en.hasMoreElements()) {
					stack = (Stack)en.nextElement();
					while (!stack.isEmpty()) {
						clearPseudoTree((PseudoViewport)stack.pop());
					}
				}
				forwardHistories.clear();
			}
			lastLoaded.clear();
		}		
		base.firePropertyChangeEvent(
				new PropertyChangeEvent(viewport, "history", null, "modified"));		
	}
	
	public boolean canGoBack(String viewportId) {
		Vector histories = get(Map.getInstance().getId(
				base.findViewportByName(viewportId).getName()), backHistories);
		if (histories == null) {
			return false;
		}
		return (histories.isEmpty()) ? false : true;
	}

	public boolean canGoForward(String viewportId) {
		Vector histories = get(Map.getInstance().getId(
				base.findViewportByName(viewportId).getName()), forwardHistories);
		if (histories == null) {
			return false;
		}
		return (histories.isEmpty()) ? false : true;
	}
	
	public void propertyChange(PropertyChangeEvent pce) {
		super.propertyChange(pce);
		Viewport viewport = (Viewport)pce.getSource();
		Pilot pilot = viewport.getPilot();
		if (pilot == null) {
			return;
		}
		
		String viewportId = viewport.getId();
		int viewportNid = Map.getInstance().getId(viewport.getName());
		String property = pce.getPropertyName();
		String location = getCurrentLocation(viewportId);
		String value = (pce.getNewValue() instanceof String) ? 
				(String)pce.getNewValue() : "";
		
		// Scroll positions are applied only once all images have loaded, when page size is final.
		if (property.equals("outstandingImages") && value.equals("0")) {
			PseudoViewport pv = (PseudoViewport)pendingScrolls.get(viewportNid);
			if (pv != null) {
				Point pt = pv.scrollPosition;
				if (pt != null) {
					pilot.setScrollPosition(pt.x, pt.y);
				}
				pendingScrolls.remove(viewportNid);
			}
			return;
		}

		/*
		 * Keep the Map updated when a viewport is renamed.
		 */
		if (property.equals("nameChange")) {
			String oldName = (String)pce.getOldValue();
			String newName = (String)pce.getNewValue();
			Map.getInstance().renameElement(oldName, newName);
			return;
		}
		
		if (property.equals("contentLoading")) {
			if (value.equals("request")) {
				if (location == null) {
					return;
				}
				PseudoViewport pv = findRootPseudoViewport(viewportNid);
				Point scrollPt = pilot.getScrollPosition(new Point());
				// A 0,0 position is not stored, so an earlier saved position is kept.
				if (pv != null && scrollPt != null && (scrollPt.x != 0 || scrollPt.y != 0)) {
					pv.scrollPosition = scrollPt;
				}				
				ContentLoader cl;
				cl = (ContentLoader)pce.getOldValue();
				if (cl == null) {
					return;
				}

				byte [] postData = cl.getPostData();
				if (postData != null) {
					pendingPostData.put(viewportNid, postData);
				}

				// Snapshots are taken only when a top-level viewport moves to a different URL.
				if (!location.equals(cl.getLocation()) && 
						viewport.getParent() == null) {
					/*
					 * A top-level viewport is leaving its current
					 * location: capture snapshots of its viewport tree.
					 */
					if (pv != null) {
						captureSnapshots(pv);
					}
				}
			} else if (value.equals("end")) {
				PseudoViewport pv = (PseudoViewport)pendingTrees.get(viewportNid);
				if (pv != null) {
					restoreTree(pv);
					pendingTrees.remove(viewportNid);
				}
				pv = (PseudoViewport)pendingSnapshots.get(viewportNid);
				if (pv != null) {
					pilot.applySnapshot(pv.snapshot);
					pendingSnapshots.remove(viewportNid);
				}
			}
		}
	}
	
	/**
	 * Recurses through the whole tree; a viewport without a pilot stops the walk at that node,
	 * skipping its children.
	 */
	private void captureSnapshots(PseudoViewport rootPseudo) {
		String viewportName = Map.getInstance().getName(rootPseudo.id);
		Viewport viewport = base.findViewportByName(viewportName);
		Pilot pilot = viewport.getPilot();
		if (pilot == null) {
			return;
		}
		
		Object snapshot = pilot.getSnapshot();
		if (snapshot != null) {
			rootPseudo.snapshot = snapshot;
		}
		if (rootPseudo.children != null) {
			Enumeration e = rootPseudo.children.elements();
			while (e.hasMoreElements()) {
				captureSnapshots((PseudoViewport)e.nextElement());
			}
		}
	}
	
	/**
	 * Returns the first node, depth first, whose viewport does not show its stored URL; nodes
	 * whose viewport no longer exists are skipped.
	 */
	private PseudoViewport findUnrestoredChild(PseudoViewport pv) {
		if (pv == null) {
			return null;
		}
		
		PseudoViewport unrestored = null;
		String viewportName = Map.getInstance().getName(pv.id);
		Viewport viewport = base.findViewportByName(viewportName);
		String location;
		
		if (viewport != null) {
			location = getCurrentLocation(viewport.getId());
			if (location != null && location.equals(pv.url)) {
				if (pv.children != null) {
					Enumeration e = pv.children.elements();
					while (e.hasMoreElements()) {
						unrestored = findUnrestoredChild(
								(PseudoViewport)e.nextElement());
						if (unrestored != null) {
							break;
						}
					}
				}
			} else {
				unrestored = pv;
			}
		}
		
		return unrestored;
	}
	
	private void restoreViewport(PseudoViewport pv) {
		String viewportName = Map.getInstance().getName(pv.id);
		Viewport viewport = base.findViewportByName(viewportName);
		if (viewport == null) {
			return;
		}
		
		if (pv.snapshot != null) {
			pendingSnapshots.put(pv.id, pv);
		}
		if (pv.scrollPosition != null) {
			pendingScrolls.put(pv.id, pv);
		}
		// Recorded before rendering so that goingSomewhere treats the load as a restore, not a new
		// navigation.
		lastLoaded.put(viewport.getId(), pv.url);
		String location = getCurrentLocation(viewport.getId());
		boolean reloadNeeded = (location != null && 
				location.equals(pv.url)) ? false : true;
		
		/*
		 * If the viewport already shows the right URL its children
		 * are restored right away; otherwise the tree is registered
		 * in pendingTrees and restored once the viewport has
		 * finished loading (the "end" event in propertyChange).
		 */
		if (pv.children != null && pv.children.size() > 0) {
			if (reloadNeeded == false) {
				restoreTree(pv);
			} else {
				pendingTrees.put(pv.id, pv);
			}
		}

		if (reloadNeeded) {
			// The loader is built with true as its second argument, unlike the plain render in
			// reloadViewport.
			ContentLoader cl = new ContentLoader(pv.url, true);
			if (pv.postData != null) {
				cl.setPostData(null, pv.postData);
			}
			base.renderContent(cl, viewportName);
		}
	}
	
	private void restoreTree(PseudoViewport pv) {
		if (pv.children != null) {
			Enumeration e = pv.children.elements();
			while (e.hasMoreElements()) {
				restoreViewport((PseudoViewport)e.nextElement());
			}
		}
		pendingTrees.remove(pv.id);
	}
	
	private void reloadViewport(PseudoViewport pv) {
		String viewportName = Map.getInstance().getName(pv.id);
		Viewport viewport = base.findViewportByName(viewportName);
		if (viewport == null) {
			return;
		}
		
		if (pv.scrollPosition != null) {
			pendingScrolls.put(pv.id, pv);
		}
		lastLoaded.put(viewport.getId(), pv.url);
		base.renderContent(pv.url, null, viewportName);
	}
	
	/**
	 * Create a copy of the PseudoViewport <code>pv</code>, 
	 * along with a full hierarchy of all its child PseudoViewports. 
	 */
	private PseudoViewport copyPseudoTree(PseudoViewport pv) {
		// Snapshot, POST data and scroll position are not copied, only IDs, URLs and structure.
		PseudoViewport copy = new PseudoViewport(pv.id, pv.url);		
		if (pv.children != null) {
			Enumeration e = pv.children.elements();
			while (e.hasMoreElements()) {
				attachPseudoViewport(copy, 
						copyPseudoTree((PseudoViewport)e.nextElement()));
			}
		} 
		return copy;
	}

	/**
	 * This method attaches child to the parent pseudoviewport.
	 * In the case where the child already exists as a child of the 
	 * parent, the child is simply replaced with the requested one.
	 */
	private void attachPseudoViewport(PseudoViewport parent, 
										PseudoViewport child) {
		if (parent == null || child == null) {
			return;
		}
		
		// Keeps one child per viewport ID; a repeated ID replaces the old subtree.
		PseudoViewport existing = findPseudoViewport(parent, child.id);
		if (existing != null) {
			replacePseudoViewport(parent, existing, child);
			return;
		}
		if (parent.children == null) {
			parent.children = new Vector();
		}
		parent.children.addElement(child);
	}
	
	/**
	 * Replace the child pseudoviewport <code>oldPv</code> of
	 * <code>parent</code> with <code>newPv</code>, clearing the old
	 * one. Does nothing if either pseudoviewport is missing, or if
	 * the parent PV has no children.
	 */
	private void replacePseudoViewport(PseudoViewport parent, 
					PseudoViewport oldPv, PseudoViewport newPv) {
		if (oldPv == null || newPv == null || parent.children == null) {
			return;
		}
		
		// The old subtree is cleared, so any other holder of it sees null URLs.
		clearPseudoTree(oldPv);
		parent.children.removeElement(oldPv);
		parent.children.addElement(newPv);
	}
	
	/**
	 * Clear, recursively, all URLs present within the PseudoViewport
	 * <code>pv</code>.
	 */
	private void clearPseudoTree(PseudoViewport pv) {
		if (pv.children != null) {
			Enumeration e = pv.children.elements();
			while (e.hasMoreElements()) {
				clearPseudoTree((PseudoViewport)e.nextElement());
			}
			pv.children = null;
		}
		pv.url = null;
	}
	
	/**
	 * Recursively find among <code>pv</code>'s 
	 * children PseudoViewports the one having viewport ID 
	 * <code>vpId</code>. Return <code>pv</code> if it is the 
	 * one being sought.
	 */
	private PseudoViewport findPseudoViewport(PseudoViewport pv, int vpId) {
		// pv must not be null; the first match in depth-first order wins.
		PseudoViewport retval = null;
		if (vpId == pv.id) {
			retval = pv;
		} else {
			if (pv.children != null) {
				Enumeration e = pv.children.elements();
				while (e.hasMoreElements()) {
					retval = findPseudoViewport((PseudoViewport)e.nextElement(),
											vpId);
					if (retval != null) {
						break;
					}
				}
			}
		}
		return retval;
	}
}
