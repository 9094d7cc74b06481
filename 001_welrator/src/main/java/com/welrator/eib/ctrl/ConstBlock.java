/*
 * Publishes a configurable number of constants, each serving both as an editable parameter and as
 * an output, and resends them once after every project start. The constants and their definitions
 * are built lazily and discarded when a loaded slot count differs from the current one. The slot
 * count is the only value saved and loaded.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

/** The ConstBlock is a device that provide X values stored in parameters as output instead of inputs.
 *  These values can be changed.
 */
public class ConstBlock extends AbstractDevice implements CtrlComponent
{
  protected static final Logger log = Logger.getLogger(ConstBlock.class);


  /**
   * Writes incoming data straight back to itself with the same hint, so editing the parameter
   * updates the output it backs.
   */
  protected static class Const extends VarHelper
  {
    Const(EibVirtualDevice _vdev, Object initValue)
    { super(VarDef.ANY, _vdev, initValue, false);
    }

    protected void onData(long hint, Object data)
    { set(hint, data);
    }
  }


  /** Number of constants / number of outputs */
  protected int slots = 2;
  /** Variables and outputs */
  protected Const[] consts = null;


  private IODefs defs = null;
  /**
   * Builds the definitions once and caches them until onLoad clears them. Each constant starts at
   * its one-based index, so three slots hold 1, 2 and 3. The same Const serves as the output in
   * the transmit group and as both consumer and producer in the parameter group.
   */
  protected IODefs getDefinitions()
  { if (defs != null)
    { return defs;
    }
    if (consts == null)
    { consts = new Const[slots];
    }
    for (int i=0; i<slots; i++)
    { consts[i] = new Const(this, new Integer(i+1));
    }

    defs = new IODefs(this);
    // Group #2
    IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
    for (int i=0; i<slots; i++)
    { grpTransmit.addIODef(new IODef(str("const.out.id")+Integer.toString(i+1),
                                     str("const.out.name")+Integer.toString(i+1),
                                     str("const.out.sname")+Integer.toString(i+1),
                                     str("const.out.desc"),
                                     4, null, consts[i]));
    }
    defs.addIOGroup(grpTransmit);
    // Group #3
    IOGroup grpParams = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
    for (int i=0; i<slots; i++)
    { grpParams.addIODef(new IODef(str("const.var.id")+Integer.toString(i+1),
                                   str("const.var.name")+Integer.toString(i+1),
                                   str("const.var.sname")+Integer.toString(i+1),
                                   str("const.var.desc"),
                                   1, consts[i], consts[i]));
    }
    defs.addIOGroup(grpParams);

    return defs;
  }

  public String getDevTypeName()
  { return str("const.name") + Integer.toString(slots);
  }


  private boolean startCalled = false;
  /**
   * Start clears the flag and registers for idle events, so onIdle resends the constants after
   * every start.
   */
  protected void onCtrl(int event, Object data)
  { switch (event)
    { case 1: // project start
      { startCalled = false;
        ((Project)data).registerIdle(this);
        break;
      }
      case 2: // project stop
      { startCalled = false;
        break;
      }
    }
  }

  /**
   * Always returns false, so no further idle call is requested immediately.
   */
  public boolean onIdle()
  { // The constants are sent only once after project start
    if (!startCalled)
    { startCalled = true;
      // Now, set all constants to their output registers.
      for (int i=0; consts != null && i < slots && consts[i] != null; i++)
      { Object data = consts[i].getData();

        consts[i].setData(data);
      }
    }
    return false;
  }

  /**
   * Reads slots, using 2 when the entry is missing or not a Number, and clamps it to 1..16, so 0
   * becomes 1 and 20 becomes 16. Only a changed count discards the constants and definitions,
   * which are rebuilt on the next getDefinitions.
   */
  public synchronized void onLoad(HashMap storage)
  { Object obj = storage.get("slots");
    int ins = 2;
    if (obj instanceof Number)
    { ins = ((Number)obj).intValue();
    }
    if (ins < 1)
    { ins = 1;
    } else
    if (ins > 16)
    { ins = 16;
    }
    if (slots != ins)
    { consts = null;
      defs = null;
      slots = ins;
    }
  }

  public void onSave(HashMap storage)
  { storage.put("slots", new Integer(slots));
  }
}
