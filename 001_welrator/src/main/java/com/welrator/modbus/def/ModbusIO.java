/*
 * Binds one value to a register it sends to and a register it receives from. On the way it
 * converts the value to a configured type, clamps numbers to min and max, and can transform it
 * with a calculator expression. link() must run first: it resolves the register ids, attaches this
 * object as an observer of the resolved registers and resolves the poll groups. send() hands the
 * processed value to the send register and polls the pollAfterSend groups on success. onReceived
 * and onSend accept notifications only from the matching register and pass them on to the
 * ModbusIOObserver listeners kept here. Compiled expressions are cached per object and dropped
 * whenever their text is set again.
 */
package com.welrator.modbus.def;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.StackFrame;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

import java.util.LinkedList;

public class ModbusIO extends NodeHelper implements RegObserver {

    private static final Logger log = Logger.getLogger(ModbusIO.class);

    /**
     * Id of a Param whose boolean value gates both send and onReceived; null or empty means no
     * gate of its own, see checkDependencies.
     */
    protected String dependsOn = null;
    /**
     * Тип данных, по умолчанию ANY.
     * Может быть BOOL, SHORT, INT, LONG, FLOAT, DOUBLE, STRING
     */
    protected String type = null;
    /**
     * Минимальное значение,
     * если данное поле задано, то при приеме и отправке данных по Modbus будет учитываться это ограничение.
     */
    protected Number min = null;
    /**
     * Максимальное значение,
     * если данное поле задано, то при приеме и отправке данных по Modbus будет учитываться это ограничение.
     */
    protected Number max = null;
    /**
     * id регистра, в который отправляем значение
     */
    protected String sendTo = null;
    /**
     * id регистра, из которого принимаем значение
     */
    protected String receiveFrom = null;
    /**
     * Преобразование значения до отправки.
     * идент. arg - принемаемый аргумент.
     * Выражение на калькуляторе, результатом которого будет значение для отправки.
     */
    protected String sendExpr = null;
    /**
     * Преобразование значения, принятого из регистра.
     * идент. arg - принемаемый аргумент.
     * Выражение на калькуляторе, результатом которого будет принятое значение.
     */
    protected String receiveExpr = null;

    /**
     * Comma- or semicolon-separated ids of Regs groups to poll after each successful send; link()
     * resolves them into regsPollAfterSend.
     */
    protected String pollAfterSend = null;

    /**
     * Comma- or semicolon-separated ids of Regs groups to poll when the receive register reports a
     * raw value different from its previous one; resolved by link().
     */
    protected String pollOnChange = null;

    /**
     * When true, callOnReceived skips listeners if the processed value equals the previous
     * processed value.
     */
    protected boolean dropEqualData = true;

    /**
     * Transient, so readResolve recreates it; every access synchronizes on the list itself.
     */
    private transient LinkedList<ModbusIOObserver> observers;

    public ModbusIO() {
        observers = new LinkedList<ModbusIOObserver>();
    }

    public ModbusIO(String id) {
        super(id);
        observers = new LinkedList<ModbusIOObserver>();
    }

    public String getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(String id) {
        this.dependsOn = id;
    }

    /**
     * Returns true only when every gate is open. An Exports parent's own check must pass first,
     * then an empty dependsOn passes. Otherwise dependsOn must name a Param whose boolean value is
     * true, and the result is that Param's own checkDependencies, so gates chain through Params.
     * An id that names no Param, or a missing root, returns false. Example: dependsOn "p1" with p1
     * false gives false.
     */
    public boolean checkDependencies() {
        if (parent instanceof Exports) {
            if (!((Exports)parent).checkDependencies()) return false;
        }
        if (dependsOn == null || dependsOn.isEmpty()) return true;
        RootNode root = getRoot();
        if (root != null) {
            Node n = root.getNode(dependsOn);
            if (n instanceof Param) {
                Boolean b = ((Param) n).getAsBoolean();
                if (b != null && b) {
                    return ((Param) n).checkDependencies();
                }
                return false;
            }
        }
        return false;
    }

    public String getType() {
        return type;
    }

