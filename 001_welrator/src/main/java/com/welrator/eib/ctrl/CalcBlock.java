/*
 * Runs user-written expressions against a configurable number of inputs and outputs. Each incoming
 * input value is first run through that input's own expression, is stored on the input, and then
 * triggers the process expression. The start expression runs on the first idle call after event 1,
 * the idle expression on each later idle call, and the fast-idle expression on a repeating timer.
 * Expressions reach the inputs and outputs as in1..inN and out1..outM through this class's
 * namespace lookup, and all expressions share one static namespace from getStaticNamespace. The
 * input and output counts come from onLoad, and populateIoDefs builds the arrays for them.
 */
package com.welrator.eib.ctrl;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.ExprName;
import com.welrator.calc.FunctionFactory;
import com.welrator.calc.NamespaceProvider;
import com.welrator.calc.SimpleNamespace;
import com.welrator.calc.StackFrame;
import com.welrator.eib.EibObj;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.ObjId;
import com.welrator.eib.Project;
import com.welrator.eib.RtLogSrcHelper;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

public class CalcBlock extends CtrlComponentImpl implements NamespaceProvider {

    protected static final Logger log = Logger.getLogger(CalcBlock.class);

    //--------------------------------------------------------------------------
    //  Number of inputs and outputs that this CalcBlock implement.
    //--------------------------------------------------------------------------
    protected int inputs = 1;
    /**
     * onLoad keeps both counts in 1..16, and populateIoDefs sizes the in, out and exprIn arrays
     * from them.
     */
    protected int outputs = 1;

    //--------------------------------------------------------------------------
    //  The actual input objects.
    //--------------------------------------------------------------------------
    protected class Input extends VarHelper {
        /**
         * Zero-based position of this input; names seen by users and expressions add one, so index
         * 0 becomes "in1" and its expression is logged as "<dev>.in1Expr".
         */
        int index;

        Input(EibVirtualDevice _vdev, int index) {
            super(VarDef.ANY, _vdev);
            this.index = index;
        }

        /**
         * Steps, in order: compile or fetch this input's expression, run it with the raw value
         * bound to "in", store the result on this input, then run the process expression.
         */
        protected void onData(long hint, Object data) {
            if(data == null)
                return;
            // The static namespace has to be set before compileExpr, because compileExpr builds
            // its CompEnv from whatever namespace is set at that moment.
            CalcBlock.this.exprIn[index].setStaticNamespace(CalcBlock.this.getStaticNamespace());
            CompiledExpr expr = CalcBlock.this.exprIn[index].compileExpr(
                CalcBlock.this.getDevName() + ".in" + Integer.toString(index+1) + "Expr");
            // A null expression means the text is empty or failed to compile, and the value is
            // dropped: it is neither stored nor handed to process.
            if(expr == null)
                return;

        	CalcEnv env = new CalcEnv();
            env.setStaticNamespace(CalcBlock.this.getStaticNamespace());
    		env.addNamespace(FunctionFactory.getUtilsNs());
            env.addNamespace(CalcBlock.this.getProject());
            env.addNamespace(CalcBlock.this);
    		StackFrame f = env.pushFrame();
    		// The variable is declared with the value's runtime class, so the expression sees "in"
    		// typed as whatever object arrived.
    		f.declareVar("in", data.getClass(), data);
            try {
            	// The expression's result replaces the incoming value and becomes what is stored
            	// on the input.
            	data = expr.eval(env);
        	}
        	catch(CalcException ce) {
            	log.error(ce.describeError(), ce);
                if(getProject() != null && getProject().getRtLogLevel() != 0)
                    getProject().rtLog(
                    	getProject().getRtLogLevel(), 
                        new RtLogSrcHelper(CalcBlock.this.getDevName() + ".in" + Integer.toString(index+1) + "Expr"),
                        null, 
                        ce.describeError()
                    );
                // After an evaluation error the input keeps its previous value and the process
                // expression does not run.
                return;
            }

            // A null result also drops the value, so an input expression can filter out updates.
            if(data != null) {
                set(hint, data);
    	        // process runs only after set, so the process expression reads the new value
    	        // through in1..inN.
    	        CalcBlock.this.process(hint);
    	    }
        }
    }

