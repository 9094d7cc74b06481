/*
 * Holds a DOM text node's characters in a private char array and keeps an index of break offsets
 * beside them. The index is rebuilt whenever the characters change: from newlines alone in
 * line-based mode, otherwise from spaces and newlines, or from a BreakIterator under the zh_ZN
 * default locale. The CharacterData edit methods that change text all pass through setData, which
 * recomputes the breaks and increments doc.changeCount. Script access goes through memberId, which
 * turns a member name into a flagged id that getDynamicValue, setDynamicValue and
 * execDynamicMethod dispatch on.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.text.BreakIterator;
import java.util.Locale;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DTextNode extends DNode implements Text, CharacterData
{
	/**
	 * Fixed at construction; it picks the break routine, and normalize merges only neighbours
	 * whose value matches.
	 */
	private boolean lineBased = false;
	char[] chars;
	/**
	 * A negative entry -p marks a break after a newline, where p is the offset just past that
	 * newline; a positive entry is the offset of the first character after a run of spaces.
	 */
	int [] breaks;
	int breakCount;

	DTextNode(DDocument doc, char[] str, int index, int count, boolean lineBased)
	{
		// 92 is the internal type of text nodes
		super(doc, 92);

		this.lineBased = lineBased;

		// The slice is copied into a fresh array, so later changes to str do not reach this node;
		// cloneNode depends on this to give the clone its own characters.
		chars = new char[count];
		System.arraycopy(str,index,chars,0,count);

		if (this.lineBased)
			computeLineBreaks();
		else
			computeWordBreaks();
	}

	DTextNode(DDocument doc, String str, boolean lineBased)
	{
		super(doc, 92);

		this.lineBased = lineBased;

		chars = str.toCharArray();

		if (this.lineBased)
			computeLineBreaks();
		else
			computeWordBreaks();
	}

	public Object javaReflectionTarget()
	{
		return null;
	}

	private void init()
	{
		if (lineBased)
			computeLineBreaks();
		else
			computeWordBreaks();
	}

	/**
	 * A counting pass sizes the array and a second pass fills it. Example: "ab\ncd\n" has newlines
	 * at 2 and 5, which gives breaks {-3, -6}.
	 */
	private void computeLineBreaks()
	{
		int i,j;

		breakCount = 0;
		for (i=0;i<chars.length;i++)
			if (chars[i] == '\n')
				breakCount++;

		breaks = new int[breakCount];
		j = 0;
		for (i=0;i<chars.length;i++)
			if (chars[i] == '\n')
				breaks[j++] = -i-1;
	}
	/**
	* Compute the word breaks in this text node
	*/
	private void computeWordBreaks()
	{
		int i,j,k;
		Locale loc;
		BreakIterator bi;

		breakCount = 0;
		loc = Locale.getDefault();
		bi = BreakIterator.getWordInstance(loc);
		 // The iterator counts boundaries only when the default locale's string is exactly
		 // "zh_ZN"; every other locale counts each space and newline.
		 if (loc.toString().equals("zh_ZN")) {
			 bi.setText(new String(chars));
			 i=bi.first();
			 while ((j=bi.next())!=BreakIterator.DONE) {
				 breakCount++;
			 }
		     // a word break is detected for the last character
			 // which shall not be regarded as a word. So always
			 // decrement the word counter by one.
			 if (breakCount>0) breakCount--;
		 }
		 else
			 for (i=0;i<chars.length;i++)
				if (chars[i] == ' ' || chars[i] == '\n')
					breakCount++;

		breaks = new int[breakCount];
		i = 0;
		j = 0;
		bi.setText(new String(chars));
		// Trace of "a b\nc" on the space path: the scan stops at the space (1) and skips to 2,
		// storing 2; it stops at the newline (3) and steps to 4, storing -4; it reaches the end at
		// 5 and stops, so breaks holds {2, -4}.
		while (i < chars.length) {
			if (loc.toString().equals("zh_ZN")) {
				// On the iterator path each boundary becomes i, and the code below classifies it
				// in the same way; DONE ends the method without reaching the break below.
				if ((k=bi.next())==BreakIterator.DONE) return;
				i=k;

			}
			else {
				while (i<chars.length && chars[i] != ' ' && chars[i] != '\n') i++;
			}
			if (i < chars.length)
			{
				if (chars[i] == '\n')
				{
					i++;
					breaks[j++] = -i;
				}
				else
				{
					while (i < chars.length && chars[i] == ' ')
						i++;
					breaks[j++] = i;
				}
			}
			else break;
		}
	}

	boolean isSingleSpace()
	{
		if (chars.length == 1 && chars[0] == ' ')
			return(true);
		else
			return(false);
	}

	public short getNodeType()
	{
		return(Node.TEXT_NODE);
	}
	public String getNodeName()
	{
		return("#text");
	}
	public String getNodeValue()
	{
		return(new String(chars));
	}
	/**
	 * Text nodes have no children, so each of these child operations returns null and changes
	 * nothing.
	 */
	protected DNode appendDChild(DNode node)
	{
		return(null);
	}
	protected DNode removeDChild(DNode node)
	{
		return(null);
	}
	protected DNode getFirstDChild()
	{
		return(null);
	}
	protected DNode getLastDChild()
	{
		return(null);
	}
	public String getData()
	{
		return(new String(chars));
	}
	public void setData(String str)
	{
		// The array is replaced outright, so breaks is stale until the recomputation below has
		// run.
		chars = str.toCharArray();
		if (lineBased)
			computeLineBreaks();
		else
			computeWordBreaks();
		// appendData and insertData also go through setData, so every edit recomputes breaks and
		// bumps the document's changeCount.
		doc.changeCount++;
	}
	public int getLength()
	{
		return(chars.length);
	}
	public String substringData(int offset, int count)
	{
		// Offsets outside the data make the String constructor throw IndexOutOfBoundsException.
		return(new String(chars,offset,count));
	}
	public void appendData(String str)
	{
		setData(getData()+str);
	}
	public void insertData(int offset, String str)
	{
		String temp;

		temp = getData();
		// Example: "abc" with offset 1 and "X" gives "aXbc"; an offset below 0 or above the length
		// makes substring throw.
		setData(temp.substring(0,offset) + str + temp.substring(offset));
	}
	public void deleteData(int offset, int count)
	{
	}
	public void replaceData(int offset, int count, String str)
	{
	}
	public Text splitText(int offset)
	{
		return(null);
	}
	public Node cloneNode(boolean deep)
	{
		// The clone gets a new copy of the characters and recomputes its own breaks; deep makes no
		// difference because text nodes have no children.
		return(new DTextNode(doc,chars,0,chars.length,lineBased));
	}
	public void normalize()
	{
		DNode nextsibl;
		StringBuffer temp;

		// This merges the run of following text siblings (nameId 92) that share this node's mode,
		// in order, and calls setData once at the end. Example: siblings "a", "b", "c" become one
		// node "abc". The loop reads next again after each removal, so it needs removeDChild to
		// relink next to the removed node's successor.
		if (next != null && next.nameId == 92)
		{
			nextsibl = next;

			if (lineBased == ((DTextNode)nextsibl).lineBased)
				synchronized (temp=new StringBuffer())
				{
					temp.append(chars);
					do
					{
						temp.append(((DTextNode)nextsibl).chars);
						parent.removeDChild(nextsibl);

						if ((nextsibl=next) != null && nextsibl.nameId == 92)
						{
							if (lineBased != ((DTextNode)nextsibl).lineBased)
								break;
						}
						else
							break;
					}
					while (nextsibl != null);

					setData(temp.toString());
				}
		}
	}
	public String toString()
	{
		return(getData());
	}

	// 0x8000 marks an attribute, 0x4000 a method, 0x2000 a getter and 0x1000 a setter;
	// the low bits select the member
	private static int memberId(String name)
	{
		String cmpName;
		int cmpId = 0;

		// The name's length, and then its first letters, narrow the search to a single candidate.
		// The exact equals check below then rejects any other name with 0. Example: "splitText"
		// has 9 characters and starts with 's','p', so it gives 0x4005.
		switch (name.length())
		{
		case 4:
			cmpName = "data";
			cmpId = 0x8001;
			break;
		case 6:
			cmpName = "length";
			cmpId = 0x8002;
			break;
		case 7:
			switch (name.charAt(0))
			{
			case 's':
				cmpName = "setData";
				cmpId = 0x1001;
				break;
			case 'g':
				cmpName = "getData";
				cmpId = 0x2001;
				break;
			default:
				cmpId = 0;
				cmpName = null;
			}
			break;
		case 9:
			switch (name.charAt(0))
			{
			case 's':
				switch (name.charAt(1))
				{
				case 'e':
					cmpName = "setLength";
					cmpId = 0x1002;
					break;
				case 'p':
					cmpName = "splitText";
					cmpId = 0x4005;
					break;
				default:
					cmpId = 0;
					cmpName = null;
				}
				break;
			case 'g':
				cmpName = "getLength";
				cmpId = 0x2002;
				break;
			default:
				cmpId = 0;
				cmpName = null;
			}
			break;
		case 10:
			switch (name.charAt(0))
			{
			case 'a':
				cmpName = "appendData";
				cmpId = 0x4001;
				break;
			case 'd':
				cmpName = "deleteData";
				cmpId = 0x4002;
				break;
			case 'i':
				cmpName = "insertData";
				cmpId = 0x4003;
				break;
			default:
				cmpName = null;
			}
			break;
		case 11:
			cmpName = "replaceData";
			cmpId = 0x4004;
			break;
		case 13:
			cmpName = "substringData";
			cmpId = 0x4006;
			break;
		default:
			cmpId = 0;
			cmpName = null;
			break;
		}
		if (cmpName != null && cmpName.equals(name))
			return(cmpId);
		else
		{
			return(0);
		}
	}

	public Object getDynamicValue(String name)
	{
		// A name carrying any getter, setter or method flag (0x7000) reads as a method marker. An
		// attribute name reads its value. Example: "length" gives 0x8002, which is id 2, the
		// wrapped length. An unknown name (0) goes to the superclass.
		int cmp = memberId(name);
		if ((cmp & 0x7000) != 0)
			return(DynamicObject.METHOD_MARK);
		else
			if ((cmp & 0x8000) != 0)
				return(getDynamicValue(cmp & ~0x8000));
			else
				return(super.getDynamicValue(name));
	}

	public int setDynamicValue(String name, Object value, DynEnv env)
	{
		// Method names return 2. Assigning "data" converts the value with env.toStr and stores it
		// through setData. Assigning "length" returns 1 but changes nothing. Unknown names go to
		// the superclass.
		int cmp = memberId(name);
		if ((cmp & 0x7000) != 0)
			return(2);
		else
			if ((cmp & 0x8000) != 0)
			{
				cmp &= ~0x8000;
				if (cmp == 1)
				{
					setData(env.toStr(value));
					return(1);
				}
				else if (cmp == 2)
					return(1);
				else
					return(2);
			}
			else
				return(super.setDynamicValue(name, value, env));
	}

	/**
	 * Shared by attribute reads and by the getter methods getData and getLength, which use the
	 * same low ids.
	 */
	private Object getDynamicValue(int id)
	{
		switch (id)
		{
		case 1:
			return(getData());
		case 2:
			return(DynEnv.wrapInt(getLength()));
		default:
			return(null);
		}
	}
	/**
	 * Used by the setter methods: setData (id 1) stores text, and setLength (id 2) is accepted
	 * without effect.
	 */
	private int setDynamicValue(int id, Object value, DynEnv env)
	{
		if (id == 1)
		{
			setData(env.toStr(value));
			return(1);
		}
		else if (id == 2)
			return(1);
		else
			return(2);
	}
	/**
	 * The id is the low bits of a 0x4000 code, and the arguments are read by position, so a call
	 * with too few arguments throws ArrayIndexOutOfBoundsException. Example: insertData(1, "X") is
	 * id 3. Calls that return no value give VOID_MARK.
	 */
	private Object execDynamicMethod(int id, Object[] argv, DynEnv env)
	{
		switch (id)
		{
		case 1:
			appendData(env.toStr(argv[0]));
			break;
		case 2:
			deleteData(env.toInt(argv[0]), env.toInt(argv[1]));
			break;
		case 3:
			insertData(env.toInt(argv[0]), env.toStr(argv[1]));
			break;
		case 4:
			replaceData(env.toInt(argv[0]), env.toInt(argv[1]), env.toStr(argv[2]));
			break;
		case 5:
			return(splitText(env.toInt(argv[0])));
		case 6:
			return(substringData(env.toInt(argv[0]), env.toInt(argv[1])));
		}

		return(DynamicObject.VOID_MARK);
	}

	public Object execDynamicMethod(String name, Object[] values, DynEnv env)
	{
		int cmp = memberId(name);
		// Flags are tested in the order method, getter, setter. Example: "getLength" is 0x2002, so
		// it reads id 2. A setter uses only values[0].
		if ((cmp & 0x4000) != 0)
			return(execDynamicMethod(cmp & ~0x4000, values, env));
		else
			if ((cmp & 0x2000) != 0)
				return(getDynamicValue(cmp & ~0x2000));
			else
				if ((cmp & 0x1000) != 0)
				{
					setDynamicValue(cmp & ~0x1000, values[0], env);
					return(DynamicObject.VOID_MARK);
				}
				else
					return(super.execDynamicMethod(name, values, env));
	}

	public void setTextContent(String text)
	{
		setData(text);
	}

	/** The data of this node and of the text nodes next to it, in document order. */
	public String getWholeText()
	{
		DNode first = this;
		// The walk goes back over adjacent DTextNode siblings and then forward from the first one.
		// Example: siblings "a", this node "b" and "c" give "abc" from any of the three.
		while (first.prev instanceof DTextNode)
			first = first.prev;
		StringBuffer sb = new StringBuffer();
		for (DNode n = first; n instanceof DTextNode; n = n.next)
			sb.append(((DTextNode) n).getData());
		return sb.toString();
	}

	public Text replaceWholeText(String content)
	{
		// This always throws; the whole-text replacement is not offered.
		throw DOM.notSupported("replaceWholeText");
	}

	public boolean isElementContentWhitespace()
	{
		return false;
	}
}
