/*
 * Turns bus data objects (EibData and its typed interfaces) into boxed Java primitives or String
 * for the calculator, as OperatorBinary instances that receive a CompEnv and two operands. There
 * are two families. The "cast" operators test operand1 against a fixed instanceof chain, read the
 * raw value through getSigned, getUnsigned, getChar, getLong, getFloat or getBoolean, apply a Java
 * primitive cast, and return null when nothing matches. The "convert" operators hand operand1
 * straight to NativeTypeConverter. Each operator has no fields and lives as one static instance;
 * registerTo binds these instances in an OperatorFactory by operator name, source class and target
 * class, and no evaluate method here reads env or operand2.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataBoolean;
import com.welrator.eibbus.data.EibDataBoolean1Bit;
import com.welrator.eibbus.data.EibDataChar;
import com.welrator.eibbus.data.EibDataChar8Bit;
import com.welrator.eibbus.data.EibDataControlled1Bit;
import com.welrator.eibbus.data.EibDataControlled3Bit;
import com.welrator.eibbus.data.EibDataFloat;
import com.welrator.eibbus.data.EibDataFloat16Bit;
import com.welrator.eibbus.data.EibDataFloat32Bit;
import com.welrator.eibbus.data.EibDataLong;
import com.welrator.eibbus.data.EibDataSigned;
import com.welrator.eibbus.data.EibDataSigned16Bit;
import com.welrator.eibbus.data.EibDataSigned32Bit;
import com.welrator.eibbus.data.EibDataSigned8Bit;
import com.welrator.eibbus.data.EibDataStatusMode8Bit;
import com.welrator.eibbus.data.EibDataUnsigned;
import com.welrator.eibbus.data.EibDataUnsigned16Bit;
import com.welrator.eibbus.data.EibDataUnsigned24Bit;
import com.welrator.eibbus.data.EibDataUnsigned2Bit;
import com.welrator.eibbus.data.EibDataUnsigned32Bit;
import com.welrator.eibbus.data.EibDataUnsigned3Bit;
import com.welrator.eibbus.data.EibDataUnsigned8Bit;
import com.welrator.eibbus.data.conv.NativeTypeConverter;

/**
 * OperatorBinary implementers for casting from Bus-Data to primitive types
 **/

public class OpsEibCast {

	//---------------------------------------
	//----------------------------------------
	//----------------------------------------
	// * * * * * * B O O L E A N * * * * * * *
	//----------------------------------------
	//----------------------------------------
	//----------------------------------------

	public static class OpCastEibBoolean implements OperatorBinary {
		/**
		 * This is the only cast here without an instanceof test, so an operand1 that is not an
		 * EibDataBoolean throws ClassCastException instead of yielding null; any other operand
		 * yields one of the two shared Boolean constants.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// operand1 has to be either an EibDataBoolean or an EibDataControlledXBit object
			EibDataBoolean op1 = (EibDataBoolean) operand1;
			
			// BooleanControl or 1-bit booleans
			return op1.getBoolean() ? Boolean.TRUE : Boolean.FALSE;
		}
	}
	/**
	 * One shared instance is enough because the class keeps no state between calls.
	 */
	final static OpCastEibBoolean opCastEibBoolean = new OpCastEibBoolean();

