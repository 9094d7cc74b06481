package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** @noinspection UnusedDeclaration*/
public class DAttrMap extends DynamicList implements NamedNodeMap {
    protected DElement element;

    protected DAttrMap(DElement element) {
        // The map keeps no copy. Every lookup, item and length goes to the element, so the map
        // reflects later attribute changes.
        this.element = element;
    }

    public Node getNamedItem(String name) {
        return element.getAttributeNode(name);
    }

    public Node setNamedItem(Node node) {
        // A node that is not a DAttr is ignored and null is returned, with the element left
        // unchanged.
        if (node instanceof DAttr) {
            return element.setDAttr((DAttr) node, true);
        }
        return null;
    }

    public Node removeNamedItem(String name) {
        // The name is turned into an attribute id first, because the element removes attributes by
        // id.
        return element.removeDAttr(element.attrNameToId(name), true);
    }

    public Node item(int index) {
        return element.getDAttrFromIndex(index);
    }

    protected Object script_item(int i) {
        return item(i);
    }

    protected Object script_namedItem(String name) {
        return getNamedItem(name);
    }

    public int getLength() {
        return element.getDAttrCount();
    }

    /**
     * The namespace variants always return null and change nothing.
     */
    public Node getNamedItemNS(String namespaceURI, String localName) {
        return null;
    }

    public Node setNamedItemNS(Node node) {
        return null;
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) {
        return null;
    }

    // id flags: 0x4000 method, 0x2000 getter, 0x1000 setter, 0x8000 property
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        // Only the six NamedNodeMap method names resolve here. Other names go to the superclass.
        final int id = idOf(name);
        if ((id & 0x4000) != 0) {
            return execDynamicMethod(id & ~0x4000, args, env);
        }
        if ((id & 0x2000) != 0) {
            return null;
        }
        if ((id & 0x1000) != 0) {
            return DynamicObject.VOID_MARK;
        }
        return super.execDynamicMethod(name, args, env);
    }


    public Object getDynamicValue(String name) {
        final int id = idOf(name);
        // The method names read as METHOD_MARK, so scripts see them as callable.
        if ((id & 0x7000) != 0) {
            return METHOD_MARK;
        }
        if ((id & 0x8000) != 0) {
            return null;
        }
        return super.getDynamicValue(name);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        final int id = idOf(name);
        if ((id & 0x7000) != 0) {
            return 2;
        }
        if ((id & 0x8000) != 0) {
            return 2;
        }
        return super.setDynamicValue(name, value, env);
    }

//---------------------------------------------------------------------------------------

    private Object getDynamicValue(final int id) {
        return null;
    }

    private int setDynamicValue(final int id, Object value, DynEnv env) {
        return 2;
    }

    private Object execDynamicMethod(final int id, Object[] args, DynEnv env) {
        switch (id) {
            case 1:
                return getNamedItem(env.toStr(args[0]));
            case 2:
                return getNamedItemNS(env.toStr(args[0]), env.toStr(args[1]));
            case 3:
                return setNamedItem((Node) env.toNative(args[0]));
            case 4:
                return setNamedItemNS((Node) env.toNative(args[0]));
            case 5:
                return removeNamedItem(env.toStr(args[0]));
            case 6:
                return removeNamedItemNS(env.toStr(args[0]), env.toStr(args[1]));
        }
        return DynamicObject.VOID_MARK;
    }

    //---------------------------------------------------------------------------

    private static int idOf(String name) {
        int len = name.length();
        String s;
        char ch;
        int ID = 0;
        switch (len) {
            // dynamic method
            case 12:
                ch = name.charAt(0);
                switch (ch) {
                    case 'g':
                        s = "getNamedItem";
                        ID = 0x4000 | 1;
                        break;
                    case 's':
                        s = "setNamedItem";
                        ID = 0x4000 | 3;
                        break;
                    default:
                        s = null;
                }
                break;
            case 14:
                ch = name.charAt(0);
                switch (ch) {
                    case 'g':
                        s = "getNamedItemNS";
                        ID = 0x4000 | 2;
                        break;
                    case 's':
                        s = "setNamedItemNS";
                        ID = 0x4000 | 4;
                        break;
                    default:
                        s = null;
                }
                break;
            case 15:
                s = "removeNamedItem";
                ID = 0x4000 | 5;
                break;
            case 17:
                s = "removeNamedItemNS";
                ID = 0x4000 | 6;
                break;
            default:
                s = null;
        }
        return (s != null && s.equals(name)) ? ID : 0;
    }
}
