/*
 * Stores named slots keyed by objects and indexed slots keyed by an int in one open-addressed
 * table of HashEntry objects. A hash is multiplied by a constant and its top bits pick the home
 * slot, and collisions probe with an odd step taken from lower bits, so every slot of the
 * power-of-two table is reachable. Deletion leaves a REMOVED marker so probe chains through it
 * stay intact; findOrCreateEntry reuses markers and rebuilds the table when live entries plus
 * markers reach three quarters. Lookups read the table without locking, while creation, deletion
 * and clearing are synchronized.
 */
package ice.storm;

/**
 * Hashtable of named and indexed slots.
 */
public class SlotHash {

  /**
   * Returns false here, so every write method below proceeds; when true they skip storing.
   */
  public boolean readOnlySlots() {
    return false;
  }

  public boolean hasNamedSlot(String name) {
    return hasKey(table, name.hashCode(), name);
  }

  public boolean hasIndexedSlot(int index) {
    // Indexed slots use the index itself as hash with a null key, so they match on hash and a null key.
    return hasKey(table, index, null);
  }

  public Object getNamedSlot(String name) {
    return getOrNotFound(name);
  }

  /**
   * Missing keys yield DynamicObject.NOT_FOUND, the value a new HashEntry holds until assigned, so
   * a created but unset entry reads the same as an absent one.
   */
  final Object getOrNotFound(Object name) {
    HashEntry entry = findEntry(table, name.hashCode(), name);
    return entry != null? entry.value : DynamicObject.NOT_FOUND;
  }

  // Like getOrNotFound, but returns null when the key is absent.
  final Object getOrNull(Object name) {
    HashEntry entry = findEntry(table, name.hashCode(), name);
    return entry != null? entry.value : null;
  }

  public Object getIndexedSlot(int index) {
    HashEntry entry = findEntry(table, index, null);
    return entry != null? entry.value : DynamicObject.NOT_FOUND;
  }

  public void setNamedSlot(String name, Object value) {
    put(name, value);
  }

  final void put(Object name, Object value) {
    if (!readOnlySlots()) {
      int hash = name.hashCode();
      // The unlocked lookup runs first; only on a miss does the synchronized findOrCreateEntry
      // search again and create, which also picks up an entry another thread added in between.
      HashEntry entry = findEntry(table, hash, name);
      if (entry == null)
        entry = findOrCreateEntry(hash, name);
      entry.value = value;
    }
  }

  final Object putIfAbsent(Object name, Object value) {
    Object rv;
    if (!readOnlySlots()) {
      HashEntry entry = findOrCreateEntry(name.hashCode(), name);
      // A new entry, or one still holding NOT_FOUND, takes the value; otherwise the stored value
      // is kept and returned.
      if (entry.value == DynamicObject.NOT_FOUND)
        entry.value = value;
      rv = entry.value;
    } else {
      // In read-only mode the given value is returned without being stored.
      rv = value;
    }
    return rv;
  }

  public void setIndexedSlot(int index, Object value) {
    if (!readOnlySlots()) {
      HashEntry entry = findEntry(table, index, null);
      if (entry == null)
        entry = findOrCreateEntry(index, null);
      entry.value = value;
    }
  }

  public void deleteNamedSlot(String name) {
    if (!readOnlySlots()) 
      deleteEntry(name.hashCode(), name);
  }

  public void deleteIndexedSlot(int index) {
    if (!readOnlySlots())
      deleteEntry(index, null);
  }

  public synchronized void unlinkAllSlots() {
    // The next created entry finds a table length of 0 and builds a fresh 8-slot table.
    table = null;
    count = 0;
    used = 0;
  }

  public final Object[] getSlotKeys() {
    return getSlotKeys(0);
  }

  public Object[] getSlotKeys(int extra) {
    Object[] array;
    HashEntry[] tab = table;
    if (tab == null) {
      // With no table the result holds only the requested extra leading slots, all null, or is the
      // shared empty array when extra is 0.
      array = extra != 0? new Object[extra] : DynEnv.EMPTY_OBJECT_ARRAY;
    } else {
      array = collectKeys(tab, tab.length, 0, extra);
    }
    return array;
  }

