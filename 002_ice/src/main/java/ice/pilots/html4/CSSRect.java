/*
 * Holds a rectangle's four edge offsets as integers plus optional per-edge declarations, and
 * renders it as CSS rect() text.
 */
package ice.pilots.html4;

public class CSSRect {
  int top;
  int right;
  int bottom ;
  int left;

  CSSDecl topDecl;
  CSSDecl rightDecl;
  CSSDecl bottomDecl;
  CSSDecl leftDecl;
	
  public boolean equals(Object o) { return false; }

  public String toString() {
    // The declaration form is used only when all four edge declarations are set; if any is null,
    // the integers print with px, e.g. rect(0px, 10px, 20px, 5px).
    if ((topDecl != null) && (rightDecl != null) && (bottomDecl != null) && (leftDecl != null))
      return new StringBuffer().append("rect(").append(topDecl).
        append(", ").append(rightDecl).
        append(", ").append(bottomDecl).
        append(", ").append(leftDecl).
        append(")").toString();
		
    return new StringBuffer().append("rect(").append(top).append("px, ").
      append(right).append("px, ").
      append(bottom).append("px, ").
      append(left).append("px)").toString(); 
  }
}
