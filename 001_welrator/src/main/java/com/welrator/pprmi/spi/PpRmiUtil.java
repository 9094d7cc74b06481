/*
 * Supports the RMI layer with two codecs and a debug dump. getClassJNISignature and
 * getClassesFromSignature map classes to and from a compact JNI-style signature, which uses 's'
 * for String; the getSignature methods build parameter, constructor and method keys from it.
 * serialize writes each value as a one-byte tag followed by its payload, and deserialize
 * dispatches on that tag, so the two must agree on every tag. dumpByteArray and its hex helpers
 * render bytes as an offset, hex and ASCII listing.
 */
package com.welrator.pprmi.spi;

import com.welrator.pprmi.PpRmiExternalizer;
import com.welrator.pprmi.PpRmiFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Vector;

public class PpRmiUtil
{
	/**
	 * The classes a peer may send as plain serialized objects: the JDK's values, collections,
	 * exceptions and addresses, and the program's own classes. Any other class is refused.
	 */
	static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter(
		"java.lang.*;java.util.*;java.io.*;java.net.*;com.welrator.**;!*" );
	
	/**
	 * Has only static members, so no instances are made.
	 */
	private PpRmiUtil()
	{
		super();
	}

	/**
	 * Uses JNI descriptors except that String is "s": int[][] gives "[[I", String[] gives "[s",
	 * and java.util.Date gives "Ljava/util/Date;".
	 */
	public static String getClassJNISignature( Class c )
	{
		if (void.class.equals(c))
		{
			return "V";
		} else
		if (boolean.class.equals(c))
		{
			return "Z";
		} else
		if (byte.class.equals(c))
		{
			return "B";
		} else
		if (char.class.equals(c))
		{
			return "C";
		} else
		if (short.class.equals(c))
		{
			return "S";
		} else
		if (int.class.equals(c))
		{
			return "I";
		} else
		if (long.class.equals(c))
		{
			return "J";
		} else
		if (float.class.equals(c))
		{
			return "F";
		} else
		if (double.class.equals(c))
		{
			return "D";
		} else
		if (String.class.equals(c)) 
		{
			return "s";
		} else
		if (c.isArray())
		{
			Class ctype = c.getComponentType();
			return "[" + getClassJNISignature( ctype );
		} else
		{
			return "L"+c.getName().replace('.','/')+";";
		}
	}
	
	/**
	 * Reverses getSignature(Class[]) and expects only the bare parameter list, without parentheses
	 * or a return type. For example, "Is[J" gives int, String and long[]. Any unexpected character
	 * raises ClassNotFoundException with its position.
	 */
	public static Class[] getClassesFromSignature( String sig ) throws ClassNotFoundException
	{
		Vector res = new Vector();
		
		int pos = 0;
		while (pos < sig.length())
		{
			Class c = null;
			
			// pos moves past the tag, so for 'L' it already points at the first character of the
			// class name.
			switch(sig.charAt(pos++))
			{
				// -------- Some Primitives --------
				case 'V':
					{
						c = Void.TYPE;
						break;
					}
				case 'Z':
					{
						c = Boolean.TYPE;
						break;
					}
				case 'B':
					{
						c = Byte.TYPE;
						break;
					}
				case 'C':
					{
						c = Character.TYPE;
						break;
					}
				case 'S':
					{
						c = Short.TYPE;
						break;
					}
				case 'I':
					{
						c = Integer.TYPE;
						break;
					}
				case 'J':
					{
						c = Long.TYPE;
						break;
					}
				case 'F':
					{
						c = Float.TYPE;
						break;
					}
				case 'D':
					{
						c = Double.TYPE;
						break;
					}
				case 's':
					{
						c = String.class;
						break;
					}
				// ---------- Objects ------------	
				case 'L':
					{
						int epos = sig.indexOf(';', pos);
						if (epos >= 0)
						{
							String cname = sig.substring(pos, epos);
							cname = cname.replace('/', '.');
							c = Class.forName(cname);
							// Moves past the ';' to the next type.
							pos = epos + 1;
						} else
						{
							throw new ClassNotFoundException("Object Signature is BAD at pos="+(pos-1)+"! "+sig);
						}
						break;
					}
				// ---------- Arrays -------------
				case '[':
					{
						// Builds the binary array name that Class.forName accepts, with dots
						// instead of slashes, e.g. "[[Ljava/util/Date;" becomes
						// "[[Ljava.util.Date;".
						StringBuilder arrc = new StringBuilder("[");
						
						while (pos < sig.length())
						{
							// 'V' is not a valid element type, so it falls to the default case and
							// throws.
							int ch = sig.charAt(pos++);
							switch(ch)
							{
								case 'Z':
								case 'B':
								case 'C':
								case 'S':
								case 'I':
								case 'J':
								case 'F':
								case 'D':
								case 's':
									{
										// 's' is the short form of String, which Class.forName needs spelled out
										arrc.append(ch == 's' ? "Ljava.lang.String;" : String.valueOf((char)ch));
										break;
									}

								case 'L':
									{
										int epos = sig.indexOf(';', pos);
										if (epos >= 0)
										{
											String cname = sig.substring( pos, epos );
											cname = cname.replace('/', '.');
											arrc.append('L').append(cname).append(';');
											pos = epos + 1;
										} else
										{
											throw new ClassNotFoundException("Object Signature is BAD at pos="+(pos-1)+"! "+sig);
										}
										break;
									}
								case '[':
									{
										// nested array: keep reading the component type
										arrc.append('[');
										// Goes back to the loop without reaching the break below,
										// which ends the loop once an element type has been
										// appended.
										continue;
									}
								default:
									{
										throw new ClassNotFoundException("Object Signature is BAD at pos="+(pos-1)+"! "+sig);
									}
							}
							break;
						}

						c = Class.forName(arrc.toString());
						
						break;
					}
					
				// ----------------------------
				
				default:
					{
						throw new ClassNotFoundException("Object Signature is BAD at pos="+(pos-1)+"! "+sig);
					}
			}
			res.add(c);
		}
		
		return (Class[])res.toArray(new Class[res.size()]);
	}
	