    protected class Output extends ProducerHelper {
        Output(EibVirtualDevice _vdev) {
            super(VarDef.ANY, _vdev, false);
        }
    }

    /**
     * Caches the compiled form of one expression text; compExprError latches a failure so that
     * empty or broken text is not compiled again until new text arrives through onData.
     */
    protected class Expr extends VarStringHelper {
        CompiledExpr compExpr = null;
        boolean compExprError = false;
        SimpleNamespace staticNamespace = null;

        Expr(EibVirtualDevice _vdev) {
            super(_vdev);
        }

        Expr(EibVirtualDevice _vdev, String expr) {
            super(_vdev, expr);
        }

        /**
         * Clearing both the cache and the error latch makes the next compileExpr call compile the
         * new text.
         */
        protected void onData(long hint, String data) {
            compExpr = null;
            compExprError = false;
            setValue(hint, data);
        }

        protected void setStaticNamespace(SimpleNamespace staticNamespace) {
            this.staticNamespace = staticNamespace;
        }
        protected SimpleNamespace getStaticNamespace() {
            return staticNamespace;
        }

        /**
         * Synchronized so that the check of the cache and the compile that fills it run as one
         * step for each Expr.
         */
        protected synchronized CompiledExpr compileExpr(String name) {
            if(compExpr == null) {
                if(compExprError)
                    return null;

                // Blank text counts as an error without logging: text such as "  " sets the latch
                // and returns null.
                if(getValue() == null || getValue().trim().length() == 0) {
                    compExprError = true;
                    return null;
                }     

                CompEnv env = new CompEnv();
                env.setStaticNamespace(staticNamespace);
                try {
                    compExpr = Calc.compile(env, getValue());
                }
                catch(CompileException ce) {
                    log.error(ce.describeError(), ce);
                    compExpr = null;
                    compExprError = true;
                    // Besides the logger, compile errors go to the project's runtime log under the
                    // given name, but only when a project is attached and its runtime log level is
                    // non-zero.
                    if(getProject() != null && getProject().getRtLogLevel() != 0)
                        getProject().rtLog(
                        	getProject().getRtLogLevel(), 
                        	new RtLogSrcHelper(name), 
                        	null, 
                        	ce.describeError());
                    return null;
                }
                if(log.isDebugEnabled())
                    log.debug("Compiled Expr=" + compExpr);
            }
            return compExpr;
        }
    }

    //--------------------------------------------------------------------------
    //  The inputs and outputs below are created lazily and may be null.
    //--------------------------------------------------------------------------
    protected Input[] in = null;
    /**
     * in, out and exprIn stay null until the first populateIoDefs call, and onLoad sets them back
     * to null when a count changes.
     */
    protected Output[] out = null;

	protected Expr exprProcess = new Expr(this);
	protected Expr exprStart = new Expr(this);
	protected Expr exprIdle = new Expr(this);
	protected Expr exprFIdle = new Expr(this);
	protected Expr[] exprIn = null;
	/**
	 * The value is an index into the listed choices, and startFastIdle multiplies it by 100 ms:
	 * index 3 gives 300 ms, and index 0 gives a period of 0, which disables fast idle.
	 */
	protected VarInteger paramFIdle = new VarInteger(this, new String[] {"Disabled","100ms","200ms","300ms","400ms","500ms"}, 0);

	/**
	 * Set once the static namespace has been built; transient like the namespace itself, so a
	 * deserialized instance builds it again.
	 */
	private transient boolean compiled = false;
	private transient SimpleNamespace staticNamespace = null;
	
    private transient FastIdleTask fastIdleTask = null;

