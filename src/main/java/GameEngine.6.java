import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers for strings, resource packs, path stepping, page and layer loading, a command
 * queue for a worker thread and 40 render slots; instances are kept in cellData as per-cell
 * objects.
 */
public final class GameEngine {

    public static boolean isGameOver;
    public static boolean busy;


    public static short[] cellIndexes1;

    public static int[][][]layerData;

    public static int getSlotLimit;

    public static byte[] slotUsed;
    private static boolean cacheValid;

    /**
     * Returns null for ids 0 and 32767 and for any read or decode failure. In compact mode, ids
     * with bit 29 set and 0xFF in bits 16 to 23 come back as their decimal number.
     */
    public static String getString(int id) {
        if (compactMode && (id & 0x20000000) != 0 && (id & 0xFF0000) >> 16 == 0xFF)
            return String.valueOf(id);
        if (id == 0 || id == 32767)
            return null;

        try {
            Object obj = null;

            Integer key = new Integer(id);
            obj = cache.get(key);

            if (obj instanceof String)
                return (String)obj;

            // A cache entry is either a decoded String or raw UTF-8 bytes still to be decoded.
            byte[] data = (byte[])obj;
            if (data == null)
                data = loadData(id);

            String s = new String(data, "UTF-8");
            // While loading, the entry is removed rather than cached, so layer loads leave no
            // strings behind.
            if (loading)
                cache.remove(key);
            else
                cache.put(key, s);

            return s;
        }
        catch (Exception ex) {
            return null;
        }

    }

    /**
     * Picks one of three id kinds by bits 24 to 28: a stored list prefixed by an unsigned-short
     * count, a pack whose entryIds are copied out, or any other id, returned alone. An IO
     * failure on the list also returns the id alone.
     */
    private static int[] getIntArray(int id) {
        if ((id & 0x1F000000) == 83886080) {
            try {
                DataInputStream stream = openStream(id);
                int[] numArray = new int[stream.readUnsignedShort()];
                for (int index = 0; index < numArray.length; ++index)
                    numArray[index] = stream.readInt();
                closeStream();
                return numArray;
            } catch (IOException e) {
            }
        }
        if ((id & 0x1F000000) == 134217728) {
            openPack(id & 0x7fff, true);
            int[] numArray = new int[entryIds.length];
            System.arraycopy(entryIds, 0, numArray, 0, entryIds.length);
            closeStream();
            return numArray;
        }
        return new int[] { id };
    }

    /**
     * Before each read, waits in 100 ms steps while isLoaded is set. eventTimer counts finished
     * reads and can be read elsewhere as progress.
     */
    private static byte[][] loadBlobs(int[] ids) {
        byte[][] buf = new byte[ids.length][];
        eventTimer = 0;
        while (eventTimer < ids.length) {
            while (isLoaded)
                sleep(100L);
            buf[eventTimer] = loadData(ids[eventTimer]);
            ++eventTimer;
        }
        return buf;
    }

    private static void evictString(int id) {
        cache.remove(new Integer(id));
    }


    /**
     * State slots: 0 speed, 1 loop (1 or 0), 2 a flag that advance preserves, 3 direction, 4
     * position, 5 and 6 the current segment's start and end edges in travel order. Slots 7 to 11
     * hold segment count, segment index, position within segment, that segment's length and total
     * length. reader[1] stays null until setupState supplies a trajectory.
     */
    public static int[][] createState()
    {
        int[][] rd=new int[2][];
        rd[0]=new int[]{0,0,0, 0,0,0, 0,0,0, 0,0,0};
        rd[1]=null;
        return rd;
    }


