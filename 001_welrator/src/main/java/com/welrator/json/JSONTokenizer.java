package com.welrator.json;

/**
 * JSON Tokenizer
 */
public class JSONTokenizer
{

	/**
	 * Tokenizer Tokens
	 * <p />
	 * Terminal tokens complete a logical token, the others are intermediate parse states
	 */
	public enum Token {
		/**
		 * Start state, no token in progress
		 */
		START(false),
		/**
		 * Token for {
		 */
		STRUCT_BEGIN(true),
		/**
		 * Token for }
		 */
		STRUCT_END(true),
		/**
		 * Token for [
		 */
		ARRAY_BEGIN(true),
		/**
		 * Token for ]
		 */
		ARRAY_END(true),
		/**
		 * Token for ,
		 */
		COMMA(true),
		/**
		 * Token for ;
		 */
		DOT_COMMA(true),
		/**
		 * Token for :
		 */
		DOT_DOT(true),
		/**
		 * Token for =
		 */
		EQUAL(true),
		/**
		 * Token for opening "
		 */
		QSTR_BEGIN(false),
		/**
		 * Token containing a quoted string
		 */
		QSTR(true),
		/**
		 * Token containing a character inside an ""
		 */
		QSTR_CHAR(false),
		/**
		 * Token for escape character
		 */
		QSTR_ESCAPE(false),
		/**
		 * Token for first hex digit of a \\u escape
		 */
		QSTR_UTF1(false),
		/**
		 * Token for second hex digit of a \\u escape
		 */
		QSTR_UTF2(false),
		/**
		 * Token for third hex digit of a \\u escape
		 */
		QSTR_UTF3(false),
		/**
		 * Token for fourth hex digit of a \\u escape
		 */
		QSTR_UTF4(false),
		/**
		 * Token for first '
		 */
		SQSTR_BEGIN(false),
		/**
		 * Token containing a character inside an '
		 */
		SQSTR_CHAR(false),
		/**
		 * Token for escape character
		 */
		SQSTR_ESCAPE(false),
		/**
		 * Token for first hex digit of a \\u escape
		 */
		SQSTR_UTF1(false),
		/**
		 * Token for second hex digit of a \\u escape
		 */
		SQSTR_UTF2(false),
		/**
		 * Token for third hex digit of a \\u escape
		 */
		SQSTR_UTF3(false),
		/**
		 * Token for fourth hex digit of a \\u escape
		 */
		SQSTR_UTF4(false),
		/**
		 * Token for variable character
		 */
		ID_CHAR(false),
		/**
		 * Token for id
		 */
		ID(true),
		/**
		 * Token for integer digits
		 */
		NUM_DIGIT(false),
		/**
		 * Token for decimal digits
		 */
		NUM_DEC(false),
		/**
		 * Token for power
		 */
		NUM_POW(false),
		/**
		 * Token for exponent
		 */
		NUM_EXP(false),
		/**
		 * Token for integer
		 */
		INTEGER(true),
		/**
		 * Token for long
		 */
		LONG(true),
		/**
		 * Token for double
		 */
		DOUBLE(true),
		/**
		 * Token for a syntax error while JSON Parsing
		 */
		SYNTAX_ERROR(true);

		/**
		 * True when the token ends a logical token and tokenValue holds its value.
		 */
		public boolean terminal;
		Token(boolean t)
		{
			terminal = t;
		}
	}

	/**
	 * Current atom 
	 */
	protected Token token = Token.START;
	/**
	 * Current atom Value
	 */
	protected Object tokenValue = null;
	/**
	 * Unicode escape value while parsing strings, decimal exponent while parsing numbers
	 */
	protected int intValue;
	/**
	 * Exponent Value
	 */
	protected int expValue;
	/**
	 * Long Value (intermediate result for double values)
	 */
	protected long longValue;
	/**
	 * Push back character
	 */
	protected char pushBack = (char)0xFFFF;
	/**
	 * if negative sign was set on digit
	 */
	protected boolean negative = false;

	/**
	 * Reset the tokenizer's state
	 * <p />
	 * <b>Note</b>: Information on unparsed characters will be lost
	 */
	public void reset()
	{
		// intValue, expValue and longValue are not cleared because each token sets them before
		// use.
		token = Token.START;
		tokenValue = null;
		pushBack = (char)0xFFFF;
		negative = false;
	}