	/**
	 * Concatenates per-parameter codes; an empty array gives "".
	 */
	public static String getSignature( Class[] params )
	{
		StringBuilder sb = new StringBuilder();
		for (int j = 0;j < params.length;j++)
		{
			Class param = params[j];
			sb.append( getClassJNISignature( param ) );
		}
		return sb.toString();
	}
	
	/**
	 * Constructors always get return code V, e.g. (int, String) gives "(Is)V".
	 */
	public static String getSignature( Constructor c )
	{
		StringBuilder sb = new StringBuilder("(");
		sb.append( getSignature(c.getParameterTypes()) );
		sb.append(")V");
		
		return sb.toString();
	}
	
	/**
	 * The method name is part of the key, e.g. long size(String) gives "size(s)J".
	 */
	public static String getSignature( Method m )
	{
		StringBuilder sb = new StringBuilder( m.getName() );
		sb.append('(');
		sb.append( getSignature( m.getParameterTypes() ) );
		sb.append(')');
		sb.append( PpRmiUtil.getClassJNISignature( m.getReturnType() ) );
		
		return sb.toString();
	}
	
	/**
	 * Writes a tag byte and then the value: '0' for null, 's' for String, 'e' for a registered
	 * externalizer, and 'o' for anything else.
	 */
	static void serialize( Serializable obj, PpRmiObjectOutput s ) throws IOException
	{
		if (obj == null)
		{
			s.writeByte((byte)'0');
		} else
		{
			Class c = obj.getClass();
			if (c.isPrimitive())
			{
				if (int.class.equals(c))
				{
					s.writeByte((byte)'I');
					s.writeInt( ((Integer)obj).intValue() );
					return;
				} else
				if (boolean.class.equals(c))
				{
					s.writeByte((byte)'Z');
					s.writeBoolean( ((Boolean)obj).booleanValue() );
					return;
				} else
				if (byte.class.equals(c))
				{
					s.writeByte((byte)'B');
					s.writeByte( ((Byte)obj).byteValue() );
					return;
				} else
				if (char.class.equals(c))
				{
					s.writeByte((byte)'C');
					s.writeChar( ((Character)obj).charValue() );
					return;
				} else
				if (short.class.equals(c))
				{
					s.writeByte((byte)'S');
					s.writeShort( ((Short)obj).shortValue() );
					return;
				} else
				if (long.class.equals(c))
				{
					s.writeByte((byte)'J');
					s.writeLong( ((Long)obj).longValue() );
					return;
				} else
				if (float.class.equals(c))
				{
					s.writeByte((byte)'F');
					s.writeFloat( ((Float)obj).floatValue() );
					return;
				} else
				if (double.class.equals(c))
				{
					s.writeByte((byte)'D');
					s.writeDouble( ((Double)obj).doubleValue() );
					return;
				}
			}
			if (String.class.equals(c))
			{
				s.writeByte((byte)'s');
				s.writeUTF((String)obj);
				return;
			}
			// A registered externalizer takes precedence over Java serialization, and it writes a
			// 16-bit id that deserialize uses to find the same externalizer.
			PpRmiExternalizer ext = PpRmiFactory.lookup(obj);
			if (ext != null)
			{
				s.writeByte((byte)'e');
				s.writeShort( ext.getShortSerialVersionUID() );
				// Externalization
				ext.writeExternal( s, obj );
			} else
			{
				// Falls back to standard Java serialization on the wrapped ObjectOutput.
				s.writeByte((byte)'o');
				s.out.writeObject( obj );
			}
		}
	}
	