    /**
    * Builds the static namespace once and compiles the start expression against it.
    */
    protected SimpleNamespace getStaticNamespace() {
        // The compiled flag is set even when the id or the project is missing, so in that case the
        // namespace stays without runtime functions and is not rebuilt later.
        synchronized(this) {
            if(!compiled) {
                staticNamespace = new SimpleNamespace();
                ObjId id = getId();
                Project prj = getProject();
                if(id != null && prj != null) {
                    EibObj vdev = prj.get(id);
                    if(vdev != null)
                        FunctionFactory.addRuntime(staticNamespace, vdev);
                }
                exprStart.setStaticNamespace(staticNamespace);
                // The start expression is compiled here so that its compile errors are logged as
                // soon as any expression first needs the namespace.
                exprStart.compileExpr(getDevName() + ".initExpr");
                compiled = true;
            }
        }
        return staticNamespace;
    }

    //--------------------------------------------------------------------------
    //  IODef handling
    //--------------------------------------------------------------------------
    private HashMap namespace = null;

    /**
     * Fills namespace with "in1".."inN" mapped to the input producers and "out1".."outM" mapped to
     * the outputs; lookup serves expressions from this map.
     */
    protected void populateIoDefs(IODefs defs) {
        if(namespace == null)
            namespace = new HashMap();

        if(in == null) {
            in = new Input[inputs];
            // exprIn is rebuilt together with in, so when the input count changes every per-input
            // expression goes back to the default text "=in;".
            exprIn = new Expr[inputs];
            for(int i = 0; i < inputs; i++) {
                in[i] = new Input(this, i);
                namespace.put("in" + Integer.toString(i+1), in[i].getProducerAsExpr());
                exprIn[i] = new Expr(this, "=in;");
            }
        }

        IOGroup grpReceive = new IOGroup(
            str("grp.receive.name"), 
            str("grp.receive.desc")
        );
        for(int i = 0; i < inputs; i++) {
            grpReceive.addIODef(new IODef(str("calcblock.in.id") + Integer.toString(i + 1), 
                str("calcblock.in.name") + Integer.toString(i + 1), 
                str("calcblock.in.sname") + Integer.toString(i + 1), 
                str("calcblock.in.desc"), 18, in[i], null));
        }
        defs.addIOGroup(grpReceive);

        if(out == null) {
            out = new Output[outputs];
            for(int i = 0; i < outputs; i++) {
                out[i] = new Output(this);
                namespace.put("out" + Integer.toString(i+1), out[i].getAsExpr());
            }
        }

        IOGroup grpTransmit = new IOGroup(
            str("grp.transmit.name"), 
            str("grp.transmit.desc")
        );
        for(int i = 0; i < outputs; i++) {
            grpTransmit.addIODef(new IODef(str("calcblock.out.id") + Integer.toString(i + 1), 
                str("calcblock.out.name") + Integer.toString(i + 1), 
                str("calcblock.out.sname") + Integer.toString(i + 1), 
                str("calcblock.out.desc"), 4, null, out[i]));
        }
        defs.addIOGroup(grpTransmit);

        // Add params
        IOGroup grpParams = new IOGroup(
            str("grp.params.name"), 
            str("grp.params.desc")
        );
        // Each expression parameter is passed as both consumer and producer, so its text can be
        // written and read back.
        grpParams.addIODef(def("calcblock.expr.process", 1, exprProcess, exprProcess));
        grpParams.addIODef(def("calcblock.expr.start", 1, exprStart, exprStart));
        grpParams.addIODef(def("calcblock.expr.idle", 1, exprIdle, exprIdle));
        grpParams.addIODef(def("calcblock.expr.fidle", 1, exprFIdle, exprFIdle));
        grpParams.addIODef(def("calcblock.fidle.delay", 1, paramFIdle, paramFIdle));

        // Add in expressions params
        for(int i = 0; i < inputs; i++) {
            grpParams.addIODef(new IODef(str("calcblock.expr.in.id") + Integer.toString(i + 1), 
                str("calcblock.expr.in.name") + Integer.toString(i + 1), 
                str("calcblock.expr.in.sname") + Integer.toString(i + 1), 
                str("calcblock.expr.in.desc"), 1, exprIn[i], exprIn[i]));
        }
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        // For example, 2 inputs and 3 outputs give the type name followed by "2x3".
        return str("calcblock.name") + Integer.toString(inputs) + "x" + Integer.toString(outputs);
    }

