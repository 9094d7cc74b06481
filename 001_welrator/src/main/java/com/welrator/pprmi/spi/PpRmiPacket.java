/*
 * Pairs an object id with a serializable payload and writes them as two objects, id first and
 * payload second. The instance method write and the static read use that same order, and
 * readExternal follows it too, so every reader must take the id before the payload.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.server.ObjID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OptionalDataException;
import java.io.Serializable;

public class PpRmiPacket implements Externalizable
{
    static final long serialVersionUID = -2265770061408829877L;

    protected ObjID id = null;
    protected Serializable data = null;

    /**
     * Externalizable deserialization needs this public no-argument constructor, because it creates
     * the instance before readExternal fills in its fields.
     */
    public PpRmiPacket() {}
    public PpRmiPacket(ObjID _id, Serializable _data) { id = _id; data = _data; }

    public ObjID getId() { return id; }
    public Serializable getData() { return data; }

  public String toString() { return "PpRmiPacket[ "+id+", "+data+" ]"; }

    public void write(ObjectOutput out) throws IOException
    {
        out.writeObject(id);
        out.writeObject(data);
    }

    public static PpRmiPacket read(ObjectInput in) throws IOException
    {
        ObjID id = null;
        Serializable data = null;
        try
        {
            id = (ObjID) in.readObject();
            data = (Serializable) in.readObject();
        }
        catch(java.io.OptionalDataException ode)
        {
            ode.printStackTrace();
            throw ode;
        }
        catch(ClassNotFoundException cnfe)
        {
            cnfe.printStackTrace();
            // A missing class becomes an IOException that keeps its cause, so callers of read only
            // have to handle IOException.
            throw new IOException("Cannot read PpRmiPacket! "+cnfe.getMessage(), cnfe);
        }

        return new PpRmiPacket(id, data);
    }


    public void writeExternal(ObjectOutput out) throws IOException
    {
        write(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        try
        {
            id = (ObjID) in.readObject();
            data = (Serializable) in.readObject();
        }
        catch(java.io.OptionalDataException ode)
        {
            ode.printStackTrace();
            throw ode;
        }
    }

}