	/**
	 * Reads exactly the payload that serialize wrote for each tag. The 'r' tag returns an object
	 * from the input's cache by an int index.
	 */
	static Serializable deserialize( PpRmiObjectInput s ) throws IOException, ClassNotFoundException
	{
		byte f = s.readByte();
		
		switch((char)f)
		{
			case '0':
				{
					return null;
				}
			case 'B':
				{
					return new Byte( s.readByte() );
				}
			case 'C':
				{
					return new Character( s.readChar() );
				}
			case 'D':
				{
					return new Double( s.readDouble() );
				}
			case 'F':
				{
					return new Float( s.readFloat() );
				}
			case 'I':
				{
					return new Integer( s.readInt() );
				}
			case 'J':
				{
					return new Long( s.readLong() );
				}
			case 'S':
				{
					return new Short( s.readShort() );
				}
			case 'Z':
				{
					return s.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
				}
			case 'e':
				{
					// readShort sign-extends, so ids above 32767 reach lookup as negative ints.
					int uid = s.readShort();
					PpRmiExternalizer ext = PpRmiFactory.lookup( uid );
					if (ext == null)
					{
						throw new IOException("Deserialization Error! Unknown PpRmiExternalizer shortUID="+uid);
					}
					return ext.readExternal( s );
				}
			case 'o':
				{
					// Standard Java deserialization from the wrapped ObjectInput.
					return (Serializable)s.in.readObject();
				}
			case 'r':
				{
					return s.getCached( s.readInt() );
				}
			case 's':
				{
					return s.readUTF();
				}
			default:
				throw new IOException("Deserialization Error! Unknown serialization type '"+((char)f)+"'!");
		}
	}

	
	/**
	 * Returns two uppercase hex digits, high nibble first, and ignores bits above 7: 0xAF gives
	 * "AF", and 10 gives "0A".
	 */
	private final static String toHexByte( int b )
	{
		char d;
		StringBuilder sb = new StringBuilder();
		int dig = b & 0xF;
		char dl = (char)(dig < 10 ? ('0'+dig) : ('A'+dig-10));
		dig = (b >> 4) & 0xF;
		d = (char)(dig < 10 ? ('0'+dig) : ('A'+dig-10));
		sb.append( d );
		sb.append( dl );
		return sb.toString();
	}
	
	/**
	 * Keeps only the low 16 bits: 16 gives "0010", and 0x12345 gives "2345".
	 */
	private final static String toHexShort( int s )
	{
		char d;
		StringBuilder sb = new StringBuilder();
		// digits are produced lowest first, so each one is put in front
		int dig = s & 0xF;
		d = (char)(dig < 10 ? ('0'+dig) : ('A'+dig-10));
		sb.insert( 0, d );
		dig = (s >> 4) & 0xF;
		d = (char)(dig < 10 ? ('0'+dig) : ('A'+dig-10));
		sb.insert( 0, d );
		dig = (s >> 8) & 0xF;
		d = (char)(dig < 10 ? ('0'+dig) : ('A'+dig-10));
		sb.insert( 0, d );
		dig = (s >> 12) & 0xF;
		d = (char)(dig < 10 ? ('0'+dig) : ('A'+dig-10));
		sb.insert( 0, d );
		return sb.toString();
	}
	
	/**
	 * Each row shows a four-digit offset, " - ", 16 hex bytes each followed by a space, and then
	 * an ASCII column. The do-while prints one padded row at offset 0000 even for an empty array,
	 * and offsets wrap after FFFF.
	 */
	public static String dumpByteArray( byte[] array )
	{
		StringBuilder sb = new StringBuilder();
		
		int pos = 0;
		do
		{
			sb.append( toHexShort( pos ) );
			sb.append(" - ");
			for (int i = pos;i < pos+16;i++)
			{
				if (i < array.length)
				{
					// Masking turns negative bytes into 0..255, so -1 prints as "FF".
					sb.append(toHexByte(array[i] & 0xFF)).append(' ');
				} else
				{
					// Three spaces per missing byte keep the ASCII column lined up on the last
					// row.
					sb.append("   ");
				}
			}
			for (int i = pos;i < pos+16;i++)
			{
				if (i < array.length)
				{
					// Bytes are signed, so values of 128 and above are negative here and print as
					// '.'.
					if (array[i] >= 32 && array[i] < 128)
					{
						sb.append((char)(array[i] & 0xFF));
					} else
					{
						sb.append('.');
					}
				} else
				{
					sb.append(' ');
				}
			}
			sb.append("\n");

			pos += 16;
			
		} while (pos < array.length);
		
		return sb.toString();
	}
	

}