    /**
     * Cleared on both control events, so the next idle call after event 1 runs the start
     * expression again.
     */
    private boolean startCalled = false;
    public void onCtrl(int event, Object data) {
        // For event 1, data must be the Project, because it is cast to register this block for
        // idle calls.
        super.onCtrl(event, data);
        switch(event) {
            case 1:
                startCalled = false;
                ((Project)data).registerIdle(this);
                break;
            case 2:
            	stopFastIdle();
                startCalled = false;
                break;
        }
    }

    /**
     * The expression's result is discarded; the process expression has effect only through what it
     * does to out1..outM and other names it can reach.
     */
    protected void process(long hint) {
        exprProcess.setStaticNamespace(getStaticNamespace());
        CompiledExpr expr = exprProcess.compileExpr(getDevName() + ".processExpr");
        if(expr == null)
            return;
    	CalcEnv env = new CalcEnv();
        env.setStaticNamespace(getStaticNamespace());
		env.addNamespace(FunctionFactory.getUtilsNs());
        env.addNamespace(getProject());
        env.addNamespace(this);
        try {
        	expr.eval(env);
    	}
    	catch(CalcException ce) {
        	log.error(ce.describeError(), ce);
            if(getProject() != null && getProject().getRtLogLevel() != 0)
                getProject().rtLog(
                	getProject().getRtLogLevel(), 
                    new RtLogSrcHelper(getDevName() + ".processExpr"),
                    null, 
                    ce.describeError());
        }
    }

    protected void onStart() {
        exprStart.setStaticNamespace(getStaticNamespace());
        CompiledExpr expr = exprStart.compileExpr(getDevName() + ".initExpr");
        if(expr == null)
            return;
    	CalcEnv env = new CalcEnv();
        env.setStaticNamespace(getStaticNamespace());
		env.addNamespace(FunctionFactory.getUtilsNs());
        env.addNamespace(getProject());
        env.addNamespace(this);
        try {
        	expr.eval(env);
    	}
    	catch(CalcException ce) {
        	log.error(ce.describeError(), ce);
            if(getProject() != null && getProject().getRtLogLevel() != 0)
                getProject().rtLog(
                	getProject().getRtLogLevel(), 
                    new RtLogSrcHelper(getDevName() + ".initExpr"),
                    null, 
                    ce.describeError());
        }
    }

    /**
     * The first call after event 1 runs only the start expression and starts the fast-idle timer,
     * then returns true without running the idle expression. Later calls run super.onIdle and then
     * the idle expression. They return super's result only when there is no usable idle
     * expression, and true otherwise.
     */
    public boolean onIdle() {
        if(!startCalled) {
            startCalled = true;
            onStart();
            startFastIdle();
            return true;
        }
        boolean res = super.onIdle();
        exprIdle.setStaticNamespace(getStaticNamespace());
        CompiledExpr expr = exprIdle.compileExpr(getDevName() + ".idleExpr");
        if(expr == null)
            return res;
    	CalcEnv env = new CalcEnv();
        env.setStaticNamespace(getStaticNamespace());
		env.addNamespace(FunctionFactory.getUtilsNs());
        env.addNamespace(getProject());
        env.addNamespace(this);
        try {
        	expr.eval(env);
    	}
    	catch(CalcException ce) {
        	log.error(ce.describeError(), ce);
            if(getProject() != null && getProject().getRtLogLevel() != 0)
                getProject().rtLog(
                	getProject().getRtLogLevel(), 
                    new RtLogSrcHelper(getDevName() + ".idleExpr"),
                    null, 
                    ce.describeError());
        }
        return true;
    }