  private static Object[] collectKeys(
    HashEntry[] tab, int tabLen, int tabIndex, int extra) {
    Object[] array;
    // Recurses once per collected key, carrying in extra the position that key takes; the array is
    // allocated at the end with its final size and filled while returning. Example: extra 1 and
    // two keys gives length 3, keys at 1 and 2, index 0 null. Keys neither null nor String are
    // skipped, and indexed keys become an Integer of their index.
    while (tabIndex != tabLen) {
      HashEntry entry = tab[tabIndex];
      if (entry != null && entry != REMOVED) {
        Object name = entry.key;
        if (name == null || name instanceof String) {
          if (name == null)
            name = new Integer(entry.hash);
          array = collectKeys(tab, tabLen, ++tabIndex, extra + 1);
          array[extra] = name;
          return array;
        }
      }
      ++tabIndex;
    }
    array = extra != 0? new Object[extra] : DynEnv.EMPTY_OBJECT_ARRAY;
    return array;
  }

  private static boolean hasKey(HashEntry[] tab, int hash, Object name) {
    return indexOf(tab, hash, name) >= 0;
  }

  private static HashEntry findEntry(HashEntry[] tab, int hash, Object name) {
    int index = indexOf(tab, hash, name);
    return index >= 0? tab[index] : null;
  }

  private synchronized void deleteEntry(int hash, Object name) {
    HashEntry[] tab = table;
    int index = indexOf(tab, hash, name);
    if (index >= 0) {
      // The slot becomes REMOVED rather than null so probes that passed through it still reach
      // later entries; count drops but used does not, so the marker still counts toward the resize
      // threshold.
      tab[index] = REMOVED;
      --count;
    }
  }

  /**
   * Shared marker compared by identity; the REMOVED checks keep it from ever matching a key.
   */
  private static final HashEntry REMOVED = new HashEntry(0, null);

  // Returns floor(log2(x)) for x>0 or 0 for x=0.
  private static int log2(int x)
  {
    int b;
    b = 0;
    // Example x=8: the upper test fails, 8&0xC adds 2 and shifts x to 2, then 2&2 adds 1, so
    // log2(8)=3.
    if ((x & 0xFFFFFFF0) != 0) { if ((x & 0xFFFF0000) != 0) { b+=16; x>>>=16; }
     if ((x & 0x0000FF00) != 0) { b+= 8; x>>>= 8; }
     if ((x & 0x000000F0) != 0) { b+= 4; x>>>= 4; } }
    if ((x & 0x0000000C) != 0) { b+= 2; x>>>= 2; }
    if ((x & 0x00000002) != 0) { b+= 1; x>>>= 1; }
    return b;
  }

  // Derives an odd probe step from the scrambled hash.
  private static int probeStep(int hash, int hashMask, int log2sz) {
    // For an 8-slot table log2sz is 3 and the shift 26, so the step comes from bits 26 to 28 while
    // the home slot uses bits 29 to 31; above 16 the shift turns negative and low bits are masked
    // instead. The final or-1 makes the step odd, and an odd step over a power-of-two length
    // visits every slot before repeating.
    int sh = 32 - 2*log2sz;
    return sh >= 0? hash >>> sh & hashMask | 1 : hash & hashMask >>> -sh | 1;
  }

  // Finds an entry & returns its index.
  // Returns -1 if not found.
  private static int indexOf(HashEntry[] tab, int hash, Object name) {
    int rv = -1;
    if (tab != null) {
      int tabLen = tab.length;
      int log2sz = log2(tabLen);
      // Multiplying spreads the hash into the high bits, and the top log2sz bits select the home
      // slot.
      int scrambled = hash * 0x9E3779B9;
      int tabIndex = scrambled >>> (32 - log2sz); 
      HashEntry entry = tab[tabIndex];
      if (entry != null) {
        if (entry != REMOVED &&
            entry.hash == hash &&
            (name == null? entry.key == null : name.equals(entry.key)))
          return tabIndex;
        int hashMask = tabLen - 1;
        int step = probeStep(scrambled, hashMask, log2sz);
        do {
          tabIndex = tabIndex + step & hashMask;
          entry = tab[tabIndex];
          // The first null slot ends the search while REMOVED slots are skipped; the resize rule
          // in findOrCreateEntry keeps null slots in the table, so this loop ends.
          if (entry == null)
            break;
          if (entry != REMOVED &&
              entry.hash == hash &&
              (name == null? entry.key == null : name.equals(entry.key)))
            return tabIndex;
        } while (true);
      }
    }
    return rv;
  }