    /**
     * The trajectory must hold at least one segment, since resetEnd reads its first and last
     * entries. Only direction 1 takes the forward branch of resetEnd; direction also scales every
     * step. Example: {10,20,30} gives state[7]=3 and state[11]=60.
     */
    public static int[][] setupState(int[][] reader, int[] trajectory, int speed, int direction, boolean loop)
    {
        int[] state = reader[0];
        reader[1] = trajectory;
        state[7] = trajectory.length;
        state[11] = 0;
        for(int i=0;i<state[7];i++) state[11]+=trajectory[i];
        state[1] = loop?1:0;
        state[0] = speed;
        state[2] = 0;
        return initState(reader, direction);
    }

    private static int[][] initState(int[][] reader, int direction)
    {
        int[] state = reader[0];
        resetEnd(reader,direction);
        state[4] = state[5];
        state[3] = direction;
        updateIndices(reader);
        return reader;
    }

    /**
     * Restarts from the entry edge in the current direction and moves to the entry edge of segment
     * steps, with state[2] cleared during the move and then restored. At speed 1 with {10,20,30},
     * forward steps=1 sums 10 and lands at 10. Backward steps=1 sums the last segment, 30, and
     * lands at 60 - 30 = 30. Other speeds scale the summed offset.
     */
    public static int[][] advance(int[][] reader, int steps)
    {
        int[] state = reader[0];
        int prevDirection = state[3];
        int prevFlag = state[2];
        state[2] = 0;
        initState(reader, prevDirection);
        int offset=0;
        int start = (prevDirection>0)?0:(state[7]-1);
        for(int i=0;i<prevDirection*(steps-start);i++)
            offset+=reader[1][prevDirection*(i-start)];
        moveBy(reader,offset);
        state[2] = prevFlag;
        return reader;
    }

    /**
     * True only for a non-looping path sitting exactly on the far edge of its last segment in
     * travel order; moveBy then ignores further movement. A looping path never reports its end.
     */
    public static boolean isAtEnd(int[][] reader)
    {
        int[] state = reader[0];
        return state[1] == 0 && state[8] == ((state[3] > 0)?(state[7]-1):0) && state[4] == state[6];
    }


    /**
     * Moves by offset times speed in the current direction. Reaching a segment edge counts as
     * crossing it. Past the last segment, a looping path wraps by the total length and a
     * non-looping one clamps. Example with {10,20,30}, speed 1, forward: moveBy 25 crosses the
     * edge at 10 and stops in segment 1 with start 10, end 30, state[9]=15.
     */
    public static void moveBy(int[][] reader, int offset)
    {
        if(isAtEnd(reader))
            return;

        int[] state=reader[0];
        int direction=state[3];
        int actualOffset = offset*(direction*state[0]);
        // Zero offset or zero speed returns before updateIndices, so state[9] and state[10] keep
        // their old values.
        if(actualOffset==0)
            return;
        state[4] += actualOffset;

        while ((direction > 0 && state[4] >= state[6]) || (direction < 0 && state[4] <= state[6])) {
            boolean atEnd = (state[8] == ((direction > 0)?(state[7]-1):0));
            if (atEnd)
            {
                if (state[1] == 1) {
                    // Wrapping keeps the overshoot: with total 60 going forward, position 65
                    // becomes 5, and the loop may then step through further segments.
                    state[4] -= direction * state[11];
                    resetEnd(reader,direction);
                } else {
                    // Clamps to the total going forward or to 0 going backward, which are the
                    // values isAtEnd compares against.
                    state[4] = (direction > 0)?state[11]:0;
                    break;
                }
            }
            else {
                state[8] += direction;
                state[5] = state[6];
                state[6] += direction * reader[1][state[8]];
            }
        }

        updateIndices(reader);
    }

    private static void resetEnd(int[][] reader, int direction) {
        int[] state=reader[0];
        if(direction==1) {
            state[8] = 0;
            state[5] = 0;
            state[6] = reader[1][0];
        } else {
            state[8] = state[7]-1;
            state[5] = state[11];
            state[6] =state[11]- reader[1][state[7]-1];
        }
    }

