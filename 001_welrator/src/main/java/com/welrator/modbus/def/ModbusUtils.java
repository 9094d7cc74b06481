/*
 * Converts between arrays of 16-bit Modbus registers and Java values, keyed by a case-insensitive
 * type name. toValue decodes from an offset, toRegisters encodes the other way, and getSizeByType
 * reports how many registers each type spans, so a caller can size a read before decoding it. A
 * name without the "le" suffix puts the most significant register first; with "le" the register
 * order is reversed, while the two bytes inside each register keep the order the register gives
 * them.
 */
package com.welrator.modbus.def;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;

public class ModbusUtils {
	private ModbusUtils() {
	}

	public static byte[] toByteArray(InputRegister[] regs) {
		// Two bytes per register in array order, so three registers give a six-byte array and an
		// empty input gives an empty one.
		byte[] res = new byte[regs.length * 2];
		for (int i = 0; i < regs.length; i++) {
			// A null slot becomes two zero bytes instead of failing, so later registers keep their
			// byte positions.
			byte[] rb = regs[i] != null ? regs[i].toBytes() : new byte[] { 0, 0 };
			res[i * 2] = rb[0];
			res[i * 2 + 1] = rb[1];
		}
		return res;
	}

	/**
	 * Reads only as many registers from offset as the type needs and does no bounds check, so a
	 * short array throws ArrayIndexOutOfBoundsException; an unrecognized type returns null, and a
	 * null or empty type is read as uint16.
	 */
	public static Object toValue(String type, InputRegister[] regs, int offset) {
		if (null == type || type.isEmpty() || "uint16".equalsIgnoreCase(type))
			return regs[offset + 0].toUnsignedShort();
		if ("int16".equalsIgnoreCase(type))
			return (int) regs[offset + 0].toShort();
		// Built in an int, so a high register at or above 0x8000 gives a negative result:
		// registers 0x0001, 0x0002 give 65538, while 0xFFFF, 0xFFFF give -1.
		if ("int32".equalsIgnoreCase(type))
			return (regs[offset + 0].toUnsignedShort() << 16) | regs[offset + 1].toUnsignedShort();
		// Same as int32 with the words swapped: 0x0001, 0x0002 read as 0x00020001, which is
		// 131073.
		if ("int32le".equalsIgnoreCase(type))
			return (regs[offset + 1].toUnsignedShort() << 16) | regs[offset + 0].toUnsignedShort();
		if ("uint32".equalsIgnoreCase(type)) { // unsigned values should be
												// represented as next complex
												// type
			long res = regs[offset + 0].toUnsignedShort();
			// Widening to long before the shift keeps the top bit from becoming a sign: 0xFFFF,
			// 0xFFFF gives 4294967295 rather than -1.
			res = (res << 16) | regs[offset + 1].toUnsignedShort();
			return res;
		}
		if ("uint32le".equalsIgnoreCase(type)) { // unsigned values should be
													// represented as next
													// complex type
			long res = regs[offset + 1].toUnsignedShort();
			res = (res << 16) | regs[offset + 0].toUnsignedShort();
			return res;
		}
		// Each step moves the accumulated value up one 16-bit word, so after four registers the
		// first one holds the top 16 bits of the signed long.
		if ("int64".equalsIgnoreCase(type)) {
			long res = regs[offset + 0].toUnsignedShort();
			res = (res << 16) | regs[offset + 1].toUnsignedShort();
			res = (res << 16) | regs[offset + 2].toUnsignedShort();
			res = (res << 16) | regs[offset + 3].toUnsignedShort();
			return res;
		}
		if ("int64le".equalsIgnoreCase(type)) {
			long res = regs[offset + 3].toUnsignedShort();
			res = (res << 16) | regs[offset + 2].toUnsignedShort();
			res = (res << 16) | regs[offset + 1].toUnsignedShort();
			res = (res << 16) | regs[offset + 0].toUnsignedShort();
			return res;
		}
		if ("float32".equalsIgnoreCase(type)) {
			// The 32 bits are reinterpreted as an IEEE 754 float, not converted numerically.
			int bits = ((regs[offset + 0].toUnsignedShort() << 16) | regs[offset + 1].toUnsignedShort());
			return Float.intBitsToFloat(bits);
		}
		if ("float32le".equalsIgnoreCase(type)) {
			int bits = ((regs[offset + 1].toUnsignedShort() << 16) | regs[offset + 0].toUnsignedShort());
			return Float.intBitsToFloat(bits);
		}
		if ("float64".equalsIgnoreCase(type)) {
			long bits = regs[offset + 0].toUnsignedShort();
			bits = (bits << 16) | regs[offset + 1].toUnsignedShort();
			bits = (bits << 16) | regs[offset + 2].toUnsignedShort();
			bits = (bits << 16) | regs[offset + 3].toUnsignedShort();
			return Double.longBitsToDouble(bits);
		}
		if ("float64le".equalsIgnoreCase(type)) {
			long bits = regs[offset + 3].toUnsignedShort();
			bits = (bits << 16) | regs[offset + 2].toUnsignedShort();
			bits = (bits << 16) | regs[offset + 1].toUnsignedShort();
			bits = (bits << 16) | regs[offset + 0].toUnsignedShort();
			return Double.longBitsToDouble(bits);
		}
		return null;
	}

