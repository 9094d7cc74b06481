/*
 * Links a percent bar widget to dimmer values on a 0..255 scale. A boolean input switches the bar
 * between 0 and the configured on value, and an integer input sets it directly. Both inputs turn
 * 0..255 into percent by dividing by 2.55, then store the received value. When the user moves the
 * bar, the value is clamped to 0..100, scaled back to 0..255 and sent through the output producer.
 * The start value, the restore mode and the on value are parameters exposed both as inputs and as
 * outputs.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarComp;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ctrl.VarIntegerHelper;
import com.welrator.eib.ui.ButDimmerBar;
import com.welrator.eib.ui.HndUI;
import com.welrator.eibbus.data.EibType;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButDimmerBarImpl extends UIComponentImpl implements ButDimmerBar
{
   protected static final Logger log = Logger.getLogger(ButDimmerBarImpl.class);
   
   protected VarBooleanHelper inOnOff = new VarBooleanHelper(this, false, false)
   {
      // True shows the on value as a percent, e.g. an onValue of 128 gives about 50.2, and false
      // empties the bar. The bar is moved before the received value is stored.
      protected void onData(long hint, boolean data)
      {
         // values are 0..255, the bar shows percent
         if (data)
            setAnalog(onValue.getValue() / 2.55);
         else
            setAnalog(0.0);
         setValue(hint, data);
      }
      
      // Accepts producers whose output type code is 0, 1 or 2, or 7 only when its EibType code is
      // 511. A null producer and a missing VarDef are reported before the switch, so getType is
      // never called on null.
      public VarComp canAttach(EibVirtualProducer producer)
      {
         if (producer == null)
            return VarComp.NULL;
         VarDef pvd = producer.getOutDef();
         if (pvd == null)
            return VarComp.NO_VARDEF;
         switch (pvd.getType())
         {
            case 0:
               return VarComp.OK;
            case 1:
            case 2:
               return VarComp.OK;
            case 7:
            {
               EibType eibt = pvd.getEibType();
               if (eibt != null && 
                  eibt.getEibType() == 511)
                  return VarComp.OK;
               return VarComp.NOT_COMPATIBLE;
            }
            default:
               return VarComp.NOT_COMPATIBLE;
         }
      }
   };

   protected VarIntegerHelper inValue = new VarIntegerHelper(this, 0, 255, false)
   {
      // Sets the bar directly, e.g. 255 shows about 100 percent and 0 shows 0, and then stores the
      // value.
      protected void onData(long hint, int data)
      {
         setAnalog(data / 2.55);
         setValue(hint, data);
      }
      
      public VarComp canAttach(EibVirtualProducer producer)
      {
         if (producer == null)
            return VarComp.NULL;
         VarDef pvd = producer.getOutDef();
         if (pvd == null)
            return VarComp.NO_VARDEF;
         // Same shape as the boolean check, but type codes 0, 2 and 3 pass, and type 7 needs
         // EibType code 1535.
         switch (pvd.getType())
         {
            case 0:
               return VarComp.OK;
            case 2:
            case 3:
               return VarComp.OK;
            case 7:
            {
               EibType eibt = pvd.getEibType();
               if (eibt != null && 
                  eibt.getEibType() == 1535)
                  return VarComp.OK;
               return VarComp.NOT_COMPATIBLE;
            }
            default:
               return VarComp.NOT_COMPATIBLE;
         }
      }
   };

   /**
    * Output bounded to 0..255 and set only from onAnalog. Consumers may attach if their input type
    * code is 0, 2, 3 or 4, or 7 with EibType code 1535, the same code the integer input accepts.
    */
   protected ProducerHelper output = new ProducerHelper(new VarDef(2, new Integer(0), new Integer(255)), this, false)
   {
      public VarComp canAttach(EibVirtualConsumer consumer)
      {
         if (consumer == null)
            return VarComp.NULL;
         VarDef cvd = consumer.getInDef();
         if (cvd == null)
            return VarComp.NO_VARDEF;
         switch (cvd.getType())
         {
            case 0:
            case 2:
            case 3:
            case 4:
               return VarComp.OK;
            case 7:
            {
               EibType eibt = cvd.getEibType();
               if (eibt != null && 
                  eibt.getEibType() == 1535)
                  return VarComp.OK;
               return VarComp.NOT_COMPATIBLE;
            }
            default:
               return VarComp.NOT_COMPATIBLE;
         }         
      } 
   };
   
   protected VarInteger initMode = new VarInteger(this, new String[]{str("initmode.last"), str("initmode.initvalue")});
   protected VarInteger init = new VarInteger(this, 0, 255, 0);
   protected VarInteger onValue = new VarInteger(this, 0, 255, 255);   

   public ButDimmerBarImpl()
   {
      this(null);
   }
   
   public ButDimmerBarImpl(Properties initProperties)
   {
      super(initProperties);
   }

   /**
    * The bar is first set from init. Only when initMode is 0, the first option (initmode.last),
    * does loadLastState run afterwards, so anything it restores lands on top of that preset.
    */
   protected void onLoad(PersistentStorage ps)
   {
      super.onLoad(ps);
      setAnalog(init.getValue() / 2.55);
      if (initMode.getValue() == 0)
         loadLastState(ps);
   }

   protected void populateIoDefs(EibVirtualDevice.IODefs defs)
   {
      EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
      grpReceive.addIODef(def("dimmerbar.inonoff", 2, inOnOff, null));
      grpReceive.addIODef(def("dimmerbar.invalue", 18, inValue, null));
      defs.addIOGroup(grpReceive);
      
      EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
      grpTransmit.addIODef(def("dimmerbar.out", 4, null, output));
      defs.addIOGroup(grpTransmit);
      
      EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
      // Each parameter passes the same variable as both consumer and producer, so it is writable
      // and readable as a port.
      grpParams.addIODef(def("dimmerbar.init", 1, init, init));
      grpParams.addIODef(def("initmode", 1, initMode, initMode));
      grpParams.addIODef(def("dimmerbar.valon", 7, onValue, onValue));
      defs.addIOGroup(grpParams);
   }

   public String getDevTypeName()
   {
      return str("dimmerbar.name");
   }

   public String getDevTypeShortName()
   {
      return str("dimmerbar.sname");
   }

   /**
    * Out-of-range values are clamped and then passed on with a null handler instead of the
    * caller's. The percent is scaled back with rounding: 100 gives just under 255.5 before
    * truncation, so 255, and 0 gives 0, which keeps the output within 0..255.
    */
   public void onAnalog(HndUI handler, double value)
   {
      if (value < 0.0)
      {
         value = 0.0;
         handler = null;
      }
      else 
      if (value > 100.0)
      {
         value = 100.0;
         handler = null;
      }
      output.set(new Integer((int)(value * 2.55 + 0.5)));
      setAnalog(handler, value);
   }

   public Class getComponentClass() 
   {
      return ButDimmerBar.class;
   }
}