    private static void updateIndices(int[][] reader) {
        int[] state=reader[0];
        // Backward travel subtracts state[6], the lower edge, so in both directions this is the
        // distance above the segment's lower edge.
        state[9] = (state[3] > 0) ? (state[4] - state[5]) : (state[4] - state[6]);
        state[10] = reader[1][state[8]];
    }

    /**
     * loadedPages is the last table loadResources allocates, so it serves as the done marker. A
     * read failure before that leaves it null, and the next call reads again.
     */
    private static boolean tablesLoaded() {
        if (loadedPages != null)
            return true;
        return false;
    }

    /**
     * Table sizes are fixed by the stream layout: 7 palette tables, 19 level sizes, 481 cell
     * records, 1081 entry records, 67 point records and 4 groups. Empty per-page tables for 21
     * pages follow. Any exception is swallowed.
     */
    private static void loadResources() {
        if (tablesLoaded())
            return;
        try {
            DataInputStream stream = new DataInputStream(openStream(50332284));
            paletteTables = new byte[7][];
            for (int i = 0; i < 7; ++i) {
                paletteTables[i] = new byte[stream.readShort()];
                stream.read(paletteTables[i]);
            }
            levelSizes = new short[19];
            for (int i = 0; i < 19; ++i) {
                levelSizes[i] = stream.readShort();
            }
            cellIndexes = new short[481];
            cellFlags = new byte[481];
            cellData = new GameEngine[481];
            for (int i = 0; i < 481; ++i) {
                cellIndexes[i] = stream.readShort();
                cellFlags[i] = stream.readByte();
            }
            cellIndexes1 = new short[1081];
            entryTypes = new byte[1081];
            byteB = new byte[1081];
            for (int i = 0; i < 1081; ++i) {
                cellIndexes1[i] = stream.readShort();
                entryTypes[i] = stream.readByte();
                byteB[i] = stream.readByte();
            }
            pointKeys = new int[67];
            pointX = new short[67];
            paletteData = new short[67];
            levelData = new byte[67];
            for (int i = 0; i < 67; ++i) {
                pointKeys[i] = stream.readInt();
                pointX[i] = stream.readShort();
                paletteData[i] = stream.readShort();
                levelData[i] = stream.readByte();
            }
            groupSizes = new short[4];
            groupPositions = new short[4][];
            groupOffsets = new short[4][];
            for (short i = 0; i < 4; ++i) {
                short value = stream.readShort();
                groupSizes[i] = value;
                groupPositions[i] = new short[value];
                groupOffsets[i] = new short[value];
                for (int j = 0; j < value; ++j) {
                    groupPositions[i][j] = stream.readShort();
                    groupOffsets[i][j] = stream.readShort();
                }
            }
            loadedPages = new boolean[21];
            pageCounts = new short[21];
            pageSubCounts = new short[21][];
            levelLayers = new short[21][][];
            mapFlags = new int[21][][];
            animCounts = new short[21];
            animFlags = new byte[21][];
            animFrames = new short[21][][];
            animKeys = new int[21][][];
            hitCounts = new short[21];
            hitTypes = new short[21][];
            hitShapes = new short[21][][];
            hitData = new int[21][][];
            layerCounts = new byte[21];
            layerLoaded = new boolean[21][];
            layerData = new int[21][][];
            layerFlags = new byte[21][];
            stream.close();
        }
        catch (Exception ex) {

        }
    }

    /**
     * A layer's cells are chosen by its page group's bit sets, so the group is loaded first.
     */
    private static void loadLayer(int page, int layer) {
        loadPageGroup(page);
        loadLayerCells(page, layer);
    }

    /**
     * When the unloaded layer was the page's last loaded one, the whole page group is released;
     * index serves as a found flag.
     */
    private static void tryUnloadLayer(int page, int layer) {
        if (loadedPages[page] && unloadLayerCells(page, layer)) {
            int index = 0;
            for (int index2 = 0; index2 < layerCounts[page]; ++index2) {
                if (layerLoaded[page][index2]) {
                    index = 1;
                    break;
                }
            }
            if (index == 0) {
                unloadPageGroup(page);
            }
        }
    }

