/*
 * Base for single Modbus operations. It holds the dependsOn gate and the error text that failing
 * operations report, and leaves execute to subclasses.
 */
package com.welrator.modbus.def;

public abstract class ModbusOpHelper extends NodeHelper implements ModbusOp {

    protected String dependsOn = null;
    /**
     * Текст ошибки, который будет возвращаться внешнему коду при отрицательном результате операции
     */
    protected String error = null;

    public ModbusOpHelper() {
    }

    public ModbusOpHelper(String id) {
        super(id);
    }

    public String getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(String id) {
        this.dependsOn = id;
    }

    @Override
    public boolean checkDependencies() {
        if (dependsOn == null) return true;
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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public abstract void execute(Object arg, ModbusOpAsyncResult async);
}
