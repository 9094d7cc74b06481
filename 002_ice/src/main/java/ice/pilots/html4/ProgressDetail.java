package ice.pilots.html4;

/**
 * ProgressDetail holds a slice of a character buffer.
 */
public class ProgressDetail
{ char[] buffer;
	/**
	 * Only characters from offset to offset + length are valid.
	 */
	int offset;
	int length;

	public int getNumCharacters()
	{ return length;
	}

	public void copyCharacters(char[] dest)
	{ System.arraycopy(buffer, offset, dest, 0, length);
	}
}