    public synchronized void onLoad(HashMap storage) {
        Object objIns = storage.get("inputs");
        Object objOuts = storage.get("outputs");
        
        int ins = 1;
        int outs = 1;
        
        // A missing or non-numeric value keeps the default of 1, and values outside the range are
        // clamped: 20 becomes 16 and 0 becomes 1.
        if(objIns instanceof Number) ins = ((Number)objIns).intValue(); 
        if(ins < 1) ins = 1; else if(ins > 16) ins = 16; 
        if(objOuts instanceof Number) outs = ((Number)objOuts).intValue(); 
        if(outs < 1) outs = 1; else if(outs > 16) outs = 16; 

        // in is set to null before the count changes, so the next populateIoDefs rebuilds the
        // inputs, their expressions and the namespace entries at the new size.
        if(inputs != ins) {
            in = null;
            resetDefinitions();
            inputs = ins;
        }

        if(outputs != outs) {
            out = null;
            resetDefinitions();
            outputs = outs;
        }
    }

    public synchronized void onSave(HashMap storage) {
    	// Only the two counts are written here.
    	storage.put("inputs", new Integer(inputs));
    	storage.put("outputs", new Integer(outputs));
    }
    
    // Namespace provider impl
    public NamespaceProvider lookupNs(String name) {
        // No nested namespaces; every name is resolved through lookup.
        return null;
    }
    
    /**
     * Returns null until populateIoDefs has filled the map, and for any name not in it.
     */
    public com.welrator.calc.Expr lookup(String name) {
        if(namespace != null)
            return (com.welrator.calc.Expr)namespace.get(name);
        return null;
    }
    
    public com.welrator.calc.Expr lookup(ExprName exprName) {
        return lookup(exprName.getName());
    }
    
    /**
     * Does nothing when a task is already running, when the delay choice is disabled, or when the
     * fast-idle expression is empty or fails to compile. Otherwise one CalcEnv is built and reused
     * on every run, the first run comes after 500 ms and runs then repeat every period.
     */
    protected void startFastIdle() {
        if(fastIdleTask != null)
            return;
        
        long period = 100L * paramFIdle.getValue(); 
        if (period <= 0)
            return;
        
        exprFIdle.setStaticNamespace(getStaticNamespace());
        CompiledExpr expr = exprFIdle.compileExpr(getDevName() + ".fastIdleExpr");
        if(expr == null)
            return;

        CalcEnv env = new CalcEnv();
        env.setStaticNamespace(getStaticNamespace());
        env.addNamespace(FunctionFactory.getUtilsNs());
        env.addNamespace(getProject());
        env.addNamespace(this);
        
        fastIdleTask = new FastIdleTask(env, expr);
        EibTimer.getTimer().schedule(fastIdleTask, 500L, period);
    }
    
    /**
     * Clearing the field lets a later startFastIdle create a new task.
     */
    protected void stopFastIdle() {
        if(fastIdleTask == null)
            return;
        
        fastIdleTask.cancel();
        fastIdleTask = null;
    }
    
    /**
     * Errors are logged on each failing run, but the task is not cancelled and keeps firing.
     */
    protected class FastIdleTask extends EibTimerTask {
        CalcEnv env;
        CompiledExpr expr;
        
        FastIdleTask(CalcEnv env, CompiledExpr expr) {
            this.env = env;
            this.expr = expr;
        }

        public void run() {
            try {
                expr.eval(env);
            }
            catch(CalcException ce) {
                log.error(ce.describeError(), ce);
                if(CalcBlock.this.getProject() != null && CalcBlock.this.getProject().getRtLogLevel() != 0)
                    CalcBlock.this.getProject().rtLog(
                        CalcBlock.this.getProject().getRtLogLevel(), 
                        new RtLogSrcHelper(CalcBlock.this.getDevName() + ".fastIdleExpr"),
                        null, 
                        ce.describeError());
            }
        }
    }
}