    private static void loadPageGroup(int page) {
        try {
            if (!loadedPages[page]) {
                // The page is marked before its stream is read, so a repeated call never reads it
                // twice.
                loadedPages[page] = true;
                DataInputStream stream = new DataInputStream(openStream(50332285 + page));
                try {
                    short num = stream.readShort();
                    pageCounts[page] = num;
                    pageSubCounts[page] = new short[num];
                    levelLayers[page] = new short[num][];
                    mapFlags[page] = new int[num][];
                    for (int i = 0; i < num; ++i) {
                        int num2 = stream.readUnsignedByte();
                        pageSubCounts[page][i] = (short)num2;
                        levelLayers[page][i] = new short[num2];
                        mapFlags[page][i] = new int[num2];
                        for (int j = 0; j < num2; ++j) {
                            levelLayers[page][i][j] = stream.readShort();
                            // The low half is masked so its sign does not spill into the high
                            // half: shorts 0x0001 and -1 give 0x0001FFFF, not -1.
                            mapFlags[page][i][j] = stream.readShort() << 16 | (0xFFFF & stream.readShort());
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                short num3 = stream.readShort();
                animCounts[page] = num3;
                animFlags[page] = new byte[num3];
                animFrames[page] = new short[num3][];
                animKeys[page] = new int[num3][];
                for (int index3 = 0; index3 < num3; ++index3) {
                    byte b = stream.readByte();
                    animFlags[page][index3] = b;
                    animFrames[page][index3] = new short[b];
                    animKeys[page][index3] = new int[b];
                    for (int byte2 = 0; byte2 < b; ++byte2) {
                        animFrames[page][index3][byte2] = stream.readShort();
                        animKeys[page][index3][byte2] = stream.readShort() << 16 | (0xFFFF & stream.readShort());
                    }
                }
                short num6 = stream.readShort();
                hitCounts[page] = num6;
                hitTypes[page] = new short[num6];
                hitShapes[page] = new short[num6][];
                hitData[page] = new int[num6][];
                for (int index4 = 0; index4 < num6; ++index4) {
                    byte b2 = stream.readByte();
                    hitTypes[page][index4] = (short)b2;
                    hitShapes[page][index4] = new short[b2];
                    hitData[page][index4] = new int[b2];
                    for (int byte3 = 0; byte3 < b2; ++byte3) {
                        hitShapes[page][index4][byte3] = stream.readShort();
                        hitData[page][index4][byte3] = stream.readShort() * 10;
                    }
                }
                byte b3 = stream.readByte();
                layerCounts[page] = b3;
                layerLoaded[page] = new boolean[b3];
                layerData[page] = new int[b3][];
                layerFlags[page] = new byte[b3];
                for (int index5 = 0; index5 < b3; ++index5) {
                    // 34 ints of 32 bits give 1088 bits, enough for one bit for each of the 1081
                    // entries tested with getBit.
                    int[] array = newBitSet(1081);
                    for (int index7 = 0; index7 < 34; ++index7) {
                        array[index7] = stream.readInt();
                    }
                    layerData[page][index5] = array;
                    layerFlags[page][index5] = stream.readByte();
                }
                stream.close();
            }
        }
        catch (Exception ex2) {
        }
    }

    private static void unloadPageGroup(int page) {
        if (loadedPages[page]) {
            loadedPages[page] = false;
            pageSubCounts[page] = null;
            levelLayers[page] = null;
            mapFlags[page] = null;
            animFlags[page] = null;
            animFrames[page] = null;
            animKeys[page] = null;
            hitTypes[page] = null;
            hitShapes[page] = null;
            hitData[page] = null;
            layerLoaded[page] = null;
            layerData[page] = null;
            layerFlags[page] = null;
        }
    }

    /**
     * The first pass ensures each entry in the layer has a cell, loads unlinked types at once and
     * marks which of the 354 shared resources the linked types need. The second pass reads each
     * marked resource once and hands that one buffer to every entry referring to it. loading stays
     * true throughout, so getString drops cache entries instead of keeping strings.
     */
    private static void loadLayerCells(int page, int layer) {
        if (!layerLoaded[page][layer]) {
            layerLoaded[page][layer] = true;
            int[] bits = newBitSet(354);
            loading = true;
            for (int i = 0; i < 1081; ++i) {
                if (getBit(layerData[page][layer], i)) {
                    final short cellIndex = cellIndexes[cellIndexes1[i]];
                    if (cellData[cellIndexes1[i]] == null) {
                        cellData[cellIndexes1[i]] = new GameEngine();
                    }
                    GameEngine event = getCell(i);
                    byte type = entryTypes[i];
                    if (!event.hasFlagBit(type)) {
                        if (event.isImageNull(type)) {
                            if (!getBit(bits, (int)cellIndex)) {
                                setBit(bits, (int)cellIndex, true);
                            }
                        } else {
                            event.loadImage((byte[])null, (int) type);
                        }
                    }
                }
            }
            for (int j = 0; j < 354; ++j) {
                if (getBit(bits, j)) {
                    final byte[] data = loadData(computeEntryKey(j));
                    for (int k = 0; k < 1081; ++k) {
                        if (getBit(layerData[page][layer], k)) {
                            int cellIndex2 = cellIndexes[cellIndexes1[k]];
                            if (j == cellIndex2) {
                                GameEngine event2 = getCell(k);
                                byte type2 = entryTypes[k];
                                // A flag of -1 means no palette table. The swap is repeated with
                                // the same table after loadData, before the buffer reaches the
                                // next entry that shares it.
                                if (cellFlags[cellIndexes1[k]] != -1) {
                                    swapBytes(data, paletteTables[cellFlags[cellIndexes1[k]]]);
                                }
                                event2.loadImage(data, (int) type2);
                                if (cellFlags[cellIndexes1[k]] != -1) {
                                    swapBytes(data, paletteTables[cellFlags[cellIndexes1[k]]]);
                                }
                                // Yields every third matching entry and collects garbage after
                                // each resource so other threads keep running during a long load.
                                if (k % 3 == 0) {
                                    Thread.yield();
                                }
                            }
                        }
                    }
                    Runtime.getRuntime().gc();
                }
            }
            loading = false;
        }
    }

    /**
     * Clears this layer's flag first so it does not count as a user of its own cells. Every
     * non-null cell is checked, not only this layer's. A cell whose bit is set in no other loaded
     * layer is unloaded, and its slot is emptied unless isResident reports it resident. Returns
     * false when the layer was not loaded.
     */
    private static boolean unloadLayerCells(int page, int layer) {
        if (layerLoaded[page][layer]) {
            layerLoaded[page][layer] = false;
            for (int i = 0; i < 1081; ++i) {
                GameEngine headListItem;
                if ((headListItem = getCell(i)) != null) {
                    // set when another loaded layer still uses this cell
                    boolean unload = false;
                    for (int j = 0; j < 21; ++j) {
                        if (unload) {
                            break;
                        }
                        if (loadedPages[j]) {
                            for (int k = 0; k < layerCounts[j]; ++k) {
                                if (layerLoaded[j][k] && getBit(layerData[j][k], i)) {
                                    unload = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!unload) {
                        headListItem.clearFlagAndRelease(entryTypes[i]);
                        if (!headListItem.hasAnyFlag()) {
                            cellData[cellIndexes1[i]] = null;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Finds which levelSizes bucket holds index by subtracting sizes in turn, then adds the bucket
     * shifted to bit 16 to the full index. With sizes starting {100, 200}, index 150 falls in
     * bucket 1 and gives 571081362 + 65536 + 150. index must stay below the sum of all 19 sizes or
     * the walk runs off the table.
     */
    private static int computeEntryKey(int index) {
        int i = 0;
        int off = index;
        while (off >= levelSizes[i]) {
            off -= (int)levelSizes[i];
            ++i;
        }
        return 571081362 + (i << 16) + index;
    }

    /**
     * Indexes below 1081 read a loaded cell, with X and Y exchanged when bit 0x4 of its type is
     * set; higher indexes read the 67 point records at index - 1081. The first value goes in the
     * high 16 bits, the second in the low: 3 and 5 give 0x00030005.
     */
    public static int getPointPair(int index) {
        int i;
        int j;
        if (index < 1081) {
            GameEngine cell = getCell(index);
            if ((entryTypes[index] & 0x4) == 0x0) {
                i = cell.packedWidth();
                j = cell.packedHeight();
            }
            else {
                i = cell.packedHeight();
                j = cell.packedWidth();
            }
        }
        else {
            int index2 = index - 1081;
            i = pointX[index2];
            j = paletteData[index2];
        }
        return (i << 16 | j);
    }

    /**
     * Returns null when the entry's cell is not loaded.
     */
    public static GameEngine getCell(int index) {
        GameEngine cell;
        return cell = cellData[cellIndexes1[index]];
    }

    /**
     * Slot ids run from 1 to 40 and map to entityList[id - 1].
     */
    private static void initSlots() {
        comboCount2 = -1;
        slotUsed = new byte[40];
        entityList = new SpriteRenderer[40];
        for (int i = 0; i < 40; ++i) {
            (entityList[i] = new SpriteRenderer()).filterEnabled=true;

        }
    }

    private static void clearSlotFlags() {
        for (int i = 0; i < 40; ++i) {
            slotUsed[i] = 0;
        }
    }

    /**
     * Returns the first free id, or -1 when all 40 are taken.
     */
    private static int allocAnim() {
        for (int i = 0; i < 40; ++i) {
            if (slotUsed[i] == 0) {
                slotUsed[i] = 1;
                return i + 1;
            }
        }
        return -1;
    }

    private static void freeAnim(int slotId) {
        slotUsed[slotId - 1] = 0;
    }

    private static void setSlotPosition(int slotId, int data, int data2 ) {
        comboCount2 = -1;

        getSlot(slotId).setGroup(data, data2);
    }

    private static void setSlotOffset(int slotId, int value, int value2, boolean show) {
        comboCount2 = -1;
        SpriteRenderer ro;
        (ro = getSlot(slotId)).setFrame(value, value2, show);

    }

    private static int getSlotDepth(int slotId) {
        return getSlot(slotId).frame;
    }

    private static void setSlotLayer(int slotId, int data) {
        SpriteRenderer ro;
        int xx;
        if ((xx = (ro = getSlot(slotId)).transform) != data)
            ro.setFrame(ro.frame, data, ro.isActive());
    }

    private static void setSlotFrame(int slotId, int frameIndex) {
        getSlot(slotId).applyValue(frameIndex);
        comboCount2=-1;
    }


    private static void drawSlot(int slotId, int ix, int iy, Graphics g) {
        SpriteRenderer ro;
        (ro = getSlot(slotId)).setOffset(ix, iy);
        ro.draw(g);
    }


    private static void drawSlotClipped(int slotId, int ix, int iy, int left, int top, int right, int bot, Graphics g) {
        SpriteRenderer ro;
        (ro = getSlot(slotId)).setOffset(ix, iy);
        // Graphics.setClip takes width and height as its last two arguments, so right and bot act
        // as sizes. The clip stays set after drawing.
        g.setClip(left, top, right, bot);
        ro.draw(g);
    }

    private static boolean isSlotVisible(int slotId) {
         return getSlot(slotId).isStateReady();
    }

    /**
     * Each bound getter calls setSlotMode with mode 0 and returns the field it leaves behind.
     */
    private static int getSlotBoundsLeft(int slotId) {
        setSlotMode(slotId, 0);
        return bonusPoints;
    }

    private static int getSlotBoundsTop(int slotId) {
        setSlotMode(slotId, 0);
        return hitCount;
    }

    private static int getSlotBoundsRight(int slotId) {
        setSlotMode(slotId, 0);
        return hitCount2;
    }

    private static int getSlotBoundsBottom(int slotId) {
        setSlotMode(slotId, 0);
        return getSlotLimit;
    }

    /**
     * Each command is a page and layer byte pair, so the 60-byte queue holds 30. Clearing
     * cacheValid makes the next processCommands drop unwanted layers before loading.
     */
    private static void queueCommand(int page, int layer) {
        cacheValid = false;
        int index = activeCount << 1;
        commandQueue[index] = (byte)page;
        commandQueue[index + 1] = (byte)layer;
        ++activeCount;
    }

    private static int getCommandCount() {
        return activeCount;
    }

    /**
     * Starts worker 4 only when commands are waiting and it is not already running.
     */
    private static void flushCommands() {
        if (activeCount > 0 && workerThreads[4] == null) {
            busy = false;
            setSuspended(false);
            startWorker(4, (Object[])null);
        }
    }

    /**
     * Does one step per call. With cacheValid false, it unloads every loaded layer absent from the
     * queue. Unless isGameOver, it then calls unloadMap when the loaded map differs from the
     * pending one and unloadFrames when the loaded tileset does. Otherwise it loads the most recently
     * queued layer and pops it, closing the stream after the last pair at index 0.
     */
    public static void processCommands() {
        if (!cacheValid) {
            boolean[][] array;
            if ((array = layerLoaded) != null) {
                for (int i = 0; i < array.length; ++i) {
                    if (array[i] != null) {
                        for (int j = 0; j < array[i].length; ++j) {
                            boolean b = true;
                            if (array[i][j]) {
                                for (int k = 0; k < activeCount; ++k) {
                                    int index = k << 1;
                                    if (commandQueue[index] == i && commandQueue[index + 1] == j) {
                                        b = false;
                                        break;
                                    }
                                }
                                if (b) {
                                    tryUnloadLayer(i, j);
                                    Runtime.getRuntime().gc();
                                    // tryUnloadLayer may release the whole page, nulling
                                    // layerLoaded[i], so scanning that page must stop here.
                                    if (array[i] == null) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (!isGameOver && loadedMap != pendingMap) {
                unloadMap();
            }
            if (!isGameOver&&loadedTileset != pendingTileset) {
                unloadFrames();
            }
            Runtime.getRuntime().gc();
            cacheValid = true;
        }
        else if (activeCount > 0) {
            // Shift binds looser than minus, so activeCount 3 gives index (3 - 1) << 1 = 4, the
            // last queued pair.
            int index = activeCount - 1 << 1;
            loadLayer((int) commandQueue[index], (int) commandQueue[index + 1]);
            Runtime.getRuntime().gc();
            if (index == 0) {
                closeStream();
            }
            --activeCount;
        }
        setSuspended(false);
        busy = false;
    }


    /**
     * Bounds are recomputed only when the slot or mode changes. comboCount2 holds the slot whose
     * bounds are current, and the slot setters reset it to -1 to force a recompute. A failed
     * hitTest zeroes the four bound fields; on a hit they are left as they are.
     */
    private static void setSlotMode(int slotId, int mode) {
        if (comboCount2 == slotId && mode == currentMode) {
            return;
        }
        currentMode = mode;
        SpriteRenderer ro = getSlot(slotId);
        accumB = 0;
        switch (mode) {
            case 0: {
                accumB = 1;
                break;
            }
        }
        if (ro.hitTest()) {
            comboCount2 = slotId;
        }
        else
        {
            comboCount2 = -1;
            bonusPoints = 0;
            hitCount = 0;
            hitCount2 = 0;
            getSlotLimit = 0;
        }


    }

    private static SpriteRenderer getSlot(int slotId) {
        return entityList[slotId - 1];
    }
}
