/*
 * A node group whose use is gated by a boolean Param that is found by id through the root.
 */
package com.welrator.modbus.def;

public class Exports extends Nodes {
    protected String dependsOn = null;

    public Exports() {
    }

    public Exports(String id) {
        super(id);
    }

    public String getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(String id) {
        this.dependsOn = id;
    }

    /**
     * A null or empty id passes. Otherwise the Param must be true and pass its own check, so A on
     * true B, with B on false C, fails. No root, no node or a non-Param fails.
     */
    public boolean checkDependencies() {
        if (dependsOn == null || dependsOn.isEmpty())
            return true;
        RootNode root = getRoot();
        if (root != null) {
            Node n = root.getNode(dependsOn);
            if (n instanceof Param) {
                Boolean b = ((Param)n).getAsBoolean();
                return ((b != null) && b) ? ((Param)n).checkDependencies() : false;
            }
        }
        return false;
    }
}
