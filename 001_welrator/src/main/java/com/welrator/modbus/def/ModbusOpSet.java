package com.welrator.modbus.def;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.StackFrame;
import com.welrator.tp.comp.Logger;

/**
 * Modbus Operation: Set
 *
 */
@SuppressWarnings({"serial", "unused"})
public class ModbusOpSet extends ModbusOpHelper {

    private static final Logger log = Logger.getLogger(ModbusOpSet.class);

    protected String register = null;
    protected Number value = null;
    protected String valueId = null;
    protected String valueExpr = null;
    protected boolean force = false;

    ///////////////////////////////////////////////////////////////////////////

    public ModbusOpSet() {
        super();
    }

    public ModbusOpSet(String id) {
        super(id);
    }

    ///////////////////////////////////////////////////////////////////////////

    /** The ID of the register node that will be written. */
    public String getRegister() {
        return register;
    }

    public void setRegister(String registers) {
        this.register = registers;
    }

    /** The value to write in the register. */
    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        this.value = value;
    }

    /** The ID of the node whose value is used as the new value. */
    public String getValueId() {
        return valueId;
    }

    public void setValueId(String valueId) {
        this.valueId = valueId;
    }

    /** The arithmetic expression that evaluates to the new value. */
    public String getValueExpr() {
        return valueExpr;
    }

    public void setValueExpr(String valueExpr) {
        this.valueExpr = valueExpr;
        compValueExpression = null;
        compValueExpressionError = false;
    }

    /** If true, force a write even if the value is already the current value. */
    public boolean getForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    ///////////////////////////////////////////////////////////////////////////

    protected transient Node nodeRegister = null;
    protected transient Node nodeValue = null;

    @Override
    public void link() {
        // Cleared first so a failed or rootless link leaves no stale register node; nodeValue is
        // not cleared here and keeps its old value when there is no root.
        nodeRegister = null;
        super.link();
        RootNode root = getRoot();
        if (root != null) {
            nodeRegister = root.getNode(register);
            nodeValue = root.getNode(valueId);
        }
    }

    /**
     * Execute this ModbusOp and call the callback when finished.
     *
     * @param arg  the opaque object given by caller.
     * @param async  the callback to be called when this ModbusOp is finished.
     */
    @Override
    public void execute(Object arg, final ModbusOpAsyncResult async) {
        // Check if dependencies of this operation are fulfilled.
        if (!checkDependencies()) {
            if (async != null) {
                async.onModbusOpDone(null);
            }
            return;
        }

        // Order of precedence: a literal value, then the value of the valueId node, then
        // valueExpr, which may replace both.
        Object setVal = value;
        // If value was not provided as a literal, get it from nodeValue...
        if (setVal == null && nodeValue != null) {
            if (nodeValue instanceof Param) {
                setVal = ((Param<?>) nodeValue).getValue();
            } else if (nodeValue instanceof Reg) {
                setVal = ((Reg) nodeValue).getValue();
            } else if (nodeValue instanceof RegBits) {
                setVal = ((RegBits) nodeValue).getValue();
            }
        }
        // If valueExpr was provided, eval it and use the result as value.
        CompiledExpr expr = compileValueExpr();
        if (expr != null) {
            CalcEnv env = ((ModbusDef) getRoot()).newCalcEnv();
            StackFrame f = env.pushFrame();
            // Make the value found so far available as "arg" within the expression.
            if (setVal != null) {
                // "arg" is declared only when a value exists, so an expression that reads arg with
                // no literal and no node value will fail to evaluate.
                f.declareVar("arg", setVal.getClass(), setVal);
            }
            try {
                setVal = expr.eval(env);
            } catch (CalcException ce) {
                log.error(getName() + ".valueExpr: " + ce.describeError(), ce);
                if (async != null) {
                    // Evaluation errors are reported through the shared error field, not the
                    // exception itself.
                    async.onModbusOpError(error);
                }
                return;
            }
        }
        // If value is not provided (from node or expr), nothing to do.
        if (setVal == null) {
            if (async != null) {
                async.onModbusOpDone(null);
            }
            return;
        }

        // If we are not forcing, check if value is equal to current value.
        if (!force) {
            Object regVal = null;
            if (nodeRegister instanceof Reg) {
                regVal = ((Reg) nodeRegister).getValue();
            } else if (nodeRegister instanceof RegBits) {
                regVal = ((RegBits) nodeRegister).getValue();
            }
            // If we know current value, compare it with the value to set.
            if (regVal != null && regVal.equals(setVal)) {
                if (async != null) {
                    async.onModbusOpDone(setVal);
                }
                return;
            }
        }

        // We have determined that we should send a write request for the provided value.
        final Object fSetVal = setVal;
        if (nodeRegister instanceof Reg) {
            ((Reg) nodeRegister).sendValue(fSetVal, new SendResult() {
                public void onSendSuccess() {
                    if (async != null) {
                        async.onModbusOpDone(fSetVal);
                    }
                }

                public void onSendFailure(Throwable ex) {
                    if (async != null) {
                        async.onModbusOpError(ModbusOpSet.this.error);
                    }
                }
            });
            // async is notified at sendResult
        } else {
            // Only Reg supports sending; a RegBits or unresolved register node ends here as an
            // error even though RegBits was read above for comparison.
            if (async != null) async.onModbusOpError(error);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private transient CompiledExpr compValueExpression = null;
    private transient boolean compValueExpressionError = false;

    // Compiles valueExpr once and caches the result. A null expression or a compile failure sets
    // the error flag, so later calls return null without retrying until setValueExpr resets the
    // cache.
    protected CompiledExpr compileValueExpr() {
        if (compValueExpression == null) {
            if (compValueExpressionError) {
                return null;
            }
            if (valueExpr == null) {
                compValueExpressionError = true;
                return null;
            }
            CompEnv ce = ((ModbusDef) getRoot()).newCompEnv();
            try {
                compValueExpression = Calc.compile(ce, valueExpr);
            } catch (CompileException ce1) {
                log.error(getName() + ".valueExpr: " + ce1.describeError(), ce1);
                compValueExpression = null;
                compValueExpressionError = true;
                return null;
            }
            if (log.isDebugEnabled()) {
                log.debug("Compiled Value Expr=" + compValueExpression);
            }
        }
        return compValueExpression;
    }

}