    /**
     * Target class for conversion, rebuilt by setType and by link(); send and onReceived treat
     * null as Object.
     */
    protected transient Class typeClass = null;

    /**
     * Maps a case-insensitive name to its wrapper class, with null meaning "any", i.e. Object. An
     * unknown name throws before type is assigned, so the previous type and typeClass stay as they
     * were. type keeps the caller's spelling, e.g. "INT" stays "INT" while typeClass is Integer.
     */
    public void setType(String type) {
        if (type == null) type = "any";
        if ("bool".equalsIgnoreCase(type)) {
            typeClass = Boolean.class;
        } else if ("short".equalsIgnoreCase(type)) {
            typeClass = Short.class;
        } else if ("int".equalsIgnoreCase(type)) {
            typeClass = Integer.class;
        } else if ("long".equalsIgnoreCase(type)) {
            typeClass = Long.class;
        } else if ("float".equalsIgnoreCase(type)) {
            typeClass = Float.class;
        } else if ("double".equalsIgnoreCase(type)) {
            typeClass = Double.class;
        } else if ("any".equalsIgnoreCase(type)) {
            typeClass = Object.class;
        } else if ("string".equalsIgnoreCase(type)) {
            typeClass = String.class;
        } else {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        this.type = type;
    }

    public Number getMin() {
        return min;
    }

    public void setMin(Number min) {
        this.min = min;
    }

    public Number getMax() {
        return max;
    }

    public void setMax(Number max) {
        this.max = max;
    }

    public String getSendTo() {
        return sendTo;
    }

    public void setSendTo(String sendTo) {
        this.sendTo = sendTo;
    }

    public String getReceiveFrom() {
        return receiveFrom;
    }

    public void setReceiveFrom(String receiveFrom) {
        this.receiveFrom = receiveFrom;
    }

    public String getSendExpr() {
        return sendExpr;
    }

    /**
     * Clearing the cached compiled form and its error flag makes the next send compile the new
     * text.
     */
    public void setSendExpr(String sendExpr) {
        this.sendExpr = sendExpr;
        this.compSendExpression = null;
        this.compSendExpressionError = false;
    }

    public String getReceiveExpr() {
        return receiveExpr;
    }

    /**
     * Clearing the cache and error flag makes the next received value compile the new text.
     */
    public void setReceiveExpr(String receiveExpr) {
        this.receiveExpr = receiveExpr;
        this.compReceiveExpression = null;
        this.compReceiveExpressionError = false;
    }

    public String getPollAfterSend() {
        return pollAfterSend;
    }

    public void setPollAfterSend(String pollAfterSend) {
        this.pollAfterSend = pollAfterSend;
    }

    public String getPollOnChange() {
        return pollOnChange;
    }

    public void setPollOnChange(String pollOnChange) {
        this.pollOnChange = pollOnChange;
    }

    public boolean isDropEqualData() {
        return dropEqualData;
    }

    public void setDropEqualData(boolean dropEqualData) {
        this.dropEqualData = dropEqualData;
    }

    /**
     * Tests only whether receiveFrom was configured, not whether link() resolved it to a Reg.
     */
    public boolean isReceiver() {
        return receiveFrom != null;
    }

    /**
     * Tests only whether sendTo was configured, not whether it was resolved.
     */
    public boolean isTransmitter() {
        return sendTo != null;
    }

    /**
     * Under an Exports parent the parent's name is prefixed with an underscore, e.g. parent "pump"
     * and name "speed" give "pump_speed".
     */
    public String getVarName() {
        if (parent instanceof Exports) {
            return parent.getName() + '_' + getName();
        }
        return getName();
    }

    /**
     * Set by link() from receiveFrom; this object stays registered as an observer on the Reg held
     * here.
     */
    protected transient Reg regReceiveFrom = null;

    /**
     * Set by link() from sendTo; this object stays registered as an observer on the Reg held here.
     */
    protected transient Reg regSendTo = null;

    /**
     * One slot per listed id, null where the id named no Regs node; the whole array is null when
     * the setting is empty.
     */
    protected transient Regs[] regsPollOnChange = null;

    protected transient Regs[] regsPollAfterSend = null;

    @Override
    public void link() {
        super.link();
        setType(type);
        RootNode root = getRoot();
        if (root != null) {
            if (receiveFrom != null && !receiveFrom.isEmpty()) {
                Node n = root.getNode(receiveFrom);
                if (n instanceof Reg) {
                    if (regReceiveFrom != null) {
                        regReceiveFrom.unregisterObserver(this);
                    }
                    regReceiveFrom = (Reg) n;
                    regReceiveFrom.registerObserver(this);
                } else {
                    root.addLinkError("Error in Modbus XML Definition: receiveFrom='" + receiveFrom + "' is not valid ID of Register! " + toString());
                    if (regReceiveFrom != null) {
                        regReceiveFrom.unregisterObserver(this);
                        regReceiveFrom = null;
                    }
                }
            } else {
                if (regReceiveFrom != null) {
                    regReceiveFrom.unregisterObserver(this);
                    regReceiveFrom = null;
                }
            }
            if (sendTo != null && !sendTo.isEmpty()) {
                Node n = root.getNode(sendTo);
                if (n instanceof Reg) {
                    if (regSendTo != null) {
                        regSendTo.unregisterObserver(this);
                    }
                    regSendTo = (Reg) n;
                    regSendTo.registerObserver(this);
                } else {
                    root.addLinkError("Error in Modbus XML Definition: sendTo='" + sendTo + "' is not valid ID of Register! " + toString());
                    if (regSendTo != null) {
                        regSendTo.unregisterObserver(this);
                        regSendTo = null;
                    }
                }
            } else {
                if (regSendTo != null) {
                    regSendTo.unregisterObserver(this);
                    regSendTo = null;
                }
            }
            if (pollOnChange != null && !pollOnChange.isEmpty()) {
                // Spaces around ids are trimmed, e.g. "g1, g2;g3" gives three lookups "g1", "g2"
                // and "g3", and slots keep the order of the text.
                String[] ids = pollOnChange.split("[,;]");
                regsPollOnChange = new Regs[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    Node n = root.getNode(ids[i].trim());
                    if (n instanceof Regs) {
                        regsPollOnChange[i] = (Regs) n;
                    } else {
                        root.addLinkError("Error in Modbus XML Definition: pollOnChange='" + pollOnChange + "' contains invalid ID of Registers! " + toString());
                        regsPollOnChange[i] = null;
                    }
                }
            } else {
                regsPollOnChange = null;
            }
            if (pollAfterSend != null && !pollAfterSend.isEmpty()) {
                String[] ids = pollAfterSend.split("[,;]");
                regsPollAfterSend = new Regs[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    Node n = root.getNode(ids[i].trim());
                    if (n instanceof Regs) {
                        regsPollAfterSend[i] = (Regs) n;
                    } else {
                        root.addLinkError("Error in Modbus XML Definition: pollAfterSend='" + pollAfterSend + "' contains invalid ID of Registers! " + toString());
                        regsPollAfterSend[i] = null;
                    }
                }
            } else {
                regsPollAfterSend = null;
            }
        }
    }

    /**
     * Restores the transient listener list after deserialization, since synchronizing on a null
     * list would throw NullPointerException.
     */
    protected Object readResolve() {
        if (this.observers == null) {
            this.observers = new LinkedList<ModbusIOObserver>();
        }
        return this;
    }

    /**
     * Adds a listener only once; registering an equal listener again has no effect.
     */
    public void registerObserver(ModbusIOObserver observer) {
        synchronized (this.observers) {
            if (this.observers.contains(observer)) return;
            this.observers.add(observer);
        }
    }

    public void unregisterObserver(ModbusIOObserver observer) {
        synchronized (this.observers) {
            this.observers.remove(observer);
        }
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener may register or
     * unregister itself during the callback without a ConcurrentModificationException. With
     * dropEqualData, equal consecutive values are skipped, but a first value (oldValue null) is
     * never dropped by this check.
     */
    protected void callOnReceived(Object oldValue, Object newValue) {
        if (this.dropEqualData && oldValue != null && oldValue.equals(newValue)) return;
        ModbusIOObserver[] temp;
        synchronized (this.observers) {
            if (this.observers.isEmpty()) return;
            temp = this.observers.toArray(new ModbusIOObserver[this.observers.size()]);
        }
        for (int i = 0; i < temp.length; i++) {
            temp[i].onReceived(this, oldValue, newValue);
        }
    }

    /**
     * Same copy-then-call pattern as callOnReceived, but with no equality filter.
     */
    protected void callOnSend(Object value) {
        ModbusIOObserver[] temp;
        synchronized (this.observers) {
            if (this.observers.isEmpty()) return;
            temp = this.observers.toArray(new ModbusIOObserver[this.observers.size()]);
        }
        for (int i = 0; i < temp.length; i++) {
            temp[i].onSend(this, value);
        }
    }

    /**
     * Order of steps: drop null or gated data, convert to typeClass, clamp, apply sendExpr, write.
     * Because conversion and clamping come first, the expression's result is neither converted nor
     * clamped. Example: type int, max 100, sendExpr arg*10 and data 250 clamp to 100, and 1000 is
     * sent.
     */
    public void send(Object data) {
        if (data == null) return;
        if (!checkDependencies()) return;
        if (this.typeClass == null) this.typeClass = Object.class;
        data = NativeTypeConverter.make(this.typeClass, data);
        if (data == null) return;
        // Compared as double, and a clamped value becomes the min or max object itself, whose
        // class may differ from typeClass. max is checked second, so with min 10, max 5 and data 3
        // the value becomes 10 and then 5.
        if (data instanceof Number) {
            if (this.min != null) {
                if (this.min.doubleValue() > ((Number) data).doubleValue()) {
                    data = this.min;
                }
            }
            if (this.max != null) {
                if (this.max.doubleValue() < ((Number) data).doubleValue()) {
                    data = this.max;
                }
            }
        }
        // Null when there is no sendExpr or it failed to compile; the value is then sent
        // unchanged.
        CompiledExpr expr = compileSendExpr();
        if (expr != null) {
            // Each evaluation gets a fresh environment from the root, with the value bound to arg
            // in a new frame; the root must be a ModbusDef or the cast throws ClassCastException.
            CalcEnv env = ((ModbusDef) getRoot()).newCalcEnv();
            StackFrame f = env.pushFrame();
            f.declareVar("arg", data.getClass(), data);
            // A null result, or a CalcException that is logged under this item's name, cancels the
            // send.
            try {
                data = expr.eval(env);
                if (data == null) return;
            } catch (CalcException ce) {
                log.error(getName() + ".sendExpr: " + ce.describeError(), ce);
                return;
            }
        }
        // Without a resolved send register the value goes nowhere, even though the expression has
        // already run.
        if (this.regSendTo != null) {
            this.regSendTo.sendValue(data, new SendResult() {
                @Override
                public void onSendSuccess() {
                    if (regsPollAfterSend != null) {
                        for (int i = 0; i < regsPollAfterSend.length; i++) {
                            if (regsPollAfterSend[i] != null) {
                                // Called with no ModbusOpAsyncResult, so nothing here receives the
                                // poll's result.
                                regsPollAfterSend[i].poll(null);
                            }
                        }
                    }
                }

                // A failed send takes no action here: no retry, no listener call.
                @Override
                public void onSendFailure(Throwable e) {
                }
            });
        }
    }

    /**
     * Last value given to listeners, after the expression, conversion and clamping; it becomes the
     * next oldValue, so dropEqualData compares processed values rather than raw ones. Transient,
     * so it is null again after deserialization.
     */
    private transient Object oldData = null;

    @Override
    public void onReceived(Reg reg, Object oldValue, Object newValue) {
        if (this.regReceiveFrom != reg) return;
        if (!checkDependencies()) return;
        if (this.typeClass == null) this.typeClass = Object.class;
        Object data = newValue;
        CompiledExpr expr = compileReceiveExpr();
        if (expr != null && data != null) {
            CalcEnv env = ((ModbusDef) getRoot()).newCalcEnv();
            StackFrame f = env.pushFrame();
            // data is the raw newValue here. A null value skips the expression and is dropped below.
            f.declareVar("arg", data.getClass(), data);
            try {
                data = expr.eval(env);
                if (data == null) return;
            } catch (CalcException ce) {
                log.error(getName() + ".receiveExpr: " + ce.describeError(), ce);
                return;
            }
        }
        // A value the converter turns into null is dropped, with no listener call and oldData
        // unchanged.
        data = NativeTypeConverter.make(this.typeClass, data);
        if (data == null) return;
        if (data instanceof Number) {
            if (this.min != null) {
                if (this.min.doubleValue() > ((Number) data).doubleValue()) {
                    data = this.min;
                }
            }
            if (this.max != null) {
                if (this.max.doubleValue() < ((Number) data).doubleValue()) {
                    data = this.max;
                }
            }
        }

        // oldData is updated even when callOnReceived drops an equal value.
        callOnReceived(oldData, data);
        oldData = data;

        // Uses the raw register values and requires a non-null oldValue, so a register's first
        // report never polls. Example: with max 3, a raw change from 5 to 6 clamps to 3 both
        // times. Listeners are skipped under dropEqualData, but the groups are still polled.
        if (this.regsPollOnChange != null) {
            if (oldValue != null) {
                if (!oldValue.equals(newValue)) {
                    for (int i = 0; i < this.regsPollOnChange.length; i++) {
                        if (this.regsPollOnChange[i] != null) {
                            this.regsPollOnChange[i].poll(null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSend(Reg reg, Object value) {
        if (this.regSendTo != reg) return;
        callOnSend(value);
    }

    /**
     * Once the error flag is set, compileSendExpr returns null without trying again until
     * setSendExpr clears both fields.
     */
    private transient CompiledExpr compSendExpression = null;
    private transient boolean compSendExpressionError = false;

    /**
     * Compiles sendExpr at most once per assigned text. A success is cached, and a missing
     * expression or a compile failure sets the error flag, so the failure is logged once rather
     * than on every send.
     */
    protected CompiledExpr compileSendExpr() {
        if (this.compSendExpression == null) {
            if (this.compSendExpressionError) return null;
            if (this.sendExpr == null) {
                this.compSendExpressionError = true;//true, т.к. это не синтаксическая ошибка - выражения просто нет
                return null;
            } else {
                // The compile environment comes from the root, which must be a ModbusDef.
                CompEnv env = ((ModbusDef) getRoot()).newCompEnv();
                try {
                    this.compSendExpression = Calc.compile(env, this.sendExpr);
                } catch (CompileException ce) {
                    log.error(getName() + ".sendExpr: " + ce.describeError(), ce);
                    this.compSendExpression = null;
                    this.compSendExpressionError = true;
                    return null;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Compiled Send Expr=" + this.compSendExpression);
                }
            }
        }
        return this.compSendExpression;
    }

    /**
     * Cache and error flag for receiveExpr, cleared by setReceiveExpr.
     */
    private transient CompiledExpr compReceiveExpression = null;
    private transient boolean compReceiveExpressionError = false;

    /**
     * Same caching scheme as compileSendExpr, applied to receiveExpr.
     */
    protected CompiledExpr compileReceiveExpr() {
        if (this.compReceiveExpression == null) {
            if (this.compReceiveExpressionError) return null;
            if (this.receiveExpr == null) {
                this.compReceiveExpressionError = true;//true, т.к. это не синтаксическая ошибка - выражения просто нет
                return null;
            } else {
                CompEnv env = ((ModbusDef) getRoot()).newCompEnv();
                try {
                    this.compReceiveExpression = Calc.compile(env, this.receiveExpr);
                } catch (CompileException ce) {
                    log.error(getName() + ".receiveExpr: " + ce.describeError(), ce);
                    this.compReceiveExpression = null;
                    this.compReceiveExpressionError = true;
                    return null;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Compiled Receive Expr=" + this.compReceiveExpression);
                }
            }
        }
        return this.compReceiveExpression;
    }
}
