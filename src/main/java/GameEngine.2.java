import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    /**
     * Rows of 16 shorts; offsets 3 to 15 form a 13-entry stack with its top at offset 3, ended by
     * -1.
     */
    public static short[] slotToIndex;
    // Draw order in the low entries, per-slot draw priority from index 65 on
    public static byte[] pActionDebtChunk;
    public static int objectCount;
    public static short[] slotLive;
    public static int targetIndex;
    // Parent link of each node, -1 at a root
    public static short[] cosTable;
    public static short[] angleTable;
    public static short[] applyStep;
    public static short[] checkStepLimit;
    public static short[] stepLimitValues;
    public static short[] costs;
    public static short[] costTargets;
    public static short[] trailerTable;
    public static int activeMode;
    // Start offset of each group's range, the next entry ends it
    public static short[] drawOrder;
    public static int frameCounter2;
    public static byte[] glyphTableG;
    public static short[] colorTable;
    public static short[] slotCooldown;
    public static byte[] objFlags;
    public static int frameCounter = 0;
    public static int runtimeCounter = 0;
    public static int tick;
    public static int audioTicks;
    public static int scrollSpeed = 16;
    public static int camX = 0;
    public static int camY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int gameState;
    public static int[] primaryBuffer = new int[8];
    public static int[] secondaryBuffer = new int[8];
    public static Layer[] layers = new Layer[3];
    private static char[][] textLines;
    public static boolean pausedState = true;
    public static boolean continueAvailable;
    public static String captionText;
    public static String promptText;
    public static String statusText;
    public static String headerText;
    public static String footerText;
    public static String hintText;
    public static int eventMask;
    public static int primaryEventMask;
    public static int secondaryEventMask;
    public static boolean loadingFlag;
    public static int selectedIndex;

    // Entity kind of each group, as set up in initTables()
    public static final int GROUP_23_KIND = Entity.KIND_SPECIAL;
    public static final int GROUP_42_KIND = Entity.KIND_COMMON;
    public static final int GROUP_31_KIND = Entity.KIND_COMMON;
    public static final int GROUP_13_KIND = Entity.KIND_COMMON;
    public static final int GROUP_4_KIND = Entity.KIND_SECONDARY;
    public static final int GROUP_2_KIND = Entity.KIND_SECONDARY;
    public static final int GROUP_32_KIND = Entity.KIND_COMMON;
    public static final int GROUP_1_KIND = Entity.KIND_SECONDARY;
    public static final int GROUP_21_KIND = Entity.KIND_COMMON;
    public static final int GROUP_27_KIND = Entity.KIND_COMMON;
    public static final int GROUP_41_KIND = Entity.KIND_COMMON;
    public static final int GROUP_40_KIND = Entity.KIND_COMMON;
    public static final int GROUP_39_KIND = Entity.KIND_COMMON;
    public static final int GROUP_15_KIND = Entity.KIND_COMMON;
    public static final int GROUP_10_KIND = Entity.KIND_SECONDARY;
    public static final int GROUP_22_KIND = Entity.KIND_QUATERNARY;
    public static final int GROUP_6_KIND = Entity.KIND_SECONDARY;
    public static final int GROUP_17_KIND = Entity.KIND_COMMON;
    public static final int GROUP_19_KIND = Entity.KIND_COMMON;
    public static final int GROUP_43_KIND = Entity.KIND_COMMON;
    public static final int GROUP_11_KIND = Entity.KIND_COMMON;
    public static final int GROUP_0_KIND = Entity.KIND_COMMON;
    public static final int GROUP_35_KIND = Entity.KIND_COMMON;
    public static final int GROUP_34_KIND = Entity.KIND_COMMON;
    public static final int GROUP_3_KIND = Entity.KIND_TERTIARY;
    public static final int GROUP_36_KIND = Entity.KIND_COMMON;
    public static final int GROUP_44_KIND = Entity.KIND_COMMON;
    public static final int GROUP_37_KIND = Entity.KIND_COMMON;
    public static final int GROUP_29_KIND = Entity.KIND_COMMON;
    public static final int GROUP_20_KIND = Entity.KIND_COMMON;
    public static final int GROUP_14_KIND = Entity.KIND_COMMON;
    public static final int GROUP_33_KIND = Entity.KIND_COMMON;
    public static final int GROUP_24_KIND = Entity.KIND_COMMON;
    public static final int GROUP_26_KIND = Entity.KIND_COMMON;
    public static final int GROUP_8_KIND = Entity.KIND_SECONDARY;
    public static final int GROUP_7_KIND = Entity.KIND_SECONDARY;
    public static final int GROUP_30_KIND = Entity.KIND_COMMON;
    public static final int GROUP_28_KIND = Entity.KIND_COMMON;
    public static final int GROUP_5_KIND = Entity.KIND_SPECIAL;
    public static final int GROUP_9_KIND = Entity.KIND_COMMON;
    public static final int GROUP_25_KIND = Entity.KIND_COMMON;
    public static final int GROUP_38_KIND = Entity.KIND_COMMON;

    // ------------------------------------------------------------------
    // World / layout
    // ------------------------------------------------------------------

    private static void updateOrder(int param) {
        try {
            int mode;
            boolean fullUpdate;
            // With targetIndex -1 or a paused mode this is a full update: entity states are locked
            // before sorting and group flags are reset after it.
            if (fullUpdate = (mode = targetIndex) == -1 ? true : isPausedMode(mode)) {
                for (int i = 0; i < Entity.MAX_SLOTS; i++) {
                    Entity entity = Entity.getSlot(i);
                    try {
                        // Each entity is locked in its own try, so one failure does not stop the
                        // rest.
                        entity.lockState(param);
                    } catch (Exception ex) {
                    }
                }
            }

            // Store each slot's draw priority (100 when it has none)
            int maxPri = 0;
            for (int slot = 0; slot < objectCount; slot++) {
                int key = 65 + slot;
                int si = findFirstInSlot(slot);
                int attribute = -1;
                int pri = 100;
                if (si != -1) {
                    Entity entity;
                    attribute = (entity = Entity.getSlot(si)).getAttribute(22);
                }
                if (attribute != -1) {
                    pri = lockEnvelope(attribute);
                }
                if (maxPri < pri) {
                    maxPri = pri;
                }
                // The byte cast keeps only -128..127. The order is written into the front of this
                // same array, so objectCount must stay at most 65; otherwise sorting overwrites
                // the priorities it is still reading.
                pActionDebtChunk[key] = (byte) pri;
            }

            // Sort slots by descending priority into the front of the array
            int idx = 0;
            byte nextPri;
            // Each pass copies every slot at level cpri, in slot order, then moves to the highest
            // level below it. -100 ends the loop, so only slots above -100 are placed. For
            // example, priorities 100, 5, 100 for slots 0 to 2 give the order 0, 2, 1.
            for (int cpri = maxPri; cpri > -100; cpri = nextPri) {
                nextPri = -100;
                for (int slot = 0; slot < objectCount; slot++) {
                    byte pri;
                    if ((pri = pActionDebtChunk[65 + slot]) == cpri) {
                        pActionDebtChunk[idx] = (byte) slot;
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
        if (drawSlots = (mode = targetIndex) == -1 ? true : isLocked()) {
            // Render in sorted priority order
            for (int i = 0; i < objectCount; i++) {
                byte slot = pActionDebtChunk[i];
                byte pri;
                int si;
                // Slots with no entity are skipped.
                if ((pri = pActionDebtChunk[65 + slot]) >= from && pri <= to && (si = findFirstInSlot(slot)) != -1) {
                    Entity.getSlot(si).render(g);
                }
            }
            return;
        }
        drawBackground(g);
        drawLayer(g, 0);
    }

    // ------------------------------------------------------------------
    // Slot chain management
    // ------------------------------------------------------------------

    private static int getSlotValue(int row) {
        return slotData()[row * 16 + 2];
    }

    private static void setSlotValue(int row, int value) {
        slotData()[row * 16 + 2] = (short) value;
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
        } while ((nx = nextInChain(row, val)) != val);
        slotData()[row * 16 + 3] = (short) nx;
    }

    /**
     * Links every value along the chain from the head; stops when walkChain returns the same
     * value.
     */
    private static void releaseChain(int row) {
        int val = getSlotHead(row);
        while (true) {
            linkSlot(row, val, 94);
            int nx = walkChain(row, val);
            if (nx == val) {
                return;
            }
            val = nx;
        }
    }

    private static void releaseHead(int row) {
        unlinkSlot(row, getSlotHead(row), 93);
    }

    private static int getSlotHead(int row) {
        return slotData()[row * 16 + 3];
    }

    /**
     * Follows nextInChain until a value maps to itself, then pushes that value on top. A full
     * stack loses its bottom entry.
     */
    private static void insertSlot(int row, int val) {
        int nx = val;
        do {
            val = nx;
        } while ((nx = nextInChain(row, val)) != val);

        // slotToIndex: 13 shorts per slot starting at offset 3
        int base = row << 4;
        int start = base + 3;
        int end = start + 13 - 1;
        for (int j = end; j > start; j--) {
            slotToIndex[j] = slotToIndex[j - 1];
        }
        slotToIndex[start] = (short) nx;
    }

    /**
     * Removes the top entry and shifts the rest up, stopping at the first -1; an empty stack
     * returns -1. If no -1 is found, the last entry is refilled with -1.
     */
    private static int popSlot(int row) {
        int base = row << 4;
        int start = base + 3;
        if (slotToIndex[start] == -1) {
            return -1;
        }
        short first = slotToIndex[start];
        for (int j = start; j < start + 13 - 1; j++) {
            slotToIndex[j] = slotToIndex[j + 1];
            if (slotToIndex[j] == -1) {
                if (j != start) {
                    return first;
                }
                return -1;
            }
        }
        slotToIndex[start + 13 - 1] = -1;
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
            if ((cur = slotLive[si]) == -1) {
                slotLive[si] = (short) value;
            } else if (cur >= 0) {
                slotLive[si] = -3;
            } else {
                slotLive[si]--;
            }
        } while ((si = nextLink(si)) != -1);
    }

    private static void unmarkFlags(int start) {
        // Walks the same ancestors as markFlags. A single owner goes back to -1, and an entry at
        // -3 is handed to the first entity of that node's key.
        int si = start;
        do {
            short cur;
            if ((cur = slotLive[si]) >= 0) {
                slotLive[si] = -1;
            } else if (cur == -3) {
                int key = keyOf(si);
                slotLive[si] = (short) findFirstInSlot(key);
            }
        } while ((si = nextLink(si)) != -1);
    }

    private static int findNext(int target, int idx) {
        // Scans the indexes after idx up to tableSize() - 1; pass -1 to start at entry 0.
        int last = tableSize() - 1;
        while (idx < last) {
            idx++;
            if (isLinkedTo(entryAt(idx), target)) {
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

    private static int getValue(int arrayId) {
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
            stepLimitValues = new short[headCount];
            for (int i = 0; i < headCount; i++) {
                checkStepLimit[i] = stream.readShort();
                stepLimitValues[i] = stream.readShort();
            }
            costs = new short[trailCount];
            costTargets = new short[trailCount];
            for (int i = 0; i < trailCount; i++) {
                costs[i] = stream.readShort();
                costTargets[i] = stream.readShort();
            }
            trailerTable = new short[extraCount];
            for (int i = 0; i < extraCount; i++) {
                trailerTable[i] = stream.readShort();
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
        if (activeMode != 0) {
            return true;
        }
        return false;
    }

    private static void setActiveMode(int mode) {
        activeMode = mode;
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
        boolean mirrored = Entity.getSlot(slot).mirrored;
        if (primaryEventMask != 0 || secondaryEventMask != 0) {
            // Primary bits 4 to 28 map to events 144 to 168. For example, bit 0x40 (1 << 6) is
            // index 2, so it posts event 146.
            int bit = 16;
            int index = 0;
            while (bit <= 268435456) {
                if ((primaryEventMask & bit) != 0) {
                    Entity.postEvent(slot, 144 + index);
                }
                bit <<= 1;
                index++;
            }
            // Secondary bits 4 to 24 map to events 171 to 191.
            int bit2 = 16;
            int index2 = 0;
            while (bit2 <= 16777216) {
                if ((secondaryEventMask & bit2) != 0) {
                    Entity.postEvent(slot, 171 + index2);
                }
                bit2 <<= 1;
                index2++;
            }
            int firstHandled = 0;
            // Bits 6 and 16 post 142, or 143 when the entity is mirrored. The 0x4020 group below
            // (bits 5 and 14) uses the opposite pairing.
            if ((primaryEventMask & 0x10040) != 0) {
                if (mirrored) {
                    Entity.postEvent(slot, 143);
                } else {
                    Entity.postEvent(slot, 142);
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
                    Entity.postEvent(slot, 170);
                } else {
                    Entity.postEvent(slot, 169);
                }
            }
            int secondHandled = 0;
            if ((primaryEventMask & 0x4020) != 0) {
                if (!mirrored) {
                    Entity.postEvent(slot, 143);
                } else {
                    Entity.postEvent(slot, 142);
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
                    Entity.postEvent(slot, 170);
                } else {
                    Entity.postEvent(slot, 169);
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
        boolean mirrored = Entity.getSlot(slot).mirrored;
        if (eventMask != 0) {
            int bit = 16;
            int index = 0;
            while (bit <= 16777216) {
                if ((eventMask & bit) != 0) {
                    Entity.postEvent(slot, 144 + index);
                }
                bit <<= 1;
                index++;
            }
            if ((eventMask & 0x10040) != 0) {
                if (mirrored) {
                    Entity.postEvent(slot, 143);
                } else {
                    Entity.postEvent(slot, 142);
                }
            }
            if ((eventMask & 0x4020) != 0) {
                if (!mirrored) {
                    Entity.postEvent(slot, 143);
                    return;
                }
                Entity.postEvent(slot, 142);
            }
        }
    }

    private static void initTables() {
        // Groups 0 to 55 are consecutive index ranges. drawOrder is a running sum: group 0 is [0,
        // 45), group 1 [45, 345), group 2 [345, 351). drawOrder[56] is the total, 2745, which is
        // copied to frameCounter2.
        colorTable = new short[45];
        slotCooldown = new short[45];
        objFlags = new byte[45];
        drawOrder = new short[57];
        // The first length of group g is at g, the second at g + 56.
        glyphTableG = new byte[112];

        drawOrder[1] = (short) (drawOrder[0] + 45);
        glyphTableG[0] = 3;
        glyphTableG[56] = 3;
        colorTable[0] = (short) GROUP_0_KIND;

        drawOrder[2] = (short) (drawOrder[1] + 300);
        glyphTableG[1] = 5;
        glyphTableG[57] = 4;
        colorTable[1] = (short) GROUP_1_KIND;

        drawOrder[3] = (short) (drawOrder[2] + 6);
        glyphTableG[2] = 6;
        glyphTableG[58] = 6;
        colorTable[2] = (short) GROUP_2_KIND;

        drawOrder[4] = (short) (drawOrder[3] + 80);
        glyphTableG[3] = 4;
        glyphTableG[59] = 4;
        colorTable[3] = (short) GROUP_3_KIND;

        drawOrder[5] = (short) (drawOrder[4] + 6);
        glyphTableG[4] = 3;
        glyphTableG[60] = 2;
        colorTable[4] = (short) GROUP_4_KIND;

        drawOrder[6] = (short) (drawOrder[5] + 30);
        glyphTableG[5] = 3;
        glyphTableG[61] = 3;
        colorTable[5] = (short) GROUP_5_KIND;

        drawOrder[7] = (short) (drawOrder[6] + 52);
        glyphTableG[6] = 4;
        glyphTableG[62] = 3;
        colorTable[6] = (short) GROUP_6_KIND;

        drawOrder[8] = (short) (drawOrder[7] + 60);
        glyphTableG[7] = 3;
        glyphTableG[63] = 2;
        colorTable[7] = (short) GROUP_7_KIND;

        drawOrder[9] = (short) (drawOrder[8] + 128);
        glyphTableG[8] = 4;
        glyphTableG[64] = 4;
        colorTable[8] = (short) GROUP_8_KIND;

        drawOrder[10] = (short) (drawOrder[9] + 60);
        glyphTableG[9] = 2;
        glyphTableG[65] = 2;
        colorTable[9] = (short) GROUP_9_KIND;

        drawOrder[11] = (short) (drawOrder[10] + 60);
        glyphTableG[10] = 6;
        glyphTableG[66] = 4;
        colorTable[10] = (short) GROUP_10_KIND;

        drawOrder[12] = (short) (drawOrder[11] + 2);
        glyphTableG[11] = 2;
        glyphTableG[67] = 2;
        colorTable[11] = (short) GROUP_11_KIND;

        drawOrder[13] = (short) (drawOrder[12] + 45);
        glyphTableG[12] = 3;
        glyphTableG[68] = 3;
        // Groups 12, 16 and 18 get kind -32768. Only groups 0 to 44 have a kind at all.
        colorTable[12] = -32768;

        drawOrder[14] = (short) (drawOrder[13] + 20);
        glyphTableG[13] = 2;
        glyphTableG[69] = 2;
        colorTable[13] = (short) GROUP_13_KIND;

        drawOrder[15] = (short) (drawOrder[14] + 2);
        glyphTableG[14] = 2;
        glyphTableG[70] = 2;
        colorTable[14] = (short) GROUP_14_KIND;

        drawOrder[16] = (short) (drawOrder[15] + 30);
        glyphTableG[15] = 3;
        glyphTableG[71] = 3;
        colorTable[15] = (short) GROUP_15_KIND;

        drawOrder[17] = (short) (drawOrder[16] + 320);
        glyphTableG[16] = 4;
        glyphTableG[72] = 4;
        colorTable[16] = -32768;

        drawOrder[18] = (short) (drawOrder[17] + 4);
        glyphTableG[17] = 4;
        glyphTableG[73] = 4;
        colorTable[17] = (short) GROUP_17_KIND;

        drawOrder[19] = (short) (drawOrder[18] + 30);
        glyphTableG[18] = 3;
        glyphTableG[74] = 1;
        colorTable[18] = -32768;

        drawOrder[20] = (short) (drawOrder[19] + 20);
        glyphTableG[19] = 1;
        glyphTableG[75] = 1;
        colorTable[19] = (short) GROUP_19_KIND;

        drawOrder[21] = (short) (drawOrder[20] + 180);
        glyphTableG[20] = 9;
        glyphTableG[76] = 7;
        colorTable[20] = (short) GROUP_20_KIND;

        drawOrder[22] = (short) (drawOrder[21] + 180);
        glyphTableG[21] = 9;
        glyphTableG[77] = 7;
        colorTable[21] = (short) GROUP_21_KIND;

        drawOrder[23] = (short) (drawOrder[22] + 320);
        glyphTableG[22] = 4;
        glyphTableG[78] = 3;
        colorTable[22] = (short) GROUP_22_KIND;

        drawOrder[24] = (short) (drawOrder[23] + 180);
        glyphTableG[23] = 4;
        glyphTableG[79] = 3;
        colorTable[23] = (short) GROUP_23_KIND;

        drawOrder[25] = (short) (drawOrder[24] + 30);
        glyphTableG[24] = 3;
        glyphTableG[80] = 2;
        colorTable[24] = (short) GROUP_24_KIND;

        drawOrder[26] = (short) (drawOrder[25] + 160);
        glyphTableG[25] = 8;
        glyphTableG[81] = 7;
        colorTable[25] = (short) GROUP_25_KIND;

        drawOrder[27] = (short) (drawOrder[26] + 20);
        glyphTableG[26] = 2;
        glyphTableG[82] = 2;
        colorTable[26] = (short) GROUP_26_KIND;

        drawOrder[28] = (short) (drawOrder[27] + 16);
        glyphTableG[27] = 4;
        glyphTableG[83] = 2;
        colorTable[27] = (short) GROUP_27_KIND;

        drawOrder[29] = (short) (drawOrder[28] + 4);
        glyphTableG[28] = 1;
        glyphTableG[84] = 1;
        colorTable[28] = (short) GROUP_28_KIND;

        drawOrder[30] = (short) (drawOrder[29] + 3);
        glyphTableG[29] = 3;
        glyphTableG[85] = 3;
        colorTable[29] = (short) GROUP_29_KIND;

        drawOrder[31] = (short) (drawOrder[30] + 3);
        glyphTableG[30] = 3;
        glyphTableG[86] = 3;
        colorTable[30] = (short) GROUP_30_KIND;

        drawOrder[32] = (short) (drawOrder[31] + 3);
        glyphTableG[31] = 3;
        glyphTableG[87] = 3;
        colorTable[31] = (short) GROUP_31_KIND;

        drawOrder[33] = (short) (drawOrder[32] + 2);
        glyphTableG[32] = 2;
        glyphTableG[88] = 2;
        colorTable[32] = (short) GROUP_32_KIND;

        drawOrder[34] = (short) (drawOrder[33] + 2);
        glyphTableG[33] = 2;
        glyphTableG[89] = 2;
        colorTable[33] = (short) GROUP_33_KIND;

        drawOrder[35] = (short) (drawOrder[34] + 4);
        glyphTableG[34] = 4;
        glyphTableG[90] = 1;
        colorTable[34] = (short) GROUP_34_KIND;

        drawOrder[36] = (short) (drawOrder[35] + 2);
        glyphTableG[35] = 2;
        glyphTableG[91] = 2;
        colorTable[35] = (short) GROUP_35_KIND;

        drawOrder[37] = (short) (drawOrder[36] + 4);
        glyphTableG[36] = 4;
        glyphTableG[92] = 4;
        colorTable[36] = (short) GROUP_36_KIND;

        drawOrder[38] = (short) (drawOrder[37] + 20);
        glyphTableG[37] = 4;
        glyphTableG[93] = 3;
        colorTable[37] = (short) GROUP_37_KIND;

        drawOrder[39] = (short) (drawOrder[38] + 8);
        glyphTableG[38] = 4;
        glyphTableG[94] = 3;
        colorTable[38] = (short) GROUP_38_KIND;

        drawOrder[40] = (short) (drawOrder[39] + 30);
        glyphTableG[39] = 3;
        glyphTableG[95] = 2;
        colorTable[39] = (short) GROUP_39_KIND;

        drawOrder[41] = (short) (drawOrder[40] + 4);
        glyphTableG[40] = 4;
        glyphTableG[96] = 4;
        colorTable[40] = (short) GROUP_40_KIND;

        drawOrder[42] = (short) (drawOrder[41] + 12);
        glyphTableG[41] = 12;
        glyphTableG[97] = 6;
        colorTable[41] = (short) GROUP_41_KIND;

        drawOrder[43] = (short) (drawOrder[42] + 6);
        glyphTableG[42] = 3;
        glyphTableG[98] = 3;
        colorTable[42] = (short) GROUP_42_KIND;

        drawOrder[44] = (short) (drawOrder[43] + 21);
        glyphTableG[43] = 21;
        glyphTableG[99] = 21;
        colorTable[43] = (short) GROUP_43_KIND;

        drawOrder[45] = (short) (drawOrder[44] + 1);
        glyphTableG[44] = 1;
        glyphTableG[100] = 1;
        colorTable[44] = (short) GROUP_44_KIND;

        // Group 45 adds 0, so its range is empty and findFreeIndex(45) always returns -1.
        drawOrder[46] = (short) (drawOrder[45] + 0);
        glyphTableG[45] = 3;
        glyphTableG[101] = 2;

        drawOrder[47] = (short) (drawOrder[46] + 12);
        glyphTableG[46] = 12;
        glyphTableG[102] = 1;

        drawOrder[48] = (short) (drawOrder[47] + 3);
        glyphTableG[47] = 3;
        glyphTableG[103] = 2;

        drawOrder[49] = (short) (drawOrder[48] + 3);
        glyphTableG[48] = 3;
        glyphTableG[104] = 1;

        drawOrder[50] = (short) (drawOrder[49] + 160);
        glyphTableG[49] = 4;
        glyphTableG[105] = 3;

        drawOrder[51] = (short) (drawOrder[50] + 8);
        glyphTableG[50] = 8;
        glyphTableG[106] = 7;

        drawOrder[52] = (short) (drawOrder[51] + 5);
        glyphTableG[51] = 5;
        glyphTableG[107] = 5;

        drawOrder[53] = (short) (drawOrder[52] + 24);
        glyphTableG[52] = 6;
        glyphTableG[108] = 5;

        drawOrder[54] = (short) (drawOrder[53] + 5);
        glyphTableG[53] = 5;
        glyphTableG[109] = 1;

        drawOrder[55] = (short) (drawOrder[54] + 4);
        glyphTableG[54] = 4;
        glyphTableG[110] = 3;

        drawOrder[56] = (short) (drawOrder[55] + 6);
        glyphTableG[55] = 6;
        glyphTableG[111] = 4;

        frameCounter2 = drawOrder[56];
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

    public static final int findFreeIndex(int row) {
        // row must be 0 to 55. Returns the first index in the group's range whose indexMap entry
        // is -32767, or -1 if none is.
        short startOfIndex = drawOrder[row];
        short endOfIndex = drawOrder[row + 1];
        for (int i = startOfIndex; i < endOfIndex; i++) {
            if (Entity.indexMap[i] == -32767) {
                return i;
            }
        }
        return -1;
    }

    private static void resetKinds() {
        // Flag value 3 also zeroes the group's cooldown; every flag is cleared.
        for (int i = 0; i < 45; i++) {
            if (objFlags[i] == 3) {
                slotCooldown[i] = 0;
            }
            objFlags[i] = 0;
        }
    }
}