	/**
	 * Queries if there are more Atoms to process. 
	 * <p>
	 * This will return true if there was a character that could not be processed (pushed back)
	 * </p>
	 * @see JSONTokenizer#processNext()
	 * @return true if there are more tokens to process
	 */
	final public boolean hasMoreTokens()
	{
		// 0xFFFF marks the pushed-back slot as empty.
		return(pushBack != (char)0xFFFF);
	}

	/**
	 * Process the pushed back Character and return state
	 * @return token token
	 * @see JSONTokenizer#hasMoreTokens()
	 */
	public Token processNext()
	{
		if (!hasMoreTokens())
		{
			// Calling this without a pending character is a caller error, not bad input.
			throw new Error("BUG! Cannot call processNext() if hasMoreAtoms() return false!");
		}

		char ch = pushBack;
		// The pushed-back slot is cleared before processing so processChar() does not see it as
		// still pending.
		pushBack = (char)0xFFFF;

		return processChar(ch);
	}

	/**
	 * Process a single character and return state
	 * @param ch Character to process
	 * @return token Parse state
	 */
	public Token processChar(char ch)
	{
		if (hasMoreTokens())
		{
			// A pushed-back character must be processed first, or it would be lost and tokens
			// reordered.
			throw new Error("BUG! PushBack character is not empty! Use hasMoreTokens() and processNext()!");
		}

		// Terminal tokens are returned without being stored in token, which stays START; only
		// intermediate states are kept between calls.
		switch (token)
		{
			// Reaching here means token was assigned a terminal value, which the other branches
			// avoid.
			case STRUCT_BEGIN:
			case STRUCT_END:
			case ARRAY_BEGIN:
			case ARRAY_END:
			case COMMA:
			case DOT_COMMA:
			case DOT_DOT:
			case QSTR:
			case ID:
			case INTEGER:
			case LONG:
			case DOUBLE:
				throw new Error("BUG! Current Tokenizer state cannot be Terminal! State=" + token.name() + " Next Character is '" + ch + "'");
				
			case START:
				switch (ch)
				{
					case ' ':
					case '\r':
					case '\n':
					case '\t':
						return token;
					case '{':
						tokenValue = "{";
						return Token.STRUCT_BEGIN;
					case '[':
						tokenValue = "[";
						return Token.ARRAY_BEGIN;
					case '}':
						tokenValue = "}";
						return Token.STRUCT_END;
					case ']':
						tokenValue = "]";
						return Token.ARRAY_END;
					case ',':
						tokenValue = ",";
						return Token.COMMA;
					case ';':
						tokenValue = ";";
						return Token.DOT_COMMA;
					case ':':
						tokenValue = ":";
						return Token.DOT_DOT;
					case '=':
						tokenValue = "=";
						return Token.EQUAL;
					case '"':
						tokenValue = new StringBuilder();
						// The StringBuilder in tokenValue collects the string until the closing
						// quote.
						return token = Token.QSTR_BEGIN;
					case '\'':
						tokenValue = new StringBuilder();
						return token = Token.SQSTR_BEGIN;
					case '-':
						negative = true;
						longValue = 0;
						return token = Token.NUM_DIGIT;
					case '+':
						negative = false;
						longValue = 0;
						return token = Token.NUM_DIGIT;
					default:
						// A leading digit starts the value directly, so "7" begins with longValue
						// 7.
						if (ch >= '0' && ch <= '9')
						{
							negative = false;
							longValue = ch - '0';
							tokenValue = null;
							return token = Token.NUM_DIGIT;
						}
						// -- variable characters
						if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '_')
						{
							tokenValue = new StringBuilder();
							((StringBuilder)tokenValue).append(ch);
							return token = Token.ID_CHAR;
						}
						
						tokenValue = "Syntax Error";
						return token = Token.SYNTAX_ERROR;
				}
			case QSTR_BEGIN:
			case QSTR_CHAR:
				switch (ch)
				{
					case '"':
						// The closing quote turns the StringBuilder into a String and returns QSTR
						// while the state goes back to START.
						tokenValue = ((StringBuilder)tokenValue).toString();
						token = Token.START;
						return Token.QSTR;
					case '\\':
						return token = Token.QSTR_ESCAPE;
					default:
						if (ch >= ' ')
						{
							((StringBuilder)tokenValue).append(ch);
							return token = Token.QSTR_CHAR;
						}
						return token = Token.SYNTAX_ERROR;
				}
			case QSTR_ESCAPE:
				switch (ch)
				{
					case 'b':
						((StringBuilder)tokenValue).append((char) 8);
						return token = Token.QSTR_CHAR;
					case 'f':
						((StringBuilder)tokenValue).append((char) 12);
						return token = Token.QSTR_CHAR;
					case 'n':
						((StringBuilder)tokenValue).append((char) 10);
						return token = Token.QSTR_CHAR;
					case 'r':
						((StringBuilder)tokenValue).append((char) 13);
						return token = Token.QSTR_CHAR;
					case 't':
						((StringBuilder)tokenValue).append((char) 9);
						return token = Token.QSTR_CHAR;
					case 'u':
						intValue = 0;
						return token = Token.QSTR_UTF1;
					// Besides the JSON escapes, an escaped single quote and an escaped space are
					// accepted in either quote style.
					case '"':
					case '\'':
					case ' ':
					case '/':
					case '\\':
						((StringBuilder)tokenValue).append(ch);
						return token = Token.QSTR_CHAR;
					default:
						return token = Token.SYNTAX_ERROR;
				}
			case QSTR_UTF1:
				if (ch >= '0' && ch <= '9')
				{
					intValue = ch - '0';
				}
				else if (ch >= 'a' && ch <= 'f')
				{
					intValue = ch - 'a' + 10;
				}
				else if (ch >= 'A' && ch <= 'F')
				{
					intValue = ch - 'A' + 10;
				}
				else
				{
					return token = Token.SYNTAX_ERROR;
				}
				return token = Token.QSTR_UTF2;
			case QSTR_UTF2:
				intValue <<= 4;
				if (ch >= '0' && ch <= '9')
				{
					intValue += ch - '0';
				}
				else if (ch >= 'a' && ch <= 'f')
				{
					intValue += ch - 'a' + 10;
				}
				else if (ch >= 'A' && ch <= 'F')
				{
					intValue += ch - 'A' + 10;
				}
				else
				{
					return token = Token.SYNTAX_ERROR;
				}
				return token = Token.QSTR_UTF3;
			case QSTR_UTF3:
				intValue <<= 4;
				if (ch >= '0' && ch <= '9')
				{
					intValue += ch - '0';
				}
				else if (ch >= 'a' && ch <= 'f')
				{
					intValue += ch - 'a' + 10;
				}
				else if (ch >= 'A' && ch <= 'F')
				{
					intValue += ch - 'A' + 10;
				}
				else
				{
					return token = Token.SYNTAX_ERROR;
				}
				return token = Token.QSTR_UTF4;
			case QSTR_UTF4:
				intValue <<= 4;
				if (ch >= '0' && ch <= '9')
				{
					intValue += ch - '0';
				}
				else if (ch >= 'a' && ch <= 'f')
				{
					intValue += ch - 'a' + 10;
				}
				else if (ch >= 'A' && ch <= 'F')
				{
					intValue += ch - 'A' + 10;
				}
				else
				{
					return token = Token.SYNTAX_ERROR;
				}
				((StringBuilder)tokenValue).append((char) intValue);
				return token = Token.QSTR_CHAR;
			case SQSTR_BEGIN:
			case SQSTR_CHAR:
				switch (ch)
				{
					// A single-quoted string closes only on ' and is reported as the same QSTR
					// token as a double-quoted one.
					case '\'':
						tokenValue = ((StringBuilder)tokenValue).toString();
						token = Token.START;
						return Token.QSTR;
					case '\\':
						return token = Token.SQSTR_ESCAPE;
					default:
						if (ch >= ' ')
						{
							((StringBuilder)tokenValue).append(ch);
							return token = Token.SQSTR_CHAR;
						}
						return token = Token.SYNTAX_ERROR;
				}
			case SQSTR_ESCAPE:
				switch (ch)
				{
					case 'b':
						((StringBuilder)tokenValue).append((char) 8);
						return token = Token.SQSTR_CHAR;
					case 'f':
						((StringBuilder)tokenValue).append((char) 12);
						return token = Token.SQSTR_CHAR;
					case 'n':
						((StringBuilder)tokenValue).append((char) 10);
						return token = Token.SQSTR_CHAR;
					case 'r':
						((StringBuilder)tokenValue).append((char) 13);
						return token = Token.SQSTR_CHAR;
					case 't':
						((StringBuilder)tokenValue).append((char) 9);
						return token = Token.SQSTR_CHAR;
					case 'u':
						intValue = 0;
						return token = Token.SQSTR_UTF1;
					case '"':
					case '\'':
					case ' ':
					case '/':
					case '\\':
						((StringBuilder)tokenValue).append(ch);
						return token = Token.SQSTR_CHAR;
					default:
						return token = Token.SYNTAX_ERROR;
				}
			case SQSTR_UTF1:
				if (ch >= '0' && ch <= '9')
				{
					intValue = ch - '0';
				}
				else if (ch >= 'a' && ch <= 'f')
				{
					intValue = ch - 'a' + 10;
				}
				else if (ch >= 'A' && ch <= 'F')
				{
					intValue = ch - 'A' + 10;
				}
				else
				{
					return token = Token.SYNTAX_ERROR;
				}
				return token = Token.SQSTR_UTF2;
			case SQSTR_UTF2:
				intValue <<= 4;
				if (ch >= '0' && ch <= '9')
				{
					intValue += ch - '0';
				}
				else if (ch >= 'a' && ch <= 'f')
				{
					intValue += ch - 'a' + 10;
				}
				else if (ch >= 'A' && ch <= 'F')
				{
					intValue += ch - 'A' + 10;
				}
				else
				{
					return token = Token.SYNTAX_ERROR;
				}
				return token = Token.SQSTR_UTF3;
			case SQSTR_UTF3:
				intValue <<= 4;
				if (ch >= '0' && ch <= '9')
				{
					intValue += ch - '0';
				}
				else if (ch >= 'a' && ch <= 'f')
				{
					intValue += ch - 'a' + 10;
				}
				else if (ch >= 'A' && ch <= 'F')
				{
					intValue += ch - 'A' + 10;
				}
				else
				{
					return token = Token.SYNTAX_ERROR;
				}
				return token = Token.SQSTR_UTF4;
			case SQSTR_UTF4:
				intValue <<= 4;
				if (ch >= '0' && ch <= '9')
				{
					intValue += ch - '0';
				}
				else if (ch >= 'a' && ch <= 'f')
				{
					intValue += ch - 'a' + 10;
				}
				else if (ch >= 'A' && ch <= 'F')
				{
					intValue += ch - 'A' + 10;
				}
				else
				{
					return token = Token.SYNTAX_ERROR;
				}
				((StringBuilder)tokenValue).append((char) intValue);
				return token = Token.SQSTR_CHAR;

			case ID_CHAR:
				if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (ch == '_'))
				{
					((StringBuilder)tokenValue).append(ch);
					return token = Token.ID_CHAR;
				}
				// set push back, any other char of interest
				pushBack = ch;
				tokenValue = ((StringBuilder)tokenValue).toString();
				token = Token.START;
				return Token.ID;

