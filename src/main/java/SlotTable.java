/*
 * Keeps a fixed pool of slots whose sorted byte keys all live in two shared 400-entry arrays, keys
 * and values. Each slot owns the cells from rangeStart up to rangeEnd, and later slots' cells lie
 * after earlier ones, with -1 marking unused cells past the last run. Each stored value is an
 * index into recordData, which holds -32767 for a free record, 0 for a running one and 1 for a
 * paused one. Inserting or removing a key shifts the arrays and moves the ranges of every later
 * slot.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotTable {
  public int posX;
  public int posY;
  public boolean active;
  public boolean visible;
  public boolean hidden;
  public boolean mirrored;
  public short typeCode;
  public short rangeStart;
  public short rangeEnd;
  public short slotIndex;
  public static int baseSize = 80;
  public static int halfSize = baseSize >> 1;
  public static int fullSize = baseSize;
  public static int doubleSize = baseSize << 1;
  public static int quadSize = baseSize << 2;
  public static int octupleSize = baseSize << 3;
  public static int capacity;
  public static byte[] keys;
  public static short[] values;
  public static int[] recordData;
  public static int highWater;
  public static SlotTable[] slots;

  /**
   * Creates the pool and the shared arrays, then fills them through reset, so this must run before
   * any slot is claimed. recordData is sized from GameEngine.entryCount as it stands at this call.
   */
  public static void allocate(int count) {
    capacity = count;
    slots = new SlotTable[count];
    keys = new byte[400];
    values = new short[400];
    recordData = new int[GameEngine.entryCount];
    reset();
  }

  /**
   * Frees every record and key and reinitialises each slot, creating any that are missing, so all
   * ranges start empty at 0. values is left as it is, because a -1 key already marks its cell
   * unused.
   */
  public static void reset() {
    int i;
    for(i = 0; i < GameEngine.entryCount; ++i) {
      recordData[i] = -32767;
    }

    for(i = 0; i < 400; ++i) {
      keys[i] = -1;
    }

    for(i = 0; i < capacity; ++i) {
      if (slots[i] == null) {
        slots[i] = new SlotTable();
      }

      slots[i].resetState();
    }

    highWater = 0;
  }

  public static final int[] getRecordData() {
    return recordData;
  }

  private static void setGate(int index, int value) {
    recordData[index] = value;
  }

  public static final int getCapacity() {
    return capacity;
  }

  public static final SlotTable getSlot(int index) {
    return slots[index];
  }

  /**
   * The claimed slot is never mirrored; null comes back when every slot is taken.
   */
  public static final SlotTable acquire(int type, int x, int y) {
    SlotTable slot;
    return (slot = claimSlot(x, y, 0, type)) == null ? null : slot;
  }

  /**
   * Takes the lowest-indexed slot whose typeCode is -1. highWater becomes one past the highest
   * index claimed since reset, and release does not lower it.
   */
  private static SlotTable claimSlot(int x, int y, int mirrorFlag, int type) {
    SlotTable slot;
    for(int index = 0; index < capacity; ++index) {
      slot = slots[index];
      if (slot.typeCode == -1) {
        slot.posX = x;
        slot.posY = y;
        slot.typeCode = (short)type;
        slot.slotIndex = (short)index;
        slot.active = true;
        slot.visible = true;
        if (mirrorFlag == 0) {
          slot.mirrored = false;
        } else {
          slot.mirrored = true;
        }

        if (highWater <= index) {
          highWater = index + 1;
        }

        return slot;
      }
    }

    return null;
  }

  /**
   * Flushing both halves empties the slot's range and reports each removed key. typeCode -1 then
   * makes the slot claimable again.
   */
  public static void release(SlotTable slot) {
    slot.typeCode = -1;
    slot.flushLow();
    slot.flushHigh();
    slot.active = false;
    slot.visible = false;
    slot.mirrored = false;
    slot.hidden = false;
  }

  public SlotTable() {
    this.resetState();
  }

  private final void resetState() {
    this.posX = 0;
    this.posY = 0;
    this.active = false;
    this.visible = false;
    this.mirrored = false;
    this.hidden = false;
    this.typeCode = -1;
    this.rangeStart = 0;
    this.rangeEnd = 0;
    this.slotIndex = -1;
  }

  public final int getValue(int key) {
    return this.findValue(key);
  }

  public final int getOrInsert(int key) {
    return this.insertKey(key);
  }

  public final void remove(int key) {
    this.removeKey(key);
  }

  public final void suspendAction(int key) {
    this.pauseAction(key);
  }

  public final void flushHigh() {
    this.flush(true);
  }

  /**
   * Scans the sorted range and stops at the first larger key, returning the record index or -1.
   * Key 56 is never stored and gives -1.
   */
  public final int findValue(int key) {
    if (key == 56) {
      return -1;
    } else {
      int pos = this.rangeStart;

      for(short end = this.rangeEnd; pos < end; ++pos) {
        byte current = keys[pos];
        if (current == key) {
          return values[pos];
        }

        if (current > key) {
          break;
        }
      }

      return -1;
    }
  }

  /**
   * Keeps the range sorted. Example: slot 0 owns cells 0-1 with keys 3 and 10, and slot 1 owns
   * cell 2 with key 5. Inserting 7 into slot 0 stops at cell 1 and finds the first -1 at cell 3.
   * It shifts 10 and 5 up one cell and writes 7 at cell 1. Slot 0 then owns cells 0-2 and slot 1
   * moves to cell 3.
   */
  public final int insertKey(int key) {
    if (key == 56) {
      return -1;
    } else {
      int pos = this.rangeStart;
      short end = this.rangeEnd;
      int insertAt;

      while(true) {
        byte current = keys[pos];
        // For an existing key, its entry is marked 0 in recordData and its value is returned.
        if (key == current && pos < end) {
          short value;
          setGate((value = values[pos]) + 0, 0);
          return value;
        }

        if (current == -1) {
          insertAt = pos;
          break;
        }

        if (key >= current && end != pos) {
          ++pos;
          continue;
        }

        insertAt = pos;
        // move to the end of the shared arrays and shift everything after the insert point up by one
        do {
          ++pos;
        } while(keys[pos] != -1);

        for(int i = pos; i > insertAt; --i) {
          keys[i] = keys[i - 1];
          values[i] = values[i - 1];
        }

        keys[insertAt] = -1;
        break;
      }

      keys[insertAt] = (byte)key;
      values[insertAt] = (short)GameEngine.findFreeRecord(key);
      if (values[insertAt] == -1) {
        System.out.println("Error");
      }

      // The new cell falls inside this slot's run, so the run grows by one and every later slot's
      // run moves up one cell to follow its shifted keys. The scan for a -1 above needs at least
      // one unused cell left among the 400.
      if (pos >= end) {
        int next = this.slotIndex + 1;
        ++this.rangeEnd;

        for(int i = next; i < capacity; ++i) {
          SlotTable slot = getSlot(i);
          ++slot.rangeEnd;
          ++slot.rangeStart;
        }
      }

      short value;
      setGate((value = values[insertAt]) + 0, 0);
      return value;
    }
  }

  /**
   * Missing keys and key 56 are ignored. A found entry is removed by shifting the used cells after
   * it down one, up to the first -1. Then this slot shrinks and every later slot moves down one
   * cell. Finally the record is freed and GameEngine.runAction receives event 2.
   */
  public final void removeKey(int key) {
    if (key != 56) {
      int pos = this.rangeStart;
      short end = this.rangeEnd;
      int found = -1;

      for(; pos < end; ++pos) {
        byte current;
        if ((current = keys[pos]) == key) {
          found = pos;
          break;
        }

        if (current > key) {
          return;
        }
      }

      if (found == -1) {
        return;
      } else {
        byte removedKey = keys[found];
        short removedValue = values[found];

        for(pos = found; pos < 399; ++pos) {
          byte nextKey = keys[pos + 1];
          if (keys[pos] == -1) {
            break;
          }

          keys[pos] = nextKey;
          values[pos] = values[pos + 1];
        }

        keys[399] = -1;
        int next = this.slotIndex + 1;
        --this.rangeEnd;

        for(int i = next; i < capacity; ++i) {
          SlotTable slot = getSlot(i);
          --slot.rangeEnd;
          --slot.rangeStart;
        }

        setGate(removedValue + 0, -32767);
        GameEngine.runAction(2, this, removedKey, removedValue, 0, 0, null);
      }
    }
  }

  public final void pauseAction(int key) {
    int index;
    if ((index = this.findValue(key)) != -1) {
      // findValue gives the entry index. Pausing sets its recordData value to 1 and resuming sets
      // it to 0.
      setGate(index, 1);
    }
  }

  public final void resumeAction(int key) {
    int index;
    if ((index = this.findValue(key)) != -1) {
      setGate(index, 0);
    }
  }

  public final void flushLow() {
    this.flush(false);
  }

  // Removes all keys >= 45 (high) or < 45 (low) from this slot's range.
  private final void flush(boolean high) {
    int pos = this.rangeStart;
    short end = this.rangeEnd;
    int start = pos;
    int count = 0;

    for(; pos < end; ++pos) {
      byte current = keys[pos];
      // Keys below 45 sit at the start of the sorted run, so the low pass stops at the first key
      // of 45 or more. Keys of 45 and up sit at the end, which is why their first cell is end -
      // count.
      if (high && current >= 45 || !high && current < 45) {
        ++count;
      } else if (current >= 45) {
        break;
      }
    }

    if (high) {
      start = end - count;
    }

    if (count == 0) {
      return;
    } else {
      // park the removed entries at the end of the shared arrays
      int tail = 399;

      for(int i = 0; i < count; ++i) {
        values[tail] = values[start + i];
        keys[tail] = keys[start + i];
        --tail;
      }

      ++tail;

      // close the gap left by the removed entries
      for(int src = start + count; src < tail; ++src) {
        byte current = keys[src];
        if (keys[start] == -1) {
          break;
        }

        keys[start] = current;
        values[start] = values[src];
        ++start;
      }

      // Ranges are adjusted before the removed entries are reported, so actions run for event 2
      // already see the shrunken runs.
      this.rangeEnd -= count;
      int next = this.slotIndex + 1;

      for(int i = next; i < capacity; ++i) {
        SlotTable slot = getSlot(i);
        slot.rangeEnd -= count;
        slot.rangeStart -= count;
      }

      // Parked entries are freed and reported from the lowest tail cell upward, which is the
      // reverse of their former order. Each cell is set back to -1.
      for(int i = 0; i < count; ++i) {
        short value;
        setGate((value = values[tail + i]) + 0, -32767);
        GameEngine.runAction(2, this, keys[tail + i], value, 0, 0, null);
        keys[tail + i] = -1;
      }

    }
  }

  public final void applyActions(int elapsed) {
    this.dispatchActions(elapsed, null, false);
  }

  public final void render(Graphics g) {
    this.dispatchActions(0, g, true);
  }

  public static final void sendEvent(int slotId, int event) {
    int index;
    // Slot ids without an entry are ignored.
    if ((index = GameEngine.findSlotIndex(slotId)) != -1) {
      GameEngine.postEventToRow(index, event);
    }

  }

  /**
   * The update pass needs active and reports keys below 45 with event 0. The draw pass needs
   * visible and reports keys of 45 and up with event 3. A hidden slot skips both.
   */
  private void dispatchActions(int elapsed, Graphics g, boolean drawPass) {
    if (!this.hidden) {
      if (drawPass ? this.visible : this.active) {
        short start = this.rangeStart;
        int step = 1;
        int pos = this.rangeEnd - 1;
        // walk the range backwards, re-reading the bounds each time since events may change them
        if (!drawPass) {
          // Example: a run of cells 4 to 6 is read at 6, 5 and 4 as step grows to 1, 2 and 3. pos
          // is recomputed from the current rangeEnd each time, so a run that changes during an
          // action shifts where the walk reads next.
          for(; pos >= start; start = this.rangeStart, pos = this.rangeEnd - step) {
            byte current;
            if ((current = keys[pos]) == -1) {
              return;
            }

            if (current < 45) {
              GameEngine.runAction(0, this, current, values[pos], elapsed, 0, null);
            }

            ++step;
          }
        } else {
          for(; pos >= start; start = this.rangeStart, pos = this.rangeEnd - step) {
            byte current;
            if ((current = keys[pos]) == -1) {
              return;
            }

            if (current >= 45) {
              GameEngine.runAction(3, this, current, values[pos], 0, 0, g);
            }

            ++step;
          }
        }
      }

    }
  }
}
