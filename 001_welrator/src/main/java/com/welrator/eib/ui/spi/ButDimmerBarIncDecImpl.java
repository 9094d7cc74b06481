/*
 * Percent bar like the plain dimmer bar, with an extra transmit port for relative dimming. The
 * boolean and integer inputs move the bar from 0..255 values divided by 2.55. User moves of the
 * bar are clamped to 0..100 and sent as 0..255 integers through output. Pushing the increase or
 * decrease control sends a step telegram on dimmerOut, and releasing either control sends the same
 * stop telegram. The start value, the restore mode and the on value are parameters that work as
 * ports in both directions.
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
import com.welrator.eib.ui.ButDimmerBarIncDec;
import com.welrator.eib.ui.HndUI;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataControlled3Bit;
import com.welrator.eibbus.data.EibType;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButDimmerBarIncDecImpl extends UIComponentImpl implements ButDimmerBarIncDec
{
   protected static final Logger log = Logger.getLogger(ButDimmerBarIncDecImpl.class);
   
   protected VarBooleanHelper inOnOff = new VarBooleanHelper(this, false, false)
   {
      // True shows onValue as a percent, e.g. 255 gives about 100, and false gives 0. The bar
      // moves before the value is stored.
      protected void onData(long hint, boolean data)
      {
         // values are 0..255, the bar shows percent
         if (data)
            setAnalog(onValue.getValue() / 2.55);
         else
            setAnalog(0.0);
         setValue(hint, data);
      }
      
      // Accepts output type codes 0 and 1, and 7 only with EibType code 511. Unlike the plain
      // dimmer bar, type code 2 is refused here. A null producer and a missing VarDef are reported
      // before the switch.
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
      // E.g. 128 shows about 50.2 percent, and 0 empties the bar.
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
         // Type codes 0, 2 and 3 pass, and type 7 passes only with EibType code 1535, the same
         // code output requires of its consumers.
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
    * Bounded to 0..255 and set only from onAnalog. It accepts consumers with input type code 0, 2,
    * 3 or 4, or 7 with EibType code 1535.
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
   
   /**
    * Carries the relative dimming telegrams. Its VarDef is built with 7 and 1023, and canAttach
    * requires EibType code 1023 from type 7 consumers, besides accepting type codes 0, 2 and 4.
    */
   protected ProducerHelper dimmerOut = new ProducerHelper(new VarDef(7, 1023, 775), this, false)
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
            case 4:
               return VarComp.OK;
            case 7:
            {
               EibType eibt = cvd.getEibType();
               if (eibt != null && 
                  eibt.getEibType() == 1023)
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

   public ButDimmerBarIncDecImpl()
   {
      this(null);
   }
   
   public ButDimmerBarIncDecImpl(Properties initProperties)
   {
      super(initProperties);
   }

   /**
    * init sets the bar first. loadLastState runs afterwards only when initMode is 0, the
    * initmode.last option, so any restored state is applied on top of that preset.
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
      // Both transmit ports share one group: the absolute value goes out on output, and relative
      // steps go out on dimmerOut.
      grpTransmit.addIODef(def("dimmer.outdim", 4, null, dimmerOut));
      defs.addIOGroup(grpTransmit);
      
      EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
      // Each parameter is registered with the same variable as consumer and producer, so it can be
      // both set and read as a port.
      grpParams.addIODef(def("dimmerbar.init", 1, init, init));
      grpParams.addIODef(def("initmode", 1, initMode, initMode));
      grpParams.addIODef(def("dimmerbar.valon", 7, onValue, onValue));
      defs.addIOGroup(grpParams);
   }

   public String getDevTypeName()
   {
      return str("dimmerbarincdec.name");
   }

   public String getDevTypeShortName()
   {
      return str("dimmerbarincdec.sname");
   }

   /**
    * Clamps to 0..100, e.g. -5 becomes 0, and a clamped value is passed on with a null handler
    * instead of the caller's. Rounding back to 0..255 maps 100 to just under 255.5 before
    * truncation, so 255.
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
   
   // relative dimming telegrams: increase, decrease, stop
   private static final EibData DIM_INC = new EibDataControlled3Bit(9);
   private static final EibData DIM_DEC = new EibDataControlled3Bit(1);
   /**
    * The three telegrams are static, so every push or release sends the same shared object.
    */
   private static final EibData DIM_STOP = new EibDataControlled3Bit(0);
   
   /**
    * Starts a step in one direction. Nothing here tracks whether the control is still held, so
    * stopping relies on the matching release handler.
    */
   public void onPushInc(HndUI handler)
   {
      dimmerOut.set(DIM_INC);
   }

   public void onReleaseInc(HndUI handler)
   {
      dimmerOut.set(DIM_STOP);
   }

   public void onPushDec(HndUI handler)
   {
      dimmerOut.set(DIM_DEC);
   }

   /**
    * Sends the same stop telegram as onReleaseInc, ending a decrease step.
    */
   public void onReleaseDec(HndUI handler)
   {
      dimmerOut.set(DIM_STOP);
   }

   public Class getComponentClass() 
   {
      return ButDimmerBarIncDec.class;
   }
}
