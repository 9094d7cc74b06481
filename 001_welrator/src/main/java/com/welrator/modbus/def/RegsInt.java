/*
 * A register block whose dump prints its type, id, name and description, followed by the nested
 * dumps of its children.
 */
package com.welrator.modbus.def;

public class RegsInt extends Regs {

    public RegsInt() {
        super();
    }

    public RegsInt(String id, Regs.Type type) {
        super(id, type);
    }

    @Override
    public String dump(String prefix) {
        if ( prefix == null ) prefix = "";
        StringBuilder sb = new StringBuilder(prefix);
        sb.append("RegsInt{");
        sb.append(" type=").append(type);
        sb.append(", id=").append(id).append(", name=").append(name).append(", desc=").append(desc);
        sb.append(", nodes=[");
        boolean first = true;
        // Each child's dump goes on its own line with the prefix widened by two spaces. An empty
        // block closes with nodes=[]} inline, and a block with children closes on a new line at
        // its own prefix.
        for (Node n : nodes) {
            if ( first ) {
                sb.append("\n");
                first = false;
            }
            sb.append(n.dump(prefix + "  "));
            sb.append("\n");
        }
        if ( !first ) {
            sb.append(prefix);
        }
        sb.append("]}");
        return sb.toString();
    }
}