	public static class OpConvertEibBoolean implements OperatorBinary {
		/**
		 * All interpretation of operand1 is left to NativeTypeConverter.makeBoolean; registerTo
		 * binds this operator both to EibDataBoolean and to the base EibData class.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			return NativeTypeConverter.makeBoolean(operand1);
		}
	}
    final static OpConvertEibBoolean opConvertEibBoolean = new OpConvertEibBoolean();
		
    
	//---------------------------------------
	//----------------------------------------
	//----------------------------------------
	//* * * * * * * B Y T E S * * * * * * 
	//----------------------------------------
	//----------------------------------------
	//----------------------------------------

	private static final Byte BYTE_ZERO = new Byte((byte)0);
	/**
	 * BYTE_ZERO and BYTE_ONE are the boxed results for false and true in OpCastEibByte; returning
	 * these shared objects avoids creating a new Byte for every boolean cast.
	 */
	private static final Byte BYTE_ONE = new Byte((byte)1);
	/**
	 * The tests run signed, unsigned, char, then boolean, and the first match wins, so an object
	 * implementing more than one of these interfaces is read through the earliest one. An object
	 * that only implements EibDataFloat or EibDataLong matches none of them.
	 */
	public static class OpCastEibByte implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// operand1 has to be either an EibDataChar, EibDataBoolean, EibDataSigned or an EibDataUnsigned object
			if(operand1 instanceof EibDataSigned) {
				// The (byte) cast keeps only the low 8 bits: a signed value of 300 becomes 44, and
				// -129 becomes 127.
				return new Byte((byte)((EibDataSigned)operand1).getSigned());
			}
			if(operand1 instanceof EibDataUnsigned) {
				// Unsigned values above 127 turn negative under the narrowing cast: 200 becomes
				// -56 and 255 becomes -1.
				return new Byte((byte)((EibDataUnsigned)operand1).getUnsigned());
			}
			if(operand1 instanceof EibDataChar) {
				// A char has 16 bits and only its low byte survives, so a char code of 321 becomes
				// 65.
				return new Byte((byte)((EibDataChar)operand1).getChar());
			}
			if(operand1 instanceof EibDataBoolean) {
				// BooleanControl or 1-bit booleans
				return ((EibDataBoolean)operand1).getBoolean() ? BYTE_ONE : BYTE_ZERO;
			}
			// Reached when operand1 matches none of the four interfaces, and also when it is null,
			// since instanceof is false for null.
			return null;
		}
	}
	final static OpCastEibByte opCastEibByte = new OpCastEibByte();