  // Finds the right empty slot to add to.
  private static int findFreeSlot(HashEntry[] tab, int hash, Object name) {
    int tabLen = tab.length;
    int log2sz = log2(tabLen);
    hash *= 0x9E3779B9;
    // Used only on tables filled by rehash, where no key repeats; the first null or REMOVED slot
    // on the probe path is taken.
    int tabIndex = hash >>> (32 - log2sz);
    HashEntry entry = tab[tabIndex];
    if (entry != null && entry != REMOVED) {
      int hashMask = tabLen - 1;
      int step = probeStep(hash, hashMask, log2sz);
      do {
        tabIndex = tabIndex + step & hashMask;
        entry = tab[tabIndex];
      } while (entry != null && entry != REMOVED);
    }
    return tabIndex;
  }

  // Rehashes the entries from oldTab if any into a new table.
  private static HashEntry[] rehash(int proposedSize, HashEntry[] oldTab) {
    // Sizes start at 8 and only double or repeat, so lengths stay the powers of two that log2 and
    // the masks require.
    int tabSize = proposedSize < 8? 8 : proposedSize;
    HashEntry[] newTab = new HashEntry[tabSize];
    if (oldTab != null) {
      int tabLen = oldTab.length;
      // Only live entries are copied and REMOVED markers are dropped, which is how a same-size
      // rebuild reclaims them.
      while (tabLen-- != 0) {
        HashEntry entry = oldTab[tabLen];
        if (entry != null && entry != REMOVED) {
          int tabIndex = findFreeSlot(newTab, entry.hash, entry.key);
          newTab[tabIndex] = entry;
        }
      }
    }
    return newTab;
  }

  private synchronized HashEntry findOrCreateEntry(int hash, Object name) {
    // First search for the existing entry.
    HashEntry entry = null;
    HashEntry[] tab = table;
    // Records the first REMOVED slot on the probe path, or the terminating null if none, so a new
    // entry fills the earliest reusable slot and stays reachable by indexOf.
    int firstFreeSlot = -1;
    int tabLen = tab != null? tab.length : 0;
    if (tabLen != 0) {
      int log2sz = log2(tabLen);
      int scrambled = hash * 0x9E3779B9;
      int tabIndex = scrambled >>> (32 - log2sz);
      firstFreeSlot = tabIndex;
      entry = tab[tabIndex];
      if (entry != null) {
        if (entry != REMOVED) {
          firstFreeSlot = -1;
          if (!(entry.hash == hash &&
              (name == null? entry.key == null : name.equals(entry.key))))
            entry = null;
        } else
          entry = null;
        if (entry == null) {
          int hashMask = tabLen - 1;
          int step = probeStep(scrambled, hashMask, log2sz);
          do {
            tabIndex = tabIndex + step & hashMask;
            HashEntry entry1 = tab[tabIndex];
            if (entry1 == null) {
              if (firstFreeSlot < 0)
                firstFreeSlot = tabIndex;
              break;
            }
            if (entry1 != REMOVED) {
              if (entry1.hash == hash &&
                  (name == null? entry1.key == null : name.equals(entry1.key))) {
                entry = entry1;
                break;
              }
            } else if (firstFreeSlot < 0)
              firstFreeSlot = tabIndex;
          } while (true);
        }
      }
    }
    // Before inserting, markers count toward the load: with 8 slots the rebuild happens once used
    // reaches 6. The size doubles only when live entries alone reach three quarters; otherwise it
    // stays the same and markers are cleared. A null table has length 0 and always takes this
    // path, giving 8 slots.
    if (entry == null) {
      // There was no existing entry, so create a new one.
      // Rehash if necessary.
      if (4*used >= 3*tabLen) {
        // This expands the table, or rebuilds it at the same size to reclaim REMOVED slots.
        tab = rehash(4*count >= 3*tabLen? 2*tabLen : tabLen, tab);
        table = tab;
        used = count;
        // Slot positions differ in the new table, so the free slot is found again.
        firstFreeSlot = findFreeSlot(tab, hash, name);
      }

      entry = new HashEntry(hash, name);
      // Filling a REMOVED slot leaves used unchanged because the marker was already counted.
      if (tab[firstFreeSlot] == null)
        used++;
      tab[firstFreeSlot] = entry;
      count++;
    }
    return entry;
  }

  // Open-addressed table, null until the first entry is created.
  // count is the number of live entries.
  private HashEntry[] table;
  private int count;
  // Number of non-null slots, live entries plus REMOVED markers.
  private int used;
}
