/*
 * Turns AWT key, mouse and focus input on a root component into DOM UI events and hands them to
 * the factory's CSS layout. attachTo registers one adapter for all four listener kinds. Key
 * callbacks go through dispatchKeyEvent, and mouse callbacks go through dispatchMouseEvent, which
 * builds the event in createMouseEvent. Both paths end in _uiEvent, which copies the modifier
 * keys, the pressed button and the source painter before the layout handles the event. When the
 * DOM event's default is cancelled, the AWT event is consumed.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ObjectPainter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class DomEventAdapter implements KeyListener, FocusListener, MouseListener, MouseMotionListener {

  /**
   * Supplies the document that creates events, the layout that handles them and the view whose
   * panel anchors the coordinates.
   */
  private TheFactory myfactory;

  DomEventAdapter(TheFactory f) {
    myfactory=f;
  }

  /**
   * A null root is ignored, so no listeners are added.
   */
  void attachTo(Component root) {
    if (root != null) {
      root.addKeyListener(this);
      root.addMouseMotionListener(this);
      root.addMouseListener(this);
      root.addFocusListener(this);
    }
  }

  private void _uiEvent(DOMUIEvent e, InputEvent ewt) {
    e.setAltKey(ewt.isAltDown());
    e.setCtrlKey(ewt.isControlDown());
    e.setShiftKey(ewt.isShiftDown());

    // The masks are tested in order, so with buttons 1 and 3 both down the button is 0. With no
    // button mask set, the button keeps whatever value createDOMEvent gave it.
    int stat=ewt.getModifiers();
    if ((stat&InputEvent.BUTTON1_MASK)!=0) {
      e.setButton((short) 0);
    } else if ((stat&InputEvent.BUTTON2_MASK)!=0) {
      e.setButton((short) 1);
    } else if ((stat&InputEvent.BUTTON3_MASK)!=0) {
      e.setButton((short) 2);
    }

    // Lets handlers know which embedded painter, if any, the input landed on.
    if (ewt.getComponent() instanceof ObjectPainter) {
      ObjectPainter op=(ObjectPainter) (ewt.getComponent());
      e.setObjectPainter(op);
    }

    myfactory.cssLayout.handleEvent(e);
  }

  public void focusGained(FocusEvent e) {
    // Focus anywhere on the root makes this pilot's context the active one.
    myfactory.docView.pilot.getPilotContext().becameActive();
  }

  public void focusLost(FocusEvent e) {

  }

  private void dispatchKeyEvent(int kind, KeyEvent e) {
    DOMUIEvent uie=(DOMUIEvent) myfactory.theDocument.createDOMEvent(kind);
    int keycode=e.getKeyCode();
    uie.setKeyCode(keycode);
    uie.setCharCode(e.getKeyChar());
    _uiEvent(uie, e);
    // This is checked after _uiEvent, since only the layout's handling can cancel the default.
    if (uie.isDefaultCancelled()) {
      e.consume();
    }
  }

  public void keyTyped(KeyEvent e) {
    dispatchKeyEvent(DOMEvent.KEYPRESS, e);
  }

  public void keyPressed(KeyEvent e) {
    dispatchKeyEvent(DOMEvent.KEYDOWN, e);
  }

  public void keyReleased(KeyEvent e) {
    dispatchKeyEvent(DOMEvent.KEYUP, e);
  }

  private DOMUIEvent createMouseEvent(MouseEvent e) {
    DOMUIEvent dme=null;
    int x=contentX(e);
    int y=contentY(e);
    // Stays -1 for clicks and unlisted IDs, so no DOM event is built and null is returned.
    int kind= -1;
    switch (e.getID()) {
    case java.awt.event.MouseEvent.MOUSE_CLICKED:
      // a click only moves the focus to the canvas; no DOM event is created
      if (e.getSource() == myfactory.docView.docPanel) {
        myfactory.docView.docPanel.requestFocus();
      }
      break;
    case java.awt.event.MouseEvent.MOUSE_PRESSED: kind=3;
      break;
    case java.awt.event.MouseEvent.MOUSE_RELEASED: kind=4;
      break;
    case java.awt.event.MouseEvent.MOUSE_MOVED:
    case java.awt.event.MouseEvent.MOUSE_DRAGGED: kind=6;
      break;
    case java.awt.event.MouseEvent.MOUSE_ENTERED: kind=5;
      break;
    case java.awt.event.MouseEvent.MOUSE_EXITED: kind=7;
      break;
    default: break;
    }
    if (kind >= 0) {
      dme=(DOMUIEvent) myfactory.theDocument.createDOMEvent(kind);
      dme.setPosX(x);
      dme.setPosY(y);
      dme.setScrollX(myfactory.docView.docPanel.scrollX);
      dme.setScrollY(myfactory.docView.docPanel.scrollY);
      dme.setClientCoords(x,y);
      // getLocationOnScreen needs a showing component, so the check and the catch leave screen
      // coordinates unset when the component is not on screen.
      try {
        Component cp=e.getComponent();
        if (cp.isShowing()) {
          Point orgpoint=cp.getLocationOnScreen();
          dme.setScreenCoords(orgpoint.x+e.getX(),orgpoint.y+e.getY());
        }
      } catch (Exception se) { 
        // screen coordinates are optional
      }
    }
    return dme;
  }

  /**
   * Adds up each component's x offset while walking up the parents until the document panel is
   * reached. An event at x=5 in a component at x=40, inside a child at x=10 of the panel, gives
   * 55.
   */
  private int contentX(MouseEvent e) {
    int ox=0;
    Component cp=e.getComponent();
    while (cp != null && cp != myfactory.docView.docPanel) {
      ox+=cp.getLocation().x;
      cp=cp.getParent();
    }
    return ox+e.getX();
  }

  private int contentY(MouseEvent e) {
    int oy=0;
    Component cp=e.getComponent();
    while (cp != null && cp != myfactory.docView.docPanel) {
      oy+=cp.getLocation().y;
      cp=cp.getParent();
    }
    return oy+e.getY();
  }

  private void dispatchMouseEvent(MouseEvent e) {
    DOMUIEvent dme=createMouseEvent(e);
    // Null for clicks and unlisted IDs, which send nothing to the layout.
    if (dme == null) {
      return;
    }

    int kind=dme.getTypeId();
    int x=dme.getPosX();
    int y=dme.getPosY();

    _uiEvent(dme, e);
    if (dme.isDefaultCancelled()) {
      e.consume();
    }
  }

  public void mouseMoved(MouseEvent e) {
    dispatchMouseEvent(e);
  }

  public void mouseDragged(MouseEvent e) {
    dispatchMouseEvent(e);
  }

  public void mouseClicked(MouseEvent e) {
    dispatchMouseEvent(e);
  }

  public void mouseEntered(MouseEvent e) {
    dispatchMouseEvent(e);
  }

  public void mouseExited(MouseEvent e) {
    dispatchMouseEvent(e);
  }

  public void mousePressed(MouseEvent e) {
    dispatchMouseEvent(e);
  }

  public void mouseReleased(MouseEvent e) {
    dispatchMouseEvent(e);
  }
}
