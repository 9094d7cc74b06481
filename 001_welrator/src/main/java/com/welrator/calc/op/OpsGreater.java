/*
 * Implements the ">" operator for many pairs of operand types and registers each implementation
 * with an OperatorFactory under the symbol ">" and the classes of the left and right operands. One
 * group folds constants: it takes ExprConstInt, ExprConstChar or ExprConstDouble operands and
 * returns a new ExprConstBoolean that takes its source position from the left operand. The other
 * group takes boxed values and returns the shared Boolean.TRUE or Boolean.FALSE. Both sides are
 * brought to a common type (int, long or double) before comparing; chars compare by their UTF-16
 * code and strings by String.compareTo. Each implementation keeps no state, so one static instance
 * serves every type pair it is registered for.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstBoolean;
import com.welrator.calc.ExprConstChar;
import com.welrator.calc.ExprConstDouble;
import com.welrator.calc.ExprConstInt;

public class OpsGreater
{
  /**
   * Folds a comparison of two integer constants. If either constant holds a Long, both are
   * compared as long, because intValue would cut off the high bits: 4294967296L has an intValue of
   * 0, so 4294967296L > 1 would come out false under int.
   */
  public static class OpGreaterExprConstIntExprConstInt implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      ExprConstInt op1 = (ExprConstInt)operand1;
      ExprConstInt op2 = (ExprConstInt)operand2;
      Number res1 = (Number)op1.getConst();
      Number res2 = (Number)op2.getConst();
      ExprConstBoolean res;
      if (res1 instanceof Long || res2 instanceof Long)
        res = new ExprConstBoolean(res1.longValue() > res2.longValue());
      else
        res = new ExprConstBoolean(res1.intValue() > res2.intValue());
      // The folded boolean takes the left operand's source position, so the new node stands where
      // the whole comparison began.
      res.setSourcePos(op1);
      return res;
    }
  }
  /**
   * A single stateless instance, handed to the factory in registerTo, like each static field
   * below.
   */
  final static OpGreaterExprConstIntExprConstInt opGreaterExprConstIntExprConstInt = new OpGreaterExprConstIntExprConstInt();

  /**
   * Compares an integer constant with a char constant. Only the left side can be Long, so it alone
   * decides the width. The Character unboxes and widens to long or int, comparing its code, e.g.
   * 66 > 'A' (65) is true.
   */
  public static class OpGreaterExprConstIntExprConstChar implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      ExprConstInt op1 = (ExprConstInt)operand1;
      ExprConstChar op2 = (ExprConstChar)operand2;
      Number res1 = (Number)op1.getConst();
      Character res2 = (Character)op2.getConst();
      ExprConstBoolean res;
      if (res1 instanceof Long)
        res = new ExprConstBoolean(res1.longValue() > res2);
      else
        res = new ExprConstBoolean(res1.intValue() > res2);
      res.setSourcePos(op1);
      return res;
    }
  }
  final static OpGreaterExprConstIntExprConstChar opGreaterExprConstIntExprConstChar = new OpGreaterExprConstIntExprConstChar();

  /**
   * Mixed integer and double constants are both converted to double. As with any Java double
   * comparison, a NaN on either side makes the result false.
   */
  public static class OpGreaterExprConstIntExprConstDouble implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      ExprConstInt op1 = (ExprConstInt)operand1;
      ExprConstDouble op2 = (ExprConstDouble)operand2;
      Number res1 = (Number)op1.getConst();
      Number res2 = (Number)op2.getConst();
      ExprConstBoolean res = new ExprConstBoolean(res1.doubleValue() > res2.doubleValue());
      res.setSourcePos(op1);
      return res;
    }
  }
  final static OpGreaterExprConstIntExprConstDouble opGreaterExprConstIntExprConstDouble = new OpGreaterExprConstIntExprConstDouble();

  /**
   * Mirror of the integer-double fold with the double constant on the left; the position again
   * comes from the left operand.
   */
  public static class OpGreaterExprConstDoubleExprConstInt implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      ExprConstDouble op1 = (ExprConstDouble)operand1;
      ExprConstInt op2 = (ExprConstInt)operand2;
      Number res1 = (Number)op1.getConst();
      Number res2 = (Number)op2.getConst();
      ExprConstBoolean res = new ExprConstBoolean(res1.doubleValue() > res2.doubleValue());
      res.setSourcePos(op1);
      return res;
    }
  }
  final static OpGreaterExprConstDoubleExprConstInt opGreaterExprConstDoubleExprConstInt = new OpGreaterExprConstDoubleExprConstInt();

  public static class OpGreaterExprConstDoubleExprConstDouble implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      ExprConstDouble op1 = (ExprConstDouble)operand1;
      ExprConstDouble op2 = (ExprConstDouble)operand2;
      Number res1 = (Number)op1.getConst();
      Number res2 = (Number)op2.getConst();
      ExprConstBoolean res = new ExprConstBoolean(res1.doubleValue() > res2.doubleValue());
      res.setSourcePos(op1);
      return res;
    }
  }
  final static OpGreaterExprConstDoubleExprConstDouble opGreaterExprConstDoubleExprConstDouble = new OpGreaterExprConstDoubleExprConstDouble();

  /**
   * Registered only for pairs drawn from Byte, Short and Integer, all of which fit in int, so
   * intValue loses nothing.
   */
  public static class OpGreaterInt implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      Number res1 = (Number)operand1;
      Number res2 = (Number)operand2;
      if (res1.intValue() > res2.intValue())
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
  }
  final static OpGreaterInt opGreaterInt = new OpGreaterInt();

  /**
   * Byte, Short or Integer on the left against a Character; the char widens to int as its code
   * unit.
   */
  public static class OpGreaterIntChar implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      Number res1 = (Number)operand1;
      Character res2 = (Character)operand2;
      if (res1.intValue() > res2)
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
  }
  final static OpGreaterIntChar opGreaterIntChar = new OpGreaterIntChar();

  /**
   * Chosen whenever one side is Long and neither side is floating point; byte, short and int
   * values widen to long without loss.
   */
  public static class OpGreaterLong implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      Number res1 = (Number)operand1;
      Number res2 = (Number)operand2;
      if (res1.longValue() > res2.longValue())
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
  }
  final static OpGreaterLong opGreaterLong = new OpGreaterLong();

  /**
   * Long against Character; the char widens to long, so 65L > 'A' is false because 'A' is 65.
   */
  public static class OpGreaterLongChar implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      Number res1 = (Number)operand1;
      Character res2 = (Character)operand2;
      if (res1.longValue() > res2)
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
  }
  final static OpGreaterLongChar opGreaterLongChar = new OpGreaterLongChar();

  /**
   * Used for every registered pair where either side is Float or Double. Float widens to double
   * exactly, so the double comparison matches the float one.
   */
  public static class OpGreaterDouble implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      Number res1 = (Number)operand1;
      Number res2 = (Number)operand2;
      if (res1.doubleValue() > res2.doubleValue())
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
  }
  final static OpGreaterDouble opGreaterDouble = new OpGreaterDouble();

  /**
   * Unboxes both chars and compares their unsigned UTF-16 codes, so 'b' > 'a' is true and 'a' >
   * 'B' is true (97 > 66).
   */
  public static class OpGreaterCharChar implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      Character res1 = (Character)operand1;
      Character res2 = (Character)operand2;
      if (res1 > res2)
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
  }
  final static OpGreaterCharChar opGreaterCharChar = new OpGreaterCharChar();

  /**
   * The right side may be Long, Integer, Short or Byte. It branches on Long so a long is not
   * truncated by intValue. The other three fit in int.
   */
  public static class OpGreaterCharInt implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      Character res1 = (Character)operand1;
      Number res2 = (Number)operand2;
      if (res2 instanceof Long)
      {
        if (res1 > res2.longValue())
          return Boolean.TRUE;
        else
          return Boolean.FALSE;
      }
      else
      {
        if (res1 > res2.intValue())
          return Boolean.TRUE;
        else
          return Boolean.FALSE;
      }
    }
  }
  final static OpGreaterCharInt opGreaterCharInt = new OpGreaterCharInt();

  /**
   * Wraps the char as a one-character string so it is ordered the same way as strings. 'b' against
   * "abc" gives "b".compareTo("abc") = 'b' - 'a' = 1, so it is true. 'a' against "ab" gives the
   * length difference -1, since "a" is a prefix, so it is false.
   */
  public static class OpGreaterCharString implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      String res1 = new String(new char[] { (Character)operand1 });
      String res2 = (String)operand2;
      if (res1.compareTo(res2) > 0)
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
  }
  final static OpGreaterCharString opGreaterCharString = new OpGreaterCharString();

  /**
   * compareTo returns the difference of the first differing chars, or of the lengths if one string
   * is a prefix of the other; only a positive value counts as greater.
   */
  public static class OpGreaterStringString implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      String res1 = (String)operand1;
      String res2 = (String)operand2;
      if (res1.compareTo(res2) > 0)
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
  }
  final static OpGreaterStringString opGreaterStringString = new OpGreaterStringString();

  /**
   * Mirror of the char-string case: the right char becomes a one-character string, so "ab" > 'a'
   * is true.
   */
  public static class OpGreaterStringChar implements OperatorBinary
  {
    @Override public Object evaluate(CompEnv env, Object operand1, Object operand2)
    {
      String res1 = (String)operand1;
      String res2 = new String(new char[] { (Character)operand2 });
      if (res1.compareTo(res2) > 0)
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
  }
  final static OpGreaterStringChar opGreaterStringChar = new OpGreaterStringChar();

  /**
   * Each call links ">" and an ordered (left class, right class) pair to an implementation; the
   * constant-folding pairs use the ExprConst classes, and the rest use boxed runtime classes.
   */
  public static void registerTo(OperatorFactory factory)
  {
    factory.register(">", opGreaterExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);
    factory.register(">", opGreaterExprConstIntExprConstChar, ExprConstInt.class, ExprConstChar.class);
    factory.register(">", opGreaterExprConstIntExprConstDouble, ExprConstInt.class, ExprConstDouble.class);
    factory.register(">", opGreaterExprConstDoubleExprConstInt, ExprConstDouble.class, ExprConstInt.class);
    factory.register(">", opGreaterExprConstDoubleExprConstDouble, ExprConstDouble.class, ExprConstDouble.class);

    // Byte, Short and Integer pairs share the int comparison, and Character on the right goes to
    // the int-char version.
    factory.register(">", opGreaterInt, Byte.class, Byte.class);
    factory.register(">", opGreaterInt, Byte.class, Short.class);
    factory.register(">", opGreaterInt, Byte.class, Integer.class);
    factory.register(">", opGreaterIntChar, Byte.class, Character.class);

    factory.register(">", opGreaterInt, Short.class, Byte.class);
    factory.register(">", opGreaterInt, Short.class, Short.class);
    factory.register(">", opGreaterInt, Short.class, Integer.class);
    factory.register(">", opGreaterIntChar, Short.class, Character.class);

    factory.register(">", opGreaterInt, Integer.class, Byte.class);
    factory.register(">", opGreaterInt, Integer.class, Short.class);
    factory.register(">", opGreaterInt, Integer.class, Integer.class);
    factory.register(">", opGreaterIntChar, Integer.class, Character.class);

    // Any pair with a Long and no Float or Double uses the long comparison, in both operand
    // orders.
    factory.register(">", opGreaterLong, Byte.class, Long.class);
    factory.register(">", opGreaterLong, Short.class, Long.class);
    factory.register(">", opGreaterLong, Integer.class, Long.class);
    factory.register(">", opGreaterLong, Long.class, Long.class);
    factory.register(">", opGreaterLong, Long.class, Byte.class);
    factory.register(">", opGreaterLong, Long.class, Short.class);
    factory.register(">", opGreaterLong, Long.class, Integer.class);
    factory.register(">", opGreaterLongChar, Long.class, Character.class);

    // Float or Double on either side sends the pair to the double comparison, whatever the other
    // numeric type is.
    factory.register(">", opGreaterDouble, Byte.class, Float.class);
    factory.register(">", opGreaterDouble, Short.class, Float.class);
    factory.register(">", opGreaterDouble, Integer.class, Float.class);
    factory.register(">", opGreaterDouble, Long.class, Float.class);
    factory.register(">", opGreaterDouble, Float.class, Float.class);
    factory.register(">", opGreaterDouble, Double.class, Float.class);
    factory.register(">", opGreaterDouble, Byte.class, Double.class);
    factory.register(">", opGreaterDouble, Short.class, Double.class);
    factory.register(">", opGreaterDouble, Integer.class, Double.class);
    factory.register(">", opGreaterDouble, Long.class, Double.class);
    factory.register(">", opGreaterDouble, Float.class, Double.class);
    factory.register(">", opGreaterDouble, Double.class, Double.class);
    factory.register(">", opGreaterDouble, Float.class, Byte.class);
    factory.register(">", opGreaterDouble, Float.class, Short.class);
    factory.register(">", opGreaterDouble, Float.class, Integer.class);
    factory.register(">", opGreaterDouble, Float.class, Long.class);
    factory.register(">", opGreaterDouble, Double.class, Byte.class);
    factory.register(">", opGreaterDouble, Double.class, Short.class);
    factory.register(">", opGreaterDouble, Double.class, Integer.class);
    factory.register(">", opGreaterDouble, Double.class, Long.class);

    // A Character on the left uses the char-char, char-integer or char-string version, depending
    // on the right class.
    factory.register(">", opGreaterCharChar, Character.class, Character.class);
    factory.register(">", opGreaterCharInt, Character.class, Long.class);
    factory.register(">", opGreaterCharInt, Character.class, Integer.class);
    factory.register(">", opGreaterCharInt, Character.class, Short.class);
    factory.register(">", opGreaterCharInt, Character.class, Byte.class);
    factory.register(">", opGreaterCharString, Character.class, String.class);

    // Strings compare with strings, or with a single Character on the right that is turned into a
    // one-character string.
    factory.register(">", opGreaterStringString, String.class, String.class);
    factory.register(">", opGreaterStringChar, String.class, Character.class);
  }
}
