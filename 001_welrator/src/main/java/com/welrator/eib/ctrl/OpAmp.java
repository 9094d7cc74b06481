/*
 * Computes a scaled difference of two analog inputs and publishes it together with its negation.
 * Each input consumer converts incoming data to a Double, drops values that do not convert, stores
 * the last good value in pos or neg, and calls process. process combines whatever is stored with
 * the coefficient and sets both outputs. Because the stored values persist, a change on one input
 * is recomputed against the last value seen on the other. The coefficient is exposed as a
 * parameter pin that is both readable and writable.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public class OpAmp extends CtrlComponentImpl {

    protected static final Logger log = Logger.getLogger(OpAmp.class);

    public OpAmp() {
    }


    public OpAmp(double _coef) {
        coef.setValue(-1L, _coef);
    }



    /**
     * Holds the last value from each input; it stays null until that input receives a convertible
     * value, and which of the two are null selects the formula in process.
     */
    private Double pos = null;
    private Double neg = null;

    /**
     * Gain applied in process; it starts at 1.0 unless the constructor sets another value.
     */
    private VarDouble coef = new VarDouble(this, 1.0);

    private ConsumerHelper posConsumer = new ConsumerHelper(this) {
        protected void onData(long seq, Object data) {
            Double tmp = NativeTypeConverter.makeDouble( data );
            if( null == tmp ) return;
            pos = tmp;
            process();
        }

        public VarDef getInDef() {
            return VarDef.FLOAT;
        }
    };

    private ConsumerHelper negConsumer = new ConsumerHelper(this) {
        protected void onData(long seq, Object data) {
            Double tmp = NativeTypeConverter.makeDouble( data );
            if( null == tmp ) return;
            neg = tmp;
            process();
        }

        public VarDef getInDef() {
            return VarDef.FLOAT;
        }
    };

    private ProducerHelper output = new ProducerHelper(VarDef.ANY,this);
    private ProducerHelper invOutput = new ProducerHelper(VarDef.ANY,this);


    /** получить ссылку на входной пин для подачи положительного аналогового сигнала
     */
    public EibVirtualConsumer getPosInput() { return posConsumer; }

    /** получить ссылку на входной пин для подачи отрицательного аналогового сигнала
     */
    public EibVirtualConsumer getNegInput() { return negConsumer; }

    /** получить ссылку на выходной пин
      */
    public EibVirtualProducer getOutput() { return output; }

    /** получить ссылку на инверсный выходной пин
     */
    public EibVirtualProducer getInvOutput() { return invOutput; }


    /**
     * With coef 2, pos 5 and neg 3, the output is 2*(5-3)=4 and the inverse output is -4. With
     * only neg 3 set, the output is -6. Nothing is sent until at least one input has a value.
     */
    private void process() {
        Double curOut = null;

        if( null != this.pos ) {
            if( null != this.neg ) {
                // оба входа доступны
                curOut = new Double( coef.getValue() * (pos.doubleValue() - neg.doubleValue()) );
            } else {
                curOut = new Double( coef.getValue() * pos.doubleValue() );
            }
        } else if( null != neg ) {
            curOut = new Double( -coef.getValue() * neg.doubleValue() );
        } else {
            return;
        }

        output.set(curOut);
        invOutput.set(new Double(-curOut.doubleValue()));
    }

    protected void populateIoDefs(IODefs defs) {
        IOGroup grp;

        grp = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        grp.addIODef(def("opamp.posin", 2, posConsumer, null));
        grp.addIODef(def("opamp.negin", 2, negConsumer, null));
        defs.addIOGroup(grp);

        grp = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grp.addIODef(def("opamp.out", 4, null, output));
        grp.addIODef(def("opamp.invout", 4, null, invOutput));
        defs.addIOGroup(grp);

        grp = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
        grp.addIODef(def("opamp.coef", 1, this.coef, this.coef));
        defs.addIOGroup(grp);
    }

    public String getDevTypeName() {
        return str("opamp.name");
    }


}
