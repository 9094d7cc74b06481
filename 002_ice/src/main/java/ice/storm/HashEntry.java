package ice.storm;

/**
 * An entry in a SlotHash table.
 */
class HashEntry {
    /**
     * The hash code of the key, or the index for indexed slots
     */
    final int hash; 

    /**
     * The key; null for indexed slots
     */
    final Object key;

  /**
   * The value; NOT_FOUND until set
   */
  volatile Object value;

	HashEntry(int hash, Object key)
	{
		this.hash = hash;
		this.key = key;
		// Starts as NOT_FOUND so putIfAbsent can spot an entry that was just created.
		this.value = DynamicObject.NOT_FOUND;
	}
}
