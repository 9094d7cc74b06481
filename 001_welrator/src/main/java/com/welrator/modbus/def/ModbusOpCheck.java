/*
 * Checks the value of a linked register against configured conditions and reports either done or
 * the configured error text through ModbusOpAsyncResult. link() resolves the register and valueId
 * nodes. execute() reads the register through getValue and then tests the exact value, or else
 * min, max and a Param's value, in that order. A check that passes hands the register value to
 * onModbusOpDone, and a gated-off check reports done with null.
 */
package com.welrator.modbus.def;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

public class ModbusOpCheck extends ModbusOpHelper {

    /**
     * id of Register или RegBits
     */
    protected String register = null;
    /**
     * Содержимое регистра должно быть >= min
     */
    protected Number min = null;
    /**
     * Содержимое регистра должно быть <= max
     */
    protected Number max = null;
    /**
     * Содержимое регистра должно быть равно value
     */
    protected Number value = null;
    /**
     * id Param. Содержимое регистра должно быть равно этому параметру.
     * При этом по валидности имени Param код ошибки не формируется
     */
    protected String valueId = null;

    public ModbusOpCheck() {
    }

    public ModbusOpCheck(String id) {
        super(id);
    }

    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public Number getMin() {
        return this.min;
    }

    public void setMin(Number min) {
        this.min = min;
    }

    public Number getMax() {
        return this.max;
    }

    public void setMax(Number max) {
        this.max = max;
    }

    public Number getValue() {
        return this.value;
    }

    public void setValue(Number value) {
        this.value = value;
    }

    public String getValueId() {
        return this.valueId;
    }

    public void setValueId(String valueId) {
        this.valueId = valueId;
    }

    /**
     * nodeRegister is used only if it is a Reg or RegBits, and nodeValue only if it is a Param;
     * execute ignores other node types.
     */
    protected transient Node nodeRegister = null;
    protected transient Node nodeValue = null;

    @Override
    public void link() {
        this.nodeRegister = null;
        super.link();
        RootNode root = getRoot();
        if (root != null) {
            this.nodeRegister = root.getNode(this.register);
            this.nodeValue = root.getNode(this.valueId);
        }
    }

    @Override
    public void execute(Object arg, ModbusOpAsyncResult async) {
        if (!checkDependencies()) {
            if (async != null) async.onModbusOpDone(null);
            return;
        }
        Object regValue = null;
        if (this.nodeRegister instanceof Reg) {
            regValue = ((Reg) this.nodeRegister).getValue();
        } else if (this.nodeRegister instanceof RegBits) {
            regValue = ((RegBits) this.nodeRegister).getValue();
        }
        // An unresolved register, a node of another type, or a register holding no value fails the
        // check.
        if (regValue == null) {
            if (async != null) async.onModbusOpError(this.error);
            return;
        }

        if (value != null) {
            // If value is set, only this equality decides the result and min, max and valueId are
            // ignored. Compares as double, like min and max, so an Integer 5 equals a Short 5.
            Number n = NativeTypeConverter.makeNumber(regValue);
            if (n != null && this.value.doubleValue() == n.doubleValue()) {
                if (async != null) async.onModbusOpDone(regValue);
            } else {
                if (async != null) async.onModbusOpError(this.error);
            }
            return;
        }
        // min and max are inclusive bounds compared as double, and a value that cannot become a
        // number fails. Example: min 10 and max 20 pass a register value of 20 and fail 21.
        if (this.min != null) {
            Number n = NativeTypeConverter.makeNumber(regValue);
            if (n == null) {
                if (async != null) async.onModbusOpError(this.error);
                return;
            }
            if (this.min.doubleValue() > n.doubleValue()) {
                if (async != null) async.onModbusOpError(this.error);
                return;
            }
        }
        if (this.max != null) {
            Number n = NativeTypeConverter.makeNumber(regValue);
            if (n == null) {
                if (async != null) async.onModbusOpError(this.error);
                return;
            }
            if (this.max.doubleValue() < n.doubleValue()) {
                if (async != null) async.onModbusOpError(this.error);
                return;
            }
        }
        // A Param with a non-null value must match the register by equals or numerically, e.g.
        // Short 5 and Integer 5 are not equal but both give 5.0 and pass. A Param holding null
        // skips this test.
        if (this.nodeValue instanceof Param) {
            Object dynValue = ((Param) this.nodeValue).getValue();
            if (dynValue != null) {
                Number pn = NativeTypeConverter.makeNumber(dynValue), rn = NativeTypeConverter.makeNumber(regValue);
                if (dynValue.equals(regValue) || pn != null && rn != null && pn.doubleValue() == rn.doubleValue()) {
                    if (async != null) async.onModbusOpDone(regValue);
                } else {
                    if (async != null) async.onModbusOpError(this.error);
                }
                return;
            }
        }
        // Reached when every configured test passed or none was configured.
        if (async != null) async.onModbusOpDone(regValue);
    }
}
