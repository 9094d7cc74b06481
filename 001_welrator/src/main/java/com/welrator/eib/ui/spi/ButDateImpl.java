/*
 * Bridges a date value between the virtual device bus and a date widget. Calendar data arriving on
 * the "in" port is shown in the widget and passed on unchanged through the "out" variable. A date
 * the user picks in the widget is sent out through the same variable.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.VarCalendar;
import com.welrator.eib.ctrl.VarCalendarHelper;
import com.welrator.eib.ui.ButDate;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Calendar;
import java.util.Properties;

public class ButDateImpl extends UIComponentImpl implements ButDate
{
   protected static final Logger log = Logger.getLogger(ButDateImpl.class);
   
   /**
    * Consumer for the "in" port. As an inner class it can reach the enclosing widget's setDate and
    * its output variable.
    */
   private class Input extends VarCalendarHelper
   {
      Input(EibVirtualDevice _vdev)
      {
         super(VarDef.DATE, _vdev);
      }
      
      protected void onData(long hint, Calendar data)
      {
         ButDateImpl.this.setDate(data);
         // The value is relayed with the same hint and with this helper as the source, so an
         // incoming date is both displayed and passed on.
         ButDateImpl.this.output.onData(this, hint, data);
      }
   }
   
   protected Input input = new Input(this);
   protected VarCalendar output = new VarCalendar(VarDef.DATE, this);
   
   public ButDateImpl()
   {
      this(null);
   }
   
   public ButDateImpl(Properties initProperties)
   {
      super(initProperties);
   }

   protected void populateIoDefs(EibVirtualDevice.IODefs defs)
   {
      defs.addIODef(new EibVirtualDevice.IODef("in", "In", "In", 6, input, null));
      defs.addIODef(new EibVirtualDevice.IODef("out", "Out", "Out", 6, null, output));
   }

   public String getDevTypeName()
   {
      return "Date";
   }

   public String getDevTypeShortName()
   {
      return "Date";
   }

   public void onDate(HndUI handler, Calendar value)
   {
      output.setValue(value);
   }

   public Class getComponentClass() 
   {
      return ButDate.class;
   }
}
