/*
 * Describes a class as it travels between VMs: the Class plus the Remote interfaces found on it.
 * Both are written as class names and resolved again with Class.forName on read. newInstance
 * builds a description from a local class, and equality depends on the class alone.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.Remote;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class PpRmiClass implements Externalizable {
    static final long serialVersionUID = 3967498171640674772L;
    Class clazz = null;
    Class[] ifaces = null;
   
    public PpRmiClass() {
    	
    }
    
    protected PpRmiClass(Class clazz, Class[] ifaces) {
        this.clazz = clazz;
        this.ifaces = ifaces;
    }

    /**
     * Walks the class and its superclasses and keeps each directly declared interface that is
     * Remote or extends it; Remote itself is added whenever at least one is found. Example: A
     * extends B and implements Foo, Foo extends Remote, and B implements the non-Remote Bar; the
     * result is {Foo, Remote}. Because a HashSet collects them, ifaces has no fixed order.
     */
    protected static PpRmiClass newInstance(Class clazz) {
        HashSet interfaces = new HashSet();
        Class c = clazz;
        Class[] ifaces = null;
        while (c != null) {
            ifaces = c.getInterfaces();
            for (int i = 0; i < ifaces.length; i++) {
                if (Remote.class.isAssignableFrom(ifaces[i])) {
                    interfaces.add(ifaces[i]);
                }
            }
            Class sc = c.getSuperclass();
            if (sc != null) {
                c = sc;
            } else {
                // An interface has no superclass, so a Remote interface passed in directly is
                // added only here.
                if (c.isInterface() && Remote.class.isAssignableFrom(c)) {
                    interfaces.add(c);
                }
                break;
            }
        }
        if (!interfaces.isEmpty()) {
            interfaces.add(Remote.class);
        }
        
        ifaces = new Class[interfaces.size()];
        
        Iterator it = interfaces.iterator();
        for (int i = 0; i < ifaces.length; i++) {
            ifaces[i] = (Class)it.next();            
        }

        return new PpRmiClass(clazz, ifaces);
    }

    public String toString() {
    	StringBuilder sb = new StringBuilder("PpRmiClass[ ");
    	sb.append(clazz.getName());
    	sb.append(" ifaces:{");
        for (int i = 0; i < ifaces.length; i++) {
        	if (i > 0)
        		sb.append(';');
        	sb.append(ifaces[i].getName());
        }
        sb.append("} ]");
        return sb.toString();
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        // An empty string stands for a null class or a null interface entry. A null ifaces array
        // is written as count 0, so it reads back as an empty array.
        if (clazz == null) {
            out.writeUTF("");
        } else {
           out.writeUTF(clazz.getName());
        }
        if (ifaces != null) {
           out.writeInt(ifaces.length);
           for (int i = 0; i < ifaces.length; i++) {
        	   if (ifaces[i] == null) {
                   out.writeUTF("");        		   
        	   } else {
                   out.writeUTF(ifaces[i].getName());        		  
        	   }
           }
        } else {
            out.writeInt(0);
        }        
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String str = in.readUTF();
        if (str.length() == 0) {
            clazz = null;
        } else {
            clazz = Class.forName(str);
        }
        ifaces = readIfaces(in);
    }

    private static Class[] readIfaces(ObjectInput in) throws IOException, ClassNotFoundException {
        int len = in.readInt();
        // A negative count is rejected before any name is read, and a name that can't be loaded
        // throws ClassNotFoundException.
        if (len < 0) {
            throw new IOException("Invalid interface count: " + len);
        }
        ArrayList list = new ArrayList();
        for (int i = 0; i < len; i++) {
            String str = in.readUTF();
            if (str.length() == 0) {
                list.add(null);
            } else {
                list.add(Class.forName(str));
            }
        }
        return (Class[])list.toArray(new Class[list.size()]);
    }
    
    public static PpRmiClass read(ObjectInput in) throws IOException, ClassNotFoundException {
        String str = in.readUTF();
        Class clazz = null;
        if (str.length() == 0) {
            clazz = null;
        } else {
            clazz = Class.forName(str);
        }
        Class[] ifaces = readIfaces(in);
        return new PpRmiClass(clazz, ifaces);
    }

    /**
     * hashCode and equals use only clazz, so two descriptions with different interface lists are
     * equal, and so are two with a null clazz.
     */
    public int hashCode() {
    	return clazz != null ? clazz.hashCode() : 0; 
    }

    public boolean equals(Object o) {
    	if (o == null)
    		return false;
    	if (o == this)
    		return true;
    	if (o instanceof PpRmiClass) {
    		PpRmiClass other = (PpRmiClass)o;
    		if (clazz != null)
    			return clazz.equals(other.clazz);
    		else if (other.clazz == null) {
    			return true;
    		}
    	}
    	return false;
    }
}