			case NUM_DIGIT:
				switch (ch)
				{
					// A number is emitted only when a following whitespace or delimiter arrives;
					// "-" or "+" alone ends as 0.
					case ' ':
					case '\r':
					case '\n':
					case '\t':
						token = Token.START;
						if (negative)
						{
							longValue = -longValue;
						}
						// Values that fit in an int are returned as Integer, others as Long;
						// 3000000000 becomes a Long.
						if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE)
						{
							tokenValue = (Integer) ((int) longValue);
							return Token.INTEGER;
						}
						else
						{
							tokenValue = (Long) longValue;
							return Token.LONG;
						}
					case ',':
					case ':':
					case ';':
					case '[':
					case ']':
					case '{':
					case '}':
						// A delimiter both ends the number and is a token itself, so it is pushed
						// back for processNext(); whitespace is simply consumed.
						pushBack = ch;
						token = Token.START;
						if (negative)
						{
							longValue = -longValue;
						}
						if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE)
						{
							tokenValue = (Integer) ((int) longValue);
							return Token.INTEGER;
						}
						else
						{
							tokenValue = (Long) longValue;
							return Token.LONG;
						}
					case '.':
						intValue = 0;
						return token = Token.NUM_DEC;
					case 'e':
					case 'E':
						// Without a decimal point there is no digit shift, so "2e3" is 2 * 10^3.
						intValue = 0;
						// The mantissa sign is applied here because negative is reused below for
						// the exponent sign; "-2e3" gives longValue -2 before the exponent is
						// read.
						if (negative)
						{
							longValue = -longValue;
						}
						negative = false;
						expValue = 0;
						return token = Token.NUM_POW;
					default:
						if (ch >= '0' && ch <= '9')
						{
							longValue = longValue * 10 + ((long) (ch - '0'));
							// token already holds NUM_DIGIT here, so it is not reassigned.
							return Token.NUM_DIGIT;
						}
						else
						{
							return token = Token.SYNTAX_ERROR;
						}
				}
			case NUM_DEC:
				switch (ch)
				{
					case ' ':
					case '\r':
					case '\n':
					case '\t':
						token = Token.START;
						if (negative)
						{
							longValue = -longValue;
						}
						// intValue holds minus the number of digits read after the point, so
						// "12.34" gives longValue 1234 and intValue -2, yielding 1234 * 10^-2 =
						// 12.34.
						tokenValue = (Double) (((double) longValue) * Math.pow(10, intValue));
						return Token.DOUBLE;
					case ',':
					case ':':
					case ';':
					case '[':
					case ']':
					case '{':
					case '}':
						pushBack = ch;
						token = Token.START;
						if (negative)
						{
							longValue = -longValue;
						}
						tokenValue = (Double) (((double) longValue) * Math.pow(10, intValue));
						return Token.DOUBLE;
					case 'e':
					case 'E':
						if (negative)
						{
							longValue = -longValue;
						}
						negative = false;
						expValue = 0;
						return token = Token.NUM_POW;
					default:
						if (ch >= '0' && ch <= '9')
						{
							longValue = longValue * 10 + ((long) (ch - '0'));
							intValue--;
							return Token.NUM_DEC;
						}
						else
						{
							return token = Token.SYNTAX_ERROR;
						}
				}
			case NUM_POW:
				switch (ch)
				{
					case '-':
						negative = true;
						return token = Token.NUM_EXP;
					case '+':
						negative = false;
						return token = Token.NUM_EXP;
					default:
						if (ch >= '0' && ch <= '9')
						{
							expValue = ch - '0';
							return token = Token.NUM_EXP;
						}
						return token = Token.SYNTAX_ERROR;
				}
			case NUM_EXP:
				switch (ch)
				{
					case ' ':
					case '\r':
					case '\n':
					case '\t':
						token = Token.START;
						if (negative)
						{
							expValue = -expValue;
						}
						intValue += expValue;
						// The exponent is added to the decimal shift, so "1.5e-3" gives longValue
						// 15, intValue -1, expValue -3, and 15 * 10^-4 = 0.0015.
						tokenValue = (Double) (((double) longValue) * Math.pow(10, intValue));
						return Token.DOUBLE;
					case ',':
					case ':':
					case ';':
					case '[':
					case ']':
					case '{':
					case '}':
						pushBack = ch;
						token = Token.START;
						if (negative)
						{
							expValue = -expValue;
						}
						intValue += expValue;
						tokenValue = (Double) (((double) longValue) * Math.pow(10, intValue));
						return Token.DOUBLE;
					default:
						if (ch >= '0' && ch <= '9')
						{
							expValue = expValue * 10 + (ch - '0');
							return Token.NUM_EXP;
						}
						else
						{
							return token = Token.SYNTAX_ERROR;
						}
				}
				
			// SYNTAX_ERROR is sticky: every further character returns it until reset() is called.
			case SYNTAX_ERROR:
				return Token.SYNTAX_ERROR;
				
			default:
				throw new Error("Unhandled Token=" + token.name());
		}
	}
	
	/**
	 * Holds the value of the last terminal token: a String for punctuation, IDs and strings,
	 * Integer, Long or Double for numbers.
	 */
	public Object tokenValue()
	{
		return tokenValue;
	}
}
