/*
 * Logical OR over the configured number of boolean inputs. process sends true if any input holds a
 * valid true, and false if every input is valid and false. It sends nothing otherwise, for example
 * when the inputs are false and invalid.
 */
package com.welrator.eib.ctrl;

public class Or extends BoolOp {

  public Or() {
  }

  public String getDevTypeName() {
    return str("or.name")+Integer.toString(this.inputs);
  }
  protected void process( long seq ) {
    boolean result = false;
    boolean ok = true;
    for( int ii=0; ii<this.inputs; ++ii ) {
            if( this.in[ii].isDataValid() ) {
              if( this.in[ii].getValue() ) {
                ok = true;
                result = true;
                break;
              }
            } else {
              ok = false;
            }
    }

    if( ok ) {
      if( result ) {
        output.set(seq, Boolean.TRUE);
      } else {
        output.set(seq, Boolean.FALSE);
      }
    }
  }

}
