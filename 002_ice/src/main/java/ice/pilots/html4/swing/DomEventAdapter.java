package ice.pilots.html4.swing;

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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Forwards Swing key, mouse and focus events of the page panel and its controls to the DOM as UI
 * events, handled by the factory's CSS layout. When a handler cancels the default action, the
 * Swing event is consumed.
 */
class DomEventAdapter extends MouseAdapter implements KeyListener, FocusListener {

  private TheFactory factory;

  DomEventAdapter(TheFactory factory) {
    this.factory=factory;
  }

  /**
   * One adapter serves key, mouse, motion and focus events for every component; a null component
   * is ignored.
   */
  void register(Component c) {
    if (c != null) {
      c.addKeyListener(this);
      c.addMouseListener(this);
      c.addMouseMotionListener(this);
      c.addFocusListener(this);
    }
  }

  /** Hands a key event to the DOM before the component handles it (MyTextArea). */
  void preProcessKey(KeyEvent e) {
    // The key ids map to event kinds typed 8, pressed 9, and any other id (released) 10.
    int kind=e.getID() == KeyEvent.KEY_TYPED ? 8 : e.getID() == KeyEvent.KEY_PRESSED ? 9 : 10;
    DOMUIEvent ui=(DOMUIEvent) factory.theDocument.createDOMEvent(kind);
    ui.setKeyCode(e.getKeyCode());
    ui.setCharCode(e.getKeyChar());
    dispatch(ui, e);
  }

  private void dispatch(DOMUIEvent ui, InputEvent e) {
    ui.setAltKey(e.isAltDown());
    ui.setCtrlKey(e.isControlDown());
    ui.setShiftKey(e.isShiftDown());
    // One button, numbered from zero in the order 1, 2, 3.
    int stat=e.getModifiers();
    if ((stat&InputEvent.BUTTON1_MASK) != 0) {
      ui.setButton((short) 0);
    } else if ((stat&InputEvent.BUTTON2_MASK) != 0) {
      ui.setButton((short) 1);
    } else if ((stat&InputEvent.BUTTON3_MASK) != 0) {
      ui.setButton((short) 2);
    }
    // Events from a form control, or from a part of it such as a scroll pane's text area, carry its painter.
    Component c=e.getComponent() instanceof ObjectPainter ? e.getComponent()
        : SwingUtilities.getAncestorOfClass(ObjectPainter.class, e.getComponent());
    if (c != null) {
      ui.setObjectPainter((ObjectPainter) c);
    }
    // Handlers run before the cancel check, so the Swing event is consumed only after the DOM has
    // seen it.
    factory.cssLayout.handleEvent(ui);
    if (ui.isDefaultCancelled()) {
      e.consume();
    }
  }

  /** Positions are in the view (the scroll pane's viewport), beside its scroll position. */
  private void dispatchMouse(int kind, MouseEvent e) {
    JViewport port=factory.docView.getViewport();
    // Positions are converted to the viewport's space, and client coordinates are the same point.
    Point p=SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), port);
    Point scroll=port.getViewPosition();
    DOMUIEvent ui=(DOMUIEvent) factory.theDocument.createDOMEvent(kind);
    ui.setPosX(p.x);
    ui.setPosY(p.y);
    ui.setScrollX(scroll.x);
    ui.setScrollY(scroll.y);
    ui.setClientCoords(p.x, p.y);
    ui.setScreenCoords(e.getXOnScreen(), e.getYOnScreen());
    dispatch(ui, e);
  }

  public void focusGained(FocusEvent e) {
    // Focus on any registered component makes this pilot's viewport the active one.
    factory.docView.pilot.getPilotContext().becameActive();
  }

  public void focusLost(FocusEvent e) {
  }

  public void keyTyped(KeyEvent e) { preProcessKey(e); }
  public void keyPressed(KeyEvent e) { preProcessKey(e); }
  public void keyReleased(KeyEvent e) { preProcessKey(e); }

  /** A click only moves the focus to the page panel; no DOM event is created. */
  public void mouseClicked(MouseEvent e) {
    // Clicks on controls, as opposed to the panel itself, leave the focus where it is.
    if (e.getSource() == factory.docView.panel) {
      factory.docView.panel.requestFocusInWindow();
    }
  }

  public void mousePressed(MouseEvent e) { dispatchMouse(DOMEvent.MOUSEDOWN, e); }
  public void mouseReleased(MouseEvent e) { dispatchMouse(DOMEvent.MOUSEUP, e); }
  public void mouseMoved(MouseEvent e) { dispatchMouse(DOMEvent.MOUSEMOVE, e); }
  /**
   * A drag reaches the DOM as a plain move, with the pressed button set from the modifiers.
   */
  public void mouseDragged(MouseEvent e) { dispatchMouse(DOMEvent.MOUSEMOVE, e); }
  public void mouseEntered(MouseEvent e) { dispatchMouse(DOMEvent.MOUSEOVER, e); }
  public void mouseExited(MouseEvent e) { dispatchMouse(DOMEvent.MOUSEOUT, e); }
}
