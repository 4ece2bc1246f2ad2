import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    /**
     * Rows of 16 shorts; offsets 3 to 15 form a 13-entry stack with its top at offset 3, ended by
     * -1.
     */
    public static short[] frameIndexes;
    // Draw order in the low entries, per-slot draw priority from index 65 on
    public static byte[] drawOrder;
    // Parent link of each node, -1 at a root
    public static short[] cosTable;
    // Start offset of each group's range, the next entry ends it
    public static short[] offsets;
    public static int entryCount;
    public static byte[] glyphTableG;
    public static short[] actionThresholds;
    public static byte[] actionAccumulatorStates;
    public static int frameCounter = 0;
    private static char[][] textLines;
    public static int eventMask;
    public static int primaryEventMask;
    public static int secondaryEventMask;
    public static boolean loadingFlag;

    // SlotTable kind of each group, as set up in initTables()
    public static final int GROUP_23_KIND = SlotTable.quadSize;
    public static final int GROUP_42_KIND = SlotTable.baseSize;
    public static final int GROUP_31_KIND = SlotTable.baseSize;
    public static final int GROUP_13_KIND = SlotTable.baseSize;
    public static final int GROUP_4_KIND = SlotTable.halfSize;
    public static final int GROUP_2_KIND = SlotTable.halfSize;
    public static final int GROUP_32_KIND = SlotTable.baseSize;
    public static final int GROUP_1_KIND = SlotTable.halfSize;
    public static final int GROUP_21_KIND = SlotTable.baseSize;
    public static final int GROUP_27_KIND = SlotTable.baseSize;
    public static final int GROUP_41_KIND = SlotTable.baseSize;
    public static final int GROUP_40_KIND = SlotTable.baseSize;
    public static final int GROUP_39_KIND = SlotTable.baseSize;
    public static final int GROUP_15_KIND = SlotTable.baseSize;
    public static final int GROUP_10_KIND = SlotTable.halfSize;
    public static final int GROUP_22_KIND = SlotTable.doubleSize;
    public static final int GROUP_6_KIND = SlotTable.halfSize;
    public static final int GROUP_17_KIND = SlotTable.baseSize;
    public static final int GROUP_19_KIND = SlotTable.baseSize;
    public static final int GROUP_43_KIND = SlotTable.baseSize;
    public static final int GROUP_11_KIND = SlotTable.baseSize;
    public static final int GROUP_0_KIND = SlotTable.baseSize;
    public static final int GROUP_35_KIND = SlotTable.baseSize;
    public static final int GROUP_34_KIND = SlotTable.baseSize;
    public static final int GROUP_3_KIND = SlotTable.fullSize;
    public static final int GROUP_36_KIND = SlotTable.baseSize;
    public static final int GROUP_44_KIND = SlotTable.baseSize;
    public static final int GROUP_37_KIND = SlotTable.baseSize;
    public static final int GROUP_29_KIND = SlotTable.baseSize;
    public static final int GROUP_20_KIND = SlotTable.baseSize;
    public static final int GROUP_14_KIND = SlotTable.baseSize;
    public static final int GROUP_33_KIND = SlotTable.baseSize;
    public static final int GROUP_24_KIND = SlotTable.baseSize;
    public static final int GROUP_26_KIND = SlotTable.baseSize;
    public static final int GROUP_8_KIND = SlotTable.halfSize;
    public static final int GROUP_7_KIND = SlotTable.halfSize;
    public static final int GROUP_30_KIND = SlotTable.baseSize;
    public static final int GROUP_28_KIND = SlotTable.baseSize;
    public static final int GROUP_5_KIND = SlotTable.quadSize;
    public static final int GROUP_9_KIND = SlotTable.baseSize;
    public static final int GROUP_25_KIND = SlotTable.baseSize;
    public static final int GROUP_38_KIND = SlotTable.baseSize;

    // ------------------------------------------------------------------
    // World / layout
    // ------------------------------------------------------------------

    private static void updateOrder(int param) {
        try {
            int mode;
            boolean fullUpdate;
            // With currentIndex -1 or a paused mode this is a full update: entity states are locked
            // before sorting and group flags are reset after it.
            if (fullUpdate = (mode = currentIndex) == -1 ? true : isPausedMode(mode)) {
                for (int i = 0; i < SlotTable.getCapacity(); i++) {
                    SlotTable entity = SlotTable.getSlot(i);
                    try {
                        // Each entity is locked in its own try, so one failure does not stop the
                        // rest.
                        entity.renderLayer(param);
                    } catch (Exception ex) {
                    }
                }
            }

            // Store each slot's draw priority (100 when it has none)
            int maxPri = 0;
            for (int slot = 0; slot < frameCounter2; slot++) {
                int key = 65 + slot;
                int si = getSlotId(slot);
                int attribute = -1;
                int pri = 100;
                if (si != -1) {
                    SlotTable entity;
                    attribute = (entity = SlotTable.getSlot(si)).findValue(22);
                }
                if (attribute != -1) {
                    pri = getStateA(attribute);
                }
                if (maxPri < pri) {
                    maxPri = pri;
                }
                // The byte cast keeps only -128..127. The order is written into the front of this
                // same array, so frameCounter2 must stay at most 65; otherwise sorting overwrites
                // the priorities it is still reading.
                drawOrder[key] = (byte) pri;
            }

            // Sort slots by descending priority into the front of the array
            int idx = 0;
            byte nextPri;
            // Each pass copies every slot at level cpri, in slot order, then moves to the highest
            // level below it. -100 ends the loop, so only slots above -100 are placed. For
            // example, priorities 100, 5, 100 for slots 0 to 2 give the order 0, 2, 1.
            for (int cpri = maxPri; cpri > -100; cpri = nextPri) {
                nextPri = -100;
                for (int slot = 0; slot < frameCounter2; slot++) {
                    byte pri;
                    if ((pri = drawOrder[65 + slot]) == cpri) {
                        drawOrder[idx] = (byte) slot;
                        idx++;
                    }
                    if (pri < cpri && nextPri < pri) {
                        nextPri = pri;
                    }
                }
            }

            if (fullUpdate) {
                resetKinds();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws, in sorted order, the entities whose slot priority lies in from..to, both bounds
     * inclusive.
     */
    private static void drawRange(Graphics g, int from, int to) {
        int mode;
        boolean drawSlots;
        // Outside that state no entities are drawn, only the background and layer 0.
        if (drawSlots = (mode = currentIndex) == -1 ? true : isLocked()) {
            // Render in sorted priority order
            for (int i = 0; i < frameCounter2; i++) {
                byte slot = drawOrder[i];
                byte pri;
                int si;
                // Slots with no entity are skipped.
                if ((pri = drawOrder[65 + slot]) >= from && pri <= to && (si = getSlotId(slot)) != -1) {
                    SlotTable.getSlot(si).render(g);
                }
            }
            return;
        }
        drawBackground(g);
        drawLayer(g, 0);
    }

    // A mode set through setCurrentIndex freezes the entities and hides them.
    private static boolean isPausedMode(int mode) {
        return false;
    }

    private static boolean isLocked() {
        return false;
    }

    private static void drawBackground(Graphics g) {
        fillScreen(g, backgroundColor);
    }

    // The map is the only layer.
    private static void drawLayer(Graphics g, int layer) {
        if (layer == 0) {
            drawMap(g);
        }
    }

    // ------------------------------------------------------------------
    // Slot chain management
    // ------------------------------------------------------------------

    private static int getSlotValue(int row) {
        return frameIndexArray()[row * 16 + 2];
    }

    private static void setSlotValue(int row, int value) {
        frameIndexArray()[row * 16 + 2] = (short) value;
    }

    /**
     * Releases and pops once per counted entry, using the count read before the loop, then zeroes
     * the count.
     */
    private static void clearSlot(int row) {
        int count = getSlotValue(row);
        for (int i = count; i > 0; i--) {
            releaseChain(row);
            popSlot(row);
        }
        setSlotValue(row, 0);
    }

    /**
     * Same chain walk as insertSlot, but it overwrites the top entry instead of pushing.
     */
    private static void resolveSlot(int row, int val) {
        int nx = val;
        do {
            val = nx;
        } while ((nx = findReverse(row, val)) != val);
        frameIndexArray()[row * 16 + 3] = (short) nx;
    }

    /**
     * Links every value along the chain from the head; stops when findMapped returns the same
     * value.
     */
    private static void releaseChain(int row) {
        int val = getSlotHead(row);
        while (true) {
            tryMatch(row, val, 94);
            int nx = findMapped(row, val);
            if (nx == val) {
                return;
            }
            val = nx;
        }
    }

    private static void releaseHead(int row) {
        applyEntryLink(row, getSlotHead(row), 93);
    }

    private static int getSlotHead(int row) {
        return frameIndexArray()[row * 16 + 3];
    }

    /**
     * Follows findReverse until a value maps to itself, then pushes that value on top. A full
     * stack loses its bottom entry.
     */
    private static void insertSlot(int row, int val) {
        int nx = val;
        do {
            val = nx;
        } while ((nx = findReverse(row, val)) != val);

        // frameIndexes: 13 shorts per slot starting at offset 3
        int base = row << 4;
        int start = base + 3;
        int end = start + 13 - 1;
        for (int j = end; j > start; j--) {
            frameIndexes[j] = frameIndexes[j - 1];
        }
        frameIndexes[start] = (short) nx;
    }

    /**
     * Removes the top entry and shifts the rest up, stopping at the first -1; an empty stack
     * returns -1. If no -1 is found, the last entry is refilled with -1.
     */
    private static int popSlot(int row) {
        int base = row << 4;
        int start = base + 3;
        if (frameIndexes[start] == -1) {
            return -1;
        }
        short first = frameIndexes[start];
        for (int j = start; j < start + 13 - 1; j++) {
            frameIndexes[j] = frameIndexes[j + 1];
            if (frameIndexes[j] == -1) {
                if (j != start) {
                    return first;
                }
                return -1;
            }
        }
        frameIndexes[start + 13 - 1] = -1;
        return first;
    }

    // ------------------------------------------------------------------
    // Link tracking
    // ------------------------------------------------------------------

    private static void markFlags(int start, int value) {
        // Marks start and every ancestor. A free entry (-1) takes value, an owned entry becomes
        // -3, and a shared one counts down once more per mark (-3 for two, -4 for three). start
        // must be a valid index, because the do-while reads it before any -1 check.
        int si = start;
        do {
            short cur;
            if ((cur = cooldowns[si]) == -1) {
                cooldowns[si] = (short) value;
            } else if (cur >= 0) {
                cooldowns[si] = -3;
            } else {
                cooldowns[si]--;
            }
        } while ((si = nextLink(si)) != -1);
    }

    private static void unmarkFlags(int start) {
        // Walks the same ancestors as markFlags. A single owner goes back to -1, and an entry at
        // -3 is handed to the first entity of that node's key.
        int si = start;
        do {
            short cur;
            if ((cur = cooldowns[si]) >= 0) {
                cooldowns[si] = -1;
            } else if (cur == -3) {
                int key = findSlotByValue(si);
                cooldowns[si] = (short) getSlotId(key);
            }
        } while ((si = nextLink(si)) != -1);
    }

    private static int findNext(int target, int idx) {
        // Scans the indexes after idx up to getFrameCount() - 1; pass -1 to start at entry 0.
        int last = getFrameCount() - 1;
        while (idx < last) {
            idx++;
            if (isLinkedTo(getSlotStart(idx), target)) {
                return idx;
            }
        }
        return -1;
    }

    private static int getLinkCount() {
        return cosTable.length;
    }

    private static int getGroupCount() {
        return applyStep.length;
    }

    private static int getHeadCount() {
        return checkStepLimit.length;
    }

    private static int getTrailCount() {
        return costs.length;
    }

    private static int nodeValue(int arrayId) {
        // angleTable holds the value read alongside each parent link, so arrayId is a link index.
        return angleTable[arrayId];
    }

    private static void loadLinks(DataInputStream stream) {
        loadingFlag = true;
        try {
            // Stream layout, all big-endian shorts: five counts, then (parent, value) link pairs,
            // group entries, head pairs, trail pairs, and extras.
            short linkCount = stream.readShort();
            short groupCount = stream.readShort();
            short headCount = stream.readShort();
            short trailCount = stream.readShort();
            short extraCount = stream.readShort();
            // Each array is replaced only when its section begins, so a stream that ends early
            // leaves the later arrays unchanged. Only IOException is caught, so a negative count
            // or any other exception leaves loadingFlag true.
            cosTable = new short[linkCount];
            angleTable = new short[linkCount];
            for (int i = 0; i < linkCount; i++) {
                cosTable[i] = stream.readShort();
                angleTable[i] = stream.readShort();
            }
            applyStep = new short[groupCount];
            for (int i = 0; i < groupCount; i++) {
                applyStep[i] = stream.readShort();
            }
            checkStepLimit = new short[headCount];
            glyphTableE = new short[headCount];
            for (int i = 0; i < headCount; i++) {
                checkStepLimit[i] = stream.readShort();
                glyphTableE[i] = stream.readShort();
            }
            costs = new short[trailCount];
            flagTable = new short[trailCount];
            for (int i = 0; i < trailCount; i++) {
                costs[i] = stream.readShort();
                flagTable[i] = stream.readShort();
            }
            glyphTableF = new short[extraCount];
            for (int i = 0; i < extraCount; i++) {
                glyphTableF[i] = stream.readShort();
            }
        } catch (IOException ex) {
        }
        loadingFlag = false;
    }

    private static boolean isLinkedTo(int node, int target) {
        // True when target is node itself or one of its ancestors; a target of -1 is reached from
        // any node. Parent links must be acyclic, or this never returns.
        if (node == target) {
            return true;
        }
        short parent;
        for (; (parent = cosTable[node]) != target; node = parent) {
            if (parent == -1) {
                return false;
            }
        }
        return true;
    }

    private static int nextLink(int index) {
        // -1 maps to itself, so callers can loop until -1.
        if (index != -1) {
            index = cosTable[index];
        }
        return index;
    }

    private static boolean hasActiveMode() {
        if (cursorIndex != 0) {
            return true;
        }
        return false;
    }

    private static void setActiveMode(int mode) {
        cursorIndex = mode;
    }

    private static void clearEventMasks() {
        primaryEventMask = 0;
        secondaryEventMask = 0;
    }

    /**
     * Posts one event per set bit of both masks, then one facing event per direction group. Both
     * masks are cleared only when no group was hit by both.
     */
    private static void applyEventMasks(int slot) {
        boolean mirrored = SlotTable.getSlot(slot).mirrored;
        if (primaryEventMask != 0 || secondaryEventMask != 0) {
            // Primary bits 4 to 28 map to events 144 to 168. For example, bit 0x40 (1 << 6) is
            // index 2, so it posts event 146.
            int bit = 16;
            int index = 0;
            while (bit <= 268435456) {
                if ((primaryEventMask & bit) != 0) {
                    refreshEntryAt(slot, 144 + index);
                }
                bit <<= 1;
                index++;
            }
            // Secondary bits 4 to 24 map to events 171 to 191.
            int bit2 = 16;
            int index2 = 0;
            while (bit2 <= 16777216) {
                if ((secondaryEventMask & bit2) != 0) {
                    refreshEntryAt(slot, 171 + index2);
                }
                bit2 <<= 1;
                index2++;
            }
            int firstHandled = 0;
            // Bits 6 and 16 post 142, or 143 when the entity is mirrored. The 0x4020 group below
            // (bits 5 and 14) uses the opposite pairing.
            if ((primaryEventMask & 0x10040) != 0) {
                if (mirrored) {
                    refreshEntryAt(slot, 143);
                } else {
                    refreshEntryAt(slot, 142);
                }
                firstHandled = 1;
            }
            // If the primary mask already posted this facing event, the secondary's is dropped and
            // the method returns here. That return clears only primaryEventMask, leaves
            // secondaryEventMask set, and skips the 0x4020 group below.
            if ((secondaryEventMask & 0x10040) != 0) {
                if (firstHandled != 0) {
                    primaryEventMask = 0;
                    return;
                }
                if (mirrored) {
                    refreshEntryAt(slot, 170);
                } else {
                    refreshEntryAt(slot, 169);
                }
            }
            int secondHandled = 0;
            if ((primaryEventMask & 0x4020) != 0) {
                if (!mirrored) {
                    refreshEntryAt(slot, 143);
                } else {
                    refreshEntryAt(slot, 142);
                }
                secondHandled = 1;
            }
            // Same rule as the first group: a primary hit wins, and the return leaves
            // secondaryEventMask set.
            if ((secondaryEventMask & 0x4020) != 0) {
                if (secondHandled != 0) {
                    primaryEventMask = 0;
                    return;
                }
                if (!mirrored) {
                    refreshEntryAt(slot, 170);
                } else {
                    refreshEntryAt(slot, 169);
                }
            }
        }
        clearEventMasks();
    }

    /**
     * Single-mask variant: bits 4 to 24 map to events 144 to 164, and the facing events follow the
     * same pairing as in applyEventMasks. eventMask is never cleared here.
     */
    private static void applyEventMask(int slot) {
        boolean mirrored = SlotTable.getSlot(slot).mirrored;
        if (eventMask != 0) {
            int bit = 16;
            int index = 0;
            while (bit <= 16777216) {
                if ((eventMask & bit) != 0) {
                    refreshEntryAt(slot, 144 + index);
                }
                bit <<= 1;
                index++;
            }
            if ((eventMask & 0x10040) != 0) {
                if (mirrored) {
                    refreshEntryAt(slot, 143);
                } else {
                    refreshEntryAt(slot, 142);
                }
            }
            if ((eventMask & 0x4020) != 0) {
                if (!mirrored) {
                    refreshEntryAt(slot, 143);
                    return;
                }
                refreshEntryAt(slot, 142);
            }
        }
    }

    private static void initTables() {
        // Groups 0 to 55 are consecutive index ranges. offsets is a running sum: group 0 is [0,
        // 45), group 1 [45, 345), group 2 [345, 351). offsets[56] is the total, 2745, which is
        // copied to entryCount.
        actionThresholds = new short[45];
        actionAccumulators = new short[45];
        actionAccumulatorStates = new byte[45];
        offsets = new short[57];
        // The first length of group g is at g, the second at g + 56.
        glyphTableG = new byte[112];

        offsets[1] = (short) (offsets[0] + 45);
        glyphTableG[0] = 3;
        glyphTableG[56] = 3;
        actionThresholds[0] = (short) GROUP_0_KIND;

        offsets[2] = (short) (offsets[1] + 300);
        glyphTableG[1] = 5;
        glyphTableG[57] = 4;
        actionThresholds[1] = (short) GROUP_1_KIND;

        offsets[3] = (short) (offsets[2] + 6);
        glyphTableG[2] = 6;
        glyphTableG[58] = 6;
        actionThresholds[2] = (short) GROUP_2_KIND;

        offsets[4] = (short) (offsets[3] + 80);
        glyphTableG[3] = 4;
        glyphTableG[59] = 4;
        actionThresholds[3] = (short) GROUP_3_KIND;

        offsets[5] = (short) (offsets[4] + 6);
        glyphTableG[4] = 3;
        glyphTableG[60] = 2;
        actionThresholds[4] = (short) GROUP_4_KIND;

        offsets[6] = (short) (offsets[5] + 30);
        glyphTableG[5] = 3;
        glyphTableG[61] = 3;
        actionThresholds[5] = (short) GROUP_5_KIND;

        offsets[7] = (short) (offsets[6] + 52);
        glyphTableG[6] = 4;
        glyphTableG[62] = 3;
        actionThresholds[6] = (short) GROUP_6_KIND;

        offsets[8] = (short) (offsets[7] + 60);
        glyphTableG[7] = 3;
        glyphTableG[63] = 2;
        actionThresholds[7] = (short) GROUP_7_KIND;

        offsets[9] = (short) (offsets[8] + 128);
        glyphTableG[8] = 4;
        glyphTableG[64] = 4;
        actionThresholds[8] = (short) GROUP_8_KIND;

        offsets[10] = (short) (offsets[9] + 60);
        glyphTableG[9] = 2;
        glyphTableG[65] = 2;
        actionThresholds[9] = (short) GROUP_9_KIND;

        offsets[11] = (short) (offsets[10] + 60);
        glyphTableG[10] = 6;
        glyphTableG[66] = 4;
        actionThresholds[10] = (short) GROUP_10_KIND;

        offsets[12] = (short) (offsets[11] + 2);
        glyphTableG[11] = 2;
        glyphTableG[67] = 2;
        actionThresholds[11] = (short) GROUP_11_KIND;

        offsets[13] = (short) (offsets[12] + 45);
        glyphTableG[12] = 3;
        glyphTableG[68] = 3;
        // Groups 12, 16 and 18 get kind -32768. Only groups 0 to 44 have a kind at all.
        actionThresholds[12] = -32768;

        offsets[14] = (short) (offsets[13] + 20);
        glyphTableG[13] = 2;
        glyphTableG[69] = 2;
        actionThresholds[13] = (short) GROUP_13_KIND;

        offsets[15] = (short) (offsets[14] + 2);
        glyphTableG[14] = 2;
        glyphTableG[70] = 2;
        actionThresholds[14] = (short) GROUP_14_KIND;

        offsets[16] = (short) (offsets[15] + 30);
        glyphTableG[15] = 3;
        glyphTableG[71] = 3;
        actionThresholds[15] = (short) GROUP_15_KIND;

        offsets[17] = (short) (offsets[16] + 320);
        glyphTableG[16] = 4;
        glyphTableG[72] = 4;
        actionThresholds[16] = -32768;

        offsets[18] = (short) (offsets[17] + 4);
        glyphTableG[17] = 4;
        glyphTableG[73] = 4;
        actionThresholds[17] = (short) GROUP_17_KIND;

        offsets[19] = (short) (offsets[18] + 30);
        glyphTableG[18] = 3;
        glyphTableG[74] = 1;
        actionThresholds[18] = -32768;

        offsets[20] = (short) (offsets[19] + 20);
        glyphTableG[19] = 1;
        glyphTableG[75] = 1;
        actionThresholds[19] = (short) GROUP_19_KIND;

        offsets[21] = (short) (offsets[20] + 180);
        glyphTableG[20] = 9;
        glyphTableG[76] = 7;
        actionThresholds[20] = (short) GROUP_20_KIND;

        offsets[22] = (short) (offsets[21] + 180);
        glyphTableG[21] = 9;
        glyphTableG[77] = 7;
        actionThresholds[21] = (short) GROUP_21_KIND;

        offsets[23] = (short) (offsets[22] + 320);
        glyphTableG[22] = 4;
        glyphTableG[78] = 3;
        actionThresholds[22] = (short) GROUP_22_KIND;

        offsets[24] = (short) (offsets[23] + 180);
        glyphTableG[23] = 4;
        glyphTableG[79] = 3;
        actionThresholds[23] = (short) GROUP_23_KIND;

        offsets[25] = (short) (offsets[24] + 30);
        glyphTableG[24] = 3;
        glyphTableG[80] = 2;
        actionThresholds[24] = (short) GROUP_24_KIND;

        offsets[26] = (short) (offsets[25] + 160);
        glyphTableG[25] = 8;
        glyphTableG[81] = 7;
        actionThresholds[25] = (short) GROUP_25_KIND;

        offsets[27] = (short) (offsets[26] + 20);
        glyphTableG[26] = 2;
        glyphTableG[82] = 2;
        actionThresholds[26] = (short) GROUP_26_KIND;

        offsets[28] = (short) (offsets[27] + 16);
        glyphTableG[27] = 4;
        glyphTableG[83] = 2;
        actionThresholds[27] = (short) GROUP_27_KIND;

        offsets[29] = (short) (offsets[28] + 4);
        glyphTableG[28] = 1;
        glyphTableG[84] = 1;
        actionThresholds[28] = (short) GROUP_28_KIND;

        offsets[30] = (short) (offsets[29] + 3);
        glyphTableG[29] = 3;
        glyphTableG[85] = 3;
        actionThresholds[29] = (short) GROUP_29_KIND;

        offsets[31] = (short) (offsets[30] + 3);
        glyphTableG[30] = 3;
        glyphTableG[86] = 3;
        actionThresholds[30] = (short) GROUP_30_KIND;

        offsets[32] = (short) (offsets[31] + 3);
        glyphTableG[31] = 3;
        glyphTableG[87] = 3;
        actionThresholds[31] = (short) GROUP_31_KIND;

        offsets[33] = (short) (offsets[32] + 2);
        glyphTableG[32] = 2;
        glyphTableG[88] = 2;
        actionThresholds[32] = (short) GROUP_32_KIND;

        offsets[34] = (short) (offsets[33] + 2);
        glyphTableG[33] = 2;
        glyphTableG[89] = 2;
        actionThresholds[33] = (short) GROUP_33_KIND;

        offsets[35] = (short) (offsets[34] + 4);
        glyphTableG[34] = 4;
        glyphTableG[90] = 1;
        actionThresholds[34] = (short) GROUP_34_KIND;

        offsets[36] = (short) (offsets[35] + 2);
        glyphTableG[35] = 2;
        glyphTableG[91] = 2;
        actionThresholds[35] = (short) GROUP_35_KIND;

        offsets[37] = (short) (offsets[36] + 4);
        glyphTableG[36] = 4;
        glyphTableG[92] = 4;
        actionThresholds[36] = (short) GROUP_36_KIND;

        offsets[38] = (short) (offsets[37] + 20);
        glyphTableG[37] = 4;
        glyphTableG[93] = 3;
        actionThresholds[37] = (short) GROUP_37_KIND;

        offsets[39] = (short) (offsets[38] + 8);
        glyphTableG[38] = 4;
        glyphTableG[94] = 3;
        actionThresholds[38] = (short) GROUP_38_KIND;

        offsets[40] = (short) (offsets[39] + 30);
        glyphTableG[39] = 3;
        glyphTableG[95] = 2;
        actionThresholds[39] = (short) GROUP_39_KIND;

        offsets[41] = (short) (offsets[40] + 4);
        glyphTableG[40] = 4;
        glyphTableG[96] = 4;
        actionThresholds[40] = (short) GROUP_40_KIND;

        offsets[42] = (short) (offsets[41] + 12);
        glyphTableG[41] = 12;
        glyphTableG[97] = 6;
        actionThresholds[41] = (short) GROUP_41_KIND;

        offsets[43] = (short) (offsets[42] + 6);
        glyphTableG[42] = 3;
        glyphTableG[98] = 3;
        actionThresholds[42] = (short) GROUP_42_KIND;

        offsets[44] = (short) (offsets[43] + 21);
        glyphTableG[43] = 21;
        glyphTableG[99] = 21;
        actionThresholds[43] = (short) GROUP_43_KIND;

        offsets[45] = (short) (offsets[44] + 1);
        glyphTableG[44] = 1;
        glyphTableG[100] = 1;
        actionThresholds[44] = (short) GROUP_44_KIND;

        // Group 45 adds 0, so its range is empty and findFreeIndex(45) always returns -1.
        offsets[46] = (short) (offsets[45] + 0);
        glyphTableG[45] = 3;
        glyphTableG[101] = 2;

        offsets[47] = (short) (offsets[46] + 12);
        glyphTableG[46] = 12;
        glyphTableG[102] = 1;

        offsets[48] = (short) (offsets[47] + 3);
        glyphTableG[47] = 3;
        glyphTableG[103] = 2;

        offsets[49] = (short) (offsets[48] + 3);
        glyphTableG[48] = 3;
        glyphTableG[104] = 1;

        offsets[50] = (short) (offsets[49] + 160);
        glyphTableG[49] = 4;
        glyphTableG[105] = 3;

        offsets[51] = (short) (offsets[50] + 8);
        glyphTableG[50] = 8;
        glyphTableG[106] = 7;

        offsets[52] = (short) (offsets[51] + 5);
        glyphTableG[51] = 5;
        glyphTableG[107] = 5;

        offsets[53] = (short) (offsets[52] + 24);
        glyphTableG[52] = 6;
        glyphTableG[108] = 5;

        offsets[54] = (short) (offsets[53] + 5);
        glyphTableG[53] = 5;
        glyphTableG[109] = 1;

        offsets[55] = (short) (offsets[54] + 4);
        glyphTableG[54] = 4;
        glyphTableG[110] = 3;

        offsets[56] = (short) (offsets[55] + 6);
        glyphTableG[55] = 6;
        glyphTableG[111] = 4;

        entryCount = offsets[56];
    }

    private static int getLength(int categoryId) {
        return glyphTableG[categoryId];
    }

    private static int getSecondLength(int categoryId) {
        // 45 + 11 = 56, the start of the second length table.
        return glyphTableG[categoryId + 45 + 11];
    }

    private static int getCategory(int slot) {
        if (slot < 45) {
            return 0;
        }
        if (slot < 56) {
            return 1;
        }
        if (slot < 93) {
            return 2;
        }
        return 3;
    }

    /**
     * Takes the first free record of key's pool, stepping by the record length so that a field of
     * a live record is never taken for a free gate; -1 when the pool is full.
     */
    public static int createEntry(int key) {
        for (int i = offsets[key]; i < offsets[key + 1]; i += getLength(key)) {
            if (SlotTable.indexMap[i] == -32767) {
                return i;
            }
        }
        return -1;
    }

    public static final int findFreeIndex(int row) {
        // row must be 0 to 55. Returns the first index in the group's range whose indexMap entry
        // is -32767, or -1 if none is.
        short startOfIndex = offsets[row];
        short endOfIndex = offsets[row + 1];
        for (int i = startOfIndex; i < endOfIndex; i++) {
            if (SlotTable.indexMap[i] == -32767) {
                return i;
            }
        }
        return -1;
    }

    private static void resetKinds() {
        // Flag value 3 also zeroes the group's cooldown; every flag is cleared.
        for (int i = 0; i < 45; i++) {
            if (actionAccumulatorStates[i] == 3) {
                actionAccumulators[i] = 0;
            }
            actionAccumulatorStates[i] = 0;
        }
    }
}