	public static class OpConvertEibByte implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// All interpretation is left to NativeTypeConverter.makeByte; unlike OpCastEibByte,
			// this operator is also registered for EibDataLong and EibDataFloat.
			return NativeTypeConverter.makeByte(operand1);
		}
	}
	final static OpConvertEibByte opConvertEibByte = new OpConvertEibByte();
	//---------------------------------------
	//----------------------------------------
	//----------------------------------------
	//* * * * * * * S H O R T * * * * * * * * 
	//----------------------------------------
	//----------------------------------------
	//----------------------------------------

	private static final Short SHORT_ZERO = new Short((short)0);
	/**
	 * SHORT_ZERO and SHORT_ONE are the shared boxed results for false and true in the short cast
	 * below.
	 */
	private static final Short SHORT_ONE = new Short((short)1);
	/**
	 * The branch order and the null fall-through are the same as in OpCastEibByte, but the value
	 * is narrowed to 16 bits. EibDataUnsigned16Bit is registered for the Character and wider casts
	 * but not for this one.
	 */
	public static class opCastEibShort implements OperatorBinary {
		@SuppressWarnings({"boxing","unboxing"})
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// operand1 has to be either an EibDataChar, EibDataBoolean, EibDataSigned or an EibDataUnsigned object
			if(operand1 instanceof EibDataSigned) {
				// Values outside -32768..32767 wrap: 40000 becomes -25536.
				return new Short((short)((EibDataSigned)operand1).getSigned());
			}
			if(operand1 instanceof EibDataUnsigned) {
				// The same 16-bit wrap applies here, so an unsigned value of 65535 becomes -1.
				return new Short((short)((EibDataUnsigned)operand1).getUnsigned());
			}
			if(operand1 instanceof EibDataChar) {
				// A char to short cast reads the same 16 bits as signed, so char code 65535
				// becomes -1, while codes up to 32767 keep their value.
				return new Short((short)((EibDataChar)operand1).getChar());
			}
			if(operand1 instanceof EibDataBoolean) {
				// BooleanControl or 1-bit booleans
				return ((EibDataBoolean)operand1).getBoolean() ? SHORT_ONE : SHORT_ZERO;
			}
			// Reached for null and for any operand outside the four tested interfaces.
			return null;
		}
	}
	/**
	 * The field has the same name as its class. Java keeps type names and variable names apart, so
	 * the uses of opCastEibShort as an argument in registerTo refer to this field.
	 */
	final static opCastEibShort opCastEibShort = new opCastEibShort();

	public static class opConvertEibShort implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// All interpretation is left to NativeTypeConverter.makeShort, with the same seven
			// registration keys as the other numeric convert operators.
			return NativeTypeConverter.makeShort(operand1);
		}
	}

	final static opConvertEibShort opConvertEibShort = new opConvertEibShort();
	//---------------------------------------
	//----------------------------------------
	//----------------------------------------
	//* * * * * * * * C H A R * * * * * * * * 
	//----------------------------------------
	//----------------------------------------
	//----------------------------------------

	public static class OpCastEibChar implements OperatorBinary {
		/**
		 * There is no boolean branch here, so boolean operands fall through to null. A negative
		 * signed value becomes a high code: -1 gives char code 65535.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// operand1 has to be either an EibDataChar, EibDataSigned or an EibDataUnsigned object
			if(operand1 instanceof EibDataSigned) {
				return new Character((char)((EibDataSigned)operand1).getSigned());
			}
			if(operand1 instanceof EibDataUnsigned) {
				// Only the low 16 bits are kept, so an unsigned value of 65536 becomes char code 0
				// and 65601 becomes 65.
				return new Character((char)((EibDataUnsigned)operand1).getUnsigned());
			}
			if(operand1 instanceof EibDataChar) {
				// A char value is returned unchanged, only boxed.
				return new Character(((EibDataChar)operand1).getChar());
			}
			return null;
		}
	}

	/**
	 * Shared instance used by registerTo for the six Character cast entries.
	 */
	final static OpCastEibChar opCastEibChar = new OpCastEibChar();
	public static class OpConvertEibChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// All interpretation is left to NativeTypeConverter.makeCharacter.
			return NativeTypeConverter.makeCharacter(operand1);
		}
	}
	final static OpConvertEibChar opConvertEibChar = new OpConvertEibChar();
	//---------------------------------------
	//----------------------------------------
	//----------------------------------------
	//* * * * * * *  I N T E G E R * * * * * *
	//----------------------------------------
	//----------------------------------------
	//----------------------------------------

	private static final Integer INT_ZERO = new Integer(0);
	/**
	 * INT_ZERO and INT_ONE are the shared boxed results for false and true in the int cast.
	 */
	private static final Integer INT_ONE = new Integer(1);

	public static class OpCastEibInt implements OperatorBinary {
		/**
		 * No narrowing cast is applied. The Integer constructor receives the getter result
		 * directly, and a char contributes its code. Neither EibDataSigned32Bit nor
		 * EibDataUnsigned32Bit is registered for this cast.
		 */
		@SuppressWarnings({"boxing","unboxing"})
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// operand1 has to be either an EibDataChar, EibDataBoolean, EibDataSigned or an EibDataUnsigned object
			if(operand1 instanceof EibDataSigned) {
				return new Integer(((EibDataSigned)operand1).getSigned());
			}
			if(operand1 instanceof EibDataUnsigned) {
				return new Integer(((EibDataUnsigned)operand1).getUnsigned());
			}
			if(operand1 instanceof EibDataChar) {
				// The char is widened to its numeric code, so 'A' gives 65.
				return new Integer(((EibDataChar)operand1).getChar());
			}
			if(operand1 instanceof EibDataBoolean) {
				// BooleanControl or 1-bit booleans
				return ((EibDataBoolean)operand1).getBoolean() ? INT_ONE : INT_ZERO;
			}
			// Reached for null and for operands that are only float or long data.
			return null;
		}
	}
	final static OpCastEibInt opCastEibInt = new OpCastEibInt();
	public static class OpConvertEibInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// All interpretation is left to NativeTypeConverter.makeInteger.
			return NativeTypeConverter.makeInteger(operand1);
		}
	}
	final static OpConvertEibInt opConvertEibInt = new OpConvertEibInt();
	
	//---------------------------------------
	//----------------------------------------
	//----------------------------------------
	//* * * * * * * * L O N G * * * * * * * * 
	//----------------------------------------
	//----------------------------------------
	//----------------------------------------

	private static final Long LONG_ZERO = new Long(0);
	/**
	 * LONG_ZERO and LONG_ONE are the shared boxed results for false and true in the long cast.
	 */
	private static final Long LONG_ONE = new Long(1);

	public static class OpCastEibLong implements OperatorBinary {
		/**
		 * EibDataLong is tested first, so an object that also offers signed or unsigned access is
		 * read through getLong. Among the cast operators, only this one and OpCastEibDbl test
		 * EibDataLong.
		 */
		@SuppressWarnings({"boxing","unboxing"})
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			if(operand1 instanceof EibDataLong) {
				return new Long(((EibDataLong)operand1).getLong());
			}
			if(operand1 instanceof EibDataSigned) {
				// The signed value is widened to long, so sign and magnitude are kept: -5 stays
				// -5.
				return new Long(((EibDataSigned)operand1).getSigned());
			}
			if(operand1 instanceof EibDataUnsigned) {
				return new Long(((EibDataUnsigned)operand1).getUnsigned());
			}
			if(operand1 instanceof EibDataChar) {
				return new Long(((EibDataChar)operand1).getChar());
			}
			if(operand1 instanceof EibDataBoolean) {
				// BooleanControl or 1-bit booleans
				return ((EibDataBoolean)operand1).getBoolean() ? LONG_ONE : LONG_ZERO;
			}
			// Reached for null and for operands that only implement EibDataFloat or none of the
			// tested interfaces.
			return null;
		}
	}
	final static OpCastEibLong opCastEibLong = new OpCastEibLong();

	public static class OpConvertEibLong implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// All interpretation is left to NativeTypeConverter.makeLong.
			return NativeTypeConverter.makeLong(operand1);
		}
	}
	final static OpConvertEibLong opConvertEibLong = new OpConvertEibLong();
	//---------------------------------------
	//----------------------------------------
	//----------------------------------------
	//* * * * * * * * F L O A T * * * * * * * 
	//----------------------------------------
	//----------------------------------------
	//----------------------------------------
	
	// float
	private static final Float FLOAT_ZERO = new Float(0);
	/**
	 * FLOAT_ZERO and FLOAT_ONE are the shared boxed results for false and true in the float cast.
	 */
	private static final Float FLOAT_ONE = new Float(1);

	public static class OpCastEibFloat implements OperatorBinary {
		/**
		 * The tests run float, signed, unsigned, then boolean. There is no char or EibDataLong
		 * branch, so an object offering only those yields null.
		 */
		@SuppressWarnings({"boxing","unboxing"})
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// operand1 has to be either an EibDataSigned, EibDataBoolean, EibDataFloat, or an EibDataUnsigned object
			if(operand1 instanceof EibDataFloat) {
				// EibDataFloatXXbit
				return new Float(((EibDataFloat)operand1).getFloat());
			}
			if(operand1 instanceof EibDataSigned) {
				// A float holds only 24 bits of precision, so an integer such as 16777217 becomes
				// 16777216.0. EibDataSigned32Bit is registered for this cast, so such values can
				// reach this line.
				return new Float(((EibDataSigned)operand1).getSigned());
			}
			if(operand1 instanceof EibDataUnsigned) {
				// unsigned XXbit
				return new Float(((EibDataUnsigned)operand1).getUnsigned());
			}
			if(operand1 instanceof EibDataBoolean) {
				// BooleanControl or 1-bit booleans
				return ((EibDataBoolean)operand1).getBoolean() ? FLOAT_ONE : FLOAT_ZERO;
			}
			// Reached for null and for operands outside the four tested interfaces.
			return null;
		}
	}
	final static OpCastEibFloat opCastEibFloat = new OpCastEibFloat();

	public static class OpConvertEibFloat implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// All interpretation is left to NativeTypeConverter.makeFloat.
			return NativeTypeConverter.makeFloat(operand1);
		}
	}
	final static OpConvertEibFloat opConvertEibFloat = new OpConvertEibFloat();
	//---------------------------------------
	//----------------------------------------
	//----------------------------------------
	//* * * * * * * D O U B L E * * * * * * * 
	//----------------------------------------
	//----------------------------------------
	//----------------------------------------
	private static final Double DOUBLE_ZERO = new Double(0);
	/**
	 * DOUBLE_ZERO and DOUBLE_ONE are the shared boxed results for false and true in the double
	 * cast.
	 */
	private static final Double DOUBLE_ONE = new Double(1);
	/**
	 * This uses the same order as OpCastEibFloat, with an EibDataLong test added after the float
	 * one; like the float cast, it has no char branch.
	 */
	public static class OpCastEibDbl implements OperatorBinary {
		/**
		 * Widening a float to double is exact, so it also keeps the float's rounding: 0.1f comes
		 * out as 0.10000000149011612, not 0.1.
		 */
		@SuppressWarnings({"boxing","unboxing"})
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// operand1 has to be either an EibDataSigned, EibDataBoolean, EibDataFloat, or an EibDataUnsigned object
			if(operand1 instanceof EibDataFloat) {
				// EibDataFloatXXbit
				return new Double(((EibDataFloat)operand1).getFloat());
			}
			if(operand1 instanceof EibDataLong) {
				// The full long value is kept, so unsigned 32-bit values stay positive.
				return new Double(((EibDataLong)operand1).getLong());
			}
			// A double holds every int exactly, so signed values arrive here without loss, unlike
			// in OpCastEibFloat.
			if(operand1 instanceof EibDataSigned) {
				return new Double(((EibDataSigned)operand1).getSigned());
			}
			if(operand1 instanceof EibDataUnsigned) {
				// unsigned XXbit
				return new Double(((EibDataUnsigned)operand1).getUnsigned());
			}
			if(operand1 instanceof EibDataBoolean) {
				// BooleanControl or 1-bit booleans
				return ((EibDataBoolean)operand1).getBoolean() ? DOUBLE_ONE : DOUBLE_ZERO;
			}
			// Reached for null and for operands that are only char data or match no tested
			// interface.
			return null;
		}
	}
	final static OpCastEibDbl opCastEibDbl = new OpCastEibDbl();

	public static class OpConvertEibDbl implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// All interpretation is left to NativeTypeConverter.makeDouble.
			return NativeTypeConverter.makeDouble(operand1);
		}
	}
	final static OpConvertEibDbl opConvertEibDbl = new OpConvertEibDbl();

	//---------------------------------------
	//----------------------------------------
	//----------------------------------------
	//* * * * * * * S T R I N G * * * * * * * 
	//----------------------------------------
	//----------------------------------------
	//----------------------------------------

	public static class OpConvertEibString implements OperatorBinary {
		/**
		 * This is the only String operator. All text formatting is left to
		 * NativeTypeConverter.makeString, and there is no separate cast variant.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			return NativeTypeConverter.makeString(operand1);
		}
	}
	/**
	 * This single instance is registered under both the "cast" and the "convert" names with
	 * identical source classes.
	 */
	final static OpConvertEibString opCastEibStr = new OpConvertEibString();

	/**
	 * Each call binds one shared operator to an operator name, a source bus data class and a
	 * target Java class. The cast entries list concrete bit-width classes chosen per target, while
	 * the numeric convert entries list the typed interfaces plus the base EibData class. Where a
	 * registered class matches none of an operator's instanceof tests, evaluate returns null for
	 * that pair.
	 */
	public static void registerTo(OperatorFactory factory) {
		// Both classes registered here must be EibDataBoolean objects at run time, because
		// OpCastEibBoolean casts without checking and would throw ClassCastException otherwise.
		factory.register("cast", opCastEibBoolean, EibDataBoolean1Bit.class, Boolean.class);
		factory.register("cast", opCastEibBoolean, EibDataControlled1Bit.class, Boolean.class);
		
		factory.register("convert", opConvertEibBoolean, EibDataBoolean.class, Boolean.class);
		factory.register("convert", opConvertEibBoolean, EibData.class, Boolean.class);

		// The byte casts include EibDataUnsigned8Bit, whose values above 127 come back negative,
		// as traced in OpCastEibByte.
		factory.register("cast", opCastEibByte, EibDataUnsigned2Bit.class, Byte.class);
		factory.register("cast", opCastEibByte, EibDataUnsigned3Bit.class, Byte.class);
		factory.register("cast", opCastEibByte, EibDataSigned8Bit.class, Byte.class);
		factory.register("cast", opCastEibByte, EibDataUnsigned8Bit.class, Byte.class);
		factory.register("cast", opCastEibByte, EibDataChar8Bit.class, Byte.class);
		factory.register("cast", opCastEibByte, EibDataBoolean1Bit.class, Byte.class);
		factory.register("cast", opCastEibByte, EibDataControlled1Bit.class, Byte.class);
		factory.register("cast", opCastEibByte, EibDataControlled3Bit.class, Byte.class);
		factory.register("cast", opCastEibByte, EibDataStatusMode8Bit.class, Byte.class);

		// Every numeric convert target uses the same seven keys: the signed, unsigned, long,
		// float, boolean and char interfaces plus EibData.
		factory.register("convert", opConvertEibByte, EibDataSigned.class, Byte.class);
		factory.register("convert", opConvertEibByte, EibDataUnsigned.class, Byte.class);
		factory.register("convert", opConvertEibByte, EibDataLong.class, Byte.class);
		factory.register("convert", opConvertEibByte, EibDataFloat.class, Byte.class);
		factory.register("convert", opConvertEibByte, EibDataBoolean.class, Byte.class);
		factory.register("convert", opConvertEibByte, EibDataChar.class, Byte.class);
		factory.register("convert", opConvertEibByte, EibData.class, Byte.class);

		// The short casts add EibDataSigned16Bit to the byte list, but not EibDataUnsigned16Bit.
		factory.register("cast", opCastEibShort, EibDataSigned8Bit.class, Short.class);
		factory.register("cast", opCastEibShort, EibDataSigned16Bit.class, Short.class);
		factory.register("cast", opCastEibShort, EibDataUnsigned2Bit.class, Short.class);
		factory.register("cast", opCastEibShort, EibDataUnsigned3Bit.class, Short.class);
		factory.register("cast", opCastEibShort, EibDataUnsigned8Bit.class, Short.class);
		factory.register("cast", opCastEibShort, EibDataChar8Bit.class, Short.class);
		factory.register("cast", opCastEibShort, EibDataBoolean1Bit.class, Short.class);
		factory.register("cast", opCastEibShort, EibDataControlled1Bit.class, Short.class);
		factory.register("cast", opCastEibShort, EibDataControlled3Bit.class, Short.class);
		factory.register("cast", opCastEibShort, EibDataStatusMode8Bit.class, Short.class);

		factory.register("convert", opConvertEibShort, EibDataSigned.class, Short.class);
		factory.register("convert", opConvertEibShort, EibDataUnsigned.class, Short.class);
		factory.register("convert", opConvertEibShort, EibDataLong.class, Short.class);
		factory.register("convert", opConvertEibShort, EibDataFloat.class, Short.class);
		factory.register("convert", opConvertEibShort, EibDataBoolean.class, Short.class);
		factory.register("convert", opConvertEibShort, EibDataChar.class, Short.class);
		factory.register("convert", opConvertEibShort, EibData.class, Short.class);

		// No boolean or controlled types are registered for Character, which matches the missing
		// boolean branch in OpCastEibChar.
		factory.register("cast", opCastEibChar, EibDataSigned8Bit.class, Character.class);
		factory.register("cast", opCastEibChar, EibDataSigned16Bit.class, Character.class);
		factory.register("cast", opCastEibChar, EibDataUnsigned8Bit.class, Character.class);
		factory.register("cast", opCastEibChar, EibDataUnsigned16Bit.class, Character.class);
		factory.register("cast", opCastEibChar, EibDataChar8Bit.class, Character.class);
		factory.register("cast", opCastEibChar, EibDataStatusMode8Bit.class, Character.class);

		factory.register("convert", opConvertEibChar, EibDataSigned.class, Character.class);
		factory.register("convert", opConvertEibChar, EibDataUnsigned.class, Character.class);
		factory.register("convert", opConvertEibChar, EibDataLong.class, Character.class);
		factory.register("convert", opConvertEibChar, EibDataFloat.class, Character.class);
		factory.register("convert", opConvertEibChar, EibDataBoolean.class, Character.class);
		factory.register("convert", opConvertEibChar, EibDataChar.class, Character.class);
		factory.register("convert", opConvertEibChar, EibData.class, Character.class);

		// The int casts reach up to EibDataUnsigned24Bit; the 32-bit types appear only in the
		// wider targets below.
		factory.register("cast", opCastEibInt, EibDataSigned8Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataSigned16Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataUnsigned2Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataUnsigned3Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataUnsigned8Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataUnsigned16Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataUnsigned24Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataChar8Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataBoolean1Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataControlled1Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataControlled3Bit.class, Integer.class);
		factory.register("cast", opCastEibInt, EibDataStatusMode8Bit.class, Integer.class);

		factory.register("convert", opConvertEibInt, EibDataSigned.class, Integer.class);
		factory.register("convert", opConvertEibInt, EibDataUnsigned.class, Integer.class);
		factory.register("convert", opConvertEibInt, EibDataLong.class, Integer.class);
		factory.register("convert", opConvertEibInt, EibDataFloat.class, Integer.class);
		factory.register("convert", opConvertEibInt, EibDataBoolean.class, Integer.class);
		factory.register("convert", opConvertEibInt, EibDataChar.class, Integer.class);
		factory.register("convert", opConvertEibInt, EibData.class, Integer.class);

		// EibDataUnsigned32Bit appears only among the Long, Double and String entries in this
		// method.
		factory.register("cast", opCastEibLong, EibDataSigned8Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataSigned16Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataSigned32Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataUnsigned2Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataUnsigned3Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataUnsigned8Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataUnsigned16Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataUnsigned24Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataUnsigned32Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataChar8Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataBoolean1Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataControlled1Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataControlled3Bit.class, Long.class);
		factory.register("cast", opCastEibLong, EibDataStatusMode8Bit.class, Long.class);

		factory.register("convert", opConvertEibLong, EibDataSigned.class, Long.class);
		factory.register("convert", opConvertEibLong, EibDataUnsigned.class, Long.class);
		factory.register("convert", opConvertEibLong, EibDataLong.class, Long.class);
		factory.register("convert", opConvertEibLong, EibDataFloat.class, Long.class);
		factory.register("convert", opConvertEibLong, EibDataBoolean.class, Long.class);
		factory.register("convert", opConvertEibLong, EibDataChar.class, Long.class);
		factory.register("convert", opConvertEibLong, EibData.class, Long.class);

		// The float casts include the float types but no char, controlled or status-mode type, in
		// line with the branches OpCastEibFloat has.
		factory.register("cast", opCastEibFloat, EibDataSigned8Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataSigned16Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataSigned32Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataUnsigned2Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataUnsigned3Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataUnsigned8Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataUnsigned16Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataUnsigned24Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataBoolean1Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataFloat16Bit.class, Float.class);
		factory.register("cast", opCastEibFloat, EibDataFloat32Bit.class, Float.class);

		factory.register("convert", opConvertEibFloat, EibDataSigned.class, Float.class);
		factory.register("convert", opConvertEibFloat, EibDataUnsigned.class, Float.class);
		factory.register("convert", opConvertEibFloat, EibDataLong.class, Float.class);
		factory.register("convert", opConvertEibFloat, EibDataFloat.class, Float.class);
		factory.register("convert", opConvertEibFloat, EibDataBoolean.class, Float.class);
		factory.register("convert", opConvertEibFloat, EibDataChar.class, Float.class);
		factory.register("convert", opConvertEibFloat, EibData.class, Float.class);

		// The double casts repeat the float list and add EibDataUnsigned32Bit, which OpCastEibDbl
		// reads through its EibDataLong or unsigned branch.
		factory.register("cast", opCastEibDbl, EibDataSigned8Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataSigned16Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataSigned32Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataUnsigned2Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataUnsigned3Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataUnsigned8Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataUnsigned16Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataUnsigned24Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataUnsigned32Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataBoolean1Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataFloat16Bit.class, Double.class);
		factory.register("cast", opCastEibDbl, EibDataFloat32Bit.class, Double.class);
		
		factory.register("convert", opConvertEibDbl, EibDataSigned.class, Double.class);
		factory.register("convert", opConvertEibDbl, EibDataUnsigned.class, Double.class);
		factory.register("convert", opConvertEibDbl, EibDataLong.class, Double.class);
		factory.register("convert", opConvertEibDbl, EibDataFloat.class, Double.class);
		factory.register("convert", opConvertEibDbl, EibDataBoolean.class, Double.class);
		factory.register("convert", opConvertEibDbl, EibDataChar.class, Double.class);
		factory.register("convert", opConvertEibDbl, EibData.class, Double.class);

		// Both String groups use the same fourteen source classes, including the EibData base
		// class, all served by the one OpConvertEibString instance.
		factory.register("cast", opCastEibStr, EibDataSigned8Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataSigned16Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataSigned32Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataUnsigned2Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataUnsigned3Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataUnsigned8Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataUnsigned16Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataUnsigned24Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataUnsigned32Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataChar8Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataBoolean1Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataFloat16Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibDataFloat32Bit.class, String.class);
		factory.register("cast", opCastEibStr, EibData.class, String.class);

		factory.register("convert", opCastEibStr, EibDataSigned8Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataSigned16Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataSigned32Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataUnsigned2Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataUnsigned3Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataUnsigned8Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataUnsigned16Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataUnsigned24Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataUnsigned32Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataChar8Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataBoolean1Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataFloat16Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibDataFloat32Bit.class, String.class);
		factory.register("convert", opCastEibStr, EibData.class, String.class);
	}

}