	/**
	 * Produces as many registers as getSizeByType reports for the type; null, empty, uint16 and
	 * int16 all take the single-register path at the end. A value the converter cannot turn into
	 * the needed number, or any unknown type name, throws ClassCastException.
	 */
	public static Register[] toRegisters(Object value, String type) {
		if (null != type && !type.isEmpty() && !"uint16".equalsIgnoreCase(type) && !"int16".equalsIgnoreCase(type)) {
			if ("uint32".equalsIgnoreCase(type) || "int32".equalsIgnoreCase(type)) {
				Long l = NativeTypeConverter.makeLong(value);
				if (null == l)
					throw new ClassCastException("Unable to convert " + value + " to " + type);
				// The shifts place each 16-bit slice in the low bits of the int handed to
				// SimpleRegister; the high word comes first here and last in the le branch.
				return new Register[] { new SimpleRegister((int) (l >> 16)), new SimpleRegister(l.intValue()) };
			}
			if ("uint32le".equalsIgnoreCase(type) || "int32le".equalsIgnoreCase(type)) {
				Long l = NativeTypeConverter.makeLong(value);
				if (null == l)
					throw new ClassCastException("Unable to convert " + value + " to " + type);
				return new Register[] { new SimpleRegister(l.intValue()), new SimpleRegister((int) (l >> 16)) };
			}
			if ("int64".equalsIgnoreCase(type)) {
				Long l = NativeTypeConverter.makeLong(value);
				if (null == l)
					throw new ClassCastException("Unable to convert " + value + " to " + type);
				return new Register[] { new SimpleRegister((int) (l >> 48)), new SimpleRegister((int) (l >> 32)),
						new SimpleRegister((int) (l >> 16)), new SimpleRegister(l.intValue()) };
			}
			if ("int64le".equalsIgnoreCase(type)) {
				Long l = NativeTypeConverter.makeLong(value);
				if (null == l)
					throw new ClassCastException("Unable to convert " + value + " to " + type);
				// Low word first, so the registers appear in the reverse order of the int64
				// branch.
				return new Register[] { new SimpleRegister((int) l.longValue()), new SimpleRegister((int) (l >> 16)),
						new SimpleRegister((int) (l >> 32)), new SimpleRegister((int) (l >> 48)) };
			}
			if ("float32".equalsIgnoreCase(type)) {
				Float f = NativeTypeConverter.makeFloat(value);
				if (null == f)
					throw new ClassCastException("Unable to convert " + value + " to " + type);
				// The raw IEEE 754 bits are split, matching what the float32 branch of toValue
				// reassembles.
				int i = Float.floatToIntBits(f);
				return new Register[] { new SimpleRegister(i >> 16), new SimpleRegister(i) };
			}
			if ("float32le".equalsIgnoreCase(type)) {
				Float f = NativeTypeConverter.makeFloat(value);
				if (null == f)
					throw new ClassCastException("Unable to convert " + value + " to " + type);
				int i = Float.floatToIntBits(f);
				return new Register[] { new SimpleRegister(i), new SimpleRegister(i >> 16) };
			}
			if ("float64".equalsIgnoreCase(type)) {
				Double d = NativeTypeConverter.makeDouble(value);
				if (null == d)
					throw new ClassCastException("Unable to convert " + value + " to " + type);
				long l = Double.doubleToLongBits(d);
				return new Register[] { new SimpleRegister((int) (l >> 48)), new SimpleRegister((int) (l >> 32)),
						new SimpleRegister((int) (l >> 16)), new SimpleRegister((int) l) };
			}
			if ("float64le".equalsIgnoreCase(type)) {
				Double d = NativeTypeConverter.makeDouble(value);
				if (null == d)
					throw new ClassCastException("Unable to convert " + value + " to " + type);
				long l = Double.doubleToLongBits(d);
				return new Register[] { new SimpleRegister((int) l), new SimpleRegister((int) (l >> 16)),
						new SimpleRegister((int) (l >> 32)), new SimpleRegister((int) (l >> 48)) };
			}
			throw new ClassCastException("Unable to convert " + value + " to " + type);
		}
		// uint16 and int16 share this path, so signedness makes no difference when encoding.
		Integer i = NativeTypeConverter.makeInteger(value);
		if (null == i)
			throw new ClassCastException("Unable to convert " + value + " to " + type);
		return new Register[] { new SimpleRegister(i) };
	}

	/**
	 * Amount of MODBUS Regs needed to represent data
	 * 
	 * @return number of Regs or -1 if type unknown
	 */
	public static int getSizeByType(String type) {
		// Null or empty means the uint16 default that toValue and toRegisters also use, hence one
		// register.
		if (type == null || type.isEmpty()) {
			return 1;
		}
		if ("uint16".equalsIgnoreCase(type)) {
			return 1;
		}
		if ("int16".equalsIgnoreCase(type)) {
			return 1;
		}
		if ("int32".equalsIgnoreCase(type) || "int32le".equalsIgnoreCase(type)) {
			return 2;
		}
		if ("uint32".equalsIgnoreCase(type) || "uint32le".equalsIgnoreCase(type)) {
			return 2;
		}
		if ("int64".equalsIgnoreCase(type) || "int64le".equalsIgnoreCase(type)) {
			return 4;
		}
		if ("float32".equalsIgnoreCase(type) || "float32le".equalsIgnoreCase(type)) {
			return 2;
		}
		if ("float64".equalsIgnoreCase(type) || "float64le".equalsIgnoreCase(type)) {
			return 4;
		}
		// Any name not listed gives -1, so callers must check it before using it as a count.
		return -1;
	}

	/**
	 * Encodes -1.3 as float64 and decodes it again, printing the round-trip result.
	 */
	public static void main(String[] args) {
		System.out.println(toValue("float64", toRegisters(-1.3d, "float64"), 0));
	}
}
