import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
	public Image image;
	/** Packed dimensions: bits 0-11 width, bits 12-23 height, bits 24 and up flags. */
	private int packed;

	public static short[]	pairTable;
	public static int		entryRowCount;
	public static short[]	slotLookup;
	public static short[]	nodeOwners;
	public static int		freezeMode;
	public static short[]	nodeValues;
	public static short[]	groupHeadStarts;
	public static short[]	headEventCodes;
	public static short[]	headTrailStarts;
	public static short[]	trailActionTypes;
	public static short[]	trailArgOffsets;
	public static short[]	actionArgs;
	public static int		activeMode;


	public static int		backgroundColor;

	public static GameView		        canvas;
	public static Game_SUPERBAT			game;
	public static int		            idleThreshold		= 0;
	public static int		            activeTasks;
	public static Thread[]		        workerThreads	= new Thread[6];
	public static Object[]		        workerArgs;
	public static boolean	            gamePaused			= true;
	public static Display	            display;
	public static int		            screenHeight;
	public static int		            screenWidth;
	public static boolean	            doubleBuffered;
	public static Image		            backBuffer		= null;
	public static String	            exitUrl			= null;
	private static long		            lastFrameTime;
	private static long		            frameDelta;
	private static boolean		        updatesSuspended;

	public static int	    dialogState	= 0;
	public static Thread	gameThread;
	public static Thread	loopOwner;
	public static String	demoUrl;
	public static String	currentLabel;
	public static String	continueText;
	public static String	continueLabel;
	public static String	helpText;
	public static String	aboutText;
	public static String	restartLabel;
	public static int		barThickness;
	public static int		animPhase;
	public static int		demoTimeLimit;
	public static int		callCount;
	public static boolean	canSelect;
	public static String	upsellEnabled;
	public static String	upsellUrl;
	public static boolean	cheatsEnabled;
	public static boolean	hideSettings	= false;
	public static boolean	ignoreNotify	= true;
	public static int		canvasVariance;
	public static String	appVersion;
	public static boolean	autoMode		= true;

	private static Hashtable			loadedPlayers	= null;
	/**
	 * Seeded from the clock, so sequences differ between runs.
	 */
	public static Random				random			= new Random(System.currentTimeMillis());
	private static int[]				timerRemaining		= new int[5];
	private static int[]				timerPeriods		= new int[5];
	public static int					headerY;
	public static int					leftSoftKeyCode;
	public static int					rightSoftKeyCode;
	public static int					backKeyCode;
	public static boolean				softkeysReversed;
	private static int					leftSoftAction;
	private static int					rightSoftAction;
	private static int					leftSoftPriority;
	public static long					lastKeyTime		= -1;
	public static boolean				inputLocked		= false;
	public static int					tileSize		= 16;
	public static int					hitX;
	public static int					hitY;


	public static boolean	testLocalisation;
	public static boolean	loading;
	public static int					blobsLoaded;
	public static boolean	loadsPaused;
	public static int		currentPack;
	public static int[]		resourceIds;
	public static DataInputStream		currentStream;
	public static Hashtable	cache			= new Hashtable();
	public static short[]	imagePackSizes;
	public static byte[][]	paletteTables;
	public static short[]	cellImageIndexes;
	public static GameEngine[]			cellData;
	public static byte[]	cellPalettes;
	public static byte[]	entryTransforms;
	public static byte[]	byteB;
	public static int[]		pointColors;
	public static short[]	pointWidths;
	public static short[]	pointHeights;
	public static byte[]	pointTags;
	public static short[]	remapSizes;
	public static short[][]	remapSources;
	public static short[][]	remapTargets;
	public static boolean[]	loadedPages;
	public static short[]	frameCounts;
	public static short[][]	framePartCounts;
	public static short[][][]	framePartIds;
	public static int[][][]		framePartOffsets;
	public static short[]	partCounts;
	public static byte[][]	partTileCounts;
	public static short[][][]	partTileIds;
	public static int[][][]		partTileOffsets;
	public static short[]	sequenceCounts;
	public static short[][]	sequenceLengths;
	public static short[][][]	sequenceFrames;
	public static int[][][]		sequenceDurations;
	public static boolean[][]	layerLoaded;
	public static byte[][]		layerRemaps;
	public static int				markerTag;
	public static boolean			markerFound;
	public static int				markerX;
	public static int				markerY;
	public static int				markerWidth;
	public static int				markerSlot;
	public static int				markerMode;
	public static SpriteRenderer[]	slotSprites;
	public static int				commandCount;
	public static byte[]			commandQueue	= new byte[60];

	public static int		requestedState		= 2;
	public static int				currentState		= -1;
	public static int[]				stateStack			= new int[10];
	public static int				stateStackDepth		= 0;
	private static String[]	mainMenu;
	private static String[]	pausedMenu;
	private static String[]	infoMenu;
	private static String[]	resultMenu;

	public static byte				depthSpeed;
	public static int				lineHeight;
	public static int				boxX;
	public static int				boxY;

	// -----------------------------------------------------------------------


	// -----------------------------------------------------------------------
	// Helper methods
	// -----------------------------------------------------------------------
	/** Returns width stored in bits 0-11. */
	private int packedWidth() {
		return packed & 0xFFF;
	}

	/** Returns height stored in bits 12-23. */
	public final int packedHeight() {
		return (packed & 0xFFF000) >>> 12;
	}

	/** Sets width and height into the packed field. */
	private void setPackedSize(int width, int height) {
		// This overwrites the flag bits as well. Both sizes must fit in 12 bits (0-4095). Width
		// 176 and height 208 pack to 176 | (208 << 12) = 852144.
		packed = width | (height << 12);
	}

	/** Sets flag bit (24 + bit). */
	private void setFlagBit(int bit) {
		// bit must be 0-7 so the result lands in bits 24-31. Java masks the shift to 5 bits, so
		// bit 8 would set bit 0, which is part of the width.
		packed |= 1 << (24 + bit);
	}

	/** Clears flag bit (24 + bit). */
	private void clearFlagBit(int bit) {
		packed &= ~(1 << (24 + bit));
	}

	/** Returns true if the bit for index is set. */
	private boolean hasFlagBit(int bit) {
		return (packed & (1 << (24 + bit))) != 0;
	}

	/** Returns true if any flag bit is set. */
	private boolean hasAnyFlag() {
		return (packed & 0xFF000000) != 0;
	}

	/** Source X offset – always 0. */
	private static int originX() {
		return 0;
	}

	/** Source Y offset – always 0. */
	private static int originY() {
		return 0;
	}

	public GameEngine() {
	}

	public GameEngine(byte[] data){
		loadImage(data, 0);
	}

	private GameEngine(GameEngine source, int x, int y, int width, int height){
		// The size must be stored before getRGB, because packedWidth() supplies the scan length.
		// The row stride therefore equals the region width.
		setPackedSize(width, height);
		setFlagBit(0);
		int[] pixels = new int[width * height];
		source.image.getRGB(pixels, 0,
				packedWidth(), x, y, width, height);
		// The copy keeps alpha, and its flag bit 0 counts as its first holder.
		this.image = Image.createRGBImage(pixels, width, height, true);
	}

	private void loadImage(byte[] data, int index) {
		if(image == null){
			image = Image.createImage(data, 0, data.length);
			// The packed size is set only on the first decode, since setPackedSize would clear
			// flag bits set by earlier callers.
			setPackedSize(image.getWidth(), image.getHeight());
		}
		setFlagBit(index);
	}

	private void clearFlagAndRelease(int index){
		clearFlagBit(index);
		// The image reference is dropped only when no user bit remains, so each index acts as one
		// holder of the image.
		if(!hasAnyFlag())
			image = null;
	}

	private boolean isImageNull(int index){
		if(image == null)
			return true;
		else
			return false;
	}

	public final void drawEntity(Graphics graphics, int x, int y){
		// 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
		drawWithTransform(graphics, x, y, 20, 0);
	}

	public final void drawFrame(Graphics graphics, int x, int y, int transform){
		drawWithTransform(graphics, x, y, 20, transform);
	}

	public final void drawAnchored(Graphics graphics, int x, int y, int anchor){
		drawWithTransform(graphics, x, y, anchor, 0);
	}

	/**
	 * Common drawing implementation. If transform is 0, uses drawImage,
	 * otherwise uses drawRegion with the transform value.
	 */
	private void drawWithTransform(Graphics graphics, int x, int y, int anchor, int transform){
		// Transform 0 is Sprite.TRANS_NONE, so a plain drawImage gives the same result. Any other
		// transform draws the whole image through drawRegion.
		if(transform != 0){
			graphics.drawRegion(image,
					originX(), originY(),
					packedWidth(), packedHeight(),
					transform, x, y, anchor);
		} else {
			graphics.drawImage(image, x, y, anchor);
		}
	}

	private static void setFreezeMode(int index){ freezeMode = index; }

	private static short[] getEntryRows(){ return entryRows; }

	private static int getEntryRowCount(){ return entryRowCount; }

	private static void initAndLoadTables(DataInputStream stream, int slotCapacity){
		// Each frame row holds 16 shorts: [0] start value, [1] slot id, [2] a counter zeroed on
		// allocation, and [3..15] up to 13 chain values ended by -1. Each pair row holds 32
		// shorts: keys in the first 16 and their mapped values 16 further on. slotLookup maps slot
		// ids 0-89 to rows.
		entryRows = new short[16 * 65];
		pairTable = new short[32 * 65];
		drawOrder = new byte[2 * 65];
		slotLookup = new short[90];
		initTables();
		initSlots();
		SlotTable.allocate(slotCapacity);
		loadLinks(stream);
		// nodeOwners is sized only after loadLinks has run. resetTables must come after this line
		// because it walks nodeOwners.
		nodeOwners = new short[getLinkCount()];
		resetTables();
	}

	private static void resetTables(){
		for(int i = 0; i < 16 * 65; i++)
			entryRows[i] = -1;
		for(int i = 0; i < 32 * 65; i++)
			pairTable[i] = -1;
		for(int i = 0; i < 2 * 65; i++)
			drawOrder[i] = 0;
		for(int i = 0; i < 90; i++)
			slotLookup[i] = -1;
		for(int i = 0; i < getLinkCount(); i++)
			nodeOwners[i] = -1;
		clearSlotFlags();
		freezeMode = -1;
		entryRowCount = 0;
	}

	private static void addStateOverride(int slot, int oldValue, int newValue){
		int idx;
		if((idx = findSlotIndex(slot)) == -1)
			return;
		if(oldValue == newValue)
			return;
		int base = idx << 5;
		int freeSlot = -1;
		boolean found = false;
		short oldMapped = -1;
		for(int i = 0; i < 32; i++){
			int pos = base + i;
			short key = pairTable[pos];
			short mapped = pairTable[pos + 16];
			// When the key is already present, its mapped value is overwritten and the old mapped
			// value is kept. The chain rewrite below uses that old value.
			if(key == oldValue){
				oldMapped = mapped;
				pairTable[pos + 16] = (short)newValue;
				found = true;
				break;
			}
			if(key == -1){
				freeSlot = pos;
				break;
			}
		}
		// When the key is absent, the pair is written into the first empty key cell. This relies
		// on an empty cell having been found.
		if(found == false){
			pairTable[freeSlot] = (short)oldValue;
			pairTable[freeSlot + 16] = (short)newValue;
		}
		int lookup = (idx << 4) + 3;
		// Rewrites the row's chain values (cells 3-15), turning both the old key and its previous
		// mapping into the new value. The rewrite stops at the first -1.
		for(int i = 0; i < 13; i++){
			short value;
			if((value = entryRows[lookup + i]) == -1)
				return;
			if(value == oldValue)
				entryRows[lookup + i] = (short)newValue;
			if(value == oldMapped)
				entryRows[lookup + i] = (short)newValue;
		}
	}

	private static void removeStateOverride(int slot, int removedKey){
		int idx;
		if((idx = findSlotIndex(slot)) == -1)
			return;
		int base = idx << 5;
		int mapped = removedKey;
		for(int i = 0; i < 32; i++){
			int pos = base + i;
			short key = pairTable[pos];
			mapped = pairTable[pos + 16];
			if(key == removedKey){
				pairTable[pos] = -1;
				pairTable[pos + 16] = -1;
				// Pulls the remaining key/value pairs down one cell within the key half. This
				// keeps the row packed so the -1 scans in findOverridden and findOverride still reach
				// every pair.
				for(int j = pos + 1; j < base + 16; j++){
					pairTable[pos] = pairTable[j];
					pairTable[pos + 16] = pairTable[j + 16];
					pos++;
				}
				break;
			} else if(key == -1)
				return;
		}
		int lookup = (idx << 4) + 3;
		for(int i = 0; i < 13; i++){
			short value;
			if((value = entryRows[lookup + i]) == mapped)
				entryRows[lookup + i] = (short)removedKey;
			if(value == -1)
				return;
		}
	}

	private static int findOverridden(int slot, int key){
		int base = slot << 5;
		int end = base + 32;
		// Reverse lookup: searches the mapped half and returns the key stored 16 cells earlier. It
		// stops at the first -1, so pairs must be packed from the start of the row. When nothing
		// is found, the key itself comes back, and callers compare against it to detect the end.
		for(int i = base + 16; i < end; i++){
			short found = pairTable[i];
			if(found == key)
				return pairTable[i - 16];
			else if(found == -1)
				break;
		}
		return key;
	}

	private static int findOverride(int slot, int key){
		int base = slot << 5;
		int end = base + 16;
		// Forward lookup over the key half, with the same packing rule and the same "return the
		// key unchanged" result when there is no match.
		for(int i = base; i < end; i++){
			short found = pairTable[i];
			if(found == key)
				return pairTable[i + 16];
			else if(found == -1)
				break;
		}
		return key;
	}

	/** Allocates an entry for the table and walks its chain of nodes into the pair table. */
	private static int registerSlot(SlotTable table){
		int node = table.typeCode;
		int index = allocateEntry(table.slotIndex, node);
		int firstValue = nodeValue(node);
		while(true){
			int current = nodeValue(node);
			int next;
			// A node that links to itself, or a next of -1, ends the walk.
			if((next = nextLink(node)) == node || next == -1)
				break;
			int nextValue = nodeValue(next);
			// Records each link so the next node's value maps back to the current node's value.
			addStateOverride(table.slotIndex, nextValue, current);
			node = next;
		}
		pushEntityState(index, firstValue);
		postEventToRow(index, 93);
		return index;
	}

	private static void compactEntryIfValid(int index){
		if(index == -1)
			return;
		compactEntry(index);
	}

	private static int allocateEntry(int slot, int value){
		int start = 0;
		// At most 64 rows are ever in use, although the arrays hold 65. A full table returns -1,
		// and callers must accept -1 as "no entry".
		if(entryRowCount == 64)
			return -1;
		// Rows are kept dense by compactEntry, so the first row whose value cell is -1 is normally
		// row entryRowCount. If no row matches, start is left at entryRowCount << 4.
		for(int i = 0; i <= entryRowCount; i++){
			start = i << 4;
			if(entryRows[start] == -1)
				break;
		}
		for(int i = 0; i < 16; i++)
			entryRows[start + i] = -1;
		entryRows[start + 0] = (short)value;
		entryRows[start + 1] = (short)slot;
		entryRows[start + 2] = 0;
		// Frame row r starts at r << 4 and its pair row at r << 5. Row 3, for example, uses
		// entryRows[48..63] and pairTable[96..127].
		int pairStart = (start >> 4) << 5;
		int  pairEnd = pairStart + 32;
		for(int i = pairStart; i < pairEnd; i++)
			pairTable[i] = -1;
		entryRowCount++;
		slotLookup[slot] = (short)(start >> 4);
		markNodeOwners(value, slot);
		return start >> 4;
	}

	private static void compactEntry(int index){
		int val = getRowType(index);
		// The start value is read before the rows shift, because unmarkNodeOwners needs the removed
		// row's value.
		slotLookup[getSlotId(index)] = -1;
		// slotLookup is repointed before the frame rows move, because getSlotId(i) must still read
		// each row at its old position. A row at position 5 whose slot id is 12 ends up with
		// slotLookup[12] = 4.
		for(int i = index + 1; i < entryRowCount; i++){
			int id = getSlotId(i);
			slotLookup[id] = (short)(i - 1);
		}
		for(int i = index; i < entryRowCount - 1; i++){
			int dst = i << 4;
			int src = dst + 16;
			for(int j = 0; j < 16; j++)
				entryRows[dst + j] = entryRows[src + j];
		}
		int start = entryRowCount - 1 << 4;
		for(int i = 0; i < 16; i++)
			entryRows[start + i] = -1;
		start = index << 5;
		// Shifts every pair row after the removed one down by 32 shorts, through the end of the
		// table (16 * 65 * 2 = 2080 = 65 rows of 32). This keeps pair row n aligned with frame row
		// n. The last 32 cells are refilled with -1.
		for(int i = start; i < 16 * 65 * 2; i++){
			int src;
			if((src = i + 32) < 16 * 65 * 2)
				pairTable[i] = pairTable[src];
			else
				pairTable[i] = -1;
		}
		entryRowCount--;
		unmarkNodeOwners(val);
	}

	private static void removeEntryById(int index){
		if(index == -1)
			return;
		SlotTable table = SlotTable.getSlot(getSlotId(index));
		compactEntry(index);
		SlotTable.release(table);
	}

	public static void postEventToRow(int slot, int value){
		if(slot == -1)
			return;
		// The current value is saved here and restored after the walk. Inside the loop it is set
		// to each chain position, so the called code sees which position is being tried.
		int savedDepth = getDispatchDepth(slot);
		setDispatchDepth(slot, 0);
		int offset = 3, pos = (slot << 4) + offset;
		for(int i = 0; i < 13; i++){
			setDispatchDepth(slot, i);
			short current;
			// A -1 cell ends the chain before all 13 positions are used.
			if((current = entryRows[pos]) == -1)
				break;
			if(postEventToState(slot, current, value) == true)
				break;
			pos++;
		}
		setDispatchDepth(slot, savedDepth);
	}

	private static boolean postEventToState(int slot, int key, int value){
		int mapped;
		// Follows the mapping chain until runStateHandler succeeds or findOverridden returns its key
		// unchanged. If the mappings form a cycle, this loop never ends.
		do {
			mapped = findOverridden(slot, key);
			boolean done;
			if((done = runStateHandler(slot, key, value)) || mapped == key)
				return done;
			key = mapped;
		} while(true);
	}

	private static boolean runStateHandler(int slot, int key, int value){
		SlotTable table = SlotTable.getSlot(getSlotId(slot));
		// While the tables are being loaded, this reports a match without applying anything, so
		// postEventToRow's walk stops at the first chain value.
		if(loadingFlag)
			return true;
		// Callers pass values offset by 93. registerSlot passes exactly 93, which compares against
		// 0 here.
		value -= 93;
		int start = groupHeadStarts[key];
		int groupCount = getGroupCount(),
		headCount = getHeadCount(),
		headEnd;
		// groupHeadStarts holds start offsets into headEventCodes, and each range ends at the next key's
		// start. The last key ends at getHeadCount(). With groupHeadStarts = {0, 3, 5}, key 1 covers
		// indexes 3 and 4.
		if(key == groupCount - 1)
			headEnd = headCount;
		else
			headEnd = groupHeadStarts[key + 1];
		for(int i = start; i < headEnd; i++){
			if(headEventCodes[i] == value){
				int trailStart = headTrailStarts[i];
				int trailCount = getTrailCount();
				int trailEnd;
				// The same offset scheme, with headTrailStarts ranging into trailActionTypes and trailArgOffsets, and
				// getTrailCount() ending the last range.
				if(i == headCount - 1)
					trailEnd = trailCount;
				else
					trailEnd = headTrailStarts[i + 1];
				for(int j = trailStart; j < trailEnd; j++){
					short target = trailActionTypes[j];
					short extra = trailArgOffsets[j];
					int kind;
					// Kind 0 inserts a new key and kind 1 reuses an existing one. Either way the
					// effect is applied only when the table returns an index other than -1. Kind 2
					// is applied with -1 and no index. Other kinds are ignored.
					if((kind = getCategory(target)) == 0){
						int index2;
						if((index2 = table.insertKey(target)) != -1)
							runAction(1, table, target, index2, 0, extra, actionArgs);
					} else if(kind == 1){
						int index2;
						if((index2 = table.getOrInsert(target)) != -1)
							runAction(1, table, target, index2, 0, extra, actionArgs);
					} else if(kind == 2){
						runAction(-1, table, target, 0, 0, extra, actionArgs);
					}
				}
				// Only the first matching step is applied.
				return true;
			}
		}
		return false;
	}

	private static void postEventToSlot(int slot, int value){
		postEventToRow(findSlotIndex(slot), value);
	}

	public static int findSlotIndex(int slot){
		if(slot == -1)
			return -1;
		short id;
		if((id = slotLookup[slot]) == -1)
			return -1;
		// slotLookup can be stale after rows shift, so the row it names is checked first. If that
		// check fails, this falls back to a linear scan.
		if(slot == getSlotId(id))
			return id;
		int count = getEntryRowCount();
		for(int i = 0; i < count; i++){
			if(getSlotId(i) == slot)
				return i;
		}
		return -1;
	}

	private static int getSlotId(int index){ return index == -1 ? -1 : getEntryRows()[(index << 4) + 1]; }

	private static int getRowType(int index){ return getEntryRows()[(index << 4) + 0]; }

	private static int findFirstRowOfType(int type){
		if(type == -1)
			return -1;
		short id;
		// A non-negative owner entry names a slot id directly. Otherwise the rows are scanned
		// by their start value.
		if((id = nodeOwners[type]) >= 0)
			return findSlotIndex(id);
		for(int i = 0; i < entryRowCount; i++){
			int rowType = getRowType(i);
			if(isLinkedTo(rowType, type))
				return i;
		}
		return -1;
	}

	private static int invalidSlot(){ return -1; }

	private static int findNextRowOfType(int type, int row){
		// Returns -1 when the owner entry already names the slot of that row.
		if(nodeOwners[type] == getSlotId(row))
			return -1;
		return scanNextRowOfType(type, row);
	}

    /**
     * Rows of 16 shorts; offsets 3 to 15 form a 13-entry stack with its top at offset 3, ended by
     * -1.
     */
    public static short[] entryRows;
    // Draw order in the low entries, per-slot draw priority from index 65 on
    public static byte[] drawOrder;
    // Parent link of each node, -1 at a root
    public static short[] parentLinks;
    // Start offset of each group's range, the next entry ends it
    public static short[] offsets;
    public static int entryCount;
    public static byte[] groupLengths;
    public static short[] actionThresholds;
    public static byte[] actionAccumulatorStates;
    public static int workerTask = 0;
    private static char[][] textLines;
    public static int heldKeyMask;
    public static int pressedKeyMask;
    public static int releasedKeyMask;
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

    private static void updateOrder(int frameTime) {
        try {
            int mode;
            boolean fullUpdate;
            // With freezeMode -1 or a mode that updates while frozen this is a full update: entity
            // actions are applied before sorting and group flags are reset after it.
            if (fullUpdate = (mode = freezeMode) == -1 ? true : updatesWhileFrozen(mode)) {
                for (int i = 0; i < SlotTable.getCapacity(); i++) {
                    SlotTable entity = SlotTable.getSlot(i);
                    try {
                        // Each entity is updated in its own try, so one failure does not stop the
                        // rest.
                        entity.applyActions(frameTime);
                    } catch (Exception ex) {
                    }
                }
            }

            // Store each slot's draw priority (100 when it has none)
            int maxPri = 0;
            for (int slot = 0; slot < entryRowCount; slot++) {
                int key = 65 + slot;
                int si = getSlotId(slot);
                int attribute = -1;
                int pri = 100;
                if (si != -1) {
                    attribute = SlotTable.getSlot(si).findValue(22);
                }
                if (attribute != -1) {
                    pri = getDrawPriority(attribute);
                }
                if (maxPri < pri) {
                    maxPri = pri;
                }
                // The byte cast keeps only -128..127. The order is written into the front of this
                // same array, so entryRowCount must stay at most 65; otherwise sorting overwrites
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
                for (int slot = 0; slot < entryRowCount; slot++) {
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
                resetAccumulators();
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
        // Outside that state no entities are drawn, only the background and layer 0.
        if (freezeMode == -1 ? true : drawsWhileFrozen()) {
            // Render in sorted priority order
            for (int i = 0; i < entryRowCount; i++) {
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

    // A mode set through setFreezeMode freezes the entities and hides them.
    private static boolean updatesWhileFrozen(int mode) {
        return false;
    }

    private static boolean drawsWhileFrozen() {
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

    private static int getDispatchDepth(int row) {
        return getEntryRows()[row * 16 + 2];
    }

    private static void setDispatchDepth(int row, int value) {
        getEntryRows()[row * 16 + 2] = (short) value;
    }

    /**
     * Exits and pops once per counted entry, using the count read before the loop, then zeroes
     * the count.
     */
    private static void popAboveDispatchDepth(int row) {
        int count = getDispatchDepth(row);
        for (int i = count; i > 0; i--) {
            exitEntityState(row);
            popEntityState(row);
        }
        setDispatchDepth(row, 0);
    }

    /**
     * Same chain walk as pushEntityState, but it overwrites the top entry instead of pushing.
     */
    private static void replaceEntityState(int row, int val) {
        int nx = val;
        do {
            val = nx;
        } while ((nx = findOverride(row, val)) != val);
        getEntryRows()[row * 16 + 3] = (short) nx;
    }

    /**
     * Exits every value along the chain from the head; stops when findOverridden returns the same
     * value.
     */
    private static void exitEntityState(int row) {
        int val = getEntityState(row);
        while (true) {
            runStateHandler(row, val, 94);
            int nx = findOverridden(row, val);
            if (nx == val) {
                return;
            }
            val = nx;
        }
    }

    private static void enterEntityState(int row) {
        postEventToState(row, getEntityState(row), 93);
    }

    private static int getEntityState(int row) {
        return getEntryRows()[row * 16 + 3];
    }

    /**
     * Follows findOverride until a value maps to itself, then pushes that value on top. A full
     * stack loses its bottom entry.
     */
    private static void pushEntityState(int row, int val) {
        int nx = val;
        do {
            val = nx;
        } while ((nx = findOverride(row, val)) != val);

        // entryRows: 13 shorts per slot starting at offset 3
        int base = row << 4;
        int start = base + 3;
        int end = start + 13 - 1;
        for (int j = end; j > start; j--) {
            entryRows[j] = entryRows[j - 1];
        }
        entryRows[start] = (short) nx;
    }

    /**
     * Removes the top entry and shifts the rest up, stopping at the first -1; an empty stack
     * returns -1. If no -1 is found, the last entry is refilled with -1.
     */
    private static int popEntityState(int row) {
        int base = row << 4;
        int start = base + 3;
        if (entryRows[start] == -1) {
            return -1;
        }
        short first = entryRows[start];
        for (int j = start; j < start + 13 - 1; j++) {
            entryRows[j] = entryRows[j + 1];
            if (entryRows[j] == -1) {
                if (j != start) {
                    return first;
                }
                return -1;
            }
        }
        entryRows[start + 13 - 1] = -1;
        return first;
    }

    private static void markNodeOwners(int start, int value) {
        // Marks start and every ancestor. A free entry (-1) takes value, an owned entry becomes
        // -3, and a shared one counts down once more per mark (-3 for two, -4 for three). start
        // must be a valid index, because the do-while reads it before any -1 check.
        int node = start;
        do {
            short cur;
            if ((cur = nodeOwners[node]) == -1) {
                nodeOwners[node] = (short) value;
            } else if (cur >= 0) {
                nodeOwners[node] = -3;
            } else {
                nodeOwners[node]--;
            }
        } while ((node = nextLink(node)) != -1);
    }

    private static void unmarkNodeOwners(int start) {
        // Walks the same ancestors as markNodeOwners. A single owner goes back to -1, and an entry at
        // -3 is handed to the first entity of that node's key.
        int node = start;
        do {
            short cur;
            if ((cur = nodeOwners[node]) >= 0) {
                nodeOwners[node] = -1;
            } else if (cur == -3) {
                int key = findFirstRowOfType(node);
                nodeOwners[node] = (short) getSlotId(key);
            }
        } while ((node = nextLink(node)) != -1);
    }

    private static int scanNextRowOfType(int target, int idx) {
        // Scans the indexes after idx up to getEntryRowCount() - 1; pass -1 to start at entry 0.
        int last = getEntryRowCount() - 1;
        while (idx < last) {
            idx++;
            if (isLinkedTo(getRowType(idx), target)) {
                return idx;
            }
        }
        return -1;
    }

    private static int getLinkCount() {
        return parentLinks.length;
    }

    private static int getGroupCount() {
        return groupHeadStarts.length;
    }

    private static int getHeadCount() {
        return headEventCodes.length;
    }

    private static int getTrailCount() {
        return trailActionTypes.length;
    }

    private static int nodeValue(int arrayId) {
        // nodeValues holds the value read alongside each parent link, so arrayId is a link index.
        return nodeValues[arrayId];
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
            parentLinks = new short[linkCount];
            nodeValues = new short[linkCount];
            for (int i = 0; i < linkCount; i++) {
                parentLinks[i] = stream.readShort();
                nodeValues[i] = stream.readShort();
            }
            groupHeadStarts = new short[groupCount];
            for (int i = 0; i < groupCount; i++) {
                groupHeadStarts[i] = stream.readShort();
            }
            headEventCodes = new short[headCount];
            headTrailStarts = new short[headCount];
            for (int i = 0; i < headCount; i++) {
                headEventCodes[i] = stream.readShort();
                headTrailStarts[i] = stream.readShort();
            }
            trailActionTypes = new short[trailCount];
            trailArgOffsets = new short[trailCount];
            for (int i = 0; i < trailCount; i++) {
                trailActionTypes[i] = stream.readShort();
                trailArgOffsets[i] = stream.readShort();
            }
            actionArgs = new short[extraCount];
            for (int i = 0; i < extraCount; i++) {
                actionArgs[i] = stream.readShort();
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
        for (; (parent = parentLinks[node]) != target; node = parent) {
            if (parent == -1) {
                return false;
            }
        }
        return true;
    }

    private static int nextLink(int index) {
        // -1 maps to itself, so callers can loop until -1.
        if (index != -1) {
            index = parentLinks[index];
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
        pressedKeyMask = 0;
        releasedKeyMask = 0;
    }

    /**
     * Posts one event per set bit of both masks, then one facing event per direction group. Both
     * masks are cleared only when no group was hit by both.
     */
    private static void applyEventMasks(int slot) {
        boolean mirrored = SlotTable.getSlot(slot).mirrored;
        if (pressedKeyMask != 0 || releasedKeyMask != 0) {
            // Pressed bits 4 to 28 map to events 144 to 168. For example, bit 0x40 (1 << 6) is
            // index 2, so it posts event 146.
            int bit = 16;
            int index = 0;
            while (bit <= 268435456) {
                if ((pressedKeyMask & bit) != 0) {
                    postEventToSlot(slot, 144 + index);
                }
                bit <<= 1;
                index++;
            }
            // Released bits 4 to 24 map to events 171 to 191.
            int bit2 = 16;
            int index2 = 0;
            while (bit2 <= 16777216) {
                if ((releasedKeyMask & bit2) != 0) {
                    postEventToSlot(slot, 171 + index2);
                }
                bit2 <<= 1;
                index2++;
            }
            int firstHandled = 0;
            // Bits 6 and 16 post 142, or 143 when the entity is mirrored. The 0x4020 group below
            // (bits 5 and 14) uses the opposite pairing.
            if ((pressedKeyMask & 0x10040) != 0) {
                if (mirrored) {
                    postEventToSlot(slot, 143);
                } else {
                    postEventToSlot(slot, 142);
                }
                firstHandled = 1;
            }
            // If the pressed mask already posted this facing event, the released one's is dropped and
            // the method returns here. That return clears only pressedKeyMask, leaves
            // releasedKeyMask set, and skips the 0x4020 group below.
            if ((releasedKeyMask & 0x10040) != 0) {
                if (firstHandled != 0) {
                    pressedKeyMask = 0;
                    return;
                }
                if (mirrored) {
                    postEventToSlot(slot, 170);
                } else {
                    postEventToSlot(slot, 169);
                }
            }
            int secondHandled = 0;
            if ((pressedKeyMask & 0x4020) != 0) {
                if (!mirrored) {
                    postEventToSlot(slot, 143);
                } else {
                    postEventToSlot(slot, 142);
                }
                secondHandled = 1;
            }
            // Same rule as the first group: a pressed hit wins, and the return leaves
            // releasedKeyMask set.
            if ((releasedKeyMask & 0x4020) != 0) {
                if (secondHandled != 0) {
                    pressedKeyMask = 0;
                    return;
                }
                if (!mirrored) {
                    postEventToSlot(slot, 170);
                } else {
                    postEventToSlot(slot, 169);
                }
            }
        }
        clearEventMasks();
    }

    /**
     * Single-mask variant: bits 4 to 24 map to events 144 to 164, and the facing events follow the
     * same pairing as in applyEventMasks. heldKeyMask is never cleared here.
     */
    private static void applyEventMask(int slot) {
        boolean mirrored = SlotTable.getSlot(slot).mirrored;
        if (heldKeyMask != 0) {
            int bit = 16;
            int index = 0;
            while (bit <= 16777216) {
                if ((heldKeyMask & bit) != 0) {
                    postEventToSlot(slot, 144 + index);
                }
                bit <<= 1;
                index++;
            }
            if ((heldKeyMask & 0x10040) != 0) {
                if (mirrored) {
                    postEventToSlot(slot, 143);
                } else {
                    postEventToSlot(slot, 142);
                }
            }
            if ((heldKeyMask & 0x4020) != 0) {
                if (!mirrored) {
                    postEventToSlot(slot, 143);
                    return;
                }
                postEventToSlot(slot, 142);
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
        groupLengths = new byte[112];

        offsets[1] = (short) (offsets[0] + 45);
        groupLengths[0] = 3;
        groupLengths[56] = 3;
        actionThresholds[0] = (short) GROUP_0_KIND;

        offsets[2] = (short) (offsets[1] + 300);
        groupLengths[1] = 5;
        groupLengths[57] = 4;
        actionThresholds[1] = (short) GROUP_1_KIND;

        offsets[3] = (short) (offsets[2] + 6);
        groupLengths[2] = 6;
        groupLengths[58] = 6;
        actionThresholds[2] = (short) GROUP_2_KIND;

        offsets[4] = (short) (offsets[3] + 80);
        groupLengths[3] = 4;
        groupLengths[59] = 4;
        actionThresholds[3] = (short) GROUP_3_KIND;

        offsets[5] = (short) (offsets[4] + 6);
        groupLengths[4] = 3;
        groupLengths[60] = 2;
        actionThresholds[4] = (short) GROUP_4_KIND;

        offsets[6] = (short) (offsets[5] + 30);
        groupLengths[5] = 3;
        groupLengths[61] = 3;
        actionThresholds[5] = (short) GROUP_5_KIND;

        offsets[7] = (short) (offsets[6] + 52);
        groupLengths[6] = 4;
        groupLengths[62] = 3;
        actionThresholds[6] = (short) GROUP_6_KIND;

        offsets[8] = (short) (offsets[7] + 60);
        groupLengths[7] = 3;
        groupLengths[63] = 2;
        actionThresholds[7] = (short) GROUP_7_KIND;

        offsets[9] = (short) (offsets[8] + 128);
        groupLengths[8] = 4;
        groupLengths[64] = 4;
        actionThresholds[8] = (short) GROUP_8_KIND;

        offsets[10] = (short) (offsets[9] + 60);
        groupLengths[9] = 2;
        groupLengths[65] = 2;
        actionThresholds[9] = (short) GROUP_9_KIND;

        offsets[11] = (short) (offsets[10] + 60);
        groupLengths[10] = 6;
        groupLengths[66] = 4;
        actionThresholds[10] = (short) GROUP_10_KIND;

        offsets[12] = (short) (offsets[11] + 2);
        groupLengths[11] = 2;
        groupLengths[67] = 2;
        actionThresholds[11] = (short) GROUP_11_KIND;

        offsets[13] = (short) (offsets[12] + 45);
        groupLengths[12] = 3;
        groupLengths[68] = 3;
        // Groups 12, 16 and 18 get threshold -32768. Only groups 0 to 44 have a threshold at all.
        actionThresholds[12] = -32768;

        offsets[14] = (short) (offsets[13] + 20);
        groupLengths[13] = 2;
        groupLengths[69] = 2;
        actionThresholds[13] = (short) GROUP_13_KIND;

        offsets[15] = (short) (offsets[14] + 2);
        groupLengths[14] = 2;
        groupLengths[70] = 2;
        actionThresholds[14] = (short) GROUP_14_KIND;

        offsets[16] = (short) (offsets[15] + 30);
        groupLengths[15] = 3;
        groupLengths[71] = 3;
        actionThresholds[15] = (short) GROUP_15_KIND;

        offsets[17] = (short) (offsets[16] + 320);
        groupLengths[16] = 4;
        groupLengths[72] = 4;
        actionThresholds[16] = -32768;

        offsets[18] = (short) (offsets[17] + 4);
        groupLengths[17] = 4;
        groupLengths[73] = 4;
        actionThresholds[17] = (short) GROUP_17_KIND;

        offsets[19] = (short) (offsets[18] + 30);
        groupLengths[18] = 3;
        groupLengths[74] = 1;
        actionThresholds[18] = -32768;

        offsets[20] = (short) (offsets[19] + 20);
        groupLengths[19] = 1;
        groupLengths[75] = 1;
        actionThresholds[19] = (short) GROUP_19_KIND;

        offsets[21] = (short) (offsets[20] + 180);
        groupLengths[20] = 9;
        groupLengths[76] = 7;
        actionThresholds[20] = (short) GROUP_20_KIND;

        offsets[22] = (short) (offsets[21] + 180);
        groupLengths[21] = 9;
        groupLengths[77] = 7;
        actionThresholds[21] = (short) GROUP_21_KIND;

        offsets[23] = (short) (offsets[22] + 320);
        groupLengths[22] = 4;
        groupLengths[78] = 3;
        actionThresholds[22] = (short) GROUP_22_KIND;

        offsets[24] = (short) (offsets[23] + 180);
        groupLengths[23] = 4;
        groupLengths[79] = 3;
        actionThresholds[23] = (short) GROUP_23_KIND;

        offsets[25] = (short) (offsets[24] + 30);
        groupLengths[24] = 3;
        groupLengths[80] = 2;
        actionThresholds[24] = (short) GROUP_24_KIND;

        offsets[26] = (short) (offsets[25] + 160);
        groupLengths[25] = 8;
        groupLengths[81] = 7;
        actionThresholds[25] = (short) GROUP_25_KIND;

        offsets[27] = (short) (offsets[26] + 20);
        groupLengths[26] = 2;
        groupLengths[82] = 2;
        actionThresholds[26] = (short) GROUP_26_KIND;

        offsets[28] = (short) (offsets[27] + 16);
        groupLengths[27] = 4;
        groupLengths[83] = 2;
        actionThresholds[27] = (short) GROUP_27_KIND;

        offsets[29] = (short) (offsets[28] + 4);
        groupLengths[28] = 1;
        groupLengths[84] = 1;
        actionThresholds[28] = (short) GROUP_28_KIND;

        offsets[30] = (short) (offsets[29] + 3);
        groupLengths[29] = 3;
        groupLengths[85] = 3;
        actionThresholds[29] = (short) GROUP_29_KIND;

        offsets[31] = (short) (offsets[30] + 3);
        groupLengths[30] = 3;
        groupLengths[86] = 3;
        actionThresholds[30] = (short) GROUP_30_KIND;

        offsets[32] = (short) (offsets[31] + 3);
        groupLengths[31] = 3;
        groupLengths[87] = 3;
        actionThresholds[31] = (short) GROUP_31_KIND;

        offsets[33] = (short) (offsets[32] + 2);
        groupLengths[32] = 2;
        groupLengths[88] = 2;
        actionThresholds[32] = (short) GROUP_32_KIND;

        offsets[34] = (short) (offsets[33] + 2);
        groupLengths[33] = 2;
        groupLengths[89] = 2;
        actionThresholds[33] = (short) GROUP_33_KIND;

        offsets[35] = (short) (offsets[34] + 4);
        groupLengths[34] = 4;
        groupLengths[90] = 1;
        actionThresholds[34] = (short) GROUP_34_KIND;

        offsets[36] = (short) (offsets[35] + 2);
        groupLengths[35] = 2;
        groupLengths[91] = 2;
        actionThresholds[35] = (short) GROUP_35_KIND;

        offsets[37] = (short) (offsets[36] + 4);
        groupLengths[36] = 4;
        groupLengths[92] = 4;
        actionThresholds[36] = (short) GROUP_36_KIND;

        offsets[38] = (short) (offsets[37] + 20);
        groupLengths[37] = 4;
        groupLengths[93] = 3;
        actionThresholds[37] = (short) GROUP_37_KIND;

        offsets[39] = (short) (offsets[38] + 8);
        groupLengths[38] = 4;
        groupLengths[94] = 3;
        actionThresholds[38] = (short) GROUP_38_KIND;

        offsets[40] = (short) (offsets[39] + 30);
        groupLengths[39] = 3;
        groupLengths[95] = 2;
        actionThresholds[39] = (short) GROUP_39_KIND;

        offsets[41] = (short) (offsets[40] + 4);
        groupLengths[40] = 4;
        groupLengths[96] = 4;
        actionThresholds[40] = (short) GROUP_40_KIND;

        offsets[42] = (short) (offsets[41] + 12);
        groupLengths[41] = 12;
        groupLengths[97] = 6;
        actionThresholds[41] = (short) GROUP_41_KIND;

        offsets[43] = (short) (offsets[42] + 6);
        groupLengths[42] = 3;
        groupLengths[98] = 3;
        actionThresholds[42] = (short) GROUP_42_KIND;

        offsets[44] = (short) (offsets[43] + 21);
        groupLengths[43] = 21;
        groupLengths[99] = 21;
        actionThresholds[43] = (short) GROUP_43_KIND;

        offsets[45] = (short) (offsets[44] + 1);
        groupLengths[44] = 1;
        groupLengths[100] = 1;
        actionThresholds[44] = (short) GROUP_44_KIND;

        // Group 45 adds 0, so its range is empty and findFreeIndex(45) always returns -1.
        offsets[46] = (short) (offsets[45] + 0);
        groupLengths[45] = 3;
        groupLengths[101] = 2;

        offsets[47] = (short) (offsets[46] + 12);
        groupLengths[46] = 12;
        groupLengths[102] = 1;

        offsets[48] = (short) (offsets[47] + 3);
        groupLengths[47] = 3;
        groupLengths[103] = 2;

        offsets[49] = (short) (offsets[48] + 3);
        groupLengths[48] = 3;
        groupLengths[104] = 1;

        offsets[50] = (short) (offsets[49] + 160);
        groupLengths[49] = 4;
        groupLengths[105] = 3;

        offsets[51] = (short) (offsets[50] + 8);
        groupLengths[50] = 8;
        groupLengths[106] = 7;

        offsets[52] = (short) (offsets[51] + 5);
        groupLengths[51] = 5;
        groupLengths[107] = 5;

        offsets[53] = (short) (offsets[52] + 24);
        groupLengths[52] = 6;
        groupLengths[108] = 5;

        offsets[54] = (short) (offsets[53] + 5);
        groupLengths[53] = 5;
        groupLengths[109] = 1;

        offsets[55] = (short) (offsets[54] + 4);
        groupLengths[54] = 4;
        groupLengths[110] = 3;

        offsets[56] = (short) (offsets[55] + 6);
        groupLengths[55] = 6;
        groupLengths[111] = 4;

        entryCount = offsets[56];
    }

    private static int getRecordLength(int type) {
        return groupLengths[type];
    }

    private static int getInputLength(int type) {
        // 45 + 11 = 56, the start of the second length table.
        return groupLengths[type + 45 + 11];
    }

    private static int getCategory(int type) {
        if (type < 45) {
            return 0;
        }
        if (type < 56) {
            return 1;
        }
        if (type < 93) {
            return 2;
        }
        return 3;
    }

    /**
     * Takes the first free record of key's pool, stepping by the record length so that a field of
     * a live record is never taken for a free gate; -1 when the pool is full.
     */
    public static int findFreeRecord(int key) {
        for (int i = offsets[key]; i < offsets[key + 1]; i += getRecordLength(key)) {
            if (SlotTable.recordData[i] == -32767) {
                return i;
            }
        }
        return -1;
    }

    public static final int findFreeIndex(int row) {
        // row must be 0 to 55. Returns the first index in the group's range whose recordData entry
        // is -32767, or -1 if none is.
        short startOfIndex = offsets[row];
        short endOfIndex = offsets[row + 1];
        for (int i = startOfIndex; i < endOfIndex; i++) {
            if (SlotTable.recordData[i] == -32767) {
                return i;
            }
        }
        return -1;
    }

    private static void resetAccumulators() {
        // State value 3 also zeroes the group's running total; every state is cleared.
        for (int i = 0; i < 45; i++) {
            if (actionAccumulatorStates[i] == 3) {
                actionAccumulators[i] = 0;
            }
            actionAccumulatorStates[i] = 0;
        }
    }

    /**
     * All state here is static and shared, so every method reads and writes the same camera, text and
     * action tables; nothing is per instance.
     */
    /**
     * The running total and its state are indexed by action type. The states are 0 fresh, 1 held
     * under the threshold, 2 capped at the threshold, and 3 passing the total.
     */
    public static short[] actionAccumulators;
    public static int nextState = 0;
    public static int cameraMode = 0;
    public static int cameraTarget;
    public static int cameraFocus;
    public static int layerMode;
    /**
     * This caps how far approach moves the camera on each axis per update.
     */
    public static int maxScrollStep = 16;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int targetCameraX = 0;
    public static int targetCameraY = 0;
    public static int viewWidth;
    public static int viewHeight;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int bufferColumns;
    public static int bufferRows;
    public static int visibleLayer = -1;
    /**
     * A scale of 1024 means 1.0 in the 10-bit fixed point used for visibility tests.
     */
    public static int[] layerScalesX = new int[8];
    public static int[] layerScalesY = new int[8];
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static int tileColumn;
    public static int tileRow;
    public static boolean mapVisible = false;
    public static BitmapFont[] fonts = new BitmapFont[3];
    private static int currentTextId = -1;
    private static int visibleLineCount = 0;
    public static Hashtable textCache = new Hashtable();
    public static boolean mapFrozen = false;
    public static int currentLevel;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean resumeSaved;
    public static int savedLevel;
    public static boolean stageCleared = false;

    /**
     * Dispatches an action. Mode 0 applies it, 1 starts it after loading its parameters,
     * 2 ends it and marks its parameters unset, 3 draws it; any other mode runs a command
     * whose arguments come from a short array.
     */
    public static final void runAction(final int mode, final SlotTable actor, final int type,
            final int base, int amount, final int argOffset, final Object extra) {
        if (mode == 0) {
            // Register base itself is the gate: any non-zero value skips the action. Parameter
            // loading and clearing start at base + 1 and never write this slot.
            if (SlotTable.recordData[base] != 0) {
                return;
            }
            short threshold = actionThresholds[type];
            byte state = actionAccumulatorStates[type];

            if (amount > 0) {
                // Only a positive amount goes through the per-type threshold; zero or negative
                // amounts go straight to the switch. The first call for a type (state 0) picks the
                // state that every later positive call for that type repeats.
                if (state == 0) {
                    actionAccumulators[type] += amount;
                    // With threshold 10, a total of 8 and an amount of 4, the total becomes 12 and
                    // exceeds 10. So 10 is applied, the total drops to 2, and the state becomes 2.
                    if (amount < threshold) {
                        // An amount of 4 into an empty total stays at or under 10. The state
                        // becomes 1 and nothing is applied.
                        if (actionAccumulators[type] <= threshold) {
                            actionAccumulatorStates[type] = 1;
                            return;
                        }
                        amount = threshold;
                        actionAccumulators[type] -= amount;
                        actionAccumulatorStates[type] = 2;
                    } else {
                        // An amount at or above the threshold applies the whole running total, not
                        // just this amount.
                        amount = actionAccumulators[type];
                        actionAccumulatorStates[type] = 3;
                    }
                } else {
                    // State 1 is never reset here, so later positive amounts for this type are
                    // dropped.
                    if (state == 1) {
                        return;
                    }
                    if (state == 2) {
                        amount = threshold;
                    } else {
                        amount = actionAccumulators[type];
                    }
                }
            }

            switch (type) {
                case 0:
                    clampPosition(actor, base);
                    return;
                case 1:
                    updateAttachment(actor, base, amount);
                    return;
                case 2:
                    updateCameraLead(actor, base, amount);
                    return;
                case 3:
                    moveObject(actor, base, amount);
                    return;
                case 4:
                    resolveCollision(actor, base, amount);
                    return;
                case 5:
                    return;
                case 6:
                    applyGravity(actor, base, amount);
                    return;
                case 7:
                    collideAll(actor, base, amount);
                    return;
                case 8:
                    updateSpriteAnim(actor, amount);
                    return;
                case 9:
                    countDownTimer(actor, base, amount);
                    return;
                case 10:
                    updateTrackState(actor, base, amount);
                    return;
                case 11:
                    spendAmmo(actor, base, amount);
                    return;
                case 12:
                    return;
                case 13:
                    return;
                case 14:
                    regenerateHealth(actor, base, amount);
                    return;
                case 15:
                    updateTimedDamage(actor, base, amount);
                    return;
                case 16:
                    return;
                case 17:
                    advanceCenterAnim(actor, amount);
                    return;
                case 18:
                    return;
                case 19:
                    return;
                case 20:
                    updateProximity(actor, base);
                    return;
                case 21:
                    updateRangeState(actor, base);
                    return;
                case 22:
                    updateScreenState(actor, base);
                    return;
                case 23:
                    updateActorVisibility(actor, base);
                    return;
                case 24:
                    compareFacing(actor, base);
                    return;
                case 25:
                    updateFlank(actor, base);
                    return;
                case 26:
                    compareFacingAll(actor, base);
                    return;
                case 27:
                    updateClimb(actor, base);
                    return;
                case 28:
                    updateChainAnim(actor, amount);
                    return;
                case 29:
                    return;
                case 30:
                    updateBarAnim(actor, amount);
                    return;
                case 31:
                    updateDrain(actor, base, amount);
                    return;
                case 32:
                    return;
                case 33:
                    regenerateGauge(actor, base, amount);
                    return;
                case 34:
                    updateMapLoader(actor, base);
                    return;
                case 35:
                    updateLoadingBar(actor, amount);
                    return;
                case 36:
                    return;
                case 37:
                    updateMusic(actor, base);
                    return;
                case 38:
                    updateVibration(actor, base);
                    return;
                case 39:
                    checkCounterLimit(actor, base);
                    return;
                case 40:
                    advanceAnimation(actor, amount);
                    return;
                case 41:
                    updateMeter(base, amount);
                    return;
                case 42:
                    updateFill(actor, base, amount);
                    return;
                case 43:
                    updateDialogBox(actor, base, amount);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 3) {
            // This is the same gate as mode 0. For these types, extra must be a Graphics or the
            // cast throws.
            if (SlotTable.recordData[0 + base] != 0) {
                return;
            }
            switch (type) {
                case 45:
                    return;
                case 46:
                    drawProgressBar(actor, base, (Graphics) extra);
                    return;
                case 47:
                    drawCenterAnim(base, (Graphics) extra);
                    return;
                case 48:
                    drawBars(base, (Graphics) extra);
                    return;
                case 49:
                    drawSprite(actor, base, (Graphics) extra);
                    return;
                case 50:
                    return;
                case 51:
                    return;
                case 52:
                    drawChain(actor, base, (Graphics) extra);
                    return;
                case 53:
                    drawTintOverlay(actor, base, (Graphics) extra);
                    return;
                case 54:
                    drawMeter(base, (Graphics) extra);
                    return;
                case 55:
                    drawDialog(actor, base, (Graphics) extra);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 1) {
            int inputCount = getInputLength(type);
            int[] values = SlotTable.getRecordData();
            // -32767 marks a parameter that is not set
            for (int i = 1; i < inputCount; i++) {
                // Input i is read from extra[argOffset + i - 1] into register base + i. A -32767
                // input keeps the current value, but a current value that is still unset becomes
                // 0.
                short value;
                if ((value = ((short[]) extra)[argOffset + i - 1]) != -32767) {
                    values[i + base] = value;
                } else if (values[i + base] == -32767) {
                    values[i + base] = 0;
                }
            }
            // Begin hooks run after the inputs are stored, so they can read them. They also run
            // before the remaining slots are zeroed, so any value a hook writes there survives.
            switch (type) {
                case 8:
                    beginSpriteAnim(actor, base);
                    break;
                case 10:
                    clearTarget(base);
                    break;
                case 14:
                    dropRegenWithoutHealth(actor);
                    break;
                case 15:
                    initTimedDamage(actor, base);
                    break;
                case 16:
                    normalizeBoxSize(base);
                    break;
                case 17:
                    startCenterAnim(actor, base);
                    break;
                case 20:
                    resetProximity(base);
                    break;
                case 22:
                    clearScreenState(base);
                    break;
                case 23:
                    resetActorState(base);
                    break;
                case 24:
                    resolveLink(actor, base);
                    break;
                case 25:
                    clearFlankSide(base);
                    break;
                case 27:
                    clearClimbMark(base);
                    break;
                case 30:
                    beginBarAnim(actor, base);
                    break;
                case 31:
                    checkAnchor(actor);
                    break;
                case 32:
                    checkGauge(actor, base);
                    break;
                case 34:
                    resetLoaderPhase(base);
                    break;
                case 37:
                    beginMusic(base);
                    break;
                case 38:
                    beginVibration(base);
                    break;
                case 39:
                    advanceCounter(actor, base);
                    break;
                case 41:
                    resetMeter(base);
                    break;
                case 42:
                    updateActorItem(actor, base);
                    break;
                case 43:
                    resetDialogBox(base);
                    break;
                case 44:
                    advanceDialogPage(actor);
                    break;
                case 47:
                    initCenterAnim(base);
                    break;
                case 48:
                    initBars(actor, base);
                    break;
                case 49:
                    initSprite(actor, base);
                    break;
                case 50:
                    initEffect(base);
                    break;
                case 52:
                    initChain(actor, base);
                    break;
                case 54:
                    initMeter(actor, base);
                    break;
                case 55:
                    initDialog(actor, base);
                    break;
                default:
                    break;
            }
            int slotCount = getRecordLength(type);
            // Slots from inputCount up to slotCount have no input. With inputCount 3 and slotCount
            // 5, slots 1 and 2 come from extra, and slots 3 and 4 keep what the hook set or become
            // 0.
            for (int i = inputCount; i < slotCount; i++) {
                if (SlotTable.recordData[i + base] == -32767) {
                    SlotTable.recordData[i + base] = 0;
                }
            }
            return;
        }
        if (mode == 2) {
            // End hooks run before the parameters are marked unset, so they still see the values.
            switch (type) {
                case 37:
                    endMusic(base);
                    break;
                case 47:
                    releaseCenterAnim(base);
                    break;
                case 48:
                    releaseBars(base);
                    break;
                case 49:
                    releaseSprite(base);
                    break;
                case 50:
                    releaseEffect(base);
                    break;
                case 52:
                    releaseChainAnim(base);
                    break;
                case 54:
                    releaseMeter(base);
                    break;
                case 55:
                    releaseDialog(base);
                    break;
                default:
                    break;
            }
            int slotCount = getRecordLength(type);
            // Slot base (the gate) is left as it was; only slots 1 to slotCount - 1 are marked
            // unset.
            for (int i = 1; i < slotCount; i++) {
                SlotTable.recordData[i + base] = -32767;
            }
            return;
        }
        // In any other mode, command arguments are read from extra starting at argOffset, so extra
        // must be a short[] for every type that takes it.
        switch (type) {
            case 56:
                postSlotEvent(actor, argOffset, (short[]) extra);
                return;
            case 57:
                postParentEvent(actor, argOffset, (short[]) extra);
                return;
            case 58:
                postChildEvent(actor, argOffset, (short[]) extra);
                return;
            case 59:
                postGroupEvent(argOffset, (short[]) extra);
                return;
            case 60:
                toggleMirror(actor);
                return;
            case 61:
                switchSlotState(actor, argOffset, (short[]) extra);
                return;
            case 62:
                switchSlotStateWeighted(actor, argOffset, (short[]) extra);
                return;
            case 63:
                switchSlotStateChance(actor, argOffset, (short[]) extra);
                return;
            case 64:
                pushSlotState(actor, argOffset, (short[]) extra);
                return;
            case 65:
                flushSlotLow(actor);
                return;
            case 66:
                flushSlotHigh(actor);
                return;
            case 67:
                popSlotState(actor, argOffset, (short[]) extra);
                return;
            case 68:
                removeSlotKey(actor, argOffset, (short[]) extra);
                return;
            case 69:
                removeSlot(actor, argOffset, (short[]) extra);
                return;
            case 70:
                pressSlot(actor, argOffset, (short[]) extra);
                return;
            case 71:
                releaseSlot(actor, argOffset, (short[]) extra);
                return;
            case 72:
                return;
            case 73:
                setMirrorFromArg(actor, argOffset, (short[]) extra);
                return;
            case 74:
                return;
            case 75:
                hideGroup(argOffset, (short[]) extra);
                return;
            case 76:
                showGroup(argOffset, (short[]) extra);
                return;
            case 77:
                setSlotPos(actor, argOffset, (short[]) extra);
                return;
            case 78:
                moveToNearest(actor, argOffset, (short[]) extra);
                return;
            case 79:
                removeSelf(actor);
                return;
            case 80:
                spawnFromBase(actor, argOffset, (short[]) extra);
                return;
            case 81:
                nextLevel();
                return;
            case 82:
                queueSlotCommand(actor, argOffset, (short[]) extra);
                return;
            case 83:
                startMapLoad(actor, argOffset, (short[]) extra);
                return;
            case 84:
                clearGroupFlags(argOffset, (short[]) extra);
                return;
            case 85:
                setGroupFlagsOn(argOffset, (short[]) extra);
                return;
            case 86:
                addStateOverrideAction(actor, argOffset, (short[]) extra);
                return;
            case 87:
                spawnSlot(argOffset, (short[]) extra);
                return;
            case 88:
                followSlotAt(argOffset, (short[]) extra);
                return;
            case 89:
                spawnDialog(argOffset, (short[]) extra);
                return;
            case 90:
                removeStateOverrideAction(actor, argOffset, (short[]) extra);
                return;
            case 91:
                checkCapacity(actor);
                return;
            case 92:
                queueLevelEndAction(argOffset, (short[]) extra);
                break;
            default:
                break;
        }
    }

    /**
     * Options 1, 3 and 4 set nextState and then call changeState(2); option 3 also queues the
     * following stage. Other options do nothing, and the result is always false.
     */
    private static boolean handleLevelEnd(int option) {
        switch (option) {
            case 1:
                nextState = 44;
                changeState(2);
                break;
            case 3:
                nextState = 45;
                stageCleared = true;
                savedLevel = currentLevel + 1;
                resumeSaved = true;
                changeState(2);
                break;
            case 4:
                nextState = 22;
                changeState(2);
                break;
            default:
                break;
        }
        return false;
    }

    private static boolean isLoading() {
        return false;
    }

    private static boolean isReady() {
        return true;
    }

    /**
     * Size 33 gives 2 words, size 32 gives 1, and size 0 gives an empty array.
     */
    private static int[] newBitSet(int size) {
        return new int[(size + 31) / 32];
    }

    /**
     * index / 32 picks the word and index % 32 the bit. The index must be non-negative and below
     * 32 times the array length.
     */
    private static void setBit(int[] bits, int index, boolean value) {
        int word = bits[index / 32];
        bits[index / 32] = value ? word | 1 << index % 32 : word & ~(1 << index % 32);
    }

    private static boolean getBit(int[] bits, int index) {
        if ((bits[index / 32] & 1 << index % 32) != 0) {
            return true;
        }
        return false;
    }

    private static void showMap() {
        mapVisible = true;
        mapFrozen = false;
        setLayerMode(2);
        updateCamera(true);
    }

    private static void resetScales() {
        for (int i = 0; i < 8; i++) {
            layerScalesX[i] = 1024;
            layerScalesY[i] = 1024;
        }
    }

    // The tile buffer covers the view rounded up to whole tiles, plus one spare tile.
    private static void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // With tileSize 16, a width of 176 gives 176 + 16 = 192. A width of 170 gives 160 + 16 +
        // 16 = 192. Both are 12 columns, enough to cover a view scrolled part-way into a tile.
        bufferWidth = viewWidth / tileSize * tileSize + tileSize;
        if (viewWidth % tileSize != 0) {
            bufferWidth += tileSize;
        }
        bufferHeight = viewHeight / tileSize * tileSize + tileSize;
        if (viewHeight % tileSize != 0) {
            bufferHeight += tileSize;
        }
        bufferColumns = bufferWidth / tileSize;
        bufferRows = bufferHeight / tileSize;
        resetCamera();
    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        targetCameraX = 0;
        targetCameraY = 0;
        mapVisible = false;
    }

    private static void moveCameraScaled(int x, int y, int mode) {
        moveCamera(toPixels(x), toPixels(y), mode);
    }

    // Mode 1 moves the target by (x, y); any other mode centres the view on (x, y).
    private static void moveCamera(int x, int y, int mode) {
        // A mode other than 1 centres the view. With viewWidth 176, x = 300 gives a target of 300
        // - 88 = 212.
        int newX;
        int newY;
        if (mode == 1) {
            newX = targetCameraX + x;
            newY = targetCameraY + y;
        } else {
            newX = x - (viewWidth >> 1);
            newY = y - (viewHeight >> 1);
        }
        // The lower bound is applied last, so a map narrower than the view clamps to 0. With
        // mapWidth 400 and viewWidth 176, the target is at most 223.
        int maxX = mapWidth - viewWidth - 1;
        int maxY = mapHeight - viewHeight - 1;
        if (newX > maxX) {
            newX = maxX;
        }
        if (newX < 0) {
            newX = 0;
        }
        if (newY > maxY) {
            newY = maxY;
        }
        if (newY < 0) {
            newY = 0;
        }
        targetCameraX = newX;
        targetCameraY = newY;
        // Camera mode 1 snaps straight to the target and recomputes the tile indices. In any other
        // mode, updateCamera eases toward the target on later calls.
        if (cameraMode == 1) {
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            updateCamera(true);
        }
    }

    /**
     * Passing true recomputes the tile position even when the camera did not move.
     */
    private static void updateCamera(boolean changed) {
        if (cameraX != targetCameraX) {
            cameraX = approach(cameraX, targetCameraX);
            changed = true;
        }
        if (cameraY != targetCameraY) {
            cameraY = approach(cameraY, targetCameraY);
            changed = true;
        }
        if (changed) {
            // The camera is clamped to non-negative values, so % and / give an offset in
            // 0..tileSize-1. cameraX 37 with tileSize 16 gives column 2 and offset 5, and drawMap
            // then starts drawing at x = -5.
            tileOffsetX = cameraX % tileSize;
            tileOffsetY = cameraY % tileSize;
            tileColumn = cameraX / tileSize;
            tileRow = cameraY / tileSize;
        }
    }

    // Moves a quarter of the remaining distance, capped at maxScrollStep, and at least one pixel.
    private static int approach(int current, int target) {
        int step;
        // Subtraction binds before the shift. A distance of 100 gives 25, capped to 16. A distance
        // of -100 gives -25, capped to -16. A distance of -3 gives -1, because the shift rounds
        // toward negative infinity.
        if ((step = target - current >> 2) != 0) {
            if (step > maxScrollStep) {
                step = maxScrollStep;
            } else if (step < -maxScrollStep) {
                step = -maxScrollStep;
            }
            current += step;
        } else if (target > current) {
            current++;
        } else if (target < current) {
            current--;
        }
        return current;
    }

    private static void setBackgroundColor(int red, int green, int blue) {
        // The components are not masked, so each must already be in 0..255.
        backgroundColor = (red << 16) + (green << 8) + blue;
    }

    private static void drawMap(Graphics graphics) {
        if (!mapVisible) {
            return;
        }
        drawTiles(graphics, -tileOffsetX, -tileOffsetY, tileColumn, tileRow, bufferColumns, bufferRows);
    }

    private static int getCameraX() {
        return cameraX;
    }

    private static int getCameraY() {
        return cameraY;
    }

    private static int getCameraAngle() {
        return 0;
    }

    private static int getScaleX() {
        return 1024;
    }

    private static int getScaleY() {
        return 1024;
    }

    private static boolean isVisible(int x, int y, int width, int height) {
        return isVisibleInLayer(x, y, width, height, visibleLayer);
    }

    private static boolean isVisibleInLayer(int x, int y, int width, int height, int layer) {
        if (!mapVisible) {
            return false;
        }
        int scaleX = getScaleX();
        int scaleY = getScaleY();
        int screenX = toPixels(x) - cameraX;
        int screenY = toPixels(y) - cameraY;
        int pixelWidth = toPixels(width);
        int pixelHeight = toPixels(height);
        // A scale of 1024 means 1.0 (10 fractional bits). Rectangles whose edges only touch still
        // count as visible.
        if (intersectRects(0, 0, screenWidth, screenHeight, screenX * scaleX >> 10, screenY * scaleY >> 10,
                pixelWidth * scaleX >> 10, pixelHeight * scaleY >> 10) != -1) {
            return true;
        }
        return false;
    }

    private static int getCameraTarget() {
        return cameraTarget;
    }

    private static void setCameraTarget(int target) {
        cameraTarget = target;
    }

    private static void setCameraFocus(int focus) {
        cameraFocus = focus;
    }

    private static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    private static void setLayerMode(int mode) {
        layerMode = mode;
    }

    private static int getScreenWidth() {
        return screenWidth;
    }

    private static int getScreenHeight() {
        return screenHeight;
    }

    private static int packColor(int red, int green, int blue) {
        // Each component is masked to 8 bits, so 256 becomes 0.
        return (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
    }

    private static void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void fillRgbRect(Graphics graphics, int x, int y, int width, int height, int red, int green,
            int blue) {
        resetClip(graphics);
        graphics.setColor(packColor(red, green, blue));
        graphics.fillRect(x, y, width, height);
    }

    // True when the page starting at firstLine reaches the last line of the text.
    private static boolean isTextEnd(int font, int textId, int firstLine, int width, int height) {
        if (currentTextId != textId) {
            loadText(font, textId, width, height, -1);
        }
        // With 12 lines and 5 visible, firstLine 7 gives 12 >= 12, which is the end.
        if (visibleLineCount + firstLine >= textLines[1].length) {
            return true;
        }
        return false;
    }

    private static void initFonts(boolean separate) {
        // All three slots share one instance, so anything done to one font affects all of them.
        if (!separate) {
            fonts[0] = new BitmapFont();
            fonts[0].load(33555053, 50332273);
            for (int i = 1; i < 3; i++) {
                fonts[i] = fonts[0];
            }
            return;
        }
        // Only slots 1 and 2 are created here. fonts[0] must already exist from an earlier call,
        // or the load below throws.
        for (int i = 1; i < 3; i++) {
            fonts[i] = new BitmapFont();
        }
        fonts[0].load(33555053, 50332273);
        fonts[1].load(33555051, 50332283);
        fonts[2].load(33555066, 50332271);
    }

    private static void drawNumber(Graphics graphics, int value, int x, int y) {
        resetClip(graphics);
        // The "%i" in the text template is replaced with the decimal value.
        String text = replaceAll(getString(570360420), "%i", new StringBuffer().append(value).append("").toString());
        fonts[2].drawString(graphics, text, x, y, 40);
    }

    private static void drawText(Graphics graphics, int x, int y, int width, int height, int font, int textId,
            int firstLine, int align, int flags, int value) {
        // A text with an inserted value is not cached, so it is wrapped again on every call.
        if (currentTextId != textId || value != -1) {
            loadText(font, textId, width, height, value);
        }
        int lineX = align == 1 ? x + (width >> 1) : x;
        int anchor = align | flags;
        int lineY = y;
        // textLines[0] holds the characters, and [1] and [2] hold each line's start and end
        // offsets. The line count is the length of [1].
        int end = Math.min(firstLine + visibleLineCount, textLines[1].length);
        for (int line = firstLine; line < end; line++) {
            resetClip(graphics);
            char[] chars = textLines[0];
            char[] starts = textLines[1];
            char[] ends = textLines[2];
            fonts[font].drawTextClipped(graphics, chars, starts[line], ends[line], lineX, lineY, x, y, width, height,
                    anchor);
            lineY += fonts[font].lineHeight;
            y += fonts[font].lineHeight;
        }
        resetClip(graphics);
    }

    private static int getLineHeight(int font) {
        return fonts[font].lineHeight;
    }

    // Wraps text to the given width; texts without an inserted value are cached by id.
    private static final void loadText(int font, int textId, int width, int height, int value) {
        currentTextId = textId;
        // The cache key is the id alone. Width, height and font are not part of it, so a cached
        // wrap keeps the width used when it was first stored.
        Integer key = new Integer(textId);
        Object cached;
        if ((cached = textCache.get(key)) != null) {
            textLines = (char[][]) cached;
            // At least one line is always shown, even when the height is less than one line, so
            // paging always moves forward.
            visibleLineCount = Math.min(textLines[1].length, height / getLineHeight(font));
            if (visibleLineCount == 0) {
                visibleLineCount++;
            }
            return;
        }
        String text = getString(570360064 + textId);
        if (value != -1) {
            text = replaceAll(text, "%i", new StringBuffer().append(value).append("").toString());
        }
        textLines = fonts[font].wrapText(text, width);
        // Substituted text differs from call to call, so only plain text is stored.
        if (value == -1) {
            textCache.put(new Integer(textId), textLines);
        }
        visibleLineCount = Math.min(textLines[1].length, height / getLineHeight(font));
        if (visibleLineCount == 0) {
            visibleLineCount++;
        }
    }

    private static int abs(int value) {
        return Math.abs(value);
    }

    private static int min(int first, int second) {
        return Math.min(first, second);
    }

    private static int max(int first, int second) {
        return Math.max(first, second);
    }

    private static int sqrt(int value) {
        return fastSqrt(value);
    }

    private static int lengthSquared(int dx, int dy) {
        // The shift keeps the 10-bit fixed point: dx = 2048 (2.0) gives 4096 (4.0). Each of dx and
        // dy must stay below 32768 in magnitude, or the sum overflows.
        return dx * dx + dy * dy >> 10;
    }

    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        return lengthSquared(x2 - x1, y2 - y1);
    }

    private static int intersectRects(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
            int height2) {
        // Touching edges count as overlap: x1 = 0, width1 = 10 against x2 = 10 returns 1. The
        // result is 1 or -1, not a boolean.
        if ((x1 >= x2 && x2 + width2 >= x1 || x1 < x2 && x1 + width1 >= x2)
                && (y1 >= y2 && y2 + height2 >= y1 || y1 < y2 && y1 + height1 >= y2)) {
            return 1;
        }
        return -1;
    }

    // Returns 0 if the rectangles overlap, the time (1024 = one step) at which the moving
    // rectangles meet, or -1 if they do not meet.
    private static int sweepRects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2,
            int moveX1, int moveY1, int moveX2, int moveY2) {
        if (intersectRects(x1, y1, width1, height1, x2, y2, width2, height2) == 1) {
            return 0;
        }
        // Rectangles at x 0 and 300, both 100 wide, with moveX1 = 400 and no other motion, return
        // 512: they meet halfway through the step.
        int right1 = x1 + width1;
        int bottom1 = y1 + height1;
        int right2 = x2 + width2;
        int bottom2 = y2 + height2;
        int relativeX = moveX1 - moveX2;
        int relativeY = moveY1 - moveY2;
        int enterX;
        int exitX;
        // A relative speed under 102 (about a tenth of 1024) counts as no motion on that axis.
        // That avoids dividing by a tiny value, so the axis either overlaps for the whole step or
        // never.
        if (Math.abs(relativeX) < 102) {
            if (right1 < x2 || x1 >= right2) {
                return -1;
            }
            enterX = 0;
            exitX = 1024;
        } else {
            // The gap is scaled by 1024 and divided by the relative motion to give the time in
            // 1024ths of a step. Motion in the negative direction gives the times in reverse
            // order, hence the swap.
            enterX = (x2 - right1 << 10) / relativeX;
            exitX = (right2 - x1 << 10) / relativeX;
            if (enterX > exitX) {
                int swap = enterX;
                enterX = exitX;
                exitX = swap;
            }
        }
        int enterY;
        int exitY;
        if (Math.abs(relativeY) < 102) {
            if (bottom1 < y2 || y1 >= bottom2) {
                return -1;
            }
            enterY = 0;
            exitY = 1024;
        } else {
            enterY = (y2 - bottom1 << 10) / relativeY;
            exitY = (bottom2 - y1 << 10) / relativeY;
            if (enterY > exitY) {
                int swap = enterY;
                enterY = exitY;
                exitY = swap;
            }
        }
        // The rectangles meet only if the entry and exit intervals on the two axes overlap.
        if (enterX <= exitY && enterY <= exitX) {
            int max;
            // The later entry time is the meeting time; a negative value is returned as its
            // magnitude. The result is not limited to 1024, so a caller wanting only this step
            // must compare against 1024.
            if ((max = Math.max(enterX, enterY)) < 0) {
                max = -max;
            }
            return max;
        }
        return -1;
    }

    // set when a new frame has to be painted
    public static boolean frameRequested = true;
    private static long elapsedTime;
    public static boolean noVibration = false;
    public static boolean soundOn = true;
    public static boolean vibrateOn = true;
    private static Player player = null;
    private static boolean timerActive[] = new boolean[5];
    public static int keysPressed;
    public static int keysPending;
    public static int keysHeld;
    public static char okLabelChars[];
    public static GameEngine softKeyImages[] = new GameEngine[3];
    private static int rightSoftPriority;
    public static int softKeyHeight = 0;
    public static int pressedFlags;
    public static int releasedFlags;
    public static int lastKeyMask = -1;
    public static int mapType;
    public static byte[] layerCounts;
    public static boolean pauseRequested = false;
    public static int reachedLevel = 0;
    public static boolean progressMade = false;

    private static final int FRAME_TIME          = 128;
    private static final int FRAME_MARGIN        = 10;
    private static final String RMS_SHARED_ALL = "superbat.1p";
    private static final int MIDI_FORMAT   = 0x0b000000;
    private static final int HEADERED_FMT  = 0x0a000000;
    private static final int RAW_FORMAT    = 0x06000000;
    private static final int CUSTOM_MASK   = 0x1f000000;
    private static final int MUSIC_LOOP = -1;
    private static final int VIBRATION_TIME_DIVISOR = 1;
    private static final String MIME_MIDI = "audio/midi";
    private static final String MIME_MP3 = "audio/mpeg";
    private static final String MIME_WAV = "audio/x-wav";
    private static final int STRING_TABLE = 2;
    public static final int INDEX_MASK = 0x7fff;
    private static final int MERGED_MASK = 0x00ff0000;
    private static final int RESOURCE_TYPE = 0x1f000000;

    private static int randomBetween(int min, int max) {
        return randomIntRange(min, max);
    }

    public static GameView createCanvas() {
        canvas = new GameView();
        display = Display.getDisplay(game);
        canvasVariance
                = Integer.parseInt(game.getPropertyOrDefault("Glu-Canvas-Variance", "0"));
        updateCanvasSize(canvas.getWidth(), canvas.getGameHeight());
        return canvas;
    }

    private static void loadDemoTexts() {
        // Demo texts are loaded only when demo mode survived the checks in readAppProperties.
        if(canSelect) {
            continueLabel = getString(570360396);
            helpText = getString(570360397);
            aboutText = getString(570360398);
            restartLabel = getString(570360399);
            continueText = getString(570360400);
            currentLabel = getString(570360401);
        }
    }

    private static void readAppProperties() {
        appVersion = game.getPropertyOrDefault("MIDlet-Version", "0.0.0");
        // Left and right softkey codes default to -6 and -7. A non-numeric property throws
        // NumberFormatException here.
        leftSoftKeyCode = Integer.parseInt(
                game.getPropertyOrDefault("Glu-Left-Key-Code", String.valueOf( -6)));
        rightSoftKeyCode = Integer.parseInt(
                game.getPropertyOrDefault("Glu-Right-Key-Code", String.valueOf( -7)));
        backKeyCode = Integer.parseInt(game.getPropertyOrDefault(
                "Glu-Back-Key-Code", String.valueOf( -200)));
        initControls(parseBoolean(game.getPropertyOrDefault(
                "Glu-Softkey-Reverse", null)));
        canSelect = parseBoolean(game.getPropertyOrDefault("Glu-Demo-Enabled", null));
        if(canSelect) {
            demoUrl = game.getPropertyOrDefault("Glu-Demo-URL", null);
            barThickness
                    = Integer.parseInt(game.getPropertyOrDefault("Glu-Demo-Play-Limit", "0"));
            demoTimeLimit
                    = Integer.parseInt(game.getPropertyOrDefault("Glu-Demo-Time-Limit", "0"));
            callCount
                    = Integer.parseInt(game.getPropertyOrDefault("Glu-Demo-Game-Limit", "0"));
            // Demo mode needs a URL and at least one nonzero limit; otherwise it is switched off.
            if (demoUrl == null || demoUrl.length() < 1
                    || (barThickness == 0 && demoTimeLimit == 0 && callCount == 0)) {
                canSelect = false;
            }
        }
        ignoreNotify = parseBoolean(game.getPropertyOrDefault("Glu-Ignore-Notify", null));
        upsellEnabled = game.getPropertyOrDefault("Glu-Upsell-Enabled", "false");
        upsellUrl = game.getPropertyOrDefault("Glu-Upsell-URL", null);
        // Upsell is forced off without a URL.
        if (upsellUrl == null || upsellUrl.length() < 1) {
            upsellEnabled = "false";
        }
        noVibration = parseBoolean(game.getPropertyOrDefault("Glu-No-Vibration", null));
        hideSettings = parseBoolean(game.getPropertyOrDefault("Glu-No-Settings", null));
        doubleBuffered = parseBoolean(game.getPropertyOrDefault("Glu-Use-Double-Buffer", null));
        cheatsEnabled = parseBoolean(game.getPropertyOrDefault("Glu-Cheats-Enable", null));
        testLocalisation = parseBoolean(game.getPropertyOrDefault("Glu-Test-Localisation", null));
        idleThreshold = Integer.parseInt(
                game.getPropertyOrDefault("Glu-Idle-Threshold", "0"));
        selectLanguage(game.getPropertyOrDefault("Glu-Locale", null));
    }

    private static void loadSettings() {
        boolean gotSettings = false;
        if(hasRecordStore(0)==true) {
            try {
                // Record layout: boolean, boolean, byte, byte, matching saveSettings. A read
                // failure deletes the store so the next start uses defaults, then aborts startup.
                byte settingsRecord[] = readRecord(0,1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(settingsRecord));
                vibrateOn = in.readBoolean();
                progressMade = in.readBoolean();
                reachedLevel = in.readByte();
                depthSpeed = in.readByte();
                gotSettings = true;
            }
            catch(IOException ioexception) {
                deleteRecordStore(0);
                throw new RuntimeException("Control:  Could not load settings");
            }
        }
        // Without saved settings, vibration starts off.
        if(!gotSettings) {
            vibrateOn = false;
        }
        if(canSelect) {
            // remaining demo plays are kept in record store 2
            if(hasRecordStore(2) == true) {
                byte abyte1[] = readRecord(2, 1);
                animPhase = abyte1[0];
            } else {
                animPhase = barThickness;
            }
            // Once used up, the count stays below 0 and is not lowered again.
            if(barThickness > 0 && animPhase >= 0) {
                animPhase--;
                writeRecord(2, 1, new byte[] {
                        (byte)animPhase
                });
            }
        }
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(vibrateOn);
            out.writeBoolean(progressMade);
            out.writeByte(reachedLevel);
            out.writeByte(depthSpeed);
            // pad the record to a fixed size
            for(int i = 512 - buffer.size(); i-- > 0;) {
                buffer.write(0);
            }
            buffer.close();
            writeRecord(0, 1, buffer.toByteArray());
        }
        catch(IOException ioexception) {}
    }

    private static void updateCanvasSize(int newWidth, int newHeight) {
        // The configured variance is added to every reported height.
        newHeight += canvasVariance;
        // The back buffer is only replaced when the canvas grows or none exists yet. Shrinking
        // keeps the larger buffer, which still covers the screen.
        if(doubleBuffered && (newHeight > screenHeight || newWidth > screenWidth || backBuffer == null)) {
            backBuffer = null;
            backBuffer = Image.createImage(newWidth, newHeight);
        }
        screenWidth = newWidth;
        screenHeight = newHeight;
        if(mapType > 0) {
            setViewport(screenWidth, screenHeight);
        }
    }

    private static void startGameThread() {
        lastFrameTime = System.currentTimeMillis();
        // Starting value for frameDelta, which the loop falls back to if the first gap exceeds a
        // second. A thread is only created when none is running.
        frameDelta = 1000L;
        if(gameThread == null) {
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    public static void runGameLoop() {
        Thread currentThread = Thread.currentThread();
        synchronized(canvas) {
            // wait until a previous loop has finished
            while(loopOwner != null)  {
                if(gameThread != currentThread) return;
                sleep(50L);
            }
            loopOwner = currentThread;
        }
        // The loop ends once gameThread is cleared or replaced, by a full pause, the exit step, or
        // any exception.
        while(gameThread == loopOwner)  {
            try {
                long loopTime = System.currentTimeMillis();
                long frameTime;
                // Spins until at least FRAME_MARGIN (10) ms have passed since the last frame, so
                // frameTime is never below 10.
                do
                {
                    if((frameTime = loopTime - lastFrameTime) >= FRAME_MARGIN)
                        break;
                    loopTime = System.currentTimeMillis();
                } while(true);
                lastFrameTime = loopTime;
                // A gap longer than the idle threshold pauses the game, for example after the
                // device suspended the thread. A threshold of 0 disables this.
                if(idleThreshold > 0 && frameTime > idleThreshold) {
                    pauseGame(false);
                }
                // Gaps over a second reuse the previous delta, so a long stall does not produce
                // one huge update step.
                if(frameTime > 1000L) {
                    frameTime = frameDelta;
                }
                frameDelta = frameTime;
                if(gamePaused || updatesSuspended) {
                    sleep(50L);
                } else {
                    synchronized(game) {
                        // Presses collected since the last update become this update's input, and
                        // collection restarts at zero. keysPressed is cleared again after the update,
                        // so each press is seen by exactly one update.
                        keysPressed = keysPending;
                        keysPending = 0;
                        updateState((int)frameDelta);
                    }
                    // requestedState reaching 39 ends the application. The exit URL, if set, is opened
                    // first.
                    if(requestedState == 39) {
                        gameThread = null;
                        if(exitUrl != null) {
                            GameView.openPlatformUrl(game, exitUrl);
                            exitUrl = null;
                            game.notifyDestroyed();
                        } else {
                            stopSound();
                            game.notifyDestroyed();
                        }
                    }
                }
                keysPressed = 0;
                if(!gamePaused) {
                    frameRequested = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                long sleepTime = 100L;
                if(dialogState == 0)
                {
                    // Aims at one frame per FRAME_TIME (128) ms: the time since this frame began
                    // is taken off, so an update taking 40 ms sleeps 88 ms; one over 128 ms does
                    // not sleep. While a dialog is up, the sleep is a fixed 100 ms.
                    sleepTime = Math.max(FRAME_TIME - (System.currentTimeMillis() - loopTime), 0L);
                }
                elapsedTime += frameDelta;
                if(sleepTime > 0L) {
                    sleep(sleepTime);
                }
            } catch (Exception ex) {
                gameThread = null;
            }
        }
        loopOwner = null;
    }

    public static void renderFrame(Graphics g) {
        // Paints only after the loop requested a frame, and clears the request afterwards.
        // Repeated paint calls between updates do nothing.
        if(!frameRequested) {
            return;
        }
        try {
            Graphics target;
            if(doubleBuffered && backBuffer != null) {
                target = backBuffer.getGraphics();
            } else {
                target = g;
            }
            synchronized(game) {
                paintState(target);
                drawSoftKeys(target);
            }
            if(doubleBuffered && backBuffer != null) {
                g.drawImage(backBuffer, 0, 0, 0);
            }
            frameRequested = false;
        }
        catch(Exception ex) {
            gameThread = null;
        }
    }

    private static void setSuspended(boolean flag) {
        updatesSuspended = flag;
    }

    public static void pauseGame(boolean fullStop) {
        stopSound();
        if(!gamePaused) {
            // Only a full stop ends the loop thread and marks the game paused. Otherwise the loop
            // keeps running with cleared keys.
            if(fullStop) {
                gameThread = null;
                gamePaused = true;
                loadsPaused = true;
            }
            clearKeys();
            pauseRequested = true;
        }
    }

    public static void resumeGame() {
        if(gamePaused) {
            gamePaused = false;
            loadsPaused = false;
            startGameThread();
            System.currentTimeMillis();
        }
    }

    private static void startWorker(int index, Object arg[])
    {
        // Both shared values are written before start(), so the new thread sees them. A later call
        // overwrites them for every worker.
        workerTask = index;
        workerArgs = arg;
        workerThreads[index] = new Thread(game);
        workerThreads[index].start();
    }

    private static void preloadSound(int index) {
        if(index == 0) {
            return;
        }
        if (loadedPlayers == null) {
            loadedPlayers = new Hashtable();
        }
        Integer key = new Integer(index);
        if(loadedPlayers.get(key) == null) {
            Player audioPlayer = createPlayer(index);
            if (audioPlayer != null) {
                loadedPlayers.put(key, audioPlayer);
            }
            evictString(index);
        }
    }

    private static Player createPlayer(int index) {
        Player audioPlayer = null;
        String mime = MIME_WAV;
        // The top bits of the id choose the format: MIDI, MP3, or WAV for anything else. Returns
        // null if the player cannot be created.
        int type = index & CUSTOM_MASK;
        if (type == MIDI_FORMAT) {
            mime = MIME_MIDI;
        } else if (type == HEADERED_FMT) {
            mime = MIME_MP3;
        }
        try {
            audioPlayer = Manager.createPlayer(openStream(index), mime);
        } catch (Exception ex) {
        }
        return audioPlayer;
    }

    private static void playSoundIfEnabled(int index,boolean loop)
    {
        if (soundOn) {
            if (index != 0) {
                startSound(index,loop);
            }
        }
    }

    private static void startSound(int index, boolean loop)
    {
        if (soundOn) {
            if (index != 0) {
                // Only one player is tracked, so starting a sound stops the previous one first. A
                // cached player is reused; otherwise a new one is created and not cached.
                stopSound();
                Player audioPlayer = null;
                if (loadedPlayers != null) {
                    Integer key = new Integer(index);
                    audioPlayer = (Player) loadedPlayers.get(key);
                }
                if (audioPlayer == null) {
                    audioPlayer = createPlayer(index);
                }
                player = audioPlayer;
                try {
                    if (loop) {
                        // A loop count of -1 repeats until stopped.
                        audioPlayer.setLoopCount(MUSIC_LOOP);
                    }
                    audioPlayer.start();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void stopSound() {
        Player audioPlayer = player;
        if (audioPlayer == null) {
            return;
        }
        try
        {
            audioPlayer.stop();
            // Deallocating leaves a cached player in the table; it is acquired again on its next
            // start. A player that is not cached is made anew on each start, so it is closed.
            audioPlayer.deallocate();
            if (loadedPlayers == null || !loadedPlayers.contains(audioPlayer)) {
                audioPlayer.close();
            }
        }
        catch (Exception ex)
        {
        }
        player = null;
    }

    private static void vibrate(int ms) {
        // Vibration follows the saved setting.
        if (!vibrateOn) {
            return;
        }
        display.vibrate(ms / VIBRATION_TIME_DIVISOR);
    }

    private static void releasePlayer(int index) {
        if (index == 0 || loadedPlayers == null) {
            return;
        }
        Integer key = new Integer(index);
        // Removes the player from the cache and closes it; later plays create a new one.
        Player audioPlayer = (Player) loadedPlayers.remove(key);
        if (audioPlayer != null) {
            audioPlayer.close();
        }
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte bytes[] = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static byte[] mergeBytes(byte first[], byte second[]) {
        // With no second part, the first array is returned unchanged.
        if (second == null) return first;
        return copyWithPalette(first, second);
    }

    public static byte[] getResourceBytes(int resourceId) {
        // a merged resource is built from two entries of the index table
        if((resourceId & RESOURCE_TYPE) == RAW_FORMAT) {
            int index = resourceId & INDEX_MASK;
            int mode = resourceId & MERGED_MASK;
            if (mode == 0) {
                return getMergedResource(resourceIds[index],
                        resourceIds[index + STRING_TABLE]);
            }
        }
        return loadData(resourceId);
    }

    private static byte[] getMergedResource(int first, int second) {
        return mergeBytes(getResourceBytes(first), loadData(second));
    }

    // integer square root by Newton's iteration
    private static int fastSqrt(int i) {
        // Negative input gives 65535 instead of a root.
        if(i < 0) {
            return 65535;
        }
        if(i == 0) {
            return 0;
        }
        i <<= 2;
        int estimate = i;
        do
        {
            // Newton step on 4*i. The halving at the end turns sqrt(4*i) back into sqrt(i),
            // rounded down. Example i=10: 40 → 20 → 11 → 7 → 6 → 6, giving 6 >>> 1 = 3.
            int next = (estimate + i / estimate) / 2;
            if(estimate <= next) {
                return next >>> 1;
            }
            estimate = next;
        } while(true);
    }

    private static int randomIntRange(int a, int b) {
        // Result lies in [a, b-1]. b must be greater than a, since b == a divides by zero.
        return a + Math.abs(random.nextInt()) % (b - a);
    }

    /**
     * values must be sorted ascending by (value & mask); target is the value looked for. A negative
     * mask compares whole values, and a negative end searches up to the last index. Returns the
     * matching index or -1.
     */
    public static int binarySearch(int values[], int target, int mask, int end) {
        if(mask < 0) {
            mask = -1;
        }
        if(end < 0) {
            end = values.length - 1;
        }
        int start = 0;
        target &= mask;
        do {
            if(start > end) {
                break;
            }
            int mid = start + end >> 1;
            int midValue = values[mid] & mask;
            if(target < midValue) {
                end = mid - 1;
                continue;
            }
            if(target > midValue) {
                start = mid + 1;
                continue;
            }
            return mid;
        } while(true);
        return -1;
    }

    public static void sleep(long millis) {
        try {
            // An interrupt is ignored, so the sleep may end early.
            Thread.sleep(millis);
        }
        catch(InterruptedException interruptedexception) { }
    }

    private static String recordStoreName(int num) {
        // Example: store 2 is named "superbat.1p_2".
        return new StringBuffer().append(String.valueOf(RMS_SHARED_ALL)).append("_").append(String.valueOf(num)).toString();
    }

    private static void deleteRecordStore(int num) {
        try
        {
            RecordStore.deleteRecordStore(recordStoreName(num));
        }
        catch(Exception exception) { }
    }

    private static boolean hasRecordStore(int num) {
        RecordStore recordstore = null;
        boolean flag = false;
        int numRecords = 0;
        try {
            // Opens without creating, so a missing store counts as absent. A store with no records
            // also counts as absent.
            recordstore = RecordStore.openRecordStore(recordStoreName(num), false);
            numRecords = recordstore.getNumRecords();
        } catch(Exception ex) {
        }
        closeStore(recordstore);
        if(numRecords != 0) {
            flag = true;
        }
        return flag;
    }

    private static byte[] readRecord(int num, int recordID) {
        RecordStore recordstore = null;
        byte storeResult[] = null;
        try
        {
            recordstore = RecordStore.openRecordStore(recordStoreName(num), false);
            // Returns null if the store or record is missing.
            storeResult = recordstore.getRecord(recordID);
        }
        catch(Exception exception) { }
        closeStore(recordstore);
        return storeResult;
    }

    private static boolean writeRecord(int num, int recordID, byte data[]) {
        boolean success = false;
        RecordStore recordstore = null;
        String storeName = recordStoreName(num);

        try {
            // first, make sure record store exists
            try {
                recordstore = RecordStore.openRecordStore(storeName, false);
            }
            catch (Exception error){
                closeStore(null);

                //open record store, creating if necessary
                recordstore = RecordStore.openRecordStore(storeName, true);

            }

            /*
            overwrite the record, or add it if it doesn't exist yet
             */
            recordstore.setRecord(recordID, data, 0, data.length);
            success = true;
        }
        catch(InvalidRecordIDException error) {
            try {
                // The record id did not exist yet. On a fresh store addRecord gives id 1, the id
                // the callers use.
                recordstore.addRecord(data, 0, data.length);
                success = true;
            } catch (Exception error2) {}
        }
        catch(Exception error) {}

        closeStore(recordstore);

        return success;
    }

    private static void closeStore(RecordStore recordstore) {
        if(recordstore != null) {
            try {
                recordstore.closeRecordStore();
            }
            catch (Exception error) {}
        }
    }

    private static String formatString(String s, String args[]) {
        for(int i = 0; i < args.length; i++) {
            // Replaces %0s, %1s, … with the matching argument. Example: "%0s has %1s" with
            // {"A","3"} gives "A has 3".
            s = replaceAll(s, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
        }

        // Any plain "%s" left over becomes "s".
        s = replaceAll(s, "%s", "s");
        return s;
    }

    private static String replaceAll(String original, String remove, String replace) {
        // A null replacement removes the matched text. The search restarts from the beginning
        // after each replacement.
        if(replace == null) {
            replace = "";
        }
        for(int index = 0; (index = original.indexOf(remove)) != -1; original = new StringBuffer().append(original.substring(0, index)).append(replace).append(original.substring(index + remove.length())).toString());
        return original;
    }

    private static String[] toStringArray(Vector vector) {
        String strings[] = new String[vector.size()];
        vector.copyInto(strings);
        return strings;
    }

    private static boolean parseBoolean(String s) {
        // Only "true" or "1" count as true; null and anything else are false.
        if(!"true".equals(s) && !"1".equals(s)) {
            return false;
        }
        return true;
    }

    private static boolean isTimerActive(int timer) {
        return timerActive[timer];
    }

    /**
     * Storing a period of 0 makes this a one-shot timer. Slots run 0 to 4.
     */
    private static void startTimer(int timer, int period) {
        timerPeriods[timer] = 0;
        timerRemaining[timer] = period;
        timerActive[timer] = true;
    }

    private static void startRepeatingTimer(int timer, int period) {
        startTimer(timer, period);
        timerPeriods[timer] = period;
    }

    /**
     * Returns true once per expiry. A repeating timer adds its period to the overshoot, so no time
     * is lost. Example: period 100, 30 left, step 50 → -20 → 80 left. A one-shot timer turns
     * itself off.
     */
    private static boolean updateTimer(int timer, int delta) {
        boolean expired = false;
        if(timerActive[timer]) {
            timerRemaining[timer] -= delta;
            if(timerRemaining[timer] <= 0) {
                if(timerPeriods[timer] > 0)
                    timerRemaining[timer] += timerPeriods[timer];
                else
                    timerActive[timer] = false;
                expired = true;
            }
        }
        return expired;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void initControls(boolean reversed) {
        softkeysReversed = reversed;
        if(softkeysReversed) {
            leftSoftPriority = 2;
            rightSoftPriority = 1;
        } else {
            leftSoftPriority = 1;
            rightSoftPriority = 2;
        }
        softKeyImages[0] = new GameEngine(loadData(33555063));
        softKeyImages[1] = new GameEngine(loadData(33555059));
        softKeyImages[2] = new GameEngine(loadData(33555064));
        okLabelChars = "OK".toCharArray();
        canvas.addCommand(new Command("+", 1, leftSoftPriority));
        canvas.addCommand(new Command("-", 1, rightSoftPriority));
        canvas.setCommandListener(canvas);
    }

    public static void onKeyEvent(int keyCode, boolean pressed)
    {
        int keyMask = mapKeyToFlag(keyCode);
        if (pressed)
        {
            // Only presses are blocked while input is locked; a release still clears the held
            // bits.
            if (inputLocked) return;

            // Softkeys and the back key return before the double-tap tracking, so they never
            // update lastKeyMask or lastKeyTime. Both the code and its negation match, so either
            // sign reported for a softkey works.
            if (keyCode == leftSoftKeyCode || keyCode == -leftSoftKeyCode)
            {
                // Reversed softkeys swap the two bits. The back key below always gives 0x200000
                // whatever the setting.
                if (softkeysReversed) {
                    pressedFlags |= 0x200000;
                    markHeld(2097152);
                    markPressed(2097152);
                    return;
                }
                pressedFlags |= 0x400000;
                markHeld(4194304);
                markPressed(4194304);
                return;
            }
            else if (keyCode == rightSoftKeyCode || keyCode == -rightSoftKeyCode)
            {
                if (softkeysReversed) {
                    pressedFlags |= 0x400000;
                    markHeld(4194304);
                    markPressed(4194304);
                    return;
                }
                pressedFlags |= 0x200000;
                markHeld(2097152);
                markPressed(2097152);
                return;
            }
            else if (keyCode == backKeyCode)
            {
                pressedFlags |= 0x200000;
                markHeld(2097152);
                markPressed(2097152);
                return;
            }

            // Ignore a key that is still held
            if((keysHeld & keyMask) != 0)
            {
                // A repeat of a key that is still held clears the last-key record. The next real
                // press then cannot be taken as a double tap.
                lastKeyMask = 0;
                return;
            }

            // Save this key mask
            pressedFlags |= keyMask;
            long keyTime = System.currentTimeMillis();

            // If we've got a previous key mask and
            // it matches the current and the key was pressed within the threshold time
            // then we're doubling up pressing
            if (keyMask == lastKeyMask && lastKeyTime != -1L && keyTime - lastKeyTime <= 450L)
            {
                if ((lastKeyMask & 0x100) != 0) pressedFlags |= 0x2000000;
                else if ((lastKeyMask & 0x80) != 0) pressedFlags |= 0x4000000;
                else if ((lastKeyMask & 0x40) != 0) pressedFlags |= 0x8000000;
                else if ((lastKeyMask & 0x20) != 0) pressedFlags |= 0x10000000;
            }

            markHeld(keyMask);
            markPressed(keyMask);

            // Keep track of the key pressed most recently, and the time
            lastKeyMask = keyMask;
            lastKeyTime = keyTime;
        }
        else
        {
            releasedFlags |= keyMask;
            // Any release clears every held bit, not only the released key's.
            clearHeld();
        }
    }

    private static int mapKeyToFlag(final int keyCode) {
        switch (keyCode) {
            case 42:
                return 512;
            case 48:
                return 1048576;
            case 49:
                return 524288;
            // Some digit keys also carry a game-action bit. 262400 = 262144 + 256 (the UP mask
            // below), 65600 = 65536 + 64 (LEFT), 16416 = 16384 + 32 (RIGHT), 4224 = 4096 + 128
            // (DOWN), and 16810000 = 16777216 + 32768 + 16, which shares 16777216 + 16 with FIRE.
            case 50:
                return 262400;
            case 51:
                return 131072;
            case 52:
                return 65600;
            case 53:
                return 16810000;
            case 54:
                return 16416;
            case 55:
                return 8192;
            case 56:
                return 4224;
            case 57:
                return 2048;
            case 35:
                return 1024;
        }
        // Keys not listed above fall back to their MIDP game action. An exception from
        // getGameAction leaves the action at 0, which maps to no bit.
        int gameAction = 0;
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception ex) {
        }
        switch (gameAction) {
            case 8:
                return 16777232;
            case 5:
                return 32;
            case 2:
                return 64;
            case 6:
                return 128;
            case 1:
                return 256;
            case 9:
                return 8;
            case 10:
                return 4;
            case 11:
                return 2;
            case 12:
                return 1;
        }
        return 0;
    }

    private static boolean allKeysPressed(int keyMask) {
        // True only if every bit of keyMask is pressed in this update's input.
        if ((keysPressed & keyMask) == keyMask)
            return true;
        return false;
    }

    private static void markPressed(int mask) {
        keysPending |= mask;
    }

    private static void markHeld(int mask) {
        keysHeld |= mask;
    }

    private static void clearHeld() {
        keysHeld = 0;
    }

    private static void clearKeys() {
        keysPressed = 0;
        keysHeld = 0;
    }

    public static void applySoftkey(Command command) {
        if (command == null || inputLocked) return;

        // Softkey commands are told apart only by priority, which follows the reverse setting.
        // 20971520 = 0x1000000 | 0x400000 and 10485760 = 0x800000 | 0x200000.
        int priority = command.getPriority();
        if (priority == leftSoftPriority) {
            markPressed(20971520);
        } else if (priority == rightSoftPriority) {
            markPressed(10485760);
        }
    }

    private static void updateSoftKeyHeight() {
        softKeyHeight = softKeyImages[0].packedHeight();
    }

    /**
     * The left action is set only when exactly one of bits 1 and 4 is set; both or neither give
     * -1. Bits 2 and 8 work the same way for the right action.
     */
    private static void updateSoftkeys(int choice) {
        switch(choice & 5) {
            case 1: // '\001'
                leftSoftAction = 0;
                break;

            case 4: // '\004'
                leftSoftAction = 0;
                break;

            default:
                leftSoftAction = -1;
                break;
        }
        switch(choice & 0xa) {
            case 2: // '\002'
                rightSoftAction = 1;
                break;

            case 8: // '\b'
                rightSoftAction = 1;
                break;

            default:
                rightSoftAction = -1;
                break;
        }
        updateSoftKeyHeight();
    }

    // Top-level states, kept in requestedState: 2 boot or transition to nextState, 0 the logo images,
    // 22 the main menu, 39 exit, 44 level failed, 45 level cleared, and the states below.
    // currentState is the state whose enter step last ran.
    private static final int STATE_OPTIONS = 23;
    private static final int STATE_CONFIRM = 24;
    private static final int STATE_HELP = 25;
    private static final int STATE_ABOUT = 26;
    private static final int STATE_PAUSE = 27;
    private static final int STATE_PLAY = 28;
    private static final int STATE_DEMO_END = 29;
    private static final int STATE_LANGUAGE = 30;
    // FIRE, or the left soft key; BACK is the right soft key or the back key.
    private static final int SELECT_KEYS = 0x1400010;
    private static final int BACK_KEYS = 0x200000;
    private static final int ACTION_CONTINUE = 0;
    private static final int ACTION_NEW_GAME = 1;
    private static final int ACTION_OPTIONS = 2;
    private static final int ACTION_HELP = 3;
    private static final int ACTION_ABOUT = 4;
    private static final int ACTION_BUY = 5;
    private static final int ACTION_MORE_GAMES = 6;
    private static final int ACTION_EXIT = 7;
    private static int logoIndex;
    private static int[] menuActions;
    private static int optionsCaller = 22;
    private static int gamesStarted;
    private static int demoTime;

    private static void changeState(int state) {
        requestedState = state;
    }

    private static boolean anyKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    private static boolean lineChosen() {
        return isLineSelectable() && anyKeyPressed(SELECT_KEYS);
    }

    private static void updateState(int delta) {
        if (currentState != requestedState) {
            int state = requestedState;
            enterState(state);
            currentState = state;
            // An enter step that changed the state ends the pass; the new state is entered next.
            if (requestedState != state) {
                return;
            }
        }
        // The host's hideNotify, pauseApp and the idle threshold set pauseRequested; play then pauses.
        if (pauseRequested) {
            pauseRequested = false;
            if (requestedState == STATE_PLAY) {
                pushState();
                return;
            }
        }
        switch (requestedState) {
            case 2:
                if (menuState != 3 && loadingText != null) {
                    openLoadingBar();
                }
                // The transition ends once the boot task and the loaders are done.
                if (workerThreads[0] == null && workerThreads[4] == null && workerThreads[5] == null) {
                    changeState(currentLanguage == -1 ? STATE_LANGUAGE : nextState);
                }
                break;
            case 0:
                updateMenu(delta);
                if (menuState == 5) {
                    if (++logoIndex < logoImages.length) {
                        openTimedImage(logoImages[logoIndex], 2000);
                    } else {
                        changeState(isPlayLimitUsedUp() ? STATE_DEMO_END : 22);
                    }
                }
                break;
            case 22:
                updateMenu(delta);
                if (lineChosen()) {
                    chooseMainEntry(menuActions[getSelectedLine()]);
                }
                break;
            case STATE_OPTIONS:
                updateMenu(delta);
                if (lineChosen()) {
                    int line = getSelectedLine();
                    if (line == 0) {
                        soundOn = !soundOn;
                        applySettings(false);
                    } else if (line == 1 && !noVibration) {
                        vibrateOn = !vibrateOn;
                        applySettings(false);
                        vibrate(200);
                    } else {
                        changeState(STATE_CONFIRM);
                        break;
                    }
                    setLines(buildOptions());
                } else if (anyKeyPressed(BACK_KEYS)) {
                    changeState(optionsCaller);
                }
                break;
            case STATE_CONFIRM:
                updateMenu(delta);
                if (lineChosen()) {
                    if (getSelectedLine() == 0) {
                        resetReachedLevel();
                    }
                    changeState(STATE_OPTIONS);
                } else if (anyKeyPressed(BACK_KEYS)) {
                    changeState(STATE_OPTIONS);
                }
                break;
            case STATE_HELP:
            case STATE_ABOUT:
                updateMenu(delta);
                if (anyKeyPressed(BACK_KEYS)) {
                    changeState(22);
                }
                break;
            case STATE_PAUSE:
                updateMenu(delta);
                if (lineChosen()) {
                    int line = getSelectedLine();
                    if (line == 0) {
                        popState();
                    } else if (line == 1 && !hideSettings) {
                        optionsCaller = STATE_PAUSE;
                        changeState(STATE_OPTIONS);
                    } else {
                        stateStackDepth = 0;
                        startGame(0);
                        changeState(22);
                    }
                } else if (anyKeyPressed(BACK_KEYS)) {
                    popState();
                }
                break;
            case STATE_PLAY:
                updateFrame(delta);
                if (requestedState == STATE_PLAY && pendingLevelEnd != -1) {
                    int flag = pendingLevelEnd;
                    pendingLevelEnd = -1;
                    handleLevelEnd(flag);
                }
                if (requestedState == STATE_PLAY && canSelect && demoTimeLimit > 0
                        && (demoTime += delta) >= demoTimeLimit * 1000) {
                    startGame(0);
                    changeState(STATE_DEMO_END);
                }
                break;
            case STATE_DEMO_END:
                updateMenu(delta);
                if (anyKeyPressed(SELECT_KEYS)) {
                    exitUrl = demoUrl;
                    changeState(39);
                } else if (anyKeyPressed(BACK_KEYS)) {
                    changeState(39);
                }
                break;
            case STATE_LANGUAGE:
                updateMenu(delta);
                if (lineChosen()) {
                    currentLanguage = getSelectedLine();
                    cache.clear();
                    changeState(2);
                }
                break;
            case 44:
                updateMenu(delta);
                if (lineChosen()) {
                    if (getSelectedLine() == 0) {
                        resumeSaved = true;
                        savedLevel = currentLevel;
                        changeState(STATE_PLAY);
                    } else {
                        startGame(0);
                        changeState(22);
                    }
                }
                break;
            default:
                updateMenu(delta);
                break;
        }
    }

    // The loading text and a bar across the lower middle of the screen.
    private static void openLoadingBar() {
        openProgressMenu();
        setBounds(screenWidth >> 1, screenHeight * 2 / 3, screenWidth * 3 / 4, 12, 0x10);
    }

    private static void chooseMainEntry(int action) {
        switch (action) {
            case ACTION_CONTINUE:
                startPlay(true, Math.min(reachedLevel, getLevelCount() - 1));
                break;
            case ACTION_NEW_GAME:
                startPlay(false, 0);
                break;
            case ACTION_OPTIONS:
                optionsCaller = 22;
                changeState(STATE_OPTIONS);
                break;
            case ACTION_HELP:
                changeState(STATE_HELP);
                break;
            case ACTION_ABOUT:
                changeState(STATE_ABOUT);
                break;
            // Leaving through a URL, prepareExit saves the settings.
            case ACTION_BUY:
                exitUrl = demoUrl;
                changeState(39);
                break;
            case ACTION_MORE_GAMES:
                exitUrl = upsellUrl;
                changeState(39);
                break;
            default:
                saveSettings();
                changeState(39);
                break;
        }
    }

    // One map for each level, in the map list.
    private static int getLevelCount() {
        return getIntArray(622658151).length;
    }

    // The trial's game limit counts the games started in this launch.
    private static void startPlay(boolean resume, int level) {
        if (canSelect && callCount > 0 && gamesStarted >= callCount) {
            changeState(STATE_DEMO_END);
            return;
        }
        gamesStarted++;
        resumeSaved = resume;
        savedLevel = level;
        changeState(STATE_PLAY);
    }

    // loadSettings counts the launches down from the play limit, so the last allowed one leaves 0.
    private static boolean isPlayLimitUsedUp() {
        return canSelect && barThickness > 0 && animPhase < 0;
    }

    private static void addMenuEntry(Vector lines, int textId, int action) {
        lines.addElement(getString(textId));
        menuActions[lines.size() - 1] = action;
    }

    private static void enterState(int state) {
        switch (state) {
            case 2:
                if (loadingText == null && workerThreads[0] == null) {
                    startWorker(0, null);
                }
                break;
            case 0:
                updateSoftkeys(0);
                logoIndex = 0;
                if (logoImages.length == 0) {
                    changeState(isPlayLimitUsedUp() ? STATE_DEMO_END : 22);
                } else {
                    openTimedImage(logoImages[0], 2000);
                }
                break;
            case 22:
                updateSoftkeys(1);
                Vector lines = new Vector();
                menuActions = new int[8];
                if (reachedLevel > 0) {
                    addMenuEntry(lines, 570360368, ACTION_CONTINUE);
                }
                addMenuEntry(lines, 570360367, ACTION_NEW_GAME);
                if (!hideSettings) {
                    addMenuEntry(lines, 570360369, ACTION_OPTIONS);
                }
                addMenuEntry(lines, 570360370, ACTION_HELP);
                addMenuEntry(lines, 570360371, ACTION_ABOUT);
                if (canSelect) {
                    addMenuEntry(lines, 570360398, ACTION_BUY);
                }
                if ("true".equals(upsellEnabled)) {
                    addMenuEntry(lines, 570360374, ACTION_MORE_GAMES);
                }
                addMenuEntry(lines, 570360372, ACTION_EXIT);
                mainMenu = toStringArray(lines);
                openLineMenu(mainMenu, getString(570360366), null);
                playSoundIfEnabled(184549813, true);
                break;
            case STATE_OPTIONS:
                updateSoftkeys(3);
                openLineMenu(buildOptions(), getString(570360369), null);
                break;
            case STATE_CONFIRM:
                updateSoftkeys(3);
                openLineMenu(confirmLabels, getString(570360385), null);
                break;
            case STATE_HELP:
                updateSoftkeys(2);
                openTextMenu(getString(570360375), getString(570360370), null, false);
                break;
            case STATE_ABOUT:
                updateSoftkeys(2);
                openTextMenu(formatString(getString(570360376), new String[] {appVersion}), getString(570360371), null,
                        false);
                break;
            case STATE_PAUSE:
                updateSoftkeys(3);
                // Glu-No-Settings leaves Options out here as in the main menu.
                pausedMenu = hideSettings ? new String[] {getString(570360377), getString(570360383)}
                        : new String[] {getString(570360377), getString(570360369), getString(570360383)};
                openLineMenu(pausedMenu, getString(570360384), null);
                break;
            case STATE_PLAY:
                updateSoftkeys(2);
                loadProgress = 0;
                openLoadingBar();
                startGame(100);
                break;
            case STATE_DEMO_END:
                updateSoftkeys(3);
                openTextMenu(helpText, continueLabel, null, false);
                break;
            case STATE_LANGUAGE:
                updateSoftkeys(1);
                openLineMenu(languageNames, null, null);
                break;
            case 44:
                updateSoftkeys(1);
                resultMenu = new String[] {getString(570360386), getString(570360383)};
                openLineMenu(resultMenu, getString(570360387), null);
                break;
            case 45:
                // The next level starts at once; after the last one the game is over.
                stageCleared = false;
                if (savedLevel >= getLevelCount()) {
                    startGame(0);
                    changeState(22);
                } else {
                    changeState(STATE_PLAY);
                }
                break;
        }
    }

    private static void paintState(Graphics g) {
        switch (requestedState) {
            case 2:
                fillScreen(g, 0);
                if (menuState == 3) {
                    paintMenu(g);
                }
                break;
            case STATE_PLAY:
                // The map shows once the level has loaded; until then, the loading screen.
                if (mapVisible) {
                    paintGame(g);
                } else {
                    fillScreen(g, 0);
                    paintMenu(g);
                }
                break;
            default:
                paintMenu(g);
                break;
        }
    }

    /**
     * The boot task, run by worker 0: the index, the application properties and settings, the
     * texts and fonts, then the menu resources, the sprite tables and the state-machine tables.
     */
    public static void runBootTask() {
        if (languageCodes == null) {
            loadIndex();
            readAppProperties();
            loadSettings();
        }
        // With the locale "multi" the player picks the language before the first text is read;
        // the boot task then runs again from here.
        if (currentLanguage == -1) {
            initFonts(false);
            return;
        }
        loadDemoTexts();
        if (fonts[0] == null) {
            initFonts(false);
        }
        // Then the dialog font (1) and the number font (2) of their own.
        initFonts(true);
        loadingText = getString(570360365);
        initMenus();
        loadMenus();
    }

    private static void pushState() {
        stopSound();
        stateStack[stateStackDepth++] = requestedState;
        changeState(STATE_PAUSE);
    }

    // The pushed state comes back without its enter step, so a level goes on where it was.
    private static void popState() {
        requestedState = currentState = stateStack[--stateStackDepth];
        updateSoftkeys(requestedState == STATE_PLAY ? 2 : 1);
    }

    private static boolean isPaused() {
        return stateStackDepth > 0;
    }

    // Level loading advances the dots and the bar by the steps done.
    private static void showLoading(boolean done) {
        dotCount = (dotCount + 1) % 4;
        loadProgress = loadStep * 100 / 6;
    }

    private static void activate() {
        showMap();
    }

    public static void prepareExit() {
        stopSound();
        saveSettings();
    }

    private static int pendingLevelEnd = -1;

    private static void queueLevelEnd(int flag) {
        pendingLevelEnd = flag;
    }

    // Sound stops at once when it is turned off; vibration follows vibrateOn in vibrate().
    private static void applySettings(boolean start) {
        if (!soundOn) {
            stopSound();
        }
        if (!start) {
            saveSettings();
        }
    }

    // The entity that receives the key events: the level controller that startLevel creates.
    private static int inputSlot = -1;

    private static void setInputSlot(int slotId) {
        inputSlot = slotId;
    }

    // Held keys, every update.
    private static void applyHeldKeys(int held) {
        heldKeyMask = held;
    }

    // Presses and releases since the last update become the input entity's key events.
    private static void processKeys(int pressed) {
        pressedKeyMask = pressedFlags | pressed;
        releasedKeyMask = releasedFlags;
        pressedFlags = 0;
        releasedFlags = 0;
        if (inputSlot != -1) {
            applyEventMasks(inputSlot);
        }
    }

	/**
	 * All positions in this class are fixed point with 10 fraction bits per tile, so 1024 is one tile;
	 * toPixels and toFixed convert using tileSize.
	 */
	public static int			frameResult	= 0;
	public static boolean		fillBackground	= false;
	public static boolean		levelStarted	= false;
	public static final int[][]	levelOrder	= { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, { 1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 } };
	public static final int[]	levelTypes	= { 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0 };
	public static int			pendingObjects;
	public static int			pendingMap;
	public static int			pendingTileset;
	public static int			pendingExtra;
	public static int			loadStep;
	public static boolean		reloading;
	public static int			mapColumns;
	public static int			mapRows;
	public static byte[]		mapData;
	public static byte[]		tileFlags;
	public static byte[]		tileBackFrames;
	public static byte[]		tileFrontFrames;
	public static GameEngine[]	tileFrames;
	public static int			hitTileFlags;
	public static int			loadedMap	= -1;
	public static int			loadedTileset	= -1;
	private static boolean		musicPlaying	= false;
	public static final int[]	musicIds	= { 0, 184549815, 0, 0, 0, 184549816, 0, 0, 0, 184549817, 184549818 };
	public static int			frameSamples;
	public static int			frameTimeSum;
	public static int			averageFrameTime;
	public static boolean		frameDone	= true;
	public static GameEngine	logoImage;
	public static int			entrySize	= -1;
	public static boolean		noCache;
	public static int			packPosition;
	public static int[]			entryIds;
	public static int[]			entryOffsets;
	private static byte[]		readBuffer	= new byte[128];
	public static String[]		languageCodes;
	public static String[]		languageNames;
	public static int[]			languagePacks;
	public static int			currentLanguage;
	public static boolean		skipFrame	= false;
	public static boolean		firstStart	= true;

	// Draws the left and right soft keys.
	private static void drawSoftKeys(Graphics g) {
		if (softKeyHeight > 0) {
			resetClip(g);
			int id;
			if ((id = softkeysReversed ? rightSoftAction : leftSoftAction) != -1) {
				softKeyImages[id].drawAnchored(g, 2, screenHeight - softKeyHeight, 20);
			}
			int otherId;
			if ((otherId = softkeysReversed ? leftSoftAction : rightSoftAction) != -1) {
				softKeyImages[otherId].drawAnchored(g, screenWidth - 2, screenHeight - softKeyHeight, 24);
			}
		}
	}

	private static void resetLevel() {
		resetCamera();
		resetTables();
		SlotTable.reset();
	}

	private static void startLevel(int levelId) {
		levelStarted = true;
		// levelOrder rows hold 16 entries, so ids above 15 are clamped to the last level.
		if (levelId >= 16) {
			levelId = 15;
		}
		currentLevel = levelId;
		noCache = false;
		// Caches are dropped and collected before the reset so the old level's data is freed
		// before the new one is built.
		cache.clear();
		System.gc();
		textCache.clear();
		resetLevel();
		int mainLayer;
		if ((mainLayer = getSlotId(findFirstRowOfType(0))) == -1) {
			SlotTable slot = SlotTable.acquire(0, 0, 0);
			int slotIndex = slot.slotIndex;
			setInputSlot(slotIndex);
			mainLayer = registerSlot(slot);
		}
		SlotTable.sendEvent(mainLayer, 218);
		// getDepthSpeed picks the levelOrder row and must return 0 or 1; row 1 swaps the first two
		// levels.
		int level = levelOrder[getDepthSpeed()][levelId];
		if (levelTypes[level] == 1) {
			SlotTable.sendEvent(mainLayer, 317);
		} else {
			SlotTable.sendEvent(mainLayer, 318);
		}
		SlotTable.sendEvent(mainLayer, 192 + level);
	}

	// Starts the loading thread.
	private static void beginLoading() {
		// Only one loader may run, on worker slot 5, and only while steps remain.
		if ((loadStep <= 5) && (workerThreads[5] == null)) {
			loading = true;
			showLoading(false);
			// The loop leaves the entity tables alone until the step has run.
			setSuspended(true);
			startWorker(5, (Object[]) null);
		}
	}

	// Loads the level's resources step by step.
	public static void loadNextStep() {
		switch (loadStep) {
			case 1:
				if (!reloading && pendingTileset != loadedTileset) {
					loadTileset(pendingTileset);
				}
				break;
			case 2:
				if (!reloading && pendingMap != loadedMap) {
					loadMap(pendingMap);
				}
				break;
			case 3:
				// The view is initialised only the first time, when it has never been sized; later
				// loads just reset it.
				if (viewWidth == 0 && viewHeight == 0) {
					setViewport(screenWidth, screenHeight);
					break;
				}
				resetCamera();
				break;
			case 4:
				loadObjects(pendingObjects);
				break;
			case 5:
				closeStream();
				loading = false;
				reloading = false;
				break;
			default:
				break;
		}
		System.gc();
		loadStep++;
		showLoading(false);
		loading = false;
		setSuspended(false);
	}

	private static void restartLevel() {
		reloading = true;
		resetLevel();
		startLevel(currentLevel);
	}

	private static void loadObjects(int index) {
		DataInputStream input = openStream(index + 587661848);
		try {
			short count;
			// The record is a count, then per object a type word (top bit is the mirror flag), x
			// and y.
			SlotTable[] slots = new SlotTable[count = input.readShort()];
			int[] xs = new int[count];
			int[] ys = new int[count];
			for (int i = 0; i < count; i++) {
				short value;
				boolean mirrored = ((value = input.readShort()) & ~0x7fff) != 0;
				int type = value & 0x7fff;
				int rawX = input.readUnsignedShort();
				int rawY = input.readUnsignedShort();
				// Raw coordinates are divided by 24, not tileSize; raw 48 becomes (48 << 10) / 24
				// = 2048.
				xs[i] = (rawX << 10) / 24;
				ys[i] = (rawY << 10) / 24;
				slots[i] = SlotTable.acquire(type, xs[i], ys[i]);
				slots[i].mirrored = mirrored;
			}
			// Every slot is acquired before any is registered; registration and floor snapping run
			// in this second pass.
			for (int i = 0; i < count; i++) {
				registerSlot(slots[i]);
				slots[i].applyActions(0);
				// Objects with property 5 snap to a floor found within one tile (1024) below their
				// position.
				if (slots[i].findValue(5) != -1 && hitsFloor(xs[i], ys[i], 1, 1, ys[i] + 1024)) {
					int floorY = getHitY();
					slots[i].posY = floorY;
				}
			}
		} catch (Exception e) {
		}
		// Reached after a read error as well, so the stream is always closed.
		closeStream();
	}

	private static int getLevel() {
		return currentLevel;
	}

	private static void setLoadTargets(int objects, int map, int tileset, int extra) {
		pendingObjects = objects;
		pendingMap = map;
		pendingTileset = tileset;
		pendingExtra = extra;
		loadStep = 0;
	}

	private static void requestLoading() {
		beginLoading();
	}

	private static int getRemainingSteps() {
		if (loadStep > 5) {
			return 0;
		}
		// For example loadStep 0 leaves 6 steps, 3 leaves 3, and anything above 5 leaves 0.
		return 5 - loadStep + 1;
	}

	private static int toPixels(int fixed) {
		// With tileSize 16, 2048 becomes 32 pixels, and toFixed(32) gives 2048 back.
		return (fixed * tileSize) >> 10;
	}

	private static int toFixed(int pixels) {
		return (pixels << 10) / tileSize;
	}

	private static int getTileSize() {
		return tileSize;
	}

	private static int getMapWidth() {
		return toFixed(mapWidth);
	}

	private static int getMapHeight() {
		return toFixed(mapHeight);
	}

	private static int getHitX() {
		return hitX;
	}

	private static int getHitY() {
		return hitY;
	}

	// Loads the map data of the given id.
	private static void loadMap(int mapIndex) {
		DataInputStream input = openStream(getIntArray(622658151)[mapIndex]);
		try {
			// Layout is a type byte, an unused byte, width and height in tiles, a tile definition
			// count with flag/back/front triples, then width*height map bytes.
			mapType = input.readByte();
			input.readUnsignedByte();
			mapColumns = input.readUnsignedShort();
			mapRows = input.readUnsignedShort();
			// mapColumns and mapRows are the map size in tiles; mapWidth and mapHeight
			// are the same size in pixels.
			mapWidth = mapColumns * tileSize;
			mapHeight = mapRows * tileSize;
			int tileCount;
			tileFlags = new byte[tileCount = input.readUnsignedShort()];
			tileBackFrames = new byte[tileCount];
			tileFrontFrames = new byte[tileCount];
			for (int i = 0; i < tileCount; i++) {
				tileFlags[i] = input.readByte();
				tileBackFrames[i] = input.readByte();
				tileFrontFrames[i] = input.readByte();
			}
			mapData = new byte[mapColumns * mapRows];
			input.readFully(mapData);
		} catch (Exception e) {
		}
		closeStream();
		loadedMap = mapIndex;
	}

	// Loads the tile data of the given tileset into tileFrames.
	private static void loadTileset(int tileset) {
		// Tile images are read with caching off so their raw bytes do not stay in cache.
		noCache = true;
		int[] imageIds;
		tileFrames = new GameEngine[(imageIds = getIntArray(622657995 + tileset)).length];
		for (int i = 0; i < imageIds.length; i++) {
			tileFrames[i] = new GameEngine();
			byte[] data = getResourceBytes(imageIds[i]);
			tileFrames[i].loadImage(data, 0);
			tileFrames[i].loadImage(data, 2);
		}
		noCache = false;
		loadedTileset = tileset;
	}

	// Draws the map.
	private static void drawTiles(Graphics g, int left, int top, int startX,
			int startY, int mapIntervalX, int mapIntervalY) {
		try {
			g.setColor(0);

			int blockIndex = startY * mapColumns + startX;
			int cellX = left;
			int cellY = top;

			// Clamping keeps the drawn window inside the map, for example from column 15 with 10
			// requested on a 20 wide map only 5 are drawn.
			if ((startX + mapIntervalX) > mapColumns) {
				mapIntervalX = mapColumns - startX;
			}
			if ((startY + mapIntervalY) > mapRows) {
				mapIntervalY = mapRows - startY;
			}
			for (int j = 0; j < mapIntervalY; j++) {
				for (int i = 0; i < mapIntervalX; i++) {
					int tile = mapData[blockIndex] & 0xff;
					int mirror = 0;
					// A map byte of 128 or more is the tile index plus 128 and draws with mirror
					// flag 2.
					if (tile >= 128) {
						tile -= 128;
						mirror = 2;
					}
					try {
						int frameIndex;
						// A stored frame of 0 means no back frame and fills the cell with
						// backgroundColor; negative bytes are rebased by 128.
						if ((frameIndex = tileBackFrames[tile] - 1) >= 0) {
							tileFrames[frameIndex].drawWithTransform(g, cellX, cellY, 0, mirror);
						} else if (frameIndex != -1) {
							frameIndex += 128;
							tileFrames[frameIndex].drawWithTransform(g, cellX, cellY, 0, 0);
						} else {
							g.setColor(backgroundColor);
							g.fillRect(cellX, cellY, tileSize, tileSize);
						}
						int frontIndex;
						if ((frontIndex = tileFrontFrames[tile] - 1) >= 0) {
							tileFrames[frontIndex].drawWithTransform(g, cellX, cellY, 0, mirror);
						} else if (frontIndex != -1) {
							frontIndex += 128;
							tileFrames[frontIndex].drawWithTransform(g, cellX, cellY, 0, 2);
						}
					} catch (Exception e) {
					}
					cellX += tileSize;
					blockIndex++;
				}
				cellX = left;
				cellY += tileSize;
				// Skips the columns right of the window; a 20 wide map drawn 15 wide skips 5 bytes
				// per row.
				blockIndex += mapColumns - mapIntervalX;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// The map is the only collision layer; -1 while no map is loaded turns the probes off.
	private static int getActiveLayer() {
		return mapData != null ? 0 : -1;
	}

	private static boolean hitsWall(int x, int y, int width, int height, int targetX) {
		return hitsWallAt(getActiveLayer(), 0, x, y, width, height, targetX);
	}

	// Horizontal collision test.
	private static boolean hitsWallAt(int layer, int mode, int x, int y, int width, int height, int targetX) {
		if (layer == -1) {
			return false;
		}
		int left = x - (width >> 1);
		int top = y - height;
		int targetLeft = targetX - (width >> 1);
		int topRow = top >> 10;
		int bottomRow = top + height >> 10;
		int step;
		int column;
		int endColumn;
		int mask;
		int offset;
		// The scan starts just past the leading edge and runs to just past the target edge; moving
		// left tests flag mask 10, moving right mask 5.
		if (targetLeft < left) {
			step = -1;
			column = (left >> 10) - 1;
			endColumn = (targetLeft >> 10) - 1;
			mask = 10;
			offset = (width >> 1) + 1024;
		} else {
			step = 1;
			column = (left + width >> 10) + 1;
			endColumn = (targetLeft + width >> 10) + 1;
			mask = 5;
			offset = -((width >> 1) + 1024 / tileSize);
		}
		for (; step > 0 && column < endColumn || step < 0 && column > endColumn; column += step) {
			if (findTile(column, topRow, column, bottomRow, mask)) {
				// findTile leaves the column in hitX; it becomes fixed point and is offset by half
				// the width so the centre rests against the tile.
				hitX = (hitX << 10) + offset;
				return true;
			}
		}
		return false;
	}

	private static boolean hitsFloor(int x, int y, int width, int height, int targetY) {
		return hitsFloorAt(getActiveLayer(), 0, x, y, width, height, targetY);
	}

	// Vertical collision test.
	private static boolean hitsFloorAt(int layer, int mode, int x, int y, int width, int height, int targetY) {
		if (layer == -1) {
			layer = getActiveLayer();
		}
		if (layer == -1) {
			return false;
		}
		int left = x - (width >> 1);
		int top = y - height;
		int targetTop = targetY - height;
		int leftColumn = left >> 10;
		int rightColumn = left + width >> 10;
		int row;
		int endRow;
		int mask;
		int offset;
		// Moving up tests mask 12 and moving down mask 3; columns are clamped to the map width
		// before the search. findTile scans downwards, so moving up the rows run from the target
		// row to the top edge's.
		if (targetTop < top) {
			row = targetTop >> 10;
			endRow = top >> 10;
			mask = 12;
			offset = height + 1024;
		} else {
			row = top + height >> 10;
			endRow = targetTop + height >> 10;
			mask = 3;
			offset = -(1024 / tileSize);
		}
		int columns = getMapWidth() >> 10;
		if (findTile(min(columns - 1, max(0, leftColumn)), row, min(columns - 1, max(0, rightColumn)), endRow, mask)) {
			// With tileSize 16 a downward hit lands 64 units above the tile row, and flag 0x20
			// lowers it by half a tile (512).
			hitY = (hitY << 10) + offset;
			if ((hitTileFlags & 0x20) != 0) {
				hitY += 512;
			}
			return true;
		}
		return false;
	}

	// Finds a tile with the given flag in the area.
	private static boolean findTile(int x1, int y1, int x2, int y2, int mask) {
		int offset = y1 * mapColumns + x1;
		int lineLength = x2 - x1 + 1;
		while (y1 <= y2) {
			while (x1 <= x2) {
				if ((offset >= 0) && (offset < mapData.length)) {
					// The top bit is the mirror flag, so only the low 7 bits index tileFlags.
					int tile = mapData[offset] & 0x7f;
					if ((tileFlags[tile] & mask) == mask) {
						hitX = x1;
						hitY = y1;
						hitTileFlags = tileFlags[tile];
						return true;
					}
				}
				x1++;
				offset++;
			}
			x1 -= lineLength;
			y1++;
			offset += mapColumns - lineLength;
		}
		return false;
	}

	private static void unloadMap() {
		mapData = null;
		tileFlags = null;
		tileBackFrames = null;
		tileFrontFrames = null;
		loadedMap = -1;
		System.gc();
	}

	private static void unloadTileset() {
		tileFrames = null;
		loadedTileset = -1;
		System.gc();
	}

	private static int playMusic(int id) {
		return startMusic(id);
	}

	private static int startMusic(int id) {
		// Track ids are 1-based; 0 or any id past the table returns -1 without playing.
		if ((id > 0) && (id <= musicIds.length)) {
			playSoundIfEnabled(musicIds[id - 1], false);
			musicPlaying = true;
			return 0;
		}
		return -1;
	}

	private static int stopMusicTrack(int id) {
		stopMusic();
		return 0;
	}

	private static boolean isMusicPlaying() {
		return musicPlaying;
	}

	private static boolean isMusicPaused() {
		return false;
	}

	private static void stopMusic() {
		stopSound();
		musicPlaying = false;
	}

	/**
	 * Swaps data into base starting at byte 41, so base needs at least 41 + data.length bytes.
	 */
	private static void swapPalette(byte[] base, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			byte temp = base[41 + i];
			base[41 + i] = data[i];
			data[i] = temp;
		}
	}

	private static byte[] copyWithPalette(byte[] base, byte[] data) {
		byte[] result = new byte[base.length];
		System.arraycopy(base, 0, result, 0, base.length);
		System.arraycopy(data, 0, result, 41, data.length);
		return result;
	}

	private static void startGame(int param) {
		frameSamples = 0;
		frameTimeSum = 0;
		averageFrameTime = FRAME_TIME;
		firstStart = false;
		stopSound();
		setActiveMode(0);
		setCameraTarget(0);
		if (param == 100) {
			textCache = new Hashtable();
			if (resumeSaved) {
				startLevel(savedLevel);
				return;
			}
			startLevel(0);
		}
	}

	private static int updateFrame(int delta) {
		int paintFlags = 0;
		if (!allKeysPressed(BACK_KEYS) && !skipFrame) {
			frameDone = false;
			frameTimeSum += delta;
			if (++frameSamples >= 16) {
				// The average is the sum of 16 samples shifted by 4, capped at 128; a sum of 1600
				// gives 100.
				averageFrameTime = frameTimeSum >> 4;
				frameTimeSum = 0;
				frameSamples = 0;
				if (averageFrameTime > FRAME_TIME) {
					averageFrameTime = FRAME_TIME;
				}
			}
			if ((!loading) && (cheatsEnabled) && ((keysPressed & 0x800) != 0)) {
				setReachedLevel(currentLevel + 1);
				startLevel(currentLevel + 1);
				clearHeld();
			}
			applyHeldKeys(keysHeld);
			processKeys(keysPressed);
			frameResult = 0;
			updateOrder(averageFrameTime);
			paintFlags = frameResult;
			frameDone = true;
			return paintFlags;
		}
		if (skipFrame && levelStarted) {
			skipFrame = false;
			return 0;
		}
		// Reached when BACK_KEYS are held or a frame is skipped before a level starts; the state
		// is pushed and 32 is returned.
		pushState();
		return 32;
	}

	private static void paintGame(Graphics g) {
		frameDone = false;
		if (fillBackground) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		drawMap(g);
		// The band below a map shorter than the screen is painted black, and the logo is centred
		// in it when it is at least 40 pixels tall.
		if (mapHeight < screenHeight) {
			g.setColor(0);
			g.fillRect(0, mapHeight, screenWidth, screenHeight - mapHeight);
		}
		if ((pendingMap != 5) && (pendingMap != 14) && (screenHeight - mapHeight >= 40) && fillBackground) {
			if (logoImage == null) {
				try {
					logoImage = new GameEngine(loadData(33555060));
				} catch (Exception e) {
				}
			}
			logoImage.drawAnchored(g, screenWidth / 2, screenHeight - (screenHeight - mapHeight) / 2, 3);
		}
		drawRange(g, 4, 100);
		drawRange(g, 0, 3);
		frameDone = true;
	}

	// Reads the resource id table and the language list.
	private static void loadIndex() {
		try {
			DataInputStream input;
			resourceIds = new int[(input = openStream(538772073)).readInt()];
			for (int i = 0; i < resourceIds.length; i++) {
				resourceIds[i] = input.readInt();
			}
			int count;
			languageCodes = new String[count = input.readUnsignedByte()];
			languageNames = new String[count];
			languagePacks = new int[count];
			for (int i = 0; i < count; i++) {
				languageCodes[i] = input.readUTF();
				languageNames[i] = input.readUTF();
				languagePacks[i] = input.readInt();
			}
			closeStream();
			return;
		} catch (IOException e) {
			return;
		}
	}

	private static void selectLanguage(String code) {
		currentLanguage = 0;
		// "multi" selects -1; an unknown code falls back to language 0.
		if (!"multi".equals(code)) {
			for (int i = 0; i < languageCodes.length; i++) {
				if (languageCodes[i].equals(code)) {
					currentLanguage = i;
					break;
				}
			}
		} else {
			currentLanguage = -1;
		}
		cache.clear();
	}

	public static byte[] loadData(int id) {
		// Ids with this tag are indirect, and their low 15 bits index resourceIds.
		if ((id & RESOURCE_TYPE) == RAW_FORMAT) {
			id = resourceIds[id & INDEX_MASK];
		}
		byte[] data = null;
		Integer key = new Integer(id);
		if (cache.get(key) instanceof byte[]) {
			data = (byte[]) cache.get(key);
		}
		DataInputStream input;
		if ((data == null) && ((input = openStream(id)) != null)) {
			try {
				// A non-negative entrySize means a pack entry of known length; otherwise the
				// stream is read to its end.
				if (entrySize >= 0) {
					data = readBytes(input, entrySize);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					int read;
					while ((read = input.read(readBuffer)) != -1) {
						output.write(readBuffer, 0, read);
					}
					data = output.toByteArray();
					output.close();
					closeStream();
				}
				if ((data != null) && !noCache) {
					cache.put(key, data);
				}
			} catch (IOException e) {
			}
		}
		// With caching off, any cached copy is dropped, including one put there earlier.
		if (noCache) {
			cache.remove(key);
		}
		return data;
	}

	public static DataInputStream openStream(int id) {
		try {
			if ((id & RESOURCE_TYPE) == RAW_FORMAT) {
				id = resourceIds[id & INDEX_MASK];
			}
			entrySize = -1;
			// Pack ids carry the pack number in bits 16 to 23 and the entry in the low 15 bits;
			// pack 255 means the current language's pack.
			if ((id & 0x20000000) != 0) {
				int pack = (id & 0xff0000) >>> 16;
				int entryId = id & 0x7fff;
				if (pack == 255) {
					pack = languagePacks[currentLanguage] & 0x7fff;
				}
				if (pack != currentPack) {
					openPack(pack, true);
				}
				int index;
				for (index = 0; index < entryIds.length && (entryIds[index] & 0x7fff) != entryId; index++) {
				}
				int start = entryOffsets[index];
				int length = entryOffsets[index + 1] - start;
				// Pack streams only read forward, so an entry before the current position reopens
				// the pack and the skip is never negative.
				if (start < packPosition) {
					openPack(pack, true);
				}
				int skip;
				if ((skip = start - packPosition) > 0) {
					currentStream.skip(skip);
				}
				// The position assumes the caller reads the whole entry before the next
				// openStream.
				packPosition += skip + length;
				entrySize = length;
			} else {
				openPack(id & 0x7fff, false);
			}
		} catch (IOException e) {
		}
		return currentStream;
	}

	// Opens a resource pack; with readIndex true it also reads the pack's index.
	private static void openPack(int pack, boolean readIndex) {
		try {
			currentPack = pack;
			String path = "/" + Integer.toHexString(pack & 0x7fff);
			currentStream = new DataInputStream(GameEngine.class.getResourceAsStream(path));
			if (readIndex) {
				int header;
				// Header bit 15 means ids run from a stored first id, and bit 14 means offsets are
				// ints rather than shorts.
				boolean sequential = ((header = currentStream.readUnsignedShort()) & 0x8000) != 0;
				boolean wideOffsets = (header & 0x4000) != 0;
				int entryTotal;
				entryIds = new int[entryTotal = currentStream.readUnsignedShort()];
				entryOffsets = new int[entryTotal + 1];
				// packPosition counts header bytes read; 3 entries with short offsets and explicit
				// ids give 4 + 6 + 4 + 6 = 20.
				packPosition = 4 + entryTotal * 2 + 4;
				if (wideOffsets) {
					packPosition += entryTotal * 2;
				}
				int firstId = 0;
				if (sequential) {
					firstId = currentStream.readUnsignedShort();
					packPosition += 2;
				}
				for (int i = 0; i < entryTotal; i++) {
					if (sequential) {
						entryIds[i] = firstId + i;
					} else {
						entryIds[i] = currentStream.readUnsignedShort();
						packPosition += 2;
					}
					// Ids are tagged with the pack and the pack bit so they use the same form
					// openStream decodes.
					entryIds[i] |= currentPack << 16 | 0x20000000;
					entryOffsets[i] = wideOffsets ? currentStream.readInt() : currentStream.readUnsignedShort();
				}
				entryOffsets[entryTotal] = currentStream.readInt();
			}
			return;
		} catch (IOException e) {
			return;
		}
	}

	private static void closeStream() {
		try {
			if (currentStream != null) {
				currentStream.close();
			}
		} catch (IOException e) {
		}
		currentStream = null;
		// Resetting currentPack makes the next pack request reopen its file.
		currentPack = 0;
		packPosition = 0;
	}

    /**
     * Static helpers for strings, resource packs, path stepping, page and layer loading, a command
     * queue for a worker thread and 40 render slots; instances are kept in cellData as per-cell
     * objects.
     */
    public static boolean isGameOver;
    public static boolean busy;


    public static short[] entryCells;

    public static int[][][]layerEntryBits;

    public static int markerHeight;

    public static byte[] slotUsed;
    private static boolean layersPruned;

    /**
     * Returns null for ids 0 and 32767 and for any read or decode failure. With testLocalisation
     * set, ids with bit 29 set and 0xFF in bits 16 to 23 come back as their decimal number.
     */
    public static String getString(int id) {
        if (testLocalisation && (id & 0x20000000) != 0 && (id & 0xFF0000) >> 16 == 0xFF)
            return String.valueOf(id);
        if (id == 0 || id == 32767)
            return null;

        try {
            Integer key = new Integer(id);
            Object obj = cache.get(key);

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
                int[] ids = new int[stream.readUnsignedShort()];
                for (int i = 0; i < ids.length; ++i)
                    ids[i] = stream.readInt();
                closeStream();
                return ids;
            } catch (IOException e) {
            }
        }
        if ((id & 0x1F000000) == 134217728) {
            openPack(id & 0x7fff, true);
            int[] ids = new int[entryIds.length];
            System.arraycopy(entryIds, 0, ids, 0, entryIds.length);
            closeStream();
            return ids;
        }
        return new int[] { id };
    }

    /**
     * Before each read, waits in 100 ms steps while loadsPaused is set. blobsLoaded counts finished
     * reads and can be read elsewhere as progress.
     */
    private static byte[][] loadBlobs(int[] ids) {
        byte[][] blobs = new byte[ids.length][];
        blobsLoaded = 0;
        while (blobsLoaded < ids.length) {
            while (loadsPaused)
                sleep(100L);
            blobs[blobsLoaded] = loadData(ids[blobsLoaded]);
            ++blobsLoaded;
        }
        return blobs;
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
        int[][] reader=new int[2][];
        reader[0]=new int[]{0,0,0, 0,0,0, 0,0,0, 0,0,0};
        reader[1]=null;
        return reader;
    }


    /**
     * The trajectory must hold at least one segment, since resetToStart reads its first and last
     * entries. Only direction 1 takes the forward branch of resetToStart; direction also scales every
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
        resetToStart(reader,direction);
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
                    resetToStart(reader,direction);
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

    private static void resetToStart(int[][] reader, int direction) {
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
     * Table sizes are fixed by the stream layout: 7 palette tables, 19 image pack sizes, 481
     * cell records, 1081 entry records, 67 point records and 4 remap tables. Empty per-page tables
     * for 21 pages follow. Any exception is swallowed.
     */
    private static void loadResources() {
        if (tablesLoaded())
            return;
        try {
            DataInputStream stream = new DataInputStream(openStream(50332284));
            paletteTables = new byte[7][];
            for (int i = 0; i < 7; ++i) {
                paletteTables[i] = new byte[stream.readShort()];
                stream.readFully(paletteTables[i]);
            }
            imagePackSizes = new short[19];
            for (int i = 0; i < 19; ++i) {
                imagePackSizes[i] = stream.readShort();
            }
            cellImageIndexes = new short[481];
            cellPalettes = new byte[481];
            cellData = new GameEngine[481];
            for (int i = 0; i < 481; ++i) {
                cellImageIndexes[i] = stream.readShort();
                cellPalettes[i] = stream.readByte();
            }
            entryCells = new short[1081];
            entryTransforms = new byte[1081];
            byteB = new byte[1081];
            for (int i = 0; i < 1081; ++i) {
                entryCells[i] = stream.readShort();
                entryTransforms[i] = stream.readByte();
                byteB[i] = stream.readByte();
            }
            pointColors = new int[67];
            pointWidths = new short[67];
            pointHeights = new short[67];
            pointTags = new byte[67];
            for (int i = 0; i < 67; ++i) {
                pointColors[i] = stream.readInt();
                pointWidths[i] = stream.readShort();
                pointHeights[i] = stream.readShort();
                pointTags[i] = stream.readByte();
            }
            remapSizes = new short[4];
            remapSources = new short[4][];
            remapTargets = new short[4][];
            for (short i = 0; i < 4; ++i) {
                short value = stream.readShort();
                remapSizes[i] = value;
                remapSources[i] = new short[value];
                remapTargets[i] = new short[value];
                for (int j = 0; j < value; ++j) {
                    remapSources[i][j] = stream.readShort();
                    remapTargets[i][j] = stream.readShort();
                }
            }
            loadedPages = new boolean[21];
            frameCounts = new short[21];
            framePartCounts = new short[21][];
            framePartIds = new short[21][][];
            framePartOffsets = new int[21][][];
            partCounts = new short[21];
            partTileCounts = new byte[21][];
            partTileIds = new short[21][][];
            partTileOffsets = new int[21][][];
            sequenceCounts = new short[21];
            sequenceLengths = new short[21][];
            sequenceFrames = new short[21][][];
            sequenceDurations = new int[21][][];
            layerCounts = new byte[21];
            layerLoaded = new boolean[21][];
            layerEntryBits = new int[21][][];
            layerRemaps = new byte[21][];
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
     * stillUsed serves as a found flag.
     */
    private static void tryUnloadLayer(int page, int layer) {
        if (loadedPages[page] && unloadLayerCells(page, layer)) {
            int stillUsed = 0;
            for (int i = 0; i < layerCounts[page]; ++i) {
                if (layerLoaded[page][i]) {
                    stillUsed = 1;
                    break;
                }
            }
            if (stillUsed == 0) {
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
                    short frameTotal = stream.readShort();
                    frameCounts[page] = frameTotal;
                    framePartCounts[page] = new short[frameTotal];
                    framePartIds[page] = new short[frameTotal][];
                    framePartOffsets[page] = new int[frameTotal][];
                    for (int i = 0; i < frameTotal; ++i) {
                        int partsInFrame = stream.readUnsignedByte();
                        framePartCounts[page][i] = (short)partsInFrame;
                        framePartIds[page][i] = new short[partsInFrame];
                        framePartOffsets[page][i] = new int[partsInFrame];
                        for (int j = 0; j < partsInFrame; ++j) {
                            framePartIds[page][i][j] = stream.readShort();
                            // The low half is masked so its sign does not spill into the high
                            // half: shorts 0x0001 and -1 give 0x0001FFFF, not -1.
                            framePartOffsets[page][i][j] = stream.readShort() << 16 | (0xFFFF & stream.readShort());
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                short partTotal = stream.readShort();
                partCounts[page] = partTotal;
                partTileCounts[page] = new byte[partTotal];
                partTileIds[page] = new short[partTotal][];
                partTileOffsets[page] = new int[partTotal][];
                for (int part = 0; part < partTotal; ++part) {
                    byte tilesInPart = stream.readByte();
                    partTileCounts[page][part] = tilesInPart;
                    partTileIds[page][part] = new short[tilesInPart];
                    partTileOffsets[page][part] = new int[tilesInPart];
                    for (int tile = 0; tile < tilesInPart; ++tile) {
                        partTileIds[page][part][tile] = stream.readShort();
                        partTileOffsets[page][part][tile] = stream.readShort() << 16 | (0xFFFF & stream.readShort());
                    }
                }
                short sequenceTotal = stream.readShort();
                sequenceCounts[page] = sequenceTotal;
                sequenceLengths[page] = new short[sequenceTotal];
                sequenceFrames[page] = new short[sequenceTotal][];
                sequenceDurations[page] = new int[sequenceTotal][];
                for (int sequence = 0; sequence < sequenceTotal; ++sequence) {
                    byte stepsInSequence = stream.readByte();
                    sequenceLengths[page][sequence] = stepsInSequence;
                    sequenceFrames[page][sequence] = new short[stepsInSequence];
                    sequenceDurations[page][sequence] = new int[stepsInSequence];
                    for (int step = 0; step < stepsInSequence; ++step) {
                        sequenceFrames[page][sequence][step] = stream.readShort();
                        sequenceDurations[page][sequence][step] = stream.readShort() * 10;
                    }
                }
                byte layerTotal = stream.readByte();
                layerCounts[page] = layerTotal;
                layerLoaded[page] = new boolean[layerTotal];
                layerEntryBits[page] = new int[layerTotal][];
                layerRemaps[page] = new byte[layerTotal];
                for (int layer = 0; layer < layerTotal; ++layer) {
                    // 34 ints of 32 bits give 1088 bits, enough for one bit for each of the 1081
                    // entries tested with getBit.
                    int[] bits = newBitSet(1081);
                    for (int word = 0; word < 34; ++word) {
                        bits[word] = stream.readInt();
                    }
                    layerEntryBits[page][layer] = bits;
                    layerRemaps[page][layer] = stream.readByte();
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
            framePartCounts[page] = null;
            framePartIds[page] = null;
            framePartOffsets[page] = null;
            partTileCounts[page] = null;
            partTileIds[page] = null;
            partTileOffsets[page] = null;
            sequenceLengths[page] = null;
            sequenceFrames[page] = null;
            sequenceDurations[page] = null;
            layerLoaded[page] = null;
            layerEntryBits[page] = null;
            layerRemaps[page] = null;
        }
    }

    /**
     * The first pass ensures each entry in the layer has a cell, loads cells with images at once
     * and marks which of the 354 shared resources the cells without one need. The second pass
     * reads each marked resource once and hands that one buffer to every entry referring to it.
     * loading stays true throughout, so getString drops cache entries instead of keeping strings.
     */
    private static void loadLayerCells(int page, int layer) {
        if (!layerLoaded[page][layer]) {
            layerLoaded[page][layer] = true;
            int[] neededImages = newBitSet(354);
            loading = true;
            for (int i = 0; i < 1081; ++i) {
                if (getBit(layerEntryBits[page][layer], i)) {
                    final short imageIndex = cellImageIndexes[entryCells[i]];
                    if (cellData[entryCells[i]] == null) {
                        cellData[entryCells[i]] = new GameEngine();
                    }
                    GameEngine cell = getCell(i);
                    byte type = entryTransforms[i];
                    if (!cell.hasFlagBit(type)) {
                        if (cell.isImageNull(type)) {
                            if (!getBit(neededImages, imageIndex)) {
                                setBit(neededImages, imageIndex, true);
                            }
                        } else {
                            cell.loadImage(null, type);
                        }
                    }
                }
            }
            for (int j = 0; j < 354; ++j) {
                if (getBit(neededImages, j)) {
                    final byte[] data = loadData(imageResourceId(j));
                    for (int k = 0; k < 1081; ++k) {
                        if (getBit(layerEntryBits[page][layer], k)) {
                            int entryImageIndex = cellImageIndexes[entryCells[k]];
                            if (j == entryImageIndex) {
                                GameEngine entryCell = getCell(k);
                                byte type2 = entryTransforms[k];
                                // A flag of -1 means no palette table. The swap is repeated with
                                // the same table after loadData, before the buffer reaches the
                                // next entry that shares it.
                                if (cellPalettes[entryCells[k]] != -1) {
                                    swapPalette(data, paletteTables[cellPalettes[entryCells[k]]]);
                                }
                                entryCell.loadImage(data, type2);
                                if (cellPalettes[entryCells[k]] != -1) {
                                    swapPalette(data, paletteTables[cellPalettes[entryCells[k]]]);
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
     * layer is unloaded, and its slot is emptied unless hasAnyFlag finds a flag set. Returns
     * false when the layer was not loaded.
     */
    private static boolean unloadLayerCells(int page, int layer) {
        if (layerLoaded[page][layer]) {
            layerLoaded[page][layer] = false;
            for (int i = 0; i < 1081; ++i) {
                GameEngine cell;
                if ((cell = getCell(i)) != null) {
                    // set when another loaded layer still uses this cell
                    boolean usedElsewhere = false;
                    for (int j = 0; j < 21; ++j) {
                        if (usedElsewhere) {
                            break;
                        }
                        if (loadedPages[j]) {
                            for (int k = 0; k < layerCounts[j]; ++k) {
                                if (layerLoaded[j][k] && getBit(layerEntryBits[j][k], i)) {
                                    usedElsewhere = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!usedElsewhere) {
                        cell.clearFlagAndRelease(entryTransforms[i]);
                        if (!cell.hasAnyFlag()) {
                            cellData[entryCells[i]] = null;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Finds which imagePackSizes bucket holds index by subtracting sizes in turn, then adds the bucket
     * shifted to bit 16 to the full index. With sizes starting {100, 200}, index 150 falls in
     * bucket 1 and gives 571081362 + 65536 + 150. index must stay below the sum of all 19 sizes or
     * the walk runs off the table.
     */
    private static int imageResourceId(int index) {
        int bucket = 0;
        int off = index;
        while (off >= imagePackSizes[bucket]) {
            off -= imagePackSizes[bucket];
            ++bucket;
        }
        return 571081362 + (bucket << 16) + index;
    }

    /**
     * Indexes below 1081 read a loaded cell, with X and Y exchanged when bit 0x4 of its type is
     * set; higher indexes read the 67 point records at index - 1081. The first value goes in the
     * high 16 bits, the second in the low: 3 and 5 give 0x00030005.
     */
    public static int getTileExtent(int index) {
        int width;
        int height;
        if (index < 1081) {
            GameEngine cell = getCell(index);
            if ((entryTransforms[index] & 0x4) == 0x0) {
                width = cell.packedWidth();
                height = cell.packedHeight();
            }
            else {
                width = cell.packedHeight();
                height = cell.packedWidth();
            }
        }
        else {
            int point = index - 1081;
            width = pointWidths[point];
            height = pointHeights[point];
        }
        return (width << 16 | height & 0xffff);
    }

    /**
     * Returns null when the entry's cell is not loaded.
     */
    public static GameEngine getCell(int index) {
        return cellData[entryCells[index]];
    }

    /**
     * Slot ids run from 1 to 40 and map to slotSprites[id - 1].
     */
    private static void initSlots() {
        markerSlot = -1;
        slotUsed = new byte[40];
        slotSprites = new SpriteRenderer[40];
        for (int i = 0; i < 40; ++i) {
            (slotSprites[i] = new SpriteRenderer()).invisibleTilesOnly=true;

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

    private static void setSlotGroup(int slotId, int groupId, int subId ) {
        markerSlot = -1;

        getSlot(slotId).setGroup(groupId, subId);
    }

    private static void setSlotAnimation(int slotId, int animation, int transform, boolean restart) {
        markerSlot = -1;
        getSlot(slotId).setAnimation(animation, transform, restart);

    }

    private static int getSlotAnimation(int slotId) {
        return getSlot(slotId).animationId;
    }

    private static void setSlotTransform(int slotId, int transform) {
        SpriteRenderer sprite;
        if ((sprite = getSlot(slotId)).transform != transform)
            sprite.setAnimation(sprite.animationId, transform, sprite.isLooping());
    }

    private static void advanceSlot(int slotId, int time) {
        getSlot(slotId).advanceTime(time);
        markerSlot=-1;
    }


    private static void drawSlot(int slotId, int x, int y, Graphics g) {
        SpriteRenderer sprite;
        (sprite = getSlot(slotId)).setOffset(x, y);
        sprite.draw(g);
    }


    private static void drawSlotClipped(int slotId, int x, int y, int left, int top, int right, int bot, Graphics g) {
        SpriteRenderer sprite;
        (sprite = getSlot(slotId)).setOffset(x, y);
        // Graphics.setClip takes width and height as its last two arguments, so right and bot act
        // as sizes. The clip stays set after drawing.
        g.setClip(left, top, right, bot);
        sprite.draw(g);
    }

    private static boolean isSlotFinished(int slotId) {
         return getSlot(slotId).isFinished();
    }

    /**
     * Each bound getter calls findSlotMarker with mode 0 and returns the field it leaves behind.
     */
    private static int getSlotMarkerX(int slotId) {
        findSlotMarker(slotId, 0);
        return markerX;
    }

    private static int getSlotMarkerY(int slotId) {
        findSlotMarker(slotId, 0);
        return markerY;
    }

    private static int getSlotMarkerWidth(int slotId) {
        findSlotMarker(slotId, 0);
        return markerWidth;
    }

    private static int getSlotMarkerHeight(int slotId) {
        findSlotMarker(slotId, 0);
        return markerHeight;
    }

    /**
     * Each command is a page and layer byte pair, so the 60-byte queue holds 30. Clearing
     * layersPruned makes the next processCommands drop unwanted layers before loading.
     */
    private static void queueCommand(int page, int layer) {
        layersPruned = false;
        int index = commandCount << 1;
        commandQueue[index] = (byte)page;
        commandQueue[index + 1] = (byte)layer;
        ++commandCount;
    }

    private static int getCommandCount() {
        return commandCount;
    }

    /**
     * Starts worker 4 only when commands are waiting and it is not already running.
     */
    private static void flushCommands() {
        if (commandCount > 0 && workerThreads[4] == null) {
            busy = false;
            // The loop leaves the entity tables alone until processCommands has run.
            setSuspended(true);
            startWorker(4, (Object[])null);
        }
    }

    /**
     * Does one step per call. With layersPruned false, it unloads every loaded layer absent from the
     * queue. Unless isGameOver, it then calls unloadMap when the loaded map differs from the
     * pending one and unloadTileset when the loaded tileset does. Otherwise it loads the most recently
     * queued layer and pops it, closing the stream after the last pair at index 0.
     */
    public static void processCommands() {
        if (!layersPruned) {
            boolean[][] array;
            if ((array = layerLoaded) != null) {
                for (int i = 0; i < array.length; ++i) {
                    if (array[i] != null) {
                        for (int j = 0; j < array[i].length; ++j) {
                            boolean unwanted = true;
                            if (array[i][j]) {
                                for (int k = 0; k < commandCount; ++k) {
                                    int index = k << 1;
                                    if (commandQueue[index] == i && commandQueue[index + 1] == j) {
                                        unwanted = false;
                                        break;
                                    }
                                }
                                if (unwanted) {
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
                unloadTileset();
            }
            Runtime.getRuntime().gc();
            layersPruned = true;
        }
        else if (commandCount > 0) {
            // Shift binds looser than minus, so commandCount 3 gives index (3 - 1) << 1 = 4, the
            // last queued pair.
            int index = commandCount - 1 << 1;
            loadLayer(commandQueue[index], commandQueue[index + 1]);
            Runtime.getRuntime().gc();
            if (index == 0) {
                closeStream();
            }
            --commandCount;
        }
        setSuspended(false);
        busy = false;
    }


    /**
     * Bounds are recomputed only when the slot or mode changes. markerSlot holds the slot whose
     * bounds are current, and the slot setters reset it to -1 to force a recompute. A failed
     * findMarker zeroes the four bound fields; on a hit they are left as they are.
     */
    private static void findSlotMarker(int slotId, int mode) {
        if (markerSlot == slotId && mode == markerMode) {
            return;
        }
        markerMode = mode;
        SpriteRenderer ro = getSlot(slotId);
        markerTag = 0;
        switch (mode) {
            case 0: {
                markerTag = 1;
                break;
            }
        }
        if (ro.findMarker()) {
            markerSlot = slotId;
        }
        else
        {
            markerSlot = -1;
            markerX = 0;
            markerY = 0;
            markerWidth = 0;
            markerHeight = 0;
        }


    }

    private static SpriteRenderer getSlot(int slotId) {
        return slotSprites[slotId - 1];
    }

	public static char[] primaryChars;
	public static char[] secondaryChars;
	public static char[] extraChars;
	public static boolean hideResetOption = false;
	private static Vector optionBuffer = new Vector();
	public static SpriteRenderer headerAnim = new SpriteRenderer();
	public static byte currentSpeed;
	private static String[] confirmLabels;
	public static int dotCount = 0;
	public static char[] loadingDot = { '.' };
	private static GameEngine titleImage;
	private static GameEngine[] logoImages;
	private static int preloadedCount;
	public static int loadProgress;
	public static String loadingText;
	public static int[] preloadIds;
	public static int padding = 6;
	public static GameEngine shownImage;
	public static String[] menuLines;
	public static int barWidth;
	public static String menuTitle;
	public static String menuSubtitle;
	public static int selectedLine;
	public static char[][] wrappedText;
	public static int visibleLines;
	public static int scrollPositions;
	public static int scrollTop;
	public static int boxWidth;
	public static int boxHeight;
	public static int layoutFlags;
	public static boolean menuVisible = true;
	public static int[] alignResult = new int[2];
	public static int lineSpacing;
	public static int menuState;
	public static int imageDuration;
	public static SpriteRenderer highlightAnim = new SpriteRenderer();
	public static SpriteRenderer upArrowAnim = new SpriteRenderer();
	public static SpriteRenderer downArrowAnim = new SpriteRenderer();
	public static int slideX;
	public static boolean noArrows = false;
	public static int headerHeight;
	public static int highlightHeight;
	public static int arrowHeight;
	
	private static String[] buildOptions()
	{
		optionBuffer.removeAllElements();
		optionBuffer.addElement(new StringBuffer().append(getString(570360378)).append(" ").append(soundOn ? getString(570360380) : getString(570360381)).toString());
		if (!noVibration)
		{
			optionBuffer.addElement(new StringBuffer().append(getString(570360379)).append(" ").append(vibrateOn ? getString(570360380) : getString(570360381)).toString());
		}
		// The entry count depends on these flags, so the reset entry is index 1 when vibration is
		// hidden and index 2 otherwise.
		if (!hideResetOption)
		{
			optionBuffer.addElement(getString(570360382));
		}
		return toStringArray(optionBuffer);
	}
	
	private static void initMenus()
	{
		loadBlobs(getIntArray(622658152));
		confirmLabels = new String[2];
		confirmLabels[0] = getString(570360361);
		confirmLabels[1] = getString(570360360);
		titleImage = new GameEngine(getResourceBytes(33555062));
		evictString(33555062);
		preloadSound(184549813);
		extraChars = getString(570360363).toCharArray();
		secondaryChars = getString(570360364).toCharArray();
		primaryChars = getString(570360362).toCharArray();
		applySettings(true);
		resetScales();
	}
	
	public static void loadMenus()
	{
		loadProgress = 0;
		int[] ids = getIntArray(622658150);
		preloadedCount = 0;
		loadProgress = 20;
		loading = true;
		logoImages = new GameEngine[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			logoImages[i] = new GameEngine(getResourceBytes(ids[i]));
			preloadedCount += 1;
		}
		preloadIds = getIntArray(622658149);
		for (int i = 0; i < preloadIds.length; i++)
		{
			preloadSound(preloadIds[i]);
		}
		loading = false;
		loadProgress = 40;
		loadResources();
		loadProgress = 100;
		initAndLoadTables(openStream(50332272), 90);
		loadProgress = 100;
		closeStream();
		// The menus' sprite page: header, highlight and arrows.
		loadLayer(18, 0);
		initHeader();
		initHighlight();
		initArrows();
	}
	
	private static boolean isProgressMade()
	{
		return progressMade;
	}
	
	private static int getReachedLevel()
	{
		return reachedLevel;
	}
	
	private static int getDepthSpeed()
	{
		return depthSpeed;
	}
	
	private static void setReachedLevel(int newDepth)
	{
		// Records only a new maximum below 16. Equal, lower or out-of-range levels change nothing
		// and skip the save.
		if (newDepth < 16)
		{
			if (newDepth > reachedLevel)
			{
				reachedLevel = newDepth;
				depthSpeed = currentSpeed;
				progressMade = true;
				saveSettings();
			}
		}
	}
	
	private static boolean isSoundOn()
	{
		return soundOn;
	}
	
	private static boolean isVibrateOn()
	{
		return vibrateOn;
	}
	
	private static void resetReachedLevel()
	{
		reachedLevel = 0;
		progressMade = false;
		saveSettings();
	}
	
	public static int combineTransforms(int a, int b)
	{
		// Bits 0 and 1 of a are shifted by b>>2 while bit 2 stays put, and the result is XORed
		// into b. With b below 4 this is b ^ (a & 7). With b = 4 bits 0 and 1 swap: a = 1 gives 2,
		// and 4 ^ 2 = 6.
		return b ^ (a & 0x4 | a << (b >> 2) & 0x2 | a >> (b >> 2) & 0x1);
	}
	
	// States: 1 line list, 2 wrapped text, 3 loading bar, 4 timed image (5 once it is done)
	private static void setMenuState(int state)
	{
		menuState = state;
		if (hasArrows())
		{
			// State 4 shows only an image, so the arrow animations are left as they are.
			if (state != 4)
			{
				highlightAnim.setAnimation(9, 0, false);
				upArrowAnim.setAnimation(10, 0, false);
				downArrowAnim.setAnimation(11, 0, false);
			}
		}
		// Each state change puts the box back to full screen and drops the previous content.
		boxX = 0;
		boxY = 0;
		boxWidth = screenWidth;
		boxHeight = screenHeight;
		layoutFlags = 0;
		menuVisible = true;
		shownImage = null;
		menuLines = null;
		wrappedText = null;
		lineSpacing = 0;
		setTopAndSub(null, null);
	}
	
	private static void setTopAndSub(String top, String sub)
	{
		menuTitle = top;
		menuSubtitle = sub;
	}
	
	// True once the slide-in animation has reached the screen centre
	private static boolean isLineSelectable()
	{
		if (slideX == (screenWidth >> 1)) {
			return true;
		}
		return false;
	}
	
	private static void openLineMenu(String[] lines, String top, String sub)
	{
		noArrows = false;
		setMenuState(1);
		menuLines = lines;
		barWidth = (boxWidth * 3 / 4);
		for (int i = 0; i < menuLines.length; i++) {
			barWidth = Math.max(barWidth, fonts[0].stringWidth(menuLines[i]));
		}
		setTopAndSub(top, sub);
		selectedLine = 0;
		layoutMenu();
		// Starts off screen to the right (360 on a 240 px screen), so input waits until the slide
		// ends.
		slideX = (screenWidth * 3 >> 1);
	}
	
	private static void openTextMenu(String text, String top, String sub, boolean flag)
	{
		noArrows = flag;
		setMenuState(2);
		menuLines = new String[1];
		menuLines[0] = text;
		setTopAndSub(top, sub);
		layoutMenu();
		slideX = (screenWidth * 3 >> 1);
	}
	
	private static void openProgressMenu()
	{
		setMenuState(3);
		layoutMenu();
	}
	
	private static void openTimedImage(GameEngine picture, int duration)
	{
		setMenuState(4);
		shownImage = picture;
		// A negative duration means the image stays until key 16 is pressed.
		if (duration < 0) {
			duration = Integer.MAX_VALUE;
		}
		imageDuration = duration;
		layoutMenu();
	}
	
	private static void layoutMenu()
	{
		String text = null;
		switch (menuState)
		{
		case 1:
			layoutLines();
			break;
		case 2:
			text = menuLines[0];
			break;
		case 4:
			layoutSize(shownImage.packedWidth(), shownImage.packedHeight());
			break;
		// The loading bar keeps the current box size.
		case 3:
			layoutSize(boxWidth, boxHeight);
		}
		if (text != null) {
			layoutWrapped(text);
		}
	}
	
	private static boolean hasArrows()
	{
		// Arrows need loaded graphics, noArrows unset and the first flag of group 18 set.
		if ((!tablesLoaded()) || (noArrows) || (layerLoaded[18] == null)) {
			return false;
		}
		if (layerLoaded[18][0]) {
			return true;
		}
		return false;
	}
	
	private static void initHeader()
	{
		headerAnim.setGroup(18, 0);
		headerAnim.setAnimation(8, 0, false);
		int index = headerAnim.state[0][7] - 1;
		headerAnim.seekStep(index);
		headerAnim.computeBounds();
		headerAnim.setAnimation(8, 0, false);
		// SpriteRenderer.bounds is shared, so it must be read straight after computeBounds.
		headerHeight = (SpriteRenderer.bounds[3] - SpriteRenderer.bounds[1]);
	}
	
	private static void initHighlight()
	{
		highlightAnim.setGroup(18, 0);
		highlightAnim.setAnimation(9, 0, false);
		int index = highlightAnim.state[0][7] - 1;
		highlightAnim.seekStep(index);
		highlightAnim.computeBounds();
		highlightHeight = (SpriteRenderer.bounds[3] - SpriteRenderer.bounds[1]);
	}
	
	private static void initArrows()
	{
		upArrowAnim.setGroup(18, 0);
		upArrowAnim.setAnimation(10, 0, false);
		downArrowAnim.setGroup(18, 0);
		downArrowAnim.setAnimation(11, 0, false);
		upArrowAnim.computeBounds();
		arrowHeight = (SpriteRenderer.bounds[3] - SpriteRenderer.bounds[1]);
	}
	
	private static void computeLayoutBase()
	{
		boxX = 0;
		// The top is the header height if arrows are shown, plus 1.5 font heights and 2. The
		// bottom also leaves 4 and one font height. With font height 12, no arrows and screen
		// height 320: boxY 20, boxHeight 286.
		boxY = ((hasArrows() ? headerHeight : 0) + fonts[0].height * 3 / 2 + 2);
		boxWidth = screenWidth;
		boxHeight = (screenHeight - (hasArrows() ? headerHeight : 0) - fonts[0].height * 3 / 2 - 4 - fonts[0].height);
		padding = 4;
	}
	
	private static void layoutLines()
	{
		int gap = arrowHeight;
		if (hasArrows()) {
			lineHeight = highlightHeight;
		} else {
			lineHeight = fonts[0].height;
		}
		computeLayoutBase();
		boxY += gap;
		boxHeight -= gap;
		int rows = boxHeight / (lineHeight + 0);
		int rem = boxHeight % (lineHeight + 0);
		int length = menuLines.length;
		// Fewer lines than rows: the box shrinks to fit and moves down by half the unused height.
		// With a height of 286, line height 12 and 5 lines: 23 rows and a remainder of 10, so boxY
		// gains 108 + 5 and the height ends at 60.
		if (rows > length)
		{
			boxY += (rows - length) * ((lineHeight + 0) / 2);
			boxHeight -= (rows - length) * (lineHeight + 0);
		}
		// Half of the leftover pixels go above the rows, so the rows stay centred.
		boxY += rem / 2;
		boxHeight -= rem;
		visibleLines = Math.min(length, rows);
		scrollTop = 0;
	}
	
	private static void layoutWrapped(String text)
	{
		computeLayoutBase();
		int gap = arrowHeight;
		boxY += gap;
		// The gap comes off twice, leaving room for both the up and the down arrow.
		boxHeight -= (gap * 2);
		if (text != null)
		{
			wrappedText = fonts[0].wrapText(text, textWidthLimit());
			int length;
			// Row 1 holds one entry per wrapped line, so its length is the line count.
			visibleLines = Math.min(length = wrappedText[1].length, textHeightLimit() / lineStep());
			// Number of scroll offsets. 10 wrapped lines with 4 visible give 7, so scrollTop runs
			// from 0 to 6.
			scrollPositions = (length - visibleLines + 1);
			scrollTop = 0;
			int maxWidth = 0;
			// Flag 64 shrinks the width to the widest wrapped line, taken from row 3. Otherwise
			// the full box width is kept.
			if ((layoutFlags & 64) != 0) {
				for (int i = 0; i < wrappedText[3].length; i++) {
					maxWidth = Math.max(wrappedText[3][i], maxWidth);
				}
			} else {
				maxWidth = boxWidth;
			}
			int height = visibleLines * lineStep();
			layoutSize(maxWidth + 2 * padding, height + 2 * padding);
		}
	}
	
	private static int getSelectedLine()
	{
		return selectedLine;
	}
	
	private static String getSelectedText()
	{
		String text = null;
		if ((isLineSelectable()) && (menuState == 1)) {
			text = menuLines[selectedLine];
		}
		return text;
	}
	
	private static void selectLine(int index)
	{
		if (menuState == 1)
		{
			int moved = 0;
			// The view scrolls only on a wrap-round jump, or when the cursor would leave the
			// bottom or top row of the page.
			if (Math.abs(selectedLine - index) > 1) {
				moved = 1;
			} else if (selectedLine == visibleLines + scrollTop - 1) {
				if (selectedLine < index) {
					moved = 1;
				}
			} else if ((selectedLine == scrollTop) && (selectedLine > index)) {
				moved = 1;
			}
			// Lets index be -1 or length, so the selection wraps round. menuLines must not be
			// empty, or this divides by zero.
			int wrapped = (index + menuLines.length) % menuLines.length;
			if (moved != 0) {
				// A target off the first page lands on the bottom row when moving down and on the
				// top row when moving up. With 8 lines and 5 visible, going up from 0 to 7 gives
				// scrollTop 3.
				if (wrapped >= visibleLines) {
					if (wrapped > selectedLine) {
						scrollTop = (wrapped - visibleLines + 1);
					} else {
						scrollTop = wrapped;
					}
				} else if (wrapped == 0) {
					scrollTop = 0;
				} else {
					scrollTop -= 1;
					
					scrollTop = Math.max(scrollTop, 0);
				}
			}
			selectedLine = wrapped;
		}
	}
	
	private static void moveSelection(int delta)
	{
		selectLine(selectedLine + delta);
	}
	
	private static void setLines(String[] lines)
	{
		menuLines = lines;
		layoutMenu();
	}
	
	private static void updateMenu(int delta)
	{
		if (!menuVisible) {
			return;
		}
		int half = screenWidth >> 1;
		if (slideX != half)
		{
			// The slide covers 140% of the screen width per second, truncated. At width 240 and
			// delta 50 ms the step is 16 px, but a delta under 3 ms rounds to 0.
			int step = screenWidth * 140 / 100 * delta / 1000;
			slideX -= step;
			// Clamping to exactly half the width is what lets isLineSelectable, which tests
			// equality, become true.
			if (slideX <= half) {
				slideX = half;
			}
		}
		boolean up = allKeysPressed(256);
		boolean down = allKeysPressed(128);
		switch (menuState)
		{
		case 1:
			if ((up) && (isLineSelectable()))
			{
				moveSelection(-1);
				if (hasArrows())
				{
					highlightAnim.setAnimation(9, 0, false);
					upArrowAnim.setAnimation(10, 0, false);
				}
			}
			else if ((down) && (isLineSelectable()))
			{
				moveSelection(1);
				if (hasArrows())
				{
					highlightAnim.setAnimation(9, 0, false);
					downArrowAnim.setAnimation(11, 0, false);
				}
			}
			if ((hasArrows()) && (isLineSelectable()))
			{
				highlightAnim.advanceTime(delta);
				upArrowAnim.advanceTime(delta);
				downArrowAnim.advanceTime(delta);
			}
			break;
		case 2:
			if ((up) && (isLineSelectable()))
			{
				scrollTop = Math.max(0, scrollTop - 1);
				if (hasArrows()) {
					upArrowAnim.setAnimation(10, 0, false);
				}
			}
			else if ((down) && (isLineSelectable()))
			{
				// Clamped, so scrolling stops at the last full page.
				scrollTop = Math.min(scrollTop + 1, scrollPositions - 1);
				if (hasArrows()) {
					downArrowAnim.setAnimation(11, 0, false);
				}
			}
			if ((hasArrows()) && (isLineSelectable()))
			{
				upArrowAnim.advanceTime(delta);
				downArrowAnim.advanceTime(delta);
			}
			break;
		case 4:
			// The first call only starts the timer. The menu goes to 5 when the timer runs out or
			// key 16 is pressed.
			if (!isTimerActive(0))
			{
				startTimer(0, imageDuration);
			}
			else if ((updateTimer(0, delta)) || (allKeysPressed(16))) {
				menuState = 5;
			}
			break;
		}
	}
	
	private static void paintMenu(Graphics graphics)
	{
		if (!menuVisible) {
			return;
		}
		int boxX1 = boxX;
		int boxY1 = boxY;
		int boxW1 = boxWidth;
		int boxH1 = boxHeight;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		switch (menuState)
		{
		case 1:
			paintHeader(graphics, true);
			paintLines(graphics);
			break;
		case 2:
			paintHeader(graphics, true);
			paintWrapped(graphics);
			break;
		case 4:
			fillScreen(graphics, 0);
			// The subtraction binds before the shift, so this is (screenHeight - height) / 2.
			// Anchor 17 is top and horizontal centre.
			shownImage.drawAnchored(graphics, screenWidth >> 1, screenHeight - shownImage.packedHeight() >> 1, 17);
			break;
		case 3:
			BitmapFont font = fonts[0];
			String header = loadingText;
			int headerWidth = font.stringWidth(header);
			int dotWidth = font.charsWidth(loadingDot, 0, loadingDot.length);
			int x = screenWidth - headerWidth >> 1;
			font.drawString(graphics, header, x, boxY1 - fonts[0].height - 2, 20);
			int dotX = x + (headerWidth + 1);
			for (int i = 0; i < dotCount; i++)
			{
				font.drawChars(graphics, loadingDot, dotX, boxY1 - font.height - 2, 17);
				dotX += dotWidth + 2;
			}
			graphics.setColor(15906560);
			graphics.drawRect(boxX1, boxY1, boxW1 - 1, boxH1 - 1);
			loadProgress = Math.min(loadProgress, 100);
			// The fill is inset by 2 px. Box width 200 at 40% gives 78 px.
			graphics.fillRect(boxX1 + 2, boxY1 + 2, (boxW1 - 4) * loadProgress / 100, boxH1 - 4);
		}
	}
	
	private static void paintHeader(Graphics graphics, boolean drawTop)
	{
		fillScreen(graphics, 266531);
		if (hasArrows())
		{
			headerAnim.setOffset(screenWidth >> 1, headerY);
			headerAnim.draw(graphics);
		}
		if ((drawTop) && (menuTitle != null)) {
			fonts[0].drawString(graphics, menuTitle, slideX, (hasArrows() ? headerHeight : fonts[0].height) + (fonts[0].height >> 1), 17);
		}
	}
	
	private static void paintLines(Graphics graphics)
	{
		int boxX1 = boxX;
		int boxY1 = boxY;
		int boxW1 = boxWidth;
		int anchorY = boxY1 - 2;
		if ((hasArrows()) && (isLineSelectable()))
		{
			upArrowAnim.setOffset(boxW1 >> 1, anchorY);
			upArrowAnim.draw(graphics);
		}
		int barX = (boxW1 - barWidth) / 2;
		for (int row = scrollTop; row < scrollTop + visibleLines; row++)
		{
			if (row == selectedLine)
			{
				int selBgColor = 2249363;
				if ((hasArrows()) && (isLineSelectable()))
				{
					highlightAnim.setOffset(screenWidth >> 1, boxY1 + (lineHeight >> 1));
					highlightAnim.draw(graphics);
				}
				else if (isLineSelectable())
				{
					fillColorRect(graphics, boxX1 + barX, boxY1, barWidth, lineHeight, selBgColor);
				}
			}
			graphics.setColor(16777215);
			// Anchor 3 centres each line on slideX and on the middle of its row.
			fonts[0].drawString(graphics, menuLines[row], slideX, boxY1 + lineHeight / 2, 3);
			boxY1 += lineHeight + 0;
		}
		int endY = boxY1;
		if ((hasArrows()) && (isLineSelectable()))
		{
			downArrowAnim.setOffset(boxW1 >> 1, endY + (arrowHeight << 1));
			downArrowAnim.draw(graphics);
		}
	}
	
	private static void paintWrapped(Graphics graphics)
	{
		int boxX1 = boxX;
		int boxY1 = boxY;
		int boxW1 = boxWidth;
		int boxH1 = boxHeight;
		if (wrappedText == null) {
			return;
		}
		int gap = arrowHeight;
		if (scrollTop > 0)
		{
			if (isLineSelectable())
			{
				upArrowAnim.setOffset(boxW1 >> 1, boxY1);
				upArrowAnim.draw(graphics);
			}
		}
		if (scrollTop < scrollPositions - 1)
		{
			int downY = boxY1 + boxH1 + gap;
			if (isLineSelectable())
			{
				downArrowAnim.setOffset(boxW1 >> 1, downY);
				downArrowAnim.draw(graphics);
			}
		}
		graphics.setColor(16777215);
		// When the text does not scroll, it moves up by the arrow gap, since no up arrow is shown.
		int y = boxY1 + padding + (scrollPositions > 1 ? 0 : -gap);
		if (menuSubtitle != null)
		{
			fonts[0].drawTextClipped(graphics, wrappedText[0], wrappedText[1][0] + 1, wrappedText[2][0] - 1, slideX, y + lineSpacing / 2, boxX1, boxY1, boxW1, boxH1, 17);
			y += lineStep();
		}
		for (int row = scrollTop; row < scrollTop + visibleLines; row++) {
			if ((menuSubtitle == null) || (row != scrollTop))
			{
				fonts[0].drawTextClipped(graphics, wrappedText[0], wrappedText[1][row] + 0, wrappedText[2][row] - 0, slideX, y + lineSpacing / 2, boxX1, boxY1, boxW1, boxH1, 17);
				y += lineStep();
			}
			else if (row != 0)
			{
				row++;
				y += lineStep();
			}
		}
	}
	
	private static int textWidthLimit()
	{
		return boxWidth - 2 * padding;
	}
	
	private static int textHeightLimit()
	{
		return boxHeight - 2 * padding;
	}
	
	private static int lineStep()
	{
		return fonts[0].height + lineSpacing;
	}
	
	private static void setBounds(int x, int y, int w, int h, int flags)
	{
		boxX = x;
		boxY = y;
		boxWidth = w;
		boxHeight = h;
		layoutFlags = flags;
		// X uses flags 0x10, 0x2, 0x100 and 0x40, and Y uses 0x20, 0x8, 0x200 and 0x80, in the
		// order centre, end, fill, fixed.
		alignAxis(boxX, boxWidth, screenWidth, (layoutFlags & 0x10) != 0, (layoutFlags & 0x2) != 0, (layoutFlags & 0x100) != 0, (layoutFlags & 0x40) != 0);
		boxX = alignResult[0];
		boxWidth = alignResult[1];
		alignAxis(boxY, boxHeight, screenHeight, (layoutFlags & 0x20) != 0, (layoutFlags & 0x8) != 0, (layoutFlags & 0x200) != 0, (layoutFlags & 0x80) != 0);
		boxY = alignResult[0];
		boxHeight = alignResult[1];
		layoutMenu();
	}
	
	private static void layoutSize(int w, int h)
	{
		alignBox(boxX, boxWidth, w, (layoutFlags & 0x10) != 0, (layoutFlags & 0x2) != 0, (layoutFlags & 0x40) != 0);
		boxX = alignResult[0];
		boxWidth = alignResult[1];
		alignBox(boxY, boxHeight, h, (layoutFlags & 0x20) != 0, (layoutFlags & 0x8) != 0, (layoutFlags & 0x80) != 0);
		boxY = alignResult[0];
		boxHeight = alignResult[1];
		// Flags are consumed here, so a later layout without setBounds uses no alignment.
		layoutFlags = 0;
	}
	
	// Aligns a span on one axis; the resulting position and size are left in alignResult
	private static void alignAxis(int pos, int size, int total, boolean center, boolean end, boolean fill, boolean fixed)
	{
		if ((fill) || (fixed))
		{
			if (center) {
				size = total;
			} else if (end) {
				size = pos;
			} else {
				size = total - pos;
			}
		}
		if (center) {
			pos -= (size / 2);
		} else if (end) {
			pos -= size;
		}
		alignResult[0] = pos;
		alignResult[1] = size;
	}
	
	private static void alignBox(int pos, int size, int target, boolean center, boolean end, boolean fill)
	{
		// Only the fill flag resizes. A centred box keeps its middle: pos 0, size 240, target 100
		// gives pos 70.
		if (fill)
		{
			if (center) {
				pos += (size - target) / 2;
			} else if (end) {
				pos = size - target;
			}
			size = target;
		}
		alignResult[0] = pos;
		alignResult[1] = size;
	}
	
	private static void resetActorState(int index)
	{
		setActorState(index, 0);
	}
	
	private static void updateActorVisibility(SlotTable slot, int index)
	{
		int x = 0;
		int y = 0;
		int posX = slot.posX;
		int posY = slot.posY;
		int valueIndex;
		if ((valueIndex = slot.findValue(16)) != -1)
		{
			x = getOffsetX(valueIndex);
			y = getOffsetY(valueIndex);
		}
		int width = x + actorWidth(index);
		int height = y + actorHeight(index);
		// The hit box is anchored at its bottom centre on the slot position and grows by the
		// value-16 offsets.
		boolean hit = isVisible(posX - (width >> 1), posY - height, width, height);
		int state = actorState(index);
		short slotIndex = slot.slotIndex;
		
		// Actor state 0 or 2 becomes 1 when the area is entered (event 138). A miss from 0 or 1
		// becomes 2 (event 215). A hit while already 1 changes nothing.
		if ((hit) && ((state == 0) || (state == 2)))
		{
			setActorState(index, 1);
			if (findSlotIndex(slot.slotIndex) == -1)
			{
				registerSlot(slot);
			}
			postEventToSlot(slotIndex, 138);
		}
		else
		{
			if (hit) {
				return;
			}
			if ((state == 0) || (state == 1))
			{
				setActorState(index, 2);
				postEventToSlot(slotIndex, 215);
			}
		}
	}
	
	/**
	 * Each actor record in SlotTable.recordData holds width at +1, height at +2 and state at +3.
	 */
	private static int actorWidth(int index)
	{
		return SlotTable.recordData[(index + 1)];
	}
	
	private static int actorHeight(int index)
	{
		return SlotTable.recordData[(index + 2)];
	}
	
	private static int actorState(int index)
	{
		return SlotTable.recordData[(index + 3)];
	}
	
	private static void setActorState(int index, int state)
	{
		SlotTable.recordData[(index + 3)] = state;
	}
	
	private static void updateActorItem(SlotTable slot, int index)
	{
		int entryId = slot.findValue(41);
		if (getFillAmount(index) > 0)
		{
			setMeterReserve(entryId, getMeterReserve(entryId) + 1);
			if (getMeterReserve(entryId) > 1) {
				setMeterActive(entryId, getMeterReserve(entryId));
			}
			setMeterState(entryId, 0);
			if (getMeterReserve(entryId) > 1)
			{
				setMeterFillPercent(entryId, 0);
				setMeterRecoverPercent(entryId, 0);
				setMeterFillElapsed(entryId, 0);
				setMeterRecoverElapsed(entryId, 0);
				setMeterActiveElapsed(entryId, (-1));
				// From the second count on, amount becomes (count - 1) * amount capped at capacity.
				// With amount 5 and count 3 that is min(10, capacity).
				setFillAmount(index, min((getMeterReserve(entryId) - 1) * getFillAmount(index), getMeterMax(entryId)));
			}
			else
			{
				slot.removeKey(42);
			}
		}
		else
		{
			// A non-positive amount resets the counters to their starting values.
			setMeterReserve(entryId, 0);
			setMeterState(entryId, 0);
			setMeterFillPercent(entryId, 100);
			setMeterRecoverPercent(entryId, 100);
			setMeterFillElapsed(entryId, 2000);
			setMeterRecoverElapsed(entryId, 2000);
			int found;
			if ((found = findFirstRowOfType(79)) == -1) {
				return;
			}
			SlotTable otherSlot = SlotTable.getSlot(getSlotId(found));
			int value = otherSlot.getValue(54);
			int handle = otherSlot.findValue(40);
			setSlotAnimation(meterAnim(value), getFillingAnimation(handle), 0, false);
		}
	}

    // Component records are stored in SlotTable.recordData; each small accessor below reads or
    // writes one field at a fixed offset from the start of a record.
    // Moves a share of a pending amount into the slot's meter, spread over the remaining time,
    // and switches the linked animation when the meter fills up.
    private static void updateFill(SlotTable slot, int data, int delta) {
        int remainingTime = getFillTime(data);
        int step = getFillAmount(data);
        int meter = slot.findValue(41);
        int before = getMeterValue(meter);
        // Once the time has run out, the record is dropped and any amount still pending is applied
        // in one step.
        if (remainingTime <= 0) {
            slot.removeKey(42);
        } else {
            int remainingAmount = step;
            // The share is proportional to the elapsed part of the remaining time. Example: 300
            // pending over 1000 with delta 100 adds 30 and leaves 270 over 900. When delta exceeds
            // the remaining time, the share is capped at the pending amount and the time goes
            // negative, so the next call removes key 42.
            int share = step * delta / remainingTime;
            int timeLeft = remainingTime - delta;
            step = min(share, remainingAmount);
            setFillAmount(data, remainingAmount - step);
            setFillTime(data, timeLeft);
        }
        int after = before + step;
        int capacity = getMeterMax(meter);
        int node;
        if ((node = findFirstRowOfType(79)) == -1) {
            return;
        }
        SlotTable target = SlotTable.getSlot(getSlotId(node));
        int targetValue = target.getValue(54);
        int targetState = target.findValue(40);
        // The filled animation starts only on the call that crosses the capacity, not on later
        // calls that stay at or above it.
        if (before < capacity && after >= capacity) {
            setSlotAnimation(meterAnim(targetValue), getFilledAnimation(targetState), 0, true);
        } else if (after < capacity) {
            int animator = meterAnim(targetValue);
            int animation = getFillingAnimation(targetState);
            // The filling animation is restarted only if it is not already current, so it is not
            // reset on every call.
            if (getSlotAnimation(animator) != animation) {
                setSlotAnimation(animator, animation, 0, false);
            }
        }
        // The stored value is clamped to [0, max], while the crossing test above uses the
        // unclamped sum.
        setMeterValue(meter, max(min(after, getMeterMax(meter)), 0));
    }

    private static int getFillAmount(int data) {
        return SlotTable.recordData[data + 1];
    }

    private static void setFillAmount(int data, int value) {
        SlotTable.recordData[data + 1] = value;
    }

    private static int getFillTime(int data) {
        return SlotTable.recordData[data + 2];
    }

    private static void setFillTime(int data, int value) {
        SlotTable.recordData[data + 2] = value;
    }

    private static void checkAnchor(SlotTable slot) {
        if (slot.findValue(12) == -1) {
            slot.removeKey(31);
        }
    }

    // Adds a share of a pending amount to the slot's gauge, spread over the remaining time.
    private static void updateDrain(SlotTable slot, int data, int delta) {
        int remainingTime = getDrainTime(data);
        int step = getDrainAmount(data);
        int gauge = slot.findValue(29);
        int before = getGaugeValue(gauge);
        if (remainingTime <= 0) {
            // Key 31 is also removed by checkAnchor when the slot has no key 12 value.
            slot.removeKey(31);
        } else {
            int remainingAmount = step;
            // This uses the same proportional share as updateFill. Example: 50 pending over 500
            // with delta 100 adds 10 and leaves 40 over 400. A delta past the remaining time adds
            // all that is pending.
            step = step * min(delta, remainingTime) / remainingTime;
            int timeLeft = remainingTime - delta;
            setDrainAmount(data, remainingAmount - step);
            setDrainTime(data, timeLeft);
        }
        setGaugeValue(gauge, max(min(before + step, getGaugeMax(gauge)), 0));
    }

    private static int getDrainAmount(int data) {
        return SlotTable.recordData[data + 1];
    }

    private static void setDrainAmount(int data, int value) {
        SlotTable.recordData[data + 1] = value;
    }

    private static int getDrainTime(int data) {
        return SlotTable.recordData[data + 2];
    }

    private static void setDrainTime(int data, int value) {
        SlotTable.recordData[data + 2] = value;
    }

    private static int getLinkValue(int data) {
        return SlotTable.recordData[data + 1];
    }

    // Finds the first slot of the collision group that overlaps this one and pushes this slot
    // out of it, stopping its movement on the blocked axis.
    private static void resolveCollision(SlotTable slot, int data, int maxOverlap) {
        int x = slot.posX;
        int y = slot.posY;
        int box = slot.findValue(16);
        int motion = slot.findValue(3);
        if (box == -1) {
            return;
        }
        int velocityX = 0;
        int velocityY = 0;
        if (motion != -1) {
            velocityX = getMoveX(motion);
            velocityY = getMoveY(motion);
            int flip = getFlip(motion);
            if (slot.mirrored && flip != 0) {
                velocityX = -velocityX;
            }
        }
        int width = getBoxWidth(box);
        int height = getBoxHeight(box);
        if (width > 0 && height > 0) {
            // Boxes hang from the position: x is the horizontal centre and y the bottom edge.
            int left = x - (width >> 1);
            int top = y - height;
            int group = getCollisionGroup(data);
            int first = findFirstRowOfType(group);
            int end = invalidSlot();
            boolean hit = false;
            // Cleared on every call, so the stored target only ever names a slot hit during this
            // call.
            setCollisionTarget(data, -1);
            int otherId = -1;
            int otherWidth = 0;
            for (int node = first; node != end; node = findNextRowOfType(group, node)) {
                int candidateId;
                SlotTable other;
                int otherBox;
                if ((other = SlotTable.getSlot(candidateId = getSlotId(node))) != slot && (otherBox = other.findValue(16)) != -1) {
                    otherWidth = getBoxWidth(otherBox);
                    int otherHeight = getBoxHeight(otherBox);
                    if (otherWidth > 0 && otherHeight > 0) {
                        int otherX = other.posX;
                        int otherY = other.posY;
                        int otherLeft = otherX - (otherWidth >> 1);
                        int otherTop = otherY - otherHeight;
                        int otherMotion = other.findValue(3);
                        int otherVelocityX = 0;
                        int otherVelocityY = 0;
                        if (otherMotion != -1) {
                            otherVelocityX = getMoveX(otherMotion);
                            otherVelocityY = getMoveY(otherMotion);
                            int flip = getFlip(otherMotion);
                            if (other.mirrored && flip != 0) {
                                otherVelocityX = -otherVelocityX;
                            }
                        }
                        int overlap;
                        // Only an overlap in [0, maxOverlap) counts, and a negative result is
                        // never accepted. Because of the break below, only the first accepted slot
                        // in list order is handled.
                        if ((overlap = sweepRects(left, top, width, height, otherLeft, otherTop, otherWidth, otherHeight, velocityX, velocityY, otherVelocityX, otherVelocityY)) >= 0 && overlap < maxOverlap) {
                            hit = true;
                            int previous = getCollisionTarget(data);
                            // Event order is 97 to the other slot, 96 to this one, then 100 to the
                            // other. This slot gets 100 after the push.
                            postEventToSlot(candidateId, 97);
                            postEventToSlot(slot.slotIndex, 96);
                            if (previous == -1) {
                                setCollisionTarget(data, candidateId);
                                otherId = candidateId;
                            } else {
                                otherId = previous;
                            }
                            postEventToSlot(candidateId, 100);
                            break;
                        }
                    }
                }
            }
            if (hit) {
                SlotTable other;
                int otherX = (other = SlotTable.getSlot(otherId)).posX;
                int otherY = other.posY;
                int centerX = left + (width >> 1);
                int bottom = top + height;
                // The horizontal push happens only while this slot moves toward the other.
                // velocityX is 0 without a motion record, so setMoveX is reached only when
                // motion is valid.
                if (velocityX > 0 && centerX <= otherX || velocityX < 0 && centerX >= otherX) {
                    setMoveX(motion, 0);
                    // The shift binds looser than the addition, so this is (otherWidth + width) /
                    // 2, the centre distance at which the boxes just touch, plus a 128 margin.
                    // Example: widths 4096 and 2048 with centres 1000 apart give a push of 3072 -
                    // 1000 + 128 = 2200, leaving the centres 3200 apart. otherWidth still holds
                    // the hit slot's width because the loop stops at the first hit.
                    int push = (otherWidth + width >> 1) - abs(centerX - otherX) + 128;
                    int newX;
                    if (centerX <= otherX) {
                        newX = centerX - push;
                    } else {
                        newX = centerX + push;
                    }
                    slot.posX = newX;
                }
                // Vertical resolution applies only to type 2 against type 14 and uses this slot's
                // height alone. posY is the box bottom, since top was taken as y - height.
                if (slot.typeCode == 2 && other.typeCode == 14 && (velocityY > 0 && bottom <= otherY || velocityY < 0 && bottom >= otherY)) {
                    setMoveY(motion, 0);
                    int push = height - abs(bottom - otherY) + 128;
                    int newY;
                    if (bottom <= otherY) {
                        newY = bottom - push;
                    } else {
                        newY = bottom + push;
                    }
                    slot.posY = newY;
                }
                postEventToSlot(slot.slotIndex, 100);
            }
            return;
        }
    }

    private static int getCollisionGroup(int data) {
        return SlotTable.recordData[data + 1];
    }

    private static int getCollisionTarget(int data) {
        return SlotTable.recordData[data + 2];
    }

    private static void setCollisionTarget(int data, int value) {
        SlotTable.recordData[data + 2] = value;
    }

    // Negative sizes are stored as their unsigned 16-bit counterparts.
    private static void normalizeBoxSize(int box) {
        int width = getBoxWidth(box);
        int height = getBoxHeight(box);
        if (width < 0) {
            // Example: a width of -16 is stored as 65520.
            setBoxWidth(box, 65536 + width);
        }
        if (height < 0) {
            setBoxHeight(box, 65536 + height);
        }
    }

    private static int getBoxWidth(int box) {
        return SlotTable.recordData[box + 1];
    }

    private static void setBoxWidth(int box, int value) {
        SlotTable.recordData[box + 1] = value;
    }

    private static int getBoxHeight(int box) {
        return SlotTable.recordData[box + 2];
    }

    private static void setBoxHeight(int box, int value) {
        SlotTable.recordData[box + 2] = value;
    }

    // Moves the camera ahead of the followed slot, weighted by its speed and facing.
    private static void updateCameraLead(SlotTable slot, int data, int delta) {
        // Only the slot the camera follows is handled; other slots holding this record return
        // here.
        if (SlotTable.getSlot(getCameraTarget()) != slot) {
            return;
        }
        int motion = slot.findValue(3);
        int leadX = getScreenWidth();
        int leadY = getScreenHeight();
        boolean flipped = slot.mirrored;
        int speedX = 0;
        int speedY = 0;
        if (motion != -1) {
            int velocityX = getMoveX(motion);
            int velocityY = getMoveY(motion);
            speedX = toPixels(velocityX);
            speedY = toPixels(velocityY);
            if (flipped && getFlip(motion) == 1) {
                speedX = -speedX;
            }
        }
        // A mirrored slot gets its lead on the other side, so the camera stays ahead of its
        // facing.
        if (flipped) {
            leadX = -leadX;
        }
        // Weights are 1/1024 fixed point, so 1024 applies the full speed or view size and 512
        // applies half. Example: a view width of 240 with a lead weight of 256 gives a lead of 60.
        int offsetX = (speedX * getVelocityWeightX(data) >> 10) + (leadX * getLeadWeightX(data) >> 10);
        int offsetY = (speedY * getVelocityWeightY(data) >> 10) + (leadY * getLeadWeightY(data) >> 10);
        // Snap is set only for this move and cleared right after, so it never carries into other
        // camera moves.
        if (getSnapFlag(data) == 1) {
            setCameraMode(1);
        }
        moveCameraScaled(slot.posX + toFixed(offsetX), slot.posY + toFixed(offsetY), 0);
        setCameraMode(0);
        updateCamera(true);
    }

    private static int getLeadWeightX(int data) {
        return SlotTable.recordData[data + 1];
    }

    private static int getLeadWeightY(int data) {
        return SlotTable.recordData[data + 2];
    }

    private static int getVelocityWeightX(int data) {
        return SlotTable.recordData[data + 3];
    }

    private static int getVelocityWeightY(int data) {
        return SlotTable.recordData[data + 4];
    }

    private static int getSnapFlag(int data) {
        return SlotTable.recordData[data + 5];
    }

    private static void checkGauge(SlotTable slot, int data) {
        int gauge;
        if ((gauge = slot.findValue(29)) == -1) {
            return;
        }
        int value = getGaugeValue(gauge);
        int threshold = getThreshold(data);
        // The check runs once per key 32. The key is removed whether the gauge meets the threshold
        // (event 264) or not (event 265). Without a gauge the key stays, and the check repeats on
        // the next call.
        slot.removeKey(32);
        if (threshold <= value) {
            postEventToSlot(slot.slotIndex, 264);
            return;
        }
        postEventToSlot(slot.slotIndex, 265);
    }

    private static int getThreshold(int data) {
        return SlotTable.recordData[data + 1];
    }

    // Places the slot at an offset from its parent slot, or from the camera when the parent
    // id is -2 (view bottom center) or -3 (view corner).
    private static void updateAttachment(SlotTable slot, int data, int delta) {
        int parentId = getParentId(data);
        SlotTable parent = null;
        if (parentId != -2 && parentId != -3 && findSlotIndex(parentId) == -1) {
            return;
        }
        int baseX = 0;
        int baseY = 0;
        // Parent -1 leaves the base at 0, so the offsets act as an absolute position.
        if (parentId != -1) {
            if (parentId != -2 && parentId != -3) {
                baseX = (parent = SlotTable.getSlot(parentId)).posX;
                baseY = parent.posY;
            } else {
                int cameraX = getCameraX();
                int cameraY = getCameraY();
                // Camera values are converted with toFixed to position units. -2 uses the bottom
                // centre of the view, and -3 then overwrites that with the camera origin.
                baseX = toFixed(cameraX + (getScreenWidth() >> 1));
                baseY = toFixed(cameraY + getScreenHeight());
                if (parentId == -3) {
                    baseX = toFixed(cameraX);
                    baseY = toFixed(cameraY);
                }
            }
        }
        int offsetX = getOffsetX(data);
        int offsetY = getOffsetY(data);
        int motion;
        if ((motion = slot.findValue(3)) != -1) {
            int velocityX = getMoveX(motion);
            int velocityY = getMoveY(motion);
            if (getFlip(motion) != 0 && slot.mirrored) {
                velocityX = -velocityX;
            }
            // The offset advances by velocity * delta >> 10 and is stored before mirroring, so the
            // saved offset stays unmirrored.
            offsetX += velocityX * delta >> 10;
            offsetY += velocityY * delta >> 10;
        }
        setOffsetX(data, offsetX);
        setOffsetY(data, offsetY);
        if (getInheritFlip(data) == 1) {
            boolean flipped;
            // Parents -1, -2 and -3 never mirror the slot. A parent slot passes its facing on,
            // and the horizontal offset is mirrored with it.
            if (flipped = parent != null && parent.mirrored) {
                offsetX = -offsetX;
            }
            slot.mirrored = flipped;
        }
        slot.posX = baseX + offsetX;
        slot.posY = baseY + offsetY;
    }

    private static void setAttachmentHeader(int data, int value) {
        SlotTable.recordData[data] = value;
    }

    private static int getOffsetX(int data) {
        return SlotTable.recordData[data + 1];
    }

    private static void setOffsetX(int data, int value) {
        SlotTable.recordData[data + 1] = value;
    }

    private static int getOffsetY(int data) {
        return SlotTable.recordData[data + 2];
    }

    private static void setOffsetY(int data, int value) {
        SlotTable.recordData[data + 2] = value;
    }

    private static int getInheritFlip(int data) {
        return SlotTable.recordData[data + 3];
    }

    private static void setInheritFlip(int data, int value) {
        SlotTable.recordData[data + 3] = value;
    }

    private static int getParentId(int data) {
        return SlotTable.recordData[data + 4];
    }

    private static void setParentId(int data, int value) {
        SlotTable.recordData[data + 4] = value;
    }

    // Returns the id of the closest other slot in the group, skipping excludedId; -1 if none.
    private static int findNearest(SlotTable slot, int group, int excludedId) {
        int first = findFirstRowOfType(group);
        int end = invalidSlot();
        int x = slot.posX;
        int y = slot.posY;
        int nearestId = -1;
        int nearestDistance = Integer.MAX_VALUE;
        for (int node = first; node != end; node = findNextRowOfType(group, node)) {
            int candidateId;
            SlotTable other;
            int distance;
            // Squared distances avoid a square root. The strict comparison keeps the first slot
            // found on a tie. The result is -1 when no other, non-excluded slot is in the group.
            if ((other = SlotTable.getSlot(candidateId = getSlotId(node))) != slot && (distance = distanceSquared(x, y, other.posX, other.posY)) < nearestDistance && candidateId != excludedId) {
                nearestDistance = distance;
                nearestId = candidateId;
            }
        }
        return nearestId;
    }

    // Classifies the nearest target as near/far and in front/behind, sending an event on change.
    private static void updateRangeState(SlotTable slot, int data) {
        int targetId = findNearest(slot, getTargetGroup(data), -1);
        int x = slot.posX;
        int y = slot.posY;
        // A new nearest target resets the state to 0, so its first in-band classification always
        // sends an event.
        if (targetId != getRangeTarget(data)) {
            setRangeState(data, 0);
            setRangeTarget(data, targetId);
        }
        // With no target the state becomes 3, and event 208 is posted straight to the slot's own
        // state row.
        if (targetId == -1) {
            if (getRangeState(data) != 3) {
                setRangeState(data, 3);
                postEventToRow(findSlotIndex(slot.slotIndex), 208);
            }
            return;
        }
        SlotTable target;
        int targetX = (target = SlotTable.getSlot(targetId)).posX;
        int targetY = target.posY;
        int box = slot.findValue(16);
        int targetBox = target.findValue(16);
        if (box != -1 && targetBox != -1) {
            int height = getBoxHeight(box);
            int targetHeight = getBoxHeight(targetBox);
            int centerY = y - (height >> 1);
            int targetCenterY = targetY - (targetHeight >> 1);
            int nearRange = getNearRange(data);
            int farRange = getFarRange(data);
            int distance = distanceSquared(x, centerY, targetX, targetCenterY);
            boolean flipped;
            // a target behind the slot gets a negative distance
            if (!(flipped = slot.mirrored) && targetX - x < 0 || flipped && targetX - x >= 0) {
                distance = -distance;
            }
            // The bands are 1 near in front, 3 far in front, 4 near behind and 5 far behind, with
            // 6 marking a first classification between the two ranges. A band and its event are
            // entered only when the state differs, and at most one change happens per call.
            // Between the ranges the last state is kept.
            int state = getRangeState(data);
            boolean changed = false;
            if (state != 1) {
                // Range limits are squared and divided by 1024 to compare with the squared
                // distance. Example: a near range of 2048 gives 4096.
                if (distance >= 0 && distance < nearRange * nearRange >> 10) {
                    setRangeState(data, 1);
                    changed = true;
                    postEventToSlot(slot.slotIndex, 132);
                }
            }
            if (state != 3 && !changed) {
                if (distance > farRange * farRange >> 10) {
                    setRangeState(data, 3);
                    changed = true;
                    postEventToSlot(slot.slotIndex, 208);
                }
            }
            if (state != 4 && !changed) {
                if (distance < 0 && distance >= -(nearRange * nearRange >> 10)) {
                    setRangeState(data, 4);
                    changed = true;
                    postEventToSlot(slot.slotIndex, 133);
                }
            }
            if (state != 5 && !changed) {
                if (distance < -(farRange * farRange >> 10)) {
                    setRangeState(data, 5);
                    changed = true;
                    postEventToSlot(slot.slotIndex, 209);
                }
            }
            if (!changed && getRangeState(data) == 0) {
                setRangeState(data, 6);
            }
            return;
        }
    }

    private static int getTargetGroup(int data) {
        return SlotTable.recordData[data + 1];
    }

    private static int getNearRange(int data) {
        return SlotTable.recordData[data + 2];
    }

    private static int getFarRange(int data) {
        return SlotTable.recordData[data + 3];
    }

    private static int getRangeState(int data) {
        return SlotTable.recordData[data + 7];
    }

    private static void setRangeState(int data, int value) {
        SlotTable.recordData[data + 7] = value;
    }

    private static int getRangeTarget(int data) {
        return SlotTable.recordData[data + 8];
    }

    private static void setRangeTarget(int data, int value) {
        SlotTable.recordData[data + 8] = value;
    }

    private static int getOffsetValue(int data) {
        return SlotTable.recordData[data + 1];
    }

    private static int getExtentValue(int data) {
        return SlotTable.recordData[data + 2];
    }

    private static void clearClimbMark(int data) {
        setClimbMarkY(data, 0);
    }

    // Keeps the slot on the carrier of group 3 and probes upward in steps for a ledge to reach.
    private static void updateClimb(SlotTable slot, int data) {
        int carrierId;
        if ((carrierId = getSlotId(findFirstRowOfType(3))) == -1) {
            return;
        }
        SlotTable carrier = SlotTable.getSlot(carrierId);
        int anchor;
        if ((anchor = slot.findValue(1)) == -1) {
            return;
        }
        int anchorY = carrier.posY + getOffsetY(anchor);
        int y = slot.posY;
        if (slot.getValue(52) == -1) {
            return;
        }
        // The slot is locked to the carrier's x on every call that gets past the key 52 check,
        // even if the reach check then stops it.
        slot.posX = carrier.posX;
        if (anchorY - y > getClimbReach(data)) {
            postEventToSlot(slot.slotIndex, 259);
            return;
        }
        int probeX = carrier.posX;
        int top;
        // Probing starts 4096 above the carrier's box top, and only if that point is still above
        // 0.
        int above = (top = carrier.posY - getBoxHeight(carrier.findValue(16))) - 4096;
        int landingY = -1;
        if (above > 0) {
            int reach = getClimbReach(data);
            int distance = 4096;
            boolean last = false;
            // Probes step by 4096 up to the reach. The distance is clamped to the reach, so the
            // last probe sits exactly at it and the loop ends even when the reach is not a
            // multiple of 4096. Probe y is clamped to 0.
            while (!last) {
                if (distance == reach) {
                    last = true;
                }
                int probeY;
                if ((probeY = top - distance) < 0) {
                    probeY = 0;
                }
                if (hitsFloor(probeX, probeY, 512, 512, top)) {
                    landingY = getHitY();
                    // A hit whose y exceeds the slot's by more than 2048 is dropped while the mark
                    // is greater than the hit. Otherwise it is stored as the target and ends the
                    // search.
                    if (landingY - slot.posY > 2048 && getClimbMarkY(data) > landingY) {
                        landingY = -1;
                    } else {
                        setClimbTargetY(data, landingY);
                    }
                    if (landingY != -1) {
                        break;
                    }
                }
                // The mark records the slot's y after each probe that did not end the search.
                setClimbMarkY(data, slot.posY);
                if ((distance += 4096) >= reach) {
                    distance = reach;
                }
            }
        }
        if (landingY == -1) {
            return;
        }
        int targetY = getClimbTargetY(data);
        // The slot moves only when its y is smaller than the target's; this never lowers posY.
        if (slot.posY < targetY) {
            slot.posY = targetY;
            postEventToRow(findSlotIndex(slot.slotIndex), 121);
        }
    }

    private static int getClimbReach(int data) {
        return SlotTable.recordData[data + 1];
    }

    private static int getClimbTargetY(int data) {
        return SlotTable.recordData[data + 2];
    }

    private static void setClimbTargetY(int data, int value) {
        SlotTable.recordData[data + 2] = value;
    }

    private static int getClimbMarkY(int data) {
        return SlotTable.recordData[data + 3];
    }

    private static void setClimbMarkY(int data, int value) {
        SlotTable.recordData[data + 3] = value;
    }

    private static void resetMeter(int meter) {
        setMeterFillPercent(meter, 100);
        setMeterRecoverPercent(meter, 100);
        setMeterFillElapsed(meter, 5000);
        setMeterRecoverElapsed(meter, 5000);
        setMeterState(meter, 1);
    }

    private static void updateMeter(int meter, int delta) {
        if (getMeterActive(meter) > 0) {
            setMeterActiveElapsed(meter, getMeterActiveElapsed(meter) + delta);
            // An active meter counts up to its duration, then clears active and returns to state 0
            // so the percents start advancing.
            if (getMeterActiveElapsed(meter) >= getMeterDuration(meter)) {
                setMeterActive(meter, 0);
                setMeterState(meter, 0);
            }
        }
        // Only state 0 advances the counters. resetMeter sets state 1 with both percents at 100,
        // which holds them.
        if (getMeterState(meter) == 0) {
            // Fill advances only while the value is below max.
            if (getMeterValue(meter) < getMeterMax(meter)) {
                setMeterFillElapsed(meter, getMeterFillElapsed(meter) + delta);
                // Elapsed time maps to a percent over 1000 units, e.g. 250 elapsed gives 25. The
                // stored percent is capped at 100.
                int percent = getMeterFillElapsed(meter) * 100 / 1000;
                setMeterState(meter, percent >= 100 ? 1 : 0);
                setMeterFillPercent(meter, min(percent, 100));
            }
            setMeterRecoverElapsed(meter, getMeterRecoverElapsed(meter) + delta);
            int percent = getMeterRecoverElapsed(meter) * 100 / 1000;
            setMeterState(meter, percent >= 100 ? 1 : 0);
            setMeterRecoverPercent(meter, min(percent, 100));
        }
    }

    private static int getMeterValue(int meter) {
        return SlotTable.recordData[meter + 1];
    }

    private static void setMeterValue(int meter, int value) {
        SlotTable.recordData[meter + 1] = value;
    }

    private static int getMeterMax(int meter) {
        return SlotTable.recordData[meter + 2];
    }

    private static int getMeterDuration(int meter) {
        return SlotTable.recordData[meter + 3];
    }

    private static int getMeterActive(int meter) {
        return SlotTable.recordData[meter + 4];
    }

    private static void setMeterActive(int meter, int value) {
        SlotTable.recordData[meter + 4] = value;
    }

    private static int getMeterState(int meter) {
        return SlotTable.recordData[meter + 11];
    }

    private static void setMeterState(int meter, int value) {
        SlotTable.recordData[meter + 11] = value;
    }

    private static int getMeterFillPercent(int meter) {
        return SlotTable.recordData[meter + 5];
    }

    private static void setMeterFillPercent(int meter, int value) {
        SlotTable.recordData[meter + 5] = value;
    }

    private static int getMeterRecoverPercent(int meter) {
        return SlotTable.recordData[meter + 6];
    }

    private static void setMeterRecoverPercent(int meter, int value) {
        SlotTable.recordData[meter + 6] = value;
    }

    private static int getMeterActiveElapsed(int meter) {
        return SlotTable.recordData[meter + 7];
    }

    private static void setMeterActiveElapsed(int meter, int value) {
        SlotTable.recordData[meter + 7] = value;
    }

    private static int getMeterFillElapsed(int meter) {
        return SlotTable.recordData[meter + 8];
    }

    private static void setMeterFillElapsed(int meter, int value) {
        SlotTable.recordData[meter + 8] = value;
    }

    private static int getMeterRecoverElapsed(int meter) {
        return SlotTable.recordData[meter + 9];
    }

    private static void setMeterRecoverElapsed(int meter, int value) {
        SlotTable.recordData[meter + 9] = value;
    }

    private static int getMeterReserve(int meter) {
        return SlotTable.recordData[meter + 10];
    }

    private static void setMeterReserve(int meter, int value) {
        SlotTable.recordData[meter + 10] = value;
    }

    private static void advanceAnimation(SlotTable slot, int time) {
        advanceSlot(meterAnim(slot.getValue(54)), time);
    }

    private static int getFillingAnimation(int data) {
        return SlotTable.recordData[data + 1];
    }

    private static int getFilledAnimation(int data) {
        return SlotTable.recordData[data + 3];
    }

    private static void advanceCounter(SlotTable table, int slot) {
        int counter;
        // -32767 is treated as a reset marker. It becomes 0 with no event and does not count as a
        // step.
        if ((counter = getCounter(slot)) == -32767) {
            setCounter(slot, 0);
            return;
        }
        counter++;
        setCounter(slot, counter);
        if (counter >= getCounterMax(slot)) {
            postEventToSlot(table.slotIndex, 285);
            return;
        }
        // Step events are 276 to 284, capped at counter 9. Reaching the max posts 285 instead.
        postEventToSlot(table.slotIndex, 275 + (counter > 9 ? 9 : counter));
    }

    private static void checkCounterLimit(SlotTable table, int slot) {
        if (getCounter(slot) >= getCounterMax(slot)) {
            table.removeKey(39);
        }
    }

    /**
     * Each accessor reads a fixed offset after slot in the shared SlotTable.recordData. Different
     * record kinds reuse the same offsets under other names, so slot must point at a record of the
     * matching kind.
     */
    private static int getCounterMax(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static int getCounter(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static void setCounter(int slot, int value) {
        SlotTable.recordData[slot + 2] = value;
    }

    private static void transferValue(SlotTable table, int slot, int amount, int kind) {
        int total = kind == 15 ? getDamageTime(slot) : getLocalY(slot);
        int current = kind == 15 ? getPendingDamage(slot) : getLocalX(slot);
        int health;
        if ((health = table.findValue(12)) != -1) {
            int max = getHealth(health);
            if (total <= 0) {
                table.removeKey(15);
            } else {
                int original = current;
                // Multiplying before dividing keeps the fraction. For example, current 60, amount
                // 25 and total 100 give 15, rest 75, and 45 stored back; the health then drops
                // by 15.
                current = current * amount / total;
                int rest = total - amount;
                int delta = original - current;
                if (kind == 15) {
                    setPendingDamage(slot, delta);
                } else {
                    setLocalX(slot, delta);
                }
                if (kind == 15) {
                    setDamageTime(slot, rest);
                } else {
                    setLocalY(slot, rest);
                }
            }
            // When total is zero or below, key 15 is removed, current keeps its full value and the
            // whole amount comes off the health record. Otherwise only the scaled part comes
            // off. checkHealthLevel gets the old max so it can tell which band was left.
            setHealth(health, max - current);
            checkHealthLevel(table, health, max);
        }
    }

    private static void initTimedDamage(SlotTable table, int slot) {
        // A missing key 12 removes key 15 but does not stop the pickup reduction below.
        if (table.findValue(12) == -1) {
            table.removeKey(15);
        }
        int pickup;
        if ((pickup = table.findValue(13)) != -1) {
            int stat = getPendingDamage(slot);
            // The reduction is a fraction of 1024. For example, stat 2000 and reduction 256 give
            // 2000 - 500 = 1500.
            setPendingDamage(slot, stat - (stat * getReduction(pickup) >> 10));
        }
    }

    private static void updateTimedDamage(SlotTable table, int slot, int amount) {
        transferValue(table, slot, amount, 15);
    }

    private static int getReduction(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static int getPendingDamage(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static void setPendingDamage(int slot, int value) {
        SlotTable.recordData[slot + 1] = value;
    }

    private static int getDamageTime(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static void setDamageTime(int slot, int value) {
        SlotTable.recordData[slot + 2] = value;
    }

    private static int findTarget(SlotTable table, int group, int exclude) {
        int startIndex = findFirstRowOfType(group);
        int endIndex = invalidSlot();
        int posX = table.posX;
        int posY = table.posY;
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        int rangeUp = 0;
        int box;
        if ((box = table.findValue(16)) != -1) {
            rangeUp = getOffsetY(box);
        }
        for (int index = startIndex; index != endIndex; index = findNextRowOfType(group, index)) {
            int candidate;
            SlotTable other;
            int dist;
            // Only a strictly closer candidate replaces the best one, so ties keep the first
            // found. The table itself and exclude are never returned, and -1 means none matched.
            if ((other = SlotTable.getSlot(candidate = getSlotId(index))) != table && (dist = distanceSquared(posX, posY, other.posX, other.posY)) < bestDist && candidate != exclude) {
                int otherY = other.posY;
                int rangeDown = 1024;
                int otherBox;
                if ((otherBox = other.findValue(16)) != -1) {
                    rangeDown = getOffsetY(otherBox);
                }
                // This accepts either the other bottom inside this box height above this one, or
                // this bottom inside the other box height above it. With no box, the own reach is
                // 0 and the other reach is 1024.
                if (otherY <= posY && otherY >= posY - rangeUp || posY <= otherY && posY >= otherY - rangeDown) {
                    bestDist = dist;
                    best = candidate;
                }
            }
        }
        return best;
    }

    private static void clearTarget(int slot) {
        setTrackState(slot, 0);
        setTrackTarget(slot, -1);
    }

    private static void updateTrackState(SlotTable table, int slot, int mode) {
        if (mode == 0) {
            return;
        }
        int target = findTarget(table, getTrackGroup(slot), -1);
        int posX = table.posX;
        // A new target resets state to 0 so the matching state and event fire again for it.
        if (target != getTrackTarget(slot)) {
            setTrackState(slot, 0);
            setTrackTarget(slot, target);
        }
        // Having no target shares state 3 with "far ahead", and its event is posted only when
        // entering that state.
        if (target == -1) {
            if (getTrackState(slot) != 3) {
                setTrackState(slot, 3);
                postEventToRow(findSlotIndex(table.slotIndex), 211);
            }
            return;
        }
        short owner = table.slotIndex;
        SlotTable other = SlotTable.getSlot(target);
        int otherX = other.posX;
        int rangeNear = getRangeNear(slot);
        int rangeFar = getRangeFar(slot);
        int delta = otherX - posX;
        // Mirrored units measure delta the other way, so a positive delta always means ahead.
        if (table.mirrored) {
            delta = -delta;
        }
        int state = getTrackState(slot);
        int acted = 0;
        // 1 is near ahead (0..rangeNear), 3 is beyond rangeFar ahead, 4 is near behind and 5 is
        // beyond rangeFar behind. At most one change per call, and each change posts its event
        // once.
        if (state != 1 && delta <= rangeNear && delta >= 0) {
            setTrackState(slot, 1);
            acted = 1;
            postEventToRow(findSlotIndex(owner), 134);
        }
        if (state != 3 && acted == 0 && delta > rangeFar) {
            setTrackState(slot, 3);
            acted = 1;
            postEventToRow(findSlotIndex(owner), 211);
        }
        if (state != 4 && acted == 0 && (delta < 0 && delta >= -rangeNear)) {
            setTrackState(slot, 4);
            acted = 1;
            postEventToRow(findSlotIndex(owner), 135);
        }
        if (state != 5 && acted == 0 && delta < -rangeFar) {
            setTrackState(slot, 5);
            acted = 1;
            postEventToRow(findSlotIndex(owner), 212);
        }
        // State 6 covers a fresh target lying between the near and far ranges.
        if (acted == 0 && getTrackState(slot) == 0) {
            setTrackState(slot, 6);
        }
    }

    private static int getTrackGroup(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static int getRangeNear(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static int getRangeFar(int slot) {
        return SlotTable.recordData[slot + 3];
    }

    private static int getTrackState(int slot) {
        return SlotTable.recordData[slot + 4];
    }

    private static void setTrackState(int slot, int mode) {
        SlotTable.recordData[slot + 4] = mode;
    }

    private static int getTrackTarget(int slot) {
        return SlotTable.recordData[slot + 5];
    }

    private static void setTrackTarget(int slot, int target) {
        SlotTable.recordData[slot + 5] = target;
    }

    private static boolean isOnScreen(SlotTable table) {
        int width = 0;
        int height = 0;
        int posX = table.posX;
        int posY = table.posY;
        int box;
        if ((box = table.findValue(16)) != -1) {
            width = getOffsetX(box);
            height = getOffsetY(box);
        }
        // The box is centred on posX and extends upward from posY, which is the bottom. With no
        // box it is a zero-size test.
        return isVisible(posX - (width >> 1), posY - height, width, height);
    }

    private static void clearScreenState(int slot) {
        setScreenState(slot, 0);
    }

    private static void updateScreenState(SlotTable table, int slot) {
        if (getWatchScreen(slot) != 0) {
            int state = getScreenState(slot);
            // 2 and 4 are entry states that post an event, and 1 and 3 are the steady states they
            // settle into on the next call. A zero watch value turns this off.
            if (isOnScreen(table)) {
                if (state == 2) {
                    setScreenState(slot, 1);
                    return;
                }
                if (state == 0 || state == 3 || state == 4) {
                    setScreenState(slot, 2);
                    if (findSlotIndex(table.slotIndex) == -1) {
                        registerSlot(table);
                    }
                    postEventToSlot(table.slotIndex, 139);
                    return;
                }
            } else {
                if (state == 4) {
                    setScreenState(slot, 3);
                    return;
                }
                if (state == 0 || state == 1 || state == 2) {
                    setScreenState(slot, 4);
                    postEventToSlot(table.slotIndex, 216);
                }
            }
        }
    }

    private static int getDrawPriority(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static int getWatchScreen(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static int getScreenState(int slot) {
        return SlotTable.recordData[slot + 3];
    }

    private static void setScreenState(int slot, int mode) {
        SlotTable.recordData[slot + 3] = mode;
    }

    private static void applyGravity(SlotTable table, int slot, int scale) {
        int motion;
        int current = getMoveY(motion = table.findValue(3));
        short owner = table.slotIndex;
        int rate;
        // A zero rate skips everything, including the ground probe and any snap.
        if ((rate = getGravity(slot)) == 0) {
            return;
        }
        // scale is fixed point with 1024 meaning 1. For example, rate 512 and scale 1024 give a
        // delta of 512.
        int delta = rate * scale >> 10;
        int max = getMaxFallSpeed(slot);
        int next;
        if ((next = current + delta) > max) {
            next = max;
        }
        int box;
        int offX = getOffsetX(box = table.findValue(16));
        int offY = getOffsetY(box);
        int posX = table.posX;
        int posY;
        // The probe is the next vertical position plus 1024 / getTileSize(), checked below the
        // current bottom.
        int probeY = (posY = table.posY) + (next * scale >> 10) + 1024 / getTileSize();
        if (hitsFloor(posX, posY, offX, offY, probeY)) {
            table.posY = getHitY();
            // If it was already resting (current 0) it only snaps to the hit line, with no landing
            // events. Otherwise the offset resets to 0 and the three landing events are posted.
            if (current == 0) {
                return;
            }
            next = 0;
            postEventToSlot(owner, 108);
            postEventToSlot(owner, 98);
            postEventToSlot(owner, 101);
        }
        setMoveY(motion, next);
        if (current <= 0 && next > 0) {
            postEventToSlot(owner, 110);
        }
        // This is three quarters of max, for example 1000 gives 500 + 250 = 750.
        int threeQuarters = (max >> 1) + (max >> 2);
        if (current < threeQuarters && next >= threeQuarters) {
            setMoveY(motion, max);
            postEventToSlot(owner, 109);
        }
        // Crossing three quarters stores max, but this check uses the unclamped next. So 111 is
        // posted only when next itself reached max, and 109 and 111 can both be posted in one call.
        if (current < max && next >= max) {
            setMoveY(motion, max);
            postEventToSlot(owner, 111);
        }
    }

    private static int getGravity(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static int getMaxFallSpeed(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static void checkHealthLevel(SlotTable table, int slot, int previousHealth) {
        int health = getHealth(slot);
        int limit = getMaxHealth(slot);
        short owner = table.slotIndex;
        if (health >= limit) {
            setHealth(slot, limit);
            postEventToSlot(owner, 131);
            return;
        }
        if (health <= 0) {
            setHealth(slot, 0);
            postEventToSlot(owner, 130);
            return;
        }
        // This division only runs with 0 < health < limit, because both ends return above, so
        // limit is positive here.
        int percent = health * 100 / limit;
        int previous = previousHealth * 100 / limit;
        // A band event is posted only when the value enters that band from outside it. Only one
        // event per call, checked from the top band down. For example, limit 200, old 160 (80%) and
        // new 130 (65%) post 127.
        if (percent <= 90 && percent > 75 && (previous > 90 || previous <= 75)) {
            postEventToSlot(owner, 129);
            return;
        }
        if (percent <= 75 && percent > 66 && (previous > 75 || previous <= 66)) {
            postEventToSlot(owner, 128);
            return;
        }
        if (percent <= 66 && percent > 50 && (previous > 66 || previous <= 50)) {
            postEventToSlot(owner, 127);
            return;
        }
        if (percent <= 50 && percent > 33 && (previous > 50 || previous <= 33)) {
            postEventToSlot(owner, 126);
            return;
        }
        if (percent <= 33 && percent > 25 && (previous > 33 || previous <= 25)) {
            postEventToSlot(owner, 125);
            return;
        }
        if (percent <= 25 && percent > 10 && (previous > 25 || previous <= 10)) {
            postEventToSlot(owner, 124);
            return;
        }
        if (percent <= 10 && percent > 0 && previous > 10) {
            postEventToSlot(owner, 123);
        }
    }

    private static int getHealth(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static void setHealth(int slot, int value) {
        SlotTable.recordData[slot + 1] = value;
    }

    private static int getMaxHealth(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static int getImpactX(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static void setImpactX(int slot, int value) {
        SlotTable.recordData[slot + 1] = value;
    }

    private static int getImpactY(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static void setImpactY(int slot, int value) {
        SlotTable.recordData[slot + 2] = value;
    }

    private static void startCenterAnim(SlotTable table, int slot) {
        int record;
        if ((record = table.findValue(47)) != -1) {
            setSlotAnimation(centerAnim(record), getCenterAnimSequence(slot), 0, getCenterAnimRestart(slot) == 1);
        }
    }

    private static void advanceCenterAnim(SlotTable table, int delta) {
        int record;
        if ((record = table.findValue(47)) == -1) {
            return;
        }
        advanceSlot(centerAnim(record), delta);
    }

    private static int getCenterAnimSequence(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static int getCenterAnimRestart(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    /**
     * This restarts both accumulators and sets the cap record to 1 before the next updateDialogBox.
     */
    private static void resetDialogBox(int slot) {
        setDialogOpenTime(slot, 0);
        setDialogSlideTime(slot, 0);
        setDialogAreaHeight(slot, 1);
    }

    private static void updateDialogBox(SlotTable table, int slot, int amount) {
        int rowHeight = getLineHeight(1);
        // The default cap is 30% of the screen height. A positive one-line flag replaces it with
        // the row height plus four times the border.
        int limit = getScreenHeight() * 30 / 100;
        if (getDialogOneLine(slot) > 0) {
            limit = rowHeight + (getDialogBorder(slot) << 2);
        }
        setDialogAreaHeight(slot, limit);
        // The open time stops accumulating once the box height has reached the cap.
        if (getDialogBoxHeight(slot) < limit) {
            setDialogOpenTime(slot, getDialogOpenTime(slot) + amount);
        }
        int openHeight;
        // The speed is per mille. For example, 200 × 3000 / 1000 gives 600, then the cap applies.
        if ((openHeight = getDialogSpeed(slot) * getDialogOpenTime(slot) / 1000) > limit) {
            openHeight = limit;
        }
        setDialogBoxHeight(slot, openHeight);
        int record;
        advanceSlot(dialogCursorAnim(record = table.findValue(55)), amount);
        // Without a portrait this returns only for closing slots. Other slots carry on to the
        // bar code.
        if (getSlotAnimation(dialogPortraitAnim(record)) == -1) {
            int handle;
            // A handle of -1 falls back to 298.
            if ((handle = getDialogCloseEvent(slot)) == -1) {
                handle = 298;
            }
            if (getDialogClosing(slot) == 1) {
                postEventToGroup(handle, getDialogCloseGroup(slot));
                return;
            }
        }
        int barLimit = getSlotMarkerWidth(dialogPortraitAnim(record));
        setDialogSlideTime(slot, getDialogSlideTime(slot) + amount);
        int barSpeed;
        if ((barSpeed = getDialogSpeed(slot) * getDialogSlideTime(slot) / 1000) > barLimit) {
            barSpeed = barLimit;
            if (getDialogClosing(slot) == 1) {
                int handle;
                if ((handle = getDialogCloseEvent(slot)) == -1) {
                    handle = 298;
                }
                postEventToGroup(handle, getDialogCloseGroup(slot));
                return;
            }
        }
        // Closing bars slide outward from the edge by barSpeed. Opening bars start barLimit
        // outside and slide back in.
        if (getDialogClosing(slot) == 1) {
            if (getDialogFromLeft(slot) == 1) {
                setDialogPortraitX(slot, 0 - barSpeed);
                return;
            }
            setDialogPortraitX(slot, getScreenWidth() + barSpeed);
            return;
        }
        if (getDialogFromLeft(slot) == 1) {
            setDialogPortraitX(slot, 0 - barLimit + barSpeed);
            return;
        }
        setDialogPortraitX(slot, getScreenWidth() + barLimit - barSpeed);
    }

    private static int getDialogBorder(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static int getDialogSpeed(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static int getDialogOpenTime(int slot) {
        return SlotTable.recordData[slot + 3];
    }

    private static void setDialogOpenTime(int slot, int value) {
        SlotTable.recordData[slot + 3] = value;
    }

    private static int getDialogTextWidth(int slot) {
        return SlotTable.recordData[slot + 4];
    }

    private static void setDialogTextWidth(int slot, int value) {
        SlotTable.recordData[slot + 4] = value;
    }

    private static int getDialogBoxHeight(int slot) {
        return SlotTable.recordData[slot + 5];
    }

    private static void setDialogBoxHeight(int slot, int value) {
        SlotTable.recordData[slot + 5] = value;
    }

    private static int getDialogTextId(int slot) {
        return SlotTable.recordData[slot + 6];
    }

    private static int getDialogFromLeft(int slot) {
        return SlotTable.recordData[slot + 8];
    }

    private static void setDialogFromLeft(int slot, int value) {
        SlotTable.recordData[slot + 8] = value;
    }

    private static int getDialogTextHeight(int slot) {
        return SlotTable.recordData[slot + 9];
    }

    private static void setDialogTextHeight(int slot, int value) {
        SlotTable.recordData[slot + 9] = value;
    }

    private static int getDialogSlideTime(int slot) {
        return SlotTable.recordData[slot + 10];
    }

    private static void setDialogSlideTime(int slot, int value) {
        SlotTable.recordData[slot + 10] = value;
    }

    private static int getDialogClosing(int slot) {
        return SlotTable.recordData[slot + 11];
    }

    private static void setDialogClosing(int slot, int value) {
        SlotTable.recordData[slot + 11] = value;
    }

    private static int getDialogPortraitX(int slot) {
        return SlotTable.recordData[slot + 12];
    }

    private static void setDialogPortraitX(int slot, int value) {
        SlotTable.recordData[slot + 12] = value;
    }

    private static int getDialogTextValue(int slot) {
        return SlotTable.recordData[slot + 13];
    }

    private static void setDialogTextValue(int slot, int value) {
        SlotTable.recordData[slot + 13] = value;
    }

    private static int getDialogAutoDelay(int slot) {
        return SlotTable.recordData[slot + 14];
    }

    private static void setDialogAutoDelay(int slot, int value) {
        SlotTable.recordData[slot + 14] = value;
    }

    private static int getDialogBlackout(int slot) {
        return SlotTable.recordData[slot + 15];
    }

    private static void setDialogBlackout(int slot, int value) {
        SlotTable.recordData[slot + 15] = value;
    }

    private static int getDialogOneLine(int slot) {
        return SlotTable.recordData[slot + 16];
    }

    private static void setDialogOneLine(int slot, int value) {
        SlotTable.recordData[slot + 16] = value;
    }

    private static int getDialogCloseEvent(int slot) {
        return SlotTable.recordData[slot + 17];
    }

    private static void setDialogCloseEvent(int slot, int value) {
        SlotTable.recordData[slot + 17] = value;
    }

    private static int getDialogCloseGroup(int slot) {
        return SlotTable.recordData[slot + 18];
    }

    private static void setDialogCloseGroup(int slot, int value) {
        SlotTable.recordData[slot + 18] = value;
    }

    private static int getDialogAreaHeight(int slot) {
        return SlotTable.recordData[slot + 19];
    }

    private static void setDialogAreaHeight(int slot, int value) {
        SlotTable.recordData[slot + 19] = value;
    }

    private static int getDialogHideBox(int slot) {
        return SlotTable.recordData[slot + 20];
    }

    private static void setDialogHideBox(int slot, int value) {
        SlotTable.recordData[slot + 20] = value;
    }

    private static int getLocalX(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static void setLocalX(int slot, int value) {
        SlotTable.recordData[slot + 1] = value;
    }

    private static int getLocalY(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static void setLocalY(int slot, int value) {
        SlotTable.recordData[slot + 2] = value;
    }

    private static void spendAmmo(SlotTable table, int slot, int amount) {
        if (hasAmmo(slot)) {
            int left;
            // Only a positive remainder is stored. At zero or below, key 11 is removed and the
            // stored amount is left unchanged.
            if ((left = getAmount(slot) - amount) > 0) {
                setAmount(slot, left);
                return;
            }
            table.removeKey(11);
            postEventToSlot(table.slotIndex, 141);
        } else {
            table.removeKey(11);
            postEventToSlot(table.slotIndex, 141);
        }
    }

    private static boolean hasAmmo(int slot) {
        return getAmount(slot) > 0;
    }

    private static int getAmount(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static void setAmount(int slot, int value) {
        SlotTable.recordData[slot + 1] = value;
    }

    private static void clampPosition(SlotTable table, int slot) {
        int posX = table.posX;
        int posY = table.posY;
        int box = table.findValue(16);
        int width = 0;
        int height = 0;
        if (box != -1) {
            width = getOffsetX(box);
            height = getOffsetY(box);
        }
        int left = posX - (width >> 1);
        int right = posX + (width >> 1);
        int top = posY - height;
        int bottom = posY;
        if (left < 0) {
            posX = width >> 1;
        }
        // The right check runs after the left one and uses the original posX. If the box is wider
        // than the area, the right clamp wins.
        if (right > getMapWidth()) {
            posX = getMapWidth() - (width >> 1);
        }
        if (top < 0) {
            posY = height;
        }
        // The bottom is clamped only in clamp mode 1. Otherwise the unit may stay below the area,
        // with an optional alert event.
        if (bottom > getMapHeight()) {
            if (getClampMode(slot) == 1) {
                posY = getMapHeight();
            } else if (getClampAlert(slot) == 1) {
                postEventToRow(findSlotIndex(table.slotIndex), 306);
            }
        }
        table.posX = posX;
        table.posY = posY;
    }

    private static int getClampMode(int slot) {
        return SlotTable.recordData[slot + 1];
    }

    private static int getClampAlert(int slot) {
        return SlotTable.recordData[slot + 2];
    }

    private static void updateLoadingBar(SlotTable table, int delta) {
        int bar = table.findValue(46);
        int loader;
        if ((loader = table.findValue(34)) != -1) {
            int handle;
            if ((handle = table.findValue(53)) != -1) {
                setOverlayWidth(handle, toFixed(getScreenWidth()));
                setOverlayHeight(handle, toFixed(getScreenHeight()));
            }
            int total;
            // A load total of 0 returns here, which also keeps the division on the last line from
            // dividing by zero.
            if ((total = getLoadTotal(loader)) == 0) {
                return;
            }
            int remaining;
            // A remaining count of 1 hands off to suspendAction(46) and skips the bar layout.
            if ((remaining = getLoadRemaining(loader)) == 1) {
                table.suspendAction(46);
                return;
            }
            int halfW = getScreenWidth() >> 1;
            int step = getScreenHeight() / 25;
            if (bar != -1) {
                // The bar starts at a quarter of the screen width, spans half of it, sits at three
                // quarters of the height and is 1/25 of the height thick.
                setProgressBarX(bar, halfW - (halfW >> 1));
                setProgressBarY(bar, getScreenHeight() * 3 / 4);
                setProgressBarBorderV(bar, 1);
                setProgressBarBorderH(bar, 1);
                setProgressBarWidth(bar, halfW);
                setProgressBarHeight(bar, step);
                setProgressBarFillColor(bar, packColor(65, 109, 156));
                setProgressBarInnerColor(bar, packColor(0, 0, 0));
                // delta accumulates as elapsed time in slot 11.
                setProgressBarPulseTime(bar, getProgressBarPulseTime(bar) + delta);
                // Blue channel fades out over the first 1000 units and back in over the next 1000.
                int elapsed;
                if ((elapsed = getProgressBarPulseTime(bar)) / 1000 == 0) {
                    setProgressBarFrameColor(bar, packColor(0, 0, 255 - elapsed * 255 / 1000));
                } else if (elapsed / 1000 == 1) {
                    setProgressBarFrameColor(bar, packColor(0, 0, 0 + (elapsed - 1000) * 255 / 1000));
                }
                int rest;
                // A value of 2000 or more skips the colour update for that call, and then 2000 is
                // taken off once.
                if ((rest = elapsed - 2000) >= 0) {
                    setProgressBarPulseTime(bar, rest);
                }
                // This is a percentage in 1024 fixed point. For example, total 10 and remaining 2
                // give 100 << 10 = 102400, and remaining 6 gives 60 << 10 = 61440.
                setProgressBarFill(bar, (total - remaining + 2) * 100 / total << 10);
            }
        }
    }

    private static void resetLoaderPhase(int index) {
        setLoaderPhase(index, 0);
    }

    /**
     * Phase machine on field +3. Phase 0 waits for pending commands plus remaining to become
     * positive, then records that total as the load total and enters phase 1. Phase 1 finishes
     * when the total reaches 0: it drops key 34, activates, queues 272, and queues 217 on the
     * first link of list 0 if there is one. The remaining count always mirrors the total before
     * any branch.
     */
    private static void updateMapLoader(SlotTable slot, int index) {
        int phase = getLoaderPhase(index);
        int commands = getCommandCount();
        int remaining = getRemainingSteps();
        setLoadRemaining(index, commands + remaining);
        if (phase == 0) {
            if (commands + remaining > 0) {
                setLoaderPhase(index, 1);
                setLoadTotal(index, commands + remaining);
                return;
            }
        } else if (phase == 1) {
            if (commands + remaining == 0) {
                slot.removeKey(34);
                activate();
                postEventToSlot(slot.slotIndex, 272);
                int firstIndex;
                if ((firstIndex = findFirstRowOfType(0)) != -1) {
                    postEventToRow(firstIndex, 217);
                }
                return;
            }
            // While commands are still pending they are flushed; the worker is checked only once
            // commands reach 0 with some remaining left.
            if (commands > 0) {
                flushCommands();
                return;
            }
            requestLoading();
        }
    }

    /**
     * Each record in SlotTable.recordData starts at index, with its fields at fixed offsets after
     * it. Different record kinds reuse the same offsets with their own meanings.
     */
    private static int getLoadTotal(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static void setLoadTotal(int index, int value) {
        SlotTable.recordData[index + 1] = value;
    }

    private static int getLoadRemaining(int index) {
        return SlotTable.recordData[index + 2];
    }

    private static void setLoadRemaining(int index, int value) {
        SlotTable.recordData[index + 2] = value;
    }

    private static int getLoaderPhase(int index) {
        return SlotTable.recordData[index + 3];
    }

    private static void setLoaderPhase(int index, int value) {
        SlotTable.recordData[index + 3] = value;
    }

    /**
     * Moves the slot by its stored velocity times scale, where scale has 10 fractional bits (1024
     * means 1.0). For example, moveX 300 at scale 512 gives dx 150. The shift rounds toward
     * negative infinity, so -301 at scale 512 gives -151, not -150. moveX * scale must stay within
     * int range. A scale of 0 leaves the slot and the record untouched.
     */
    private static void moveObject(SlotTable slot, int index, int scale) {
        if (scale == 0) {
            return;
        }
        int moveX = getMoveX(index);
        int moveY = getMoveY(index);
        // scale is fixed point with 10 fractional bits
        int dx = moveX * scale >> 10;
        int dy = moveY * scale >> 10;
        // Only the horizontal step is mirrored, and only when the record's flip field is set and
        // the slot is mirrored.
        if (getFlip(index) != 0 && slot.mirrored) {
            dx = -dx;
        }
        int newX = slot.posX;
        int newY = slot.posY;
        int targetX = newX + dx;
        int targetY = newY + dy;
        int blockerIndex;
        // A horizontal probe runs only when a key-5 record exists, its gate word reads 0 and
        // there is horizontal motion. Vertical motion is never probed. Box offsets come from the
        // key-16 record and stay 0 when it is missing.
        if ((blockerIndex = slot.findValue(5)) != -1 && getRecordGate(blockerIndex) == 0 && dx != 0) {
            int linkIndex = slot.findValue(16);
            int offX = 0;
            int offY = 0;
            if (linkIndex != -1) {
                offX = getOffsetX(linkIndex);
                offY = getOffsetY(linkIndex);
            }
            // On a hit, the stored X velocity is zeroed so later frames stop pushing into the
            // blocker. The target X is clamped to the hit point and event 98 is queued.
            if (hitsWall(newX, newY, offX, offY, targetX)) {
                setMoveX(index, 0);
                targetX = getHitX();
                postEventToSlot(slot.slotIndex, 98);
            }
        }
        // Position is written only after the probe, so a blocked move lands on the hit X while Y
        // still advances by dy.
        slot.posX = targetX;
        slot.posY = targetY;
    }

    private static int getMoveX(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static void setMoveX(int index, int value) {
        SlotTable.recordData[index + 1] = value;
    }

    private static int getMoveY(int index) {
        return SlotTable.recordData[index + 2];
    }

    private static void setMoveY(int index, int value) {
        SlotTable.recordData[index + 2] = value;
    }

    private static int getFlip(int index) {
        return SlotTable.recordData[index + 3];
    }

    private static void setFlip(int index, int value) {
        SlotTable.recordData[index + 3] = value;
    }

    /**
     * Does nothing while the box height is below the full area height. Key 44 is removed on every path
     * past that check.
     */
    private static void advanceDialogPage(SlotTable slot) {
        int dialog;
        int textHeight = getDialogTextHeight(dialog = slot.findValue(43));
        if (getDialogBoxHeight(dialog) < getDialogAreaHeight(dialog)) {
            return;
        }
        int pageRecord;
        int page;
        // Integer division: a text height of 25 with a line height of 12 gives 2, and page 3 then
        // gives a first line of 6. Font 1's line height must be nonzero.
        int firstLine = (page = dialogPage(pageRecord = slot.getValue(55))) * (textHeight / getLineHeight(1));
        // Reaching the end with no picture-mode flag sets the closing flag and restarts the slide
        // timer, so the portrait slides out before the done event. Otherwise the page advances by
        // one and any auto-advance time is stored in a fresh key-9 record.
        if (isTextEnd(1, getDialogTextId(dialog), firstLine, getDialogTextWidth(dialog), textHeight) && getDialogHideBox(dialog) == 0) {
            setDialogClosing(dialog, 1);
            setDialogSlideTime(dialog, 0);
        } else {
            setDialogPage(pageRecord, page + 1);
            if (getDialogAutoDelay(dialog) > 0) {
                slot.insertKey(9);
                setTimerLeft(slot.findValue(9), getDialogAutoDelay(dialog));
            }
        }
        slot.removeKey(44);
    }

    /**
     * Reads the track id from field +1 but stores playMusic's status in field +3, and only when
     * sound is on.
     */
    private static void beginMusic(int index) {
        int track = getMusicTrack(index);
        if (isSoundOn()) {
            setMusicStatus(index, playMusic(track));
        }
    }

    /**
     * In auto mode key 37 is dropped at once. With a nonzero loop flag the sound is restarted
     * whenever it has stopped and key 37 is kept. With no loop flag, key 37 is dropped and 293
     * queued once the sound has stopped.
     */
    private static void updateMusic(SlotTable slot, int index) {
        if (autoMode) {
            slot.removeKey(37);
            return;
        }
        int track = getMusicTrack(index);
        if ((getMusicLoop(index) != 0 ? 1 : 0) != 0) {
            if (!isSoundPlaying() && isSoundOn()) {
                setMusicStatus(index, playMusic(track));
            }
            return;
        }
        if (!isSoundPlaying()) {
            slot.removeKey(37);
            postEventToSlot(slot.slotIndex, 293);
        }
    }

    private static void endMusic(int index) {
        if (!autoMode) {
            stopMusic();
        }
    }

    /**
     * True while the single sound Player is started; false once it has stopped by itself or was
     * never started.
     */
    private static boolean isSoundPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    private static int getMusicTrack(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static int getMusicLoop(int index) {
        return SlotTable.recordData[index + 2];
    }

    private static void setMusicStatus(int index, int value) {
        SlotTable.recordData[index + 3] = value;
    }

    private static int getGaugeValue(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static void setGaugeValue(int index, int value) {
        SlotTable.recordData[index + 1] = value;
    }

    private static int getGaugeMax(int index) {
        return SlotTable.recordData[index + 2];
    }

    /**
     * Returns the closest linked slot of a different type code, or -1 if none qualifies. Slots
     * equal to limit or holding a key-19 record are skipped. Strict < keeps the first of equal
     * distances, and negative distances are rejected.
     */
    private static int findNearestTargetable(SlotTable slot, int index, int limit) {
        int firstLink = findFirstRowOfType(index);
        int endMarker = invalidSlot();
        int slotX = slot.posX;
        int slotY = slot.posY;
        int linkIndex;
        if ((linkIndex = slot.findValue(16)) != -1) {
            // Both sides subtract their key-16 height from Y, so distances are taken from the box
            // tops.
            slotY -= getOffsetY(linkIndex);
        }
        int bestSlot = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int link = firstLink; link != endMarker; link = findNextRowOfType(index, link)) {
            int found;
            SlotTable other;
            if ((other = SlotTable.getSlot(found = getSlotId(link))).typeCode != slot.typeCode && other != slot) {
                int otherX = other.posX;
                int otherY = other.posY;
                int otherLink;
                if ((otherLink = other.findValue(16)) != -1) {
                    otherY -= getOffsetY(otherLink);
                }
                int dist;
                if ((dist = distanceSquared(slotX, slotY, otherX, otherY)) >= 0 && dist < bestDist && found != limit && other.findValue(19) == -1) {
                    bestDist = dist;
                    bestSlot = found;
                }
            }
        }
        return bestSlot;
    }

    private static void resetProximity(int index) {
        setProximityState(index, 0);
    }

    /**
     * Two-box hysteresis on field +7: 0 is undecided, 1 is entered, 2 is left. Entering is tested
     * against box A (+2/+3) and leaving against box B (+4/+5). A state of 0 can end in either
     * result or stay 0 when the target overlaps B but not A. No event is queued when there is no
     * target or the slot has no key-16 record.
     */
    private static void updateProximity(SlotTable slot, int index) {
        int posX = slot.posX;
        int posY = slot.posY;
        boolean mirrored = slot.mirrored;
        int targetSlot;
        if ((targetSlot = findNearestTargetable(slot, getProximityGroup(index), -1)) == -1) {
            return;
        }
        SlotTable target = SlotTable.getSlot(targetSlot);
        int offX = 0;
        int offY = 0;
        int tX = target.posX;
        int tY = target.posY;
        int targetBox;
        if ((targetBox = target.findValue(16)) != -1) {
            offX = getOffsetX(targetBox);
            offY = getOffsetY(targetBox);
        }
        int flip = 0;
        // flip is 1 only when the flip flag is set and the target lies to the right of an
        // unmirrored slot or to the left of a mirrored one.
        if (getFlipFlag(index) != 0 && (posX < tX && !mirrored || posX > tX && mirrored)) {
            flip = 1;
        }
        int linkIndex;
        if ((linkIndex = slot.findValue(16)) == -1) {
            return;
        }
        int linkH = getOffsetY(linkIndex);
        int shapeType;
        if ((shapeType = getProximityState(index)) == 0 || shapeType == 2) {
            int width = getEnterWidth(index);
            int height = getEnterHeight(index);
            // The slot's box is centred on posX and on posY minus half the key-16 height. With
            // posX 100 and width 40, left is 80. The target's box spans tX - offX/2 horizontally
            // and rises offY above tY.
            if (intersectRects(posX - (width >> 1), posY - (linkH >> 1) - (height >> 1), width, height, tX - (offX >> 1), tY - offY, offX, offY) != -1) {
                // This returns right after entering, so from state 0 the leave test never runs in
                // the same call.
                setProximityState(index, 1);
                int code = flip != 0 ? 137 : 136;
                postEventToSlot(slot.slotIndex, code);
                return;
            }
        }
        if (shapeType == 0 || shapeType == 1) {
            int width = getLeaveWidth(index);
            int height = getLeaveHeight(index);
            if (intersectRects(posX - (width >> 1), posY - (linkH >> 1) - (height >> 1), width, height, tX - (offX >> 1), tY - offY, offX, offY) == -1) {
                setProximityState(index, 2);
                int code = flip != 0 ? 214 : 213;
                postEventToSlot(slot.slotIndex, code);
                return;
            }
        }
    }

    private static int getProximityGroup(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static int getEnterWidth(int index) {
        return SlotTable.recordData[index + 2];
    }

    private static int getEnterHeight(int index) {
        return SlotTable.recordData[index + 3];
    }

    private static int getLeaveWidth(int index) {
        return SlotTable.recordData[index + 4];
    }

    private static int getLeaveHeight(int index) {
        return SlotTable.recordData[index + 5];
    }

    private static int getFlipFlag(int index) {
        return SlotTable.recordData[index + 6];
    }

    private static int getProximityState(int index) {
        return SlotTable.recordData[index + 7];
    }

    private static void setProximityState(int index, int value) {
        SlotTable.recordData[index + 7] = value;
    }

    /**
     * Key 14 is dropped whenever no key-12 record exists.
     */
    private static void dropRegenWithoutHealth(SlotTable slot) {
        if (slot.findValue(12) == -1) {
            slot.removeKey(14);
        }
    }

    /**
     * Grows the value only while it is below the maximum health. checkHealthLevel receives the value
     * from before the increment.
     */
    private static void regenerateHealth(SlotTable slot, int index, int scale) {
        int health;
        int value = getHealth(health = slot.findValue(12));
        if (value < getMaxHealth(health)) {
            setHealth(health, value + (getHealthRegenRate(index) * scale >> 10));
            checkHealthLevel(slot, health, value);
        }
    }

    private static int getHealthRegenRate(int index) {
        return SlotTable.recordData[index + 1];
    }

    /**
     * Does nothing when the slot has no key-29 record.
     */
    private static void regenerateGauge(SlotTable slot, int index, int scale) {
        int gauge;
        if ((gauge = slot.findValue(29)) == -1) {
            return;
        }
        setGaugeValue(gauge, getGaugeValue(gauge) + (getGaugeRegenRate(index) * scale >> 10));
    }

    private static int getGaugeRegenRate(int index) {
        return SlotTable.recordData[index + 1];
    }

    /**
     * Stores the index read from the chosen kind's record, or -1 when that record is missing or
     * the kind is not listed.
     */
    private static void resolveLink(SlotTable slot, int index) {
        int kind = getLinkKind(index);
        int linkIndex = slot.findValue(kind);
        int result = -1;
        if (linkIndex != -1) {
            switch (kind) {
                case 4:
                    result = getCollisionTarget(linkIndex);
                    break;
                case 7:
                    result = getLockedIndex(linkIndex);
                    break;
                case 10:
                    result = getTrackTarget(linkIndex);
                    break;
                // Kind 56 reads the locked index from the slot's key-7 record, not from the key-56
                // record.
                case 56:
                    {
                        result = getLockedIndex(slot.findValue(7));
                        break;
                    }
                default:
                    break;
            }
        }
        setLinkIndex(index, result);
    }

    /**
     * Key 24 is removed before any check, so the key is cleared even when the link is missing or
     * stale.
     */
    private static void compareFacing(SlotTable slot, int index) {
        int linkIndex = getLinkIndex(index);
        slot.removeKey(24);
        if (linkIndex == -1) {
            return;
        }
        if (findSlotIndex(linkIndex) == -1) {
            return;
        }
        SlotTable other = SlotTable.getSlot(linkIndex);
        boolean mirrored = slot.mirrored;
        boolean otherMirrored = other.mirrored;
        int posX = slot.posX;
        int otherX = other.posX;
        int posY = slot.posY;
        int otherY = other.posY;
        int codeA;
        int codeB;
        // Each code is 103 when the partner lies on its facing side (right when unmirrored, left
        // when mirrored) and 102 otherwise. At equal X the other counts as left of the slot, and
        // the slot as right of the other.
        if (mirrored) {
            if (!otherMirrored) {
                if (0 < otherX - posX) {
                    codeA = 102;
                    codeB = 102;
                } else {
                    codeA = 103;
                    codeB = 103;
                }
            } else if (0 >= otherX - posX) {
                codeA = 103;
                codeB = 102;
            } else {
                codeA = 102;
                codeB = 103;
            }
        } else if (otherMirrored) {
            if (posX < otherX) {
                codeA = 103;
                codeB = 103;
            } else {
                codeA = 102;
                codeB = 102;
            }
        } else if (posX < otherX) {
            codeA = 103;
            codeB = 102;
        } else {
            codeA = 102;
            codeB = 103;
        }
        int box;
        if ((box = slot.findValue(16)) != -1) {
            int width = getOffsetX(box);
            int otherBox = other.findValue(16);
            int offY = 0;
            if (otherBox != -1) {
                offY = getOffsetY(otherBox);
            }
            // The vertical event fires only when the other's X is within half the slot's key-16
            // width, inclusive. With width 30 that is posX - 15 .. posX + 15. The event is 338
            // when the other's mid-height is above posY, else 337.
            if (otherX >= posX - (width >> 1) && otherX <= posX + (width >> 1)) {
                postEventToSlot(linkIndex, otherY - (offY >> 1) < posY ? 338 : 337);
            }
        }
        // dirA is 255 when the other is left of the slot and dirB is 255 when it is right. Equal X
        // gives 256 to both.
        int dirA = otherX < posX ? 255 : 256;
        int dirB = posX < otherX ? 255 : 256;
        postEventToSlot(slot.slotIndex, codeA);
        postEventToSlot(slot.slotIndex, dirA);
        postEventToSlot(linkIndex, codeB);
        postEventToSlot(linkIndex, dirB);
    }

    private static int getLinkKind(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static int getLinkIndex(int index) {
        return SlotTable.recordData[index + 2];
    }

    private static void setLinkIndex(int index, int value) {
        SlotTable.recordData[index + 2] = value;
    }

    /**
     * Runs the same facing comparison against every slot in the linked list. Key 26 is removed
     * before the list is checked.
     */
    private static void compareFacingAll(SlotTable slot, int index) {
        int firstLinkIndex = getFacingGroup(index);
        slot.removeKey(26);
        if (firstLinkIndex == -1) {
            return;
        }
        int first = findFirstRowOfType(firstLinkIndex);
        int endMarker = invalidSlot();
        for (int link = first; link != endMarker; link = findNextRowOfType(firstLinkIndex, link)) {
            int found;
            SlotTable other = SlotTable.getSlot(found = getSlotId(link));
            boolean mirrored = slot.mirrored;
            boolean otherMirrored = other.mirrored;
            int posX = slot.posX;
            int otherX = other.posX;
            int posY = slot.posY;
            int otherY = other.posY;
            int codeA;
            int codeB;
            if (mirrored) {
                if (!otherMirrored) {
                    if (0 < otherX - posX) {
                        codeA = 102;
                        codeB = 102;
                    } else {
                        codeA = 103;
                        codeB = 103;
                    }
                } else if (0 >= otherX - posX) {
                    codeA = 103;
                    codeB = 102;
                } else {
                    codeA = 102;
                    codeB = 103;
                }
            } else if (otherMirrored) {
                if (posX < otherX) {
                    codeA = 103;
                    codeB = 103;
                } else {
                    codeA = 102;
                    codeB = 102;
                }
            } else if (posX < otherX) {
                codeA = 103;
                codeB = 102;
            } else {
                codeA = 102;
                codeB = 103;
            }
            int box;
            if ((box = slot.findValue(16)) != -1) {
                int width = getOffsetX(box);
                int otherBox = other.findValue(16);
                int offY = 0;
                if (otherBox != -1) {
                    offY = getOffsetY(otherBox);
                }
                if (otherX >= posX - (width >> 1) && otherX <= posX + (width >> 1)) {
                    postEventToSlot(found, otherY - (offY >> 1) < posY ? 338 : 337);
                }
            }
            int dirA = otherX < posX ? 255 : 256;
            int dirB = posX < otherX ? 255 : 256;
            postEventToSlot(slot.slotIndex, codeA);
            postEventToSlot(slot.slotIndex, dirA);
            postEventToSlot(found, codeB);
            postEventToSlot(found, dirB);
        }
    }

    private static int getFacingGroup(int index) {
        return SlotTable.recordData[index + 1];
    }

    /**
     * A key-49 record takes precedence over a key-50 record. Transform 0 is used when unmirrored and
     * 2 when mirrored, and the loop flag is true only for a loop word of 1.
     */
    private static void beginSpriteAnim(SlotTable slot, int index) {
        int iconIndex;
        if ((iconIndex = slot.getValue(49)) != -1) {
            int iconHandle = spriteAnim(iconIndex);
            boolean mirrored = slot.mirrored;
            setSlotAnimation(iconHandle, getAnimSequence(index), !mirrored ? 0 : 2, getAnimLoop(index) == 1);
            return;
        }
        int labelIndex;
        if ((labelIndex = slot.getValue(50)) != -1) {
            int labelHandle = effectAnim(labelIndex);
            boolean mirrored = slot.mirrored;
            setSlotAnimation(labelHandle, getAnimSequence(index), !mirrored ? 0 : 2, getAnimLoop(index) == 1);
        }
    }

    /**
     * Same precedence as beginSpriteAnim. A finished animation pauses key 8 and queues 95. Key 8 is
     * removed only when neither record exists.
     */
    private static void updateSpriteAnim(SlotTable slot, int index) {
        int iconIndex = slot.getValue(49);
        int target = -1;
        if (iconIndex != -1) {
            target = spriteAnim(iconIndex);
        } else {
            int labelIndex;
            if ((labelIndex = slot.getValue(50)) != -1) {
                target = effectAnim(labelIndex);
            }
        }
        if (target != -1) {
            setSlotTransform(target, !slot.mirrored ? 0 : 2);
            advanceSlot(target, index);
            if (isSlotFinished(target)) {
                slot.pauseAction(8);
                postEventToSlot(slot.slotIndex, 95);
            }
            return;
        }
        slot.removeKey(8);
    }

    private static int getAnimSequence(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static int getAnimLoop(int index) {
        return SlotTable.recordData[index + 2];
    }

    /**
     * Sweeps the slot's key-49 shape against every slot linked from the search list and reports
     * hits on each target. A slot with no key-49 record is skipped entirely.
     */
    private static void collideAll(SlotTable slot, int index, int limit) {
        int collided = 0;
        int iconIndex;
        if ((iconIndex = slot.getValue(49)) != -1) {
            int iconHandle = spriteAnim(iconIndex);
            int posX = slot.posX;
            int posY = slot.posY;
            int velX = 0;
            int velY = 0;
            int moveIndex;
            if ((moveIndex = slot.findValue(3)) != -1) {
                velX = getMoveX(moveIndex);
                velY = getMoveY(moveIndex);
                int flip = getFlip(moveIndex);
                // Own velocity comes from the key-3 record and is negated only when mirrored with
                // flip 1. Without a key-3 record it is treated as zero.
                if (slot.mirrored && flip == 1) {
                    velX = -velX;
                }
            }
            int searchIndex;
            // searchIndex must lie in 0 .. getLinkCount() - 1. Otherwise nothing is scanned and
            // the locked index keeps its old value.
            if ((searchIndex = getSearchIndex(index)) >= 0 && searchIndex < getLinkCount()) {
                int firstLinkIndex = findFirstRowOfType(searchIndex);
                int endMarker = invalidSlot();
                // Reset before the scan so only the first hit of this call is locked.
                setLockedIndex(index, -1);
                for (int link = firstLinkIndex; link != endMarker; link = findNextRowOfType(searchIndex, link)) {
                    int found;
                    SlotTable other;
                    int boxIndex;
                    // Candidates are other slots with no key-19 record and a key-16 box. Boxes
                    // with a non-positive width or height are ignored.
                    if ((other = SlotTable.getSlot(found = getSlotId(link))) != slot && other.findValue(19) == -1 && (boxIndex = other.findValue(16)) != -1) {
                        int boxW = getOffsetX(boxIndex);
                        int boxH = getOffsetY(boxIndex);
                        if (boxW > 0 && boxH > 0) {
                            int otherX = other.posX;
                            int otherY = other.posY;
                            int dxRel = otherX - posX;
                            int dyRel = otherY - posY;
                            int pixelW = getSlotMarkerWidth(iconHandle);
                            int pixelH = getSlotMarkerHeight(iconHandle);
                            // These limits come from the shape, not the candidate, so a
                            // non-positive value ends the whole scan rather than skipping one
                            // target.
                            if (pixelW <= 0 || pixelH <= 0) {
                                break;
                            }
                            int pixelX = getSlotMarkerX(iconHandle);
                            int pixelY = getSlotMarkerY(iconHandle);
                            int shapeX = toFixed(pixelX);
                            int shapeY = toFixed(pixelY);
                            int shapeW = toFixed(pixelW);
                            int shapeH = toFixed(pixelH);
                            // The candidate box is relative to the slot, centred on X and standing
                            // on its Y. Other at (120, 200), slot at (100, 180) and box 20x30 give
                            // left 10 and top -10.
                            int boxLeft = dxRel - (boxW >> 1);
                            int boxTop = dyRel - boxH;
                            int otherVelX = 0;
                            int otherVelY = 0;
                            int otherMove;
                            if ((otherMove = other.findValue(3)) != -1) {
                                otherVelX = getMoveX(otherMove);
                                otherVelY = getMoveY(otherMove);
                                int flip = getFlip(otherMove);
                                if (other.mirrored && flip == 1) {
                                    otherVelX = -otherVelX;
                                }
                            }
                            int hit;
                            // Only hits from 0 up to limit count. A hit of 0 queues code 100 and
                            // later hits queue 101.
                            if ((hit = sweepRects(boxLeft, boxTop, boxW, boxH, shapeX, shapeY, shapeW, shapeH, velX, velY, otherVelX, otherVelY)) >= 0 && hit <= limit) {
                                int code = 101;
                                int refIndex;
                                if ((refIndex = other.findValue(18)) != -1) {
                                    setImpactX(refIndex, otherX);
                                    setImpactY(refIndex, posY + shapeY);
                                }
                                if (getLockedIndex(index) == -1) {
                                    setLockedIndex(index, found);
                                }
                                int kindIndex;
                                // With a key-56 record, the first hit is written there and the
                                // scan stops. That hit queues no events and does not set collided.
                                if ((kindIndex = slot.findValue(56)) != -1) {
                                    setAnchorTarget(kindIndex, found);
                                    break;
                                }
                                if (hit == 0) {
                                    code = 100;
                                }
                                postEventToSlot(found, 220);
                                postEventToSlot(found, code);
                                collided = 1;
                            }
                        }
                    }
                }
                // Key 7 and event 219 on the slot only follow a hit that queued events on a
                // target.
                if (collided != 0) {
                    slot.pauseAction(7);
                    postEventToSlot(slot.slotIndex, 219);
                }
                return;
            }
        }
    }

    private static int getSearchIndex(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static int getLockedIndex(int index) {
        return SlotTable.recordData[index + 2];
    }

    private static void setLockedIndex(int index, int value) {
        SlotTable.recordData[index + 2] = value;
    }

    /**
     * Does nothing without a key-48 record, and always uses transform 0 with the flag off.
     */
    private static void beginBarAnim(SlotTable slot, int index) {
        int bars;
        if ((bars = slot.getValue(48)) == -1) {
            return;
        }
        setSlotAnimation(firstBarAnim(bars), healthBarSequence(index), 0, false);
    }

    /**
     * Key 30 is paused only when the animation has finished after it is advanced.
     */
    private static void updateBarAnim(SlotTable slot, int index) {
        int barAnim;
        advanceSlot(barAnim = firstBarAnim(slot.getValue(48)), index);
        if (isSlotFinished(barAnim)) {
            slot.pauseAction(30);
        }
    }

    private static int healthBarSequence(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static int getAnchorTarget(int index) {
        return SlotTable.recordData[index + 2];
    }

    private static void updateChainAnim(SlotTable entry, int index) {
        int valueSlot;
        if ((valueSlot = entry.getValue(52)) == -1) {
            return;
        }
        advanceSlot(chainAnim(valueSlot), index);
    }

    private static void setAnchorTarget(int index, int value) {
        SlotTable.recordData[index + 2] = value;
    }

    private static int getRecordGate(int index) {
        return SlotTable.recordData[index];
    }

    /**
     * Subtracts amount from the counter at index+1 and writes the result back even when it goes
     * negative. At zero or below the key-9 record is removed and event 230 is posted, so this
     * fires once per record.
     */
    private static void countDownTimer(SlotTable entry, int index, int amount) {
        int left = getTimerLeft(index) - amount;
        setTimerLeft(index, left);
        if (left <= 0) {
            entry.removeKey(9);
            postEventToSlot(entry.slotIndex, 230);
        }
    }

    private static int getTimerLeft(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static void setTimerLeft(int index, int value) {
        SlotTable.recordData[index + 1] = value;
    }

    private static void clearFlankSide(int index) {
        setFlankSide(index, 2);
    }

    /**
     * Steers this entry toward the nearest target. It only does so while fewer than two other
     * slots of the same type hold an active key-25 record; side 2 marks a record as inactive.
     */
    private static void updateFlank(SlotTable entry, int index) {
        short typeCodeValue;
        int firstSlot = findFirstRowOfType(typeCodeValue = entry.typeCode);
        int endSlot = invalidSlot();
        int count = 0;
        int dir = 1;
        for (int cur = firstSlot; cur != endSlot; cur = findNextRowOfType(typeCodeValue, cur)) {
            SlotTable other;
            int linkValue;
            if ((other = SlotTable.getSlot(getSlotId(cur))) != entry)
                if ((linkValue = other.findValue(25)) != -1)
                    if (getFlankSide(linkValue) != 2) {
                        count++;
                        dir = getFlankSide(linkValue);
                    }
        }
        // With two or more peers already engaged, this entry's side and movement stay as they
        // were.
        if (count >= 2) {
            return;
        }
        int targetSlot;
        if ((targetSlot = findNearest(entry, getFlankGroup(index), -1)) == -1) {
            return;
        }
        int ownBox;
        if ((ownBox = entry.findValue(16)) == -1) {
            return;
        }
        int offsetA = getOffsetY(ownBox);
        SlotTable other;
        int targetBox;
        if ((targetBox = (other = SlotTable.getSlot(targetSlot)).findValue(16)) == -1) {
            return;
        }
        // Shifts the target's Y by the difference of the two key-16 offsets, so both are compared
        // at the same vertical reference.
        int delta = offsetA - getOffsetY(targetBox);
        int ex = entry.posX;
        int ey = entry.posY;
        int ox = other.posX;
        int oy = other.posY + delta;
        boolean left = ex > ox;
        // Alone, the entry takes a side from where it stands now. With exactly one peer, it takes
        // the side opposite that peer (peer side 1 gives 0, anything else gives 1).
        if (count == 0)
            setFlankSide(index, left ? 0 : 1);
        else
            setFlankSide(index, dir == 1 ? 0 : 1);
        int motion;
        if ((motion = entry.findValue(3)) == -1) {
            return;
        }
        // True when the facing disagrees with the side the target is on. A zero at index+6 freezes
        // the entry instead of letting it turn.
        if ((left && !entry.mirrored) || (!left && entry.mirrored)) {
            if (getFlankTurn(index) == 0) {
                setMoveX(motion, 0);
                setMoveY(motion, 0);
                return;
            }
            entry.mirrored = left;
        }
        int speed = getFlankOffset(index);
        int targetX;
        if (getFlankSide(index) == 1)
            targetX = ox - speed;
        else
            targetX = ox + speed;
        int dist;
        // Within 64 of the chosen point the entry stops rather than overshooting it.
        if ((dist = distanceSquared(targetX, oy, ex, ey)) <= 64) {
            setFlip(motion, 0);
            setMoveX(motion, 0);
            setMoveY(motion, 0);
            return;
        }
        // The axis delta is scaled by index+4 and divided by sqrt(dist << 10), so the speed
        // depends on the scale and not on how far away the target is.
        int moveX = (targetX - ex) * getFlankSpeed(index) / sqrt(dist << 10);
        int moveY = (oy - ey) * getFlankSpeed(index) / sqrt(dist << 10);
        // A zero flag at index+2 or index+3 pins movement on that axis.
        if (getFlankAxisX(index) == 0) {
            moveX = 0;
        }
        if (getFlankAxisY(index) == 0) {
            moveY = 0;
        }
        setFlip(motion, 0);
        setMoveX(motion, moveX);
        setMoveY(motion, moveY);
    }

    /**
     * Steering record layout from index: +1 group, +2 X flag, +3 Y flag, +4 scale, +5 side offset,
     * +6 turn allowed, +7 side.
     */
    private static int getFlankGroup(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static int getFlankAxisX(int index) {
        return SlotTable.recordData[index + 2];
    }

    private static int getFlankAxisY(int index) {
        return SlotTable.recordData[index + 3];
    }

    private static int getFlankSpeed(int index) {
        return SlotTable.recordData[index + 4];
    }

    private static int getFlankOffset(int index) {
        return SlotTable.recordData[index + 5];
    }

    private static int getFlankTurn(int index) {
        return SlotTable.recordData[index + 6];
    }

    private static int getFlankSide(int index) {
        return SlotTable.recordData[index + 7];
    }

    private static void setFlankSide(int index, int value) {
        SlotTable.recordData[index + 7] = value;
    }

    private static void beginVibration(int index) {
        if (isVibrateOn()) {
            setVibrationResult(index, startVibration(getVibrationTime(index)));
        }
    }

    private static int startVibration(int ms) {
        vibrate(ms);
        return ms;
    }

    private static void updateVibration(SlotTable entry, int index) {
        if (!isPaused()) {
            entry.removeKey(38);
        }
    }

    private static int getVibrationTime(int index) {
        return SlotTable.recordData[index + 2];
    }

    private static void setVibrationResult(int index, int value) {
        SlotTable.recordData[index + 3] = value;
    }

    private static void postEventToGroup(int event, int group) {
        int firstSlot = findFirstRowOfType(group);
        int endSlot = invalidSlot();
        int cur = firstSlot;
        while (cur != endSlot) {
            // repeat on the same slot until its occupant no longer changes
            while (true) {
                // The slot index is captured before postEventToRow, so an occupant replaced by that
                // call is examined again on the same slot.
                int slotBefore = getSlotId(cur);
                if (isLinkedTo(getRowType(cur), group)) {
                    // Action arguments are offset by 93 before being posted as events, as in every
                    // posting action here.
                    postEventToRow(cur, event + 93);
                }
                int slotAfter = getSlotId(cur);
                if (slotBefore == slotAfter || slotAfter == -1) {
                    cur = findNextRowOfType(group, cur);
                    break;
                }
            }
        }
    }

    private static void postGroupEvent(int index, short[] data) {
        short v1 = data[index];
        index++;
        postEventToGroup(v1, data[index]);
    }

    /**
     * Posts only to slots of type v2 whose key-1 record names this entry as owner. spawnFromBase
     * writes that owner through setParentId.
     */
    private static void postChildEvent(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2;
        int firstSlot = findFirstRowOfType(v2 = data[index]);
        int endSlot = invalidSlot();
        for (int cur = firstSlot; cur != endSlot; cur = findNextRowOfType(v2, cur)) {
            int valueSlot;
            if ((valueSlot = SlotTable.getSlot(getSlotId(cur)).findValue(1)) != -1)
                if (getParentId(valueSlot) == entry.slotIndex) {
                    postEventToRow(cur, v1 + 93);
                }
        }
    }

    private static void postParentEvent(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        int valueSlot;
        int groupVal;
        if ((valueSlot = entry.findValue(1)) != -1)
            if ((groupVal = getParentId(valueSlot)) >= 0) {
                postEventToSlot(groupVal, v1 + 93);
            }
    }

    private static void toggleMirror(SlotTable entry) {
        entry.mirrored = !entry.mirrored;
    }

    private static void switchSlotStateWeighted(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        index++;
        short v4 = data[index];
        index++;
        short v5 = data[index];
        index++;
        short v6 = data[index];
        index++;
        short v7 = data[index];
        // v1, v2 and v3 are cumulative weights out of 1024, and the remainder goes to v7. With 256
        // each: roll < 256 picks v4, < 512 picks v5, < 768 picks v6, otherwise v7.
        int roll = randomBetween(0, 1024);
        short chosen = v7;
        if (roll < v1) {
            chosen = v4;
        } else {
            int edge = v1 + v2;
            if (roll < edge) {
                chosen = v5;
            } else if (roll < edge + v3) {
                chosen = v6;
            }
        }
        // Every reassignment here runs popAboveDispatchDepth, exitEntityState, replaceEntityState, enterEntityState in this
        // order.
        int slotA;
        popAboveDispatchDepth(slotA = findSlotIndex(entry.slotIndex));
        exitEntityState(slotA);
        replaceEntityState(slotA, chosen);
        enterEntityState(slotA);
    }

    private static void switchSlotState(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        int slotA;
        if ((slotA = findSlotIndex(entry.slotIndex)) != -1) {
            popAboveDispatchDepth(slotA);
            exitEntityState(slotA);
            replaceEntityState(slotA, v1);
            enterEntityState(slotA);
        }
    }

    private static void switchSlotStateChance(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        int slotA;
        popAboveDispatchDepth(slotA = findSlotIndex(entry.slotIndex));
        exitEntityState(slotA);
        // v1 is a chance out of 1024 for v2; for example, 512 picks v2 about half the time, else
        // v3.
        if (v1 > randomBetween(0, 1024))
            replaceEntityState(slotA, v2);
        else
            replaceEntityState(slotA, v3);
        enterEntityState(slotA);
    }

    private static void checkCapacity(SlotTable entry) {
        int meter;
        if ((meter = entry.findValue(41)) == -1) {
            return;
        }
        // Event 334 fires on every check while the index stays at or past capacity, not just once.
        if (getMeterValue(meter) >= getMeterMax(meter)) {
            postEventToSlot(entry.slotIndex, 334);
        }
    }

    private static void flushSlotLow(SlotTable entry) {
        entry.flushLow();
    }

    private static void flushSlotHigh(SlotTable entry) {
        entry.flushHigh();
    }

    private static void removeSlotKey(SlotTable entry, int index, short[] data) {
        entry.removeKey(data[index]);
    }

    private static void removeSlot(SlotTable entry, int index, short[] data) {
        entry.remove(data[index]);
    }

    private static void queueLevelEndAction(int index, short[] data) {
        queueLevelEnd(data[index]);
    }

    private static void hideGroup(int index, short[] data) {
        short v1 = data[index];
        int count = SlotTable.getCapacity();
        for (int i = 0; i < count; i++) {
            SlotTable entry;
            short typeCodeValue;
            if ((typeCodeValue = (entry = SlotTable.getSlot(i)).typeCode) != -1) {
                if (isLinkedTo(typeCodeValue, v1)) {
                    entry.hidden = true;
                }
            }
        }
    }

    private static void postSlotEvent(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        postEventToSlot(entry.slotIndex, v1 + 93);
    }

    private static void queueSlotCommand(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        if (entry.findValue(34) != -1) {
            // The command is queued only when the entry has a key-34 record. Its own values are
            // not passed to queueCommand.
            queueCommand(v1, v2);
        }
    }

    private static void startMapLoad(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        index++;
        short v4 = data[index];
        index++;
        short v5 = data[index];
        index++;
        short v6 = data[index];
        index++;
        // The colour is set in both branches. A key-34 record chooses setLoadTargets over requestLoading.
        setBackgroundColor(v5, v6, data[index]);
        if (entry.findValue(34) != -1)
            setLoadTargets(v1, v2, v3, v4);
        else
            requestLoading();
    }

    private static void nextLevel() {
        // The reached level is raised before level end 3 is queued.
        setReachedLevel(getLevel() + 1);
        queueLevelEnd(3);
    }

    private static void addStateOverrideAction(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        addStateOverride(entry.slotIndex, v1, v2);
    }

    private static void pressSlot(SlotTable entry, int index, short[] data) {
        entry.pauseAction(data[index]);
    }

    private static void clearGroupFlags(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        int count = SlotTable.getCapacity();
        for (int i = 0; i < count; i++) {
            SlotTable entry;
            short typeCodeValue;
            if ((typeCodeValue = (entry = SlotTable.getSlot(i)).typeCode) != -1) {
                if (isLinkedTo(typeCodeValue, v1)) {
                    // Only an argument of exactly 1 changes a flag. Any other value leaves active
                    // or visible as it was; setGroupFlagsOn is the mirror of this.
                    if (v2 == 1) {
                        entry.active = false;
                    }
                    if (v3 == 1) {
                        entry.visible = false;
                    }
                }
            }
        }
    }

    private static void popSlotState(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        int slotA;
        if ((slotA = findSlotIndex(entry.slotIndex)) != -1) {
            popAboveDispatchDepth(slotA);
            exitEntityState(slotA);
            // A slot with no state left is freed, and enterEntityState is skipped for it. v1 == 0
            // also leaves the new top state unentered.
            if (popEntityState(slotA) == -1) {
                removeEntryById(slotA);
                return;
            }
            if (v1 != 0) {
                enterEntityState(slotA);
            }
        }
    }

    private static void pushSlotState(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        int slotA;
        if ((slotA = findSlotIndex(entry.slotIndex)) != -1) {
            popAboveDispatchDepth(slotA);
            pushEntityState(slotA, v1);
            enterEntityState(slotA);
        }
    }

    private static void releaseSlot(SlotTable entry, int index, short[] data) {
        entry.resumeAction(data[index]);
    }

    private static void setGroupFlagsOn(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        int count = SlotTable.getCapacity();
        for (int i = 0; i < count; i++) {
            SlotTable entry;
            short typeCodeValue;
            if ((typeCodeValue = (entry = SlotTable.getSlot(i)).typeCode) != -1) {
                if (isLinkedTo(typeCodeValue, v1)) {
                    if (v2 == 1) {
                        entry.active = true;
                    }
                    if (v3 == 1) {
                        entry.visible = true;
                    }
                }
            }
        }
    }

    private static void setMirrorFromArg(SlotTable entry, int index, short[] data) {
        // -1 means mirrored; every other value means the default facing. spawnSlot uses the same
        // convention.
        entry.mirrored = data[index] == -1;
    }

    private static void setSlotPos(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        // positions are stored as fixed point with 10 fractional bits
        int x = v1 << 10;
        int y = v2 << 10;
        entry.posX = x;
        entry.posY = y;
    }

    private static void moveToNearest(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        int slotA;
        if ((slotA = findNearestTargetable(entry, v1, -1)) == -1) {
            return;
        }
        SlotTable linked = SlotTable.getSlot(slotA);
        // -32767 leaves that axis unchanged
        if (v2 != -32767) {
            entry.posX = linked.posX + (entry.mirrored ? -v2 : v2);
        }
        if (v3 != -32767) {
            entry.posY = linked.posY + v3;
        }
        // When this entry is the camera target, the camera lead is reapplied inside camera mode 1,
        // and the camera mode is reset to 0 afterward.
        if (getCameraTarget() == entry.slotIndex) {
            setCameraMode(1);
            int valueSlot;
            if ((valueSlot = entry.findValue(2)) != -1) {
                updateCameraLead(entry, valueSlot, 0);
            }
            setCameraMode(0);
        }
    }

    private static void followSlot(int index, int arg2, int arg3) {
        int firstSlot;
        // Only the first slot of the type is followed. arg3 == 1 also sets the camera focus, and
        // arg2 == 1 wraps the scroll in camera mode 1.
        if ((firstSlot = findFirstRowOfType(index)) != -1) {
            int slotIdx = getSlotId(firstSlot);
            if (arg3 == 1) {
                setCameraFocus(slotIdx);
            }
            setCameraTarget(slotIdx);
            SlotTable entry;
            int posXVal = (entry = SlotTable.getSlot(slotIdx)).posX;
            int posYVal = entry.posY;
            if (arg2 == 1) {
                setCameraMode(1);
            }
            moveCameraScaled(posXVal, posYVal, 0);
            if (arg2 == 1) {
                setCameraMode(0);
            }
        }
    }

    private static void followSlotAt(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        followSlot(v1, v2, data[index]);
    }

    private static void spawnSlot(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        index++;
        short v4 = data[index];
        SlotTable entry;
        (entry = SlotTable.acquire(v1, v2, v3)).mirrored = v4 == -1;
        registerSlot(entry);
    }

    private static void spawnFromBase(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        int v3 = data[index];
        index++;
        int v4 = data[index];
        index++;
        short v5 = data[index];
        index++;
        short v6 = data[index];
        index++;
        short v7 = data[index];
        index++;
        short v8 = data[index];
        index++;
        short v9 = data[index];
        short ownerIndex = entry.slotIndex;
        int posXVal = entry.posX;
        int posYVal = entry.posY;
        // v2 picks the spawn anchor. 1 and 2 raise the point by half or all of the key-16 height
        // (1024 when absent). 3 adds the icon marker, and 4 aims at the key-18 target. 5 uses the
        // camera's bottom centre, and 6 its top-left; both record owners -2 and -3 instead of a
        // slot.
        switch (v2) {
            default:
                break;
            case 1:
            case 2: {
                int valueSlot = entry.findValue(16);
                int scale = 1024;
                if (valueSlot != -1) {
                    scale = getOffsetY(valueSlot);
                }
                if (v2 == 2) {
                    v4 -= scale;
                } else {
                    v4 -= scale >> 1;
                }
                break;
            }
            case 3: {
                int linkSlot;
                if ((linkSlot = entry.getValue(49)) != -1) {
                    int iconAnim = spriteAnim(linkSlot);
                    v3 += toFixed(getSlotMarkerX(iconAnim));
                    v4 += toFixed(getSlotMarkerY(iconAnim));
                }
                break;
            }
            case 4: {
                int valueSlot;
                if ((valueSlot = entry.findValue(18)) != -1) {
                    v3 += getImpactX(valueSlot) - posXVal;
                    v4 += getImpactY(valueSlot) - posYVal;
                }
                break;
            }
            case 5: {
                int camX = getCameraX();
                int camY = getCameraY();
                posXVal = toFixed(camX + (getScreenWidth() >> 1));
                posYVal = toFixed(camY + getScreenHeight());
                ownerIndex = -2;
                break;
            }
            case 6:
                posXVal = toFixed(getCameraX());
                posYVal = toFixed(getCameraY());
                ownerIndex = -3;
                break;
        }
        boolean mirroredVal = entry.mirrored;
        // With v6 == 1 the X offset follows the owner's facing: an offset of 10 lands at posX - 10
        // when the owner is mirrored.
        if ((v6 == 1) && mirroredVal) {
            v3 = -v3;
        }
        SlotTable spawned = SlotTable.acquire(v1, posXVal + v3, posYVal + v4);
        if (v6 == 1) {
            spawned.mirrored = mirroredVal;
        }
        // v7 copies the owner's facing without flipping the offset.
        if (v7 == 1) {
            spawned.mirrored = mirroredVal;
        }
        registerSlot(spawned);
        if (v5 == 1) {
            // This undoes the earlier negation, so the key-1 record stores the unmirrored offset
            // (10 in the example above) together with v6.
            if ((v6 == 1) && mirroredVal) {
                v3 = -v3;
            }
            int childIdx;
            if ((childIdx = spawned.insertKey(1)) != -1) {
                setOffsetX(childIdx, v3);
                setOffsetY(childIdx, v4);
                setInheritFlip(childIdx, v6);
                // The owner index stored here is what postChildEvent and postParentEvent match
                // against.
                setParentId(childIdx, ownerIndex);
                setAttachmentHeader(childIdx, 0);
            }
        }
        if (v8 == 1) {
            postEventToSlot(spawned.slotIndex, v9 + 93);
        }
    }

    private static void spawnDialog(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        index++;
        short v4 = data[index];
        index++;
        short v5 = data[index];
        index++;
        short v6 = data[index];
        index++;
        short v7 = data[index];
        index++;
        short v8 = data[index];
        index++;
        short v9 = data[index];
        index++;
        short v10 = data[index];
        int targetValue = -1;
        // v6 names a type whose first slot's key-39 record gives remaining = limit - combo. If v7
        // == 0 and nothing remains, no dialog is shown; if the record is missing, the value stays
        // -1.
        if (v6 != -1) {
            int firstSlot = findFirstRowOfType(v6);
            int counter = -1;
            if (firstSlot != -1) {
                counter = SlotTable.getSlot(getSlotId(firstSlot)).findValue(39);
            }
            if (counter != -1) {
                targetValue = getCounterMax(counter) - getCounter(counter);
            }
            if (v7 == 0) {
                if (targetValue == 0) {
                    return;
                }
            }
        }
        int menuSlot;
        // At most one type-81 slot exists, because an older one is freed first.
        if ((menuSlot = findFirstRowOfType(81)) != -1) {
            removeEntryById(menuSlot);
        }
        SlotTable entry;
        registerSlot(entry = SlotTable.acquire(81, 0, 0));
        int dialog = entry.findValue(43);
        // With no timeout, slots linked to 61 are deactivated and the camera and focus move to
        // the dialog. Otherwise the key-9 counter at +1 is set to v5, the same field countDownTimer
        // counts down.
        if (v5 <= 0) {
            int count = SlotTable.getCapacity();
            for (int i = 0; i < count; i++) {
                SlotTable other;
                short typeCodeValue;
                if ((typeCodeValue = (other = SlotTable.getSlot(i)).typeCode) != -1)
                    if (isLinkedTo(typeCodeValue, 61)) {
                        other.active = false;
                    }
            }
            followSlot(81, 0, 1);
        } else {
            entry.insertKey(9);
            setTimerLeft(entry.findValue(9), v5);
        }
        setDialogAutoDelay(dialog, v5);
        setDialogTextId(dialog, v1);
        setDialogFromLeft(dialog, v3);
        setDialogBlackout(dialog, v4);
        setDialogHideBox(dialog, v10);
        setDialogTextValue(dialog, targetValue);
        int portraitAnim;
        setSlotAnimation(portraitAnim = dialogPortraitAnim(entry.getValue(55)), v2, 0, false);
        int boundsRight = getSlotMarkerWidth(portraitAnim);
        // v3 == 1 starts the portrait just off the left edge; any other value starts it past the
        // right edge by the portrait width.
        if (v3 == 1)
            setDialogPortraitX(dialog, 0 - boundsRight);
        else
            setDialogPortraitX(dialog, getScreenWidth() + boundsRight);
        setDialogCloseEvent(dialog, v8);
        // If either v8 or v9 is -1, the close group falls back to 81.
        if ((v8 == -1) || (v9 == -1)) {
            v9 = 81;
        }
        setDialogCloseGroup(dialog, v9);
    }

    private static void removeStateOverrideAction(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        removeStateOverride(entry.slotIndex, v1);
    }

    private static void showGroup(int index, short[] data) {
        short v1 = data[index];
        int count = SlotTable.getCapacity();
        for (int i = 0; i < count; i++) {
            SlotTable entry;
            short typeCodeValue;
            if ((typeCodeValue = (entry = SlotTable.getSlot(i)).typeCode) != -1) {
                if (isLinkedTo(typeCodeValue, v1)) {
                    entry.hidden = false;
                }
            }
        }
    }

    private static void removeSelf(SlotTable entry) {
        removeEntryById(findSlotIndex(entry.slotIndex));
    }

    /**
     * Draws a bar: an outer box, then an inner box inset by borderH horizontally and innerBorderV
     * vertically. The fill is inset a further borderH on every side.
     */
    private static void drawProgressBar(SlotTable entry, int index, Graphics graphics) {
        int x = toPixels(entry.posX) - getCameraX();
        int y = toPixels(entry.posY) - getCameraY();
        int left = x + getProgressBarX(index);
        int top = y + getProgressBarY(index);
        int width = getProgressBarWidth(index);
        int height = getProgressBarHeight(index);
        fillColorRect(graphics, left, top, width, height, getProgressBarFrameColor(index));
        int fill = getProgressBarFill(index);
        int borderH = getProgressBarBorderH(index);
        int innerW = width - (borderH << 1);
        int innerX = left + borderH;
        int innerBorderV = getProgressBarBorderV(index);
        int innerH = height - (innerBorderV << 1);
        int innerY = top + innerBorderV;
        fillColorRect(graphics, innerX, innerY, innerW, innerH, getProgressBarInnerColor(index));
        // fill is a percentage with 10 fractional bits. For innerW 100 and fill 50 << 10 (51200):
        // 100 * 51200 >> 10 = 5000, then / 100 = 50, minus 2 * borderH.
        fillColorRect(graphics, innerX + borderH, innerY + borderH, (innerW * fill >> 10) / 100 - (borderH << 1), innerH - (borderH << 1), getProgressBarFillColor(index));
    }

    private static int getProgressBarX(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static void setDialogTextId(int index, int value) {
        SlotTable.recordData[index + 6] = value;
    }

    /**
     * This class holds global game state and the init, draw and release routines for records stored in
     * SlotTable.recordData. Each record is a base index followed by words at fixed offsets.
     */
    // Raw accessors for the words of a record stored in SlotTable.recordData.
    private static void setProgressBarX(int base, int value) {
        SlotTable.recordData[base + 1] = value;
    }

    private static int getProgressBarY(int base) {
        return SlotTable.recordData[base + 2];
    }

    private static void setProgressBarY(int base, int value) {
        SlotTable.recordData[base + 2] = value;
    }

    private static int getProgressBarWidth(int base) {
        return SlotTable.recordData[base + 3];
    }

    private static void setProgressBarWidth(int base, int value) {
        SlotTable.recordData[base + 3] = value;
    }

    private static int getProgressBarHeight(int base) {
        return SlotTable.recordData[base + 4];
    }

    private static void setProgressBarHeight(int base, int value) {
        SlotTable.recordData[base + 4] = value;
    }

    private static int getProgressBarBorderV(int base) {
        return SlotTable.recordData[base + 5];
    }

    private static void setProgressBarBorderV(int base, int value) {
        SlotTable.recordData[base + 5] = value;
    }

    private static int getProgressBarBorderH(int base) {
        return SlotTable.recordData[base + 6];
    }

    private static void setProgressBarBorderH(int base, int value) {
        SlotTable.recordData[base + 6] = value;
    }

    private static int getProgressBarFill(int base) {
        return SlotTable.recordData[base + 7];
    }

    private static void setProgressBarFill(int base, int value) {
        SlotTable.recordData[base + 7] = value;
    }

    private static int getProgressBarInnerColor(int base) {
        return SlotTable.recordData[base + 8];
    }

    private static void setProgressBarInnerColor(int base, int value) {
        SlotTable.recordData[base + 8] = value;
    }

    private static int getProgressBarFillColor(int base) {
        return SlotTable.recordData[base + 9];
    }

    private static void setProgressBarFillColor(int base, int value) {
        SlotTable.recordData[base + 9] = value;
    }

    private static int getProgressBarFrameColor(int base) {
        return SlotTable.recordData[base + 10];
    }

    private static void setProgressBarFrameColor(int base, int value) {
        SlotTable.recordData[base + 10] = value;
    }

    private static int getProgressBarPulseTime(int base) {
        return SlotTable.recordData[base + 11];
    }

    private static void setProgressBarPulseTime(int base, int value) {
        SlotTable.recordData[base + 11] = value;
    }

    /**
     * These three read the tint record found through attribute 51, not the overlay record itself.
     */
    private static int overlayHue(int index) {
        return SlotTable.recordData[index + 1];
    }

    private static int overlayShade(int index) {
        return SlotTable.recordData[index + 3];
    }

    private static int overlayStrength(int index) {
        return SlotTable.recordData[index + 4];
    }

    // A handle of 0 or -32767 means no animation has been allocated yet.
    private static void initMeter(SlotTable entity, int record) {
        int animSet = meterAnimSet(record);
        int animGroup = meterAnimGroup(record);
        int anim;
        // The existing handle is reused and a new one is allocated only when none is set, so
        // repeated init reloads the same animation instead of taking another.
        if ((anim = meterAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setMeterAnim(record, anim);
        }
        setSlotGroup(anim, animSet, animGroup);
        setSlotAnimation(anim, -1, 0, false);
    }

    // Draws the meter in the lower right corner, with the empty part covered by a bar.
    private static void drawMeter(int record, Graphics graphics) {
        // Meter positions are measured two pixels in from the right and bottom edges.
        int left = getScreenWidth() - 2;
        int bottom = getScreenHeight() - 2;
        int target;
        // When no entity of kind 2 exists, kind 3 is used instead. With neither, nothing is drawn.
        if ((target = findFirstRowOfType(2)) == -1) {
            target = findFirstRowOfType(3);
        }
        if (target == -1) {
            return;
        }
        int meter;
        if ((meter = SlotTable.getSlot(getSlotId(target)).findValue(41)) == -1) {
            return;
        }
        int value = getMeterValue(meter);
        int maximum = getMeterMax(meter);
        // In mode 1 (word +10, the count also drawn as the label, is 1) the meter appears only once
        // value has reached maximum, so the cover bar below is never drawn in that mode.
        if (getMeterReserve(meter) == 1 && value < maximum) {
            return;
        }
        int offsetY = getMeterRecoverPercent(meter);
        int offsetX = getMeterFillPercent(meter);
        int top = bottom + offsetY;
        int labelX = left + offsetX;
        int anim;
        int width = getSlotMarkerWidth(anim = meterAnim(record));
        int height = getSlotMarkerHeight(anim);
        // The label goes 4 pixels above the meter animation's height, measured from the bottom
        // reference.
        drawNumber(graphics, getMeterReserve(meter), labelX, bottom - height - 4);
        drawSlot(meterAnim(record), left, top, graphics);
        if (value < maximum) {
            int barX = left + getSlotMarkerX(anim);
            int barY = top + getSlotMarkerY(anim);
            // Multiplying before dividing keeps precision, and integer division rounds down. For
            // example, value 30, maximum 120 and width 40 give (90 * 40) / 120 = 30, so the last
            // 30 pixels are covered from barX + 10. A maximum of 0 makes this division throw
            // ArithmeticException.
            int emptyWidth = (maximum - value) * width / maximum;
            fillColorRect(graphics, barX + width - emptyWidth, barY, emptyWidth, height, 5670846);
        }
    }

    private static void releaseMeter(int record) {
        freeAnim(meterAnim(record));
        // -32767 marks the handle as released, so the next init allocates a fresh one.
        setMeterAnim(record, -32767);
    }

    private static int meterAnimSet(int record) {
        return SlotTable.recordData[record + 1];
    }

    private static int meterAnimGroup(int record) {
        return SlotTable.recordData[record + 2];
    }

    private static int meterAnim(int record) {
        return SlotTable.recordData[record + 3];
    }

    private static void setMeterAnim(int record, int value) {
        SlotTable.recordData[record + 3] = value;
    }

    private static void initCenterAnim(int record) {
        int anim;
        if ((anim = centerAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setCenterAnim(record, anim);
        }
        setSlotGroup(anim, centerAnimSet(record), 0);
        setSlotAnimation(anim, 0, 0, false);
    }

    private static void drawCenterAnim(int record, Graphics graphics) {
        // The shifts halve the screen size, placing the animation at the screen centre.
        drawSlot(centerAnim(record), getScreenWidth() >> 1, getScreenHeight() >> 1, graphics);
    }

    private static void releaseCenterAnim(int record) {
        freeAnim(centerAnim(record));
        setCenterAnim(record, -32767);
    }

    private static int centerAnimSet(int record) {
        return SlotTable.recordData[record + 1];
    }

    private static int centerAnim(int record) {
        return SlotTable.recordData[record + 2];
    }

    private static void setCenterAnim(int record, int value) {
        SlotTable.recordData[record + 2] = value;
    }

    private static void initBars(SlotTable entity, int record) {
        int bars;
        int healthSequence = healthBarSequence(bars = entity.findValue(30));
        int energySequence = energyBarSequence(bars);
        int source;
        int animSet = spriteAnimSet(source = entity.findValue(49));
        int animGroup = spriteAnimGroup(source);
        int firstAnim;
        if ((firstAnim = firstBarAnim(record)) == 0 || firstAnim == -32767) {
            firstAnim = allocAnim();
            setFirstBarAnim(record, firstAnim);
        }
        setSlotGroup(firstAnim, animSet, animGroup);
        setSlotAnimation(firstAnim, healthSequence, 0, false);
        int secondAnim;
        if ((secondAnim = secondBarAnim(record)) == 0 || secondAnim == -32767) {
            secondAnim = allocAnim();
            setSecondBarAnim(record, secondAnim);
        }
        setSlotGroup(secondAnim, animSet, animGroup);
        setSlotAnimation(secondAnim, energySequence, 0, false);
    }

    // Each bar shows only the part that is still filled, clipped from the right.
    private static void drawBars(int record, Graphics graphics) {
        int target;
        if ((target = findFirstRowOfType(2)) == -1) {
            target = findFirstRowOfType(3);
        }
        if (target == -1) {
            return;
        }
        SlotTable entity;
        int health;
        if ((health = (entity = SlotTable.getSlot(getSlotId(target))).findValue(12)) == -1) {
            return;
        }
        int healthNow = getHealth(health);
        int healthMax = getMaxHealth(health);
        int energy;
        int energyNow = getGaugeValue(energy = entity.findValue(29));
        int energyMax = getGaugeMax(energy);
        int firstAnim;
        int firstWidth = getSlotMarkerWidth(firstAnim = firstBarAnim(record));
        int firstHeight = getSlotMarkerHeight(firstAnim);
        int firstX = getSlotMarkerX(firstAnim);
        int firstY = getSlotMarkerY(firstAnim);
        // For example, health 75 of 100 with a 48-pixel bar gives 25 * 48 / 100 = 12, so the
        // rectangle starts at firstX + 36 and is 12 pixels wide. healthMax must be nonzero or the
        // division throws.
        int firstEmpty = (healthMax - healthNow) * firstWidth / healthMax;
        drawSlotClipped(firstAnim, 0, 0, firstX + firstWidth - firstEmpty, firstY, firstEmpty, firstHeight, graphics);
        int secondAnim;
        int secondWidth = getSlotMarkerWidth(secondAnim = secondBarAnim(record));
        int secondHeight = getSlotMarkerHeight(secondAnim);
        int secondX = getSlotMarkerX(secondAnim);
        int secondY = getSlotMarkerY(secondAnim);
        // This is the same split as for health, applied to energy. energyMax must be nonzero.
        int secondEmpty = (energyMax - energyNow) * secondWidth / energyMax;
        drawSlotClipped(secondAnim, 0, 0, secondX + secondWidth - secondEmpty, secondY, secondEmpty, secondHeight, graphics);
    }

    private static void releaseBars(int record) {
        freeAnim(firstBarAnim(record));
        setFirstBarAnim(record, -32767);
        freeAnim(secondBarAnim(record));
        setSecondBarAnim(record, -32767);
    }

    private static int firstBarAnim(int record) {
        return SlotTable.recordData[record + 1];
    }

    private static void setFirstBarAnim(int record, int value) {
        SlotTable.recordData[record + 1] = value;
    }

    private static int secondBarAnim(int record) {
        return SlotTable.recordData[record + 2];
    }

    private static void setSecondBarAnim(int record, int value) {
        SlotTable.recordData[record + 2] = value;
    }

    private static int energyBarSequence(int bars) {
        return SlotTable.recordData[bars + 2];
    }

    private static void initDialog(SlotTable entity, int record) {
        int cursorAnim;
        if ((cursorAnim = dialogCursorAnim(record)) == 0 || cursorAnim == -32767) {
            cursorAnim = allocAnim();
            setDialogCursorAnim(record, cursorAnim);
        }
        setSlotGroup(cursorAnim, dialogAnimSet(record), dialogAnimGroup(record));
        setSlotAnimation(cursorAnim, dialogCursorSequence(entity.findValue(43)), 0, true);
        int portraitAnim;
        if ((portraitAnim = dialogPortraitAnim(record)) == 0 || portraitAnim == -32767) {
            portraitAnim = allocAnim();
            setDialogPortraitAnim(record, portraitAnim);
        }
        setSlotGroup(portraitAnim, dialogAnimSet(record), dialogAnimGroup(record));
    }

    // Draws the dialog background, portrait, framed text box, the current page of text and the cursor.
    private static void drawDialog(SlotTable entity, int record, Graphics graphics) {
        int dialog;
        int boxHeight = getDialogBoxHeight(dialog = entity.findValue(43));
        int border = getDialogBorder(dialog);
        int rowHeight = getLineHeight(1);
        int areaHeight = getDialogAreaHeight(dialog);
        // The box spans the screen width minus one border on each side.
        int boxWidth = getScreenWidth() - (border << 1);
        int boxLeft = border;
        // Subtraction binds tighter than the shift, so this is border + (areaHeight - boxHeight) /
        // 2. With area 100, box 60 and border 4 it gives 24, centring the box in the area.
        int boxTop = border + (areaHeight - boxHeight >> 1);
        // Word +15 dims the screen; word +20 (picture mode) draws scanlines and hides the box.
        if (getDialogBlackout(dialog) == 1) {
            fillColorRect(graphics, 0, 0, getScreenWidth(), getScreenHeight(), 0);
        } else if (getDialogHideBox(dialog) == 1) {
            // Every second row gets a 1-pixel line, so the scene shows through the rows in
            // between.
            for (int lineY = 0; lineY < getScreenHeight(); lineY += 2) {
                fillColorRect(graphics, 0, lineY, getScreenWidth(), 1, 857890);
            }
        }
        // The portrait is drawn only when its animation has an image loaded, anchored at the
        // bottom of the screen.
        if (getSlotAnimation(dialogPortraitAnim(record)) != -1) {
            drawSlot(dialogPortraitAnim(record), getDialogPortraitX(dialog), getScreenHeight(), graphics);
        }
        // When the box is hidden, only the background and portrait are drawn.
        if (getDialogHideBox(dialog) == 1) {
            return;
        }
        // The order matters because each fill covers the previous one. First a black shadow offset
        // by border, then the frame colour, then the white inner panel inset by border on every
        // side.
        fillRgbRect(graphics, boxLeft + border, boxTop + border, boxWidth, boxHeight, 0, 0, 0);
        fillColorRect(graphics, boxLeft, boxTop, boxWidth, boxHeight, 4873835);
        fillRgbRect(graphics, boxLeft + border, boxTop + border, boxWidth - (border << 1), boxHeight - (border << 1), 255, 255, 255);
        // Text is inset by two borders on each side. When the cursor mode (the auto-advance time,
        // word +14) is 0 or less, the cursor sits under the text and its height is taken from the
        // text area too.
        int textHeight = areaHeight - border * 4;
        if (getDialogAutoDelay(dialog) <= 0) {
            textHeight -= getSlotMarkerHeight(dialogCursorAnim(record));
        }
        int textWidth = boxWidth - border * 4;
        // The computed text size is written back into the dialog component on every draw.
        setDialogTextHeight(dialog, textHeight);
        setDialogTextWidth(dialog, textWidth);
        int firstLine = dialogPage(record) * (textHeight / rowHeight);
        int spare = textHeight % rowHeight;
        // Text and cursor are drawn only once the box height has reached the full area height.
        if (boxHeight >= areaHeight) {
            int mode = getDialogAutoDelay(dialog) <= 0 ? 4 : 1;
            drawText(graphics, boxLeft + (border << 1), boxTop + (border << 1), textWidth, textHeight - spare, 1, getDialogTextId(dialog), firstLine, mode, 16, getDialogTextValue(dialog));
            if (getDialogAutoDelay(dialog) <= 0) {
                // The cursor goes at the right edge of the text area, just below the last row.
                drawSlot(dialogCursorAnim(record), boxLeft + (border << 1) + textWidth, boxTop + (border << 2) + textHeight, graphics);
            }
        }
    }

    private static void releaseDialog(int record) {
        freeAnim(dialogCursorAnim(record));
        setDialogCursorAnim(record, -32767);
        freeAnim(dialogPortraitAnim(record));
        setDialogPortraitAnim(record, -32767);
    }

    private static int dialogPage(int record) {
        return SlotTable.recordData[record + 1];
    }

    private static void setDialogPage(int record, int value) {
        SlotTable.recordData[record + 1] = value;
    }

    private static int dialogAnimSet(int record) {
        return SlotTable.recordData[record + 2];
    }

    private static int dialogAnimGroup(int record) {
        return SlotTable.recordData[record + 3];
    }

    private static int dialogCursorAnim(int record) {
        return SlotTable.recordData[record + 4];
    }

    private static void setDialogCursorAnim(int record, int value) {
        SlotTable.recordData[record + 4] = value;
    }

    private static int dialogPortraitAnim(int record) {
        return SlotTable.recordData[record + 5];
    }

    private static void setDialogPortraitAnim(int record, int value) {
        SlotTable.recordData[record + 5] = value;
    }

    private static int dialogCursorSequence(int dialog) {
        return SlotTable.recordData[dialog + 7];
    }

    private static void drawTintOverlay(SlotTable entity, int record, Graphics graphics) {
        int tint;
        if ((tint = entity.findValue(51)) != -1) {
            int hue = overlayHue(tint);
            int shade = overlayShade(tint);
            int shadeAgain = overlayShade(tint);
            // The fill is drawn only when strength is positive. Strength only gates the fill and
            // is not passed to packColor.
            if (overlayStrength(tint) > 0) {
                fillColorRect(graphics, overlayX(record), overlayY(record), overlayWidth(record), overlayHeight(record), packColor(hue, shade, shadeAgain));
            }
        }
    }

    private static int overlayX(int record) {
        return SlotTable.recordData[record + 1];
    }

    private static int overlayY(int record) {
        return SlotTable.recordData[record + 2];
    }

    private static int overlayWidth(int record) {
        return SlotTable.recordData[record + 3];
    }

    private static void setOverlayWidth(int record, int value) {
        SlotTable.recordData[record + 3] = value;
    }

    private static int overlayHeight(int record) {
        return SlotTable.recordData[record + 4];
    }

    private static void setOverlayHeight(int record, int value) {
        SlotTable.recordData[record + 4] = value;
    }

    private static void initSprite(SlotTable entity, int record) {
        int anim;
        if ((anim = spriteAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setSpriteAnim(record, anim);
        }
        setSlotGroup(anim, spriteAnimSet(record), spriteAnimGroup(record));
        int sprite;
        if ((sprite = entity.findValue(8)) != -1) {
            boolean flipped = entity.mirrored;
            // Direction 2 is used when the entity is flipped and 0 otherwise. Looping is on only
            // when the sprite component's loop word is 1.
            setSlotAnimation(anim, getAnimSequence(sprite), !flipped ? 0 : 2, getAnimLoop(sprite) == 1);
        }
    }

    // Draws at the entity's screen position, or at the anchor while the controller is in state 3.
    private static void drawSprite(SlotTable entity, int record, Graphics graphics) {
        int sprite = entity.findValue(8);
        int anchor = entity.findValue(56);
        // Nothing is drawn when the entity has neither a sprite nor an anchor component.
        if (sprite == -1 && anchor == -1) {
            return;
        }
        int x = 0;
        int y = 0;
        // Without attribute 48, the position is the entity's world position turned into pixels and
        // shifted by the camera. With it, the sprite stays at 0,0 unless the anchor applies.
        if (entity.findValue(48) == -1) {
            x = toPixels(entity.posX) - getCameraX();
            y = toPixels(entity.posY) - getCameraY();
        }
        int anchored;
        int controller;
        // In controller state 3 the anchor position replaces any position computed above.
        if ((anchored = entity.findValue(56)) != -1 && (controller = entity.findValue(22)) != -1 && getScreenState(controller) == 3) {
            x = anchorX(anchored);
            y = anchorY(anchored);
        }
        drawSlot(spriteAnim(record), x, y, graphics);
    }

    private static void releaseSprite(int record) {
        freeAnim(spriteAnim(record));
        setSpriteAnim(record, -32767);
    }

    private static int spriteAnimSet(int record) {
        return SlotTable.recordData[record + 1];
    }

    private static int spriteAnimGroup(int record) {
        return SlotTable.recordData[record + 2];
    }

    private static int spriteAnim(int record) {
        return SlotTable.recordData[record + 3];
    }

    private static void setSpriteAnim(int record, int value) {
        SlotTable.recordData[record + 3] = value;
    }

    private static int anchorX(int anchor) {
        return SlotTable.recordData[anchor + 3];
    }

    private static int anchorY(int anchor) {
        return SlotTable.recordData[anchor + 4];
    }

    private static void initEffect(int record) {
        int anim;
        if ((anim = effectAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setEffectAnim(record, anim);
        }
        setSlotGroup(anim, effectAnimSet(record), effectAnimGroup(record));
    }

    private static void releaseEffect(int record) {
        freeAnim(effectAnim(record));
        setEffectAnim(record, -32767);
    }

    private static int effectAnimSet(int record) {
        return SlotTable.recordData[record + 1];
    }

    private static int effectAnimGroup(int record) {
        return SlotTable.recordData[record + 2];
    }

    private static int effectAnim(int record) {
        // The effect handle is kept at word 7, not right after the set and group words like the
        // other records.
        return SlotTable.recordData[record + 7];
    }

    private static void setEffectAnim(int record, int value) {
        SlotTable.recordData[record + 7] = value;
    }

    private static void initChain(SlotTable entity, int record) {
        int anim;
        if ((anim = chainAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setChainAnim(record, anim);
        }
        setSlotGroup(anim, chainAnimSet(record), chainAnimGroup(record));
        boolean flipped = entity.mirrored;
        // The chain animation always loops, facing direction 2 when the entity is flipped.
        setSlotAnimation(anim, chainSequence(record), !flipped ? 0 : 2, true);
    }

    // Draws links at fixed spacing from the entity down to the top of the target entity.
    private static void drawChain(SlotTable entity, int record, Graphics graphics) {
        int link;
        if ((link = entity.findValue(1)) == -1) {
            return;
        }
        // The link state is set before the target lookup, so it is set even on frames where no
        // target exists and nothing is drawn.
        setAttachmentHeader(link, 1);
        int index;
        if ((index = getSlotId(findFirstRowOfType(3))) == -1) {
            return;
        }
        SlotTable other;
        int halfHeight = getBoxHeight((other = SlotTable.getSlot(index)).findValue(16)) >> 1;
        // endY is the top edge of the target's body, its y minus half the body height.
        int endY = other.posY - halfHeight;
        int startY = entity.posY;
        int spacing = chainSpacing(record);
        int targetX = other.posX;
        // Drawing also moves this entity's x onto the target's x, so the chain follows the target
        // horizontally.
        entity.posX = targetX;
        int screenX = toPixels(targetX) - getCameraX();
        // Links start one spacing below the entity and stop before endY, in world units. With
        // startY 100, spacing 20 and endY 170, links go at 120, 140 and 160. A spacing of 0 or
        // less would keep linkY from ever reaching endY.
        for (int linkY = startY + spacing; linkY < endY; linkY += spacing) {
            int screenY = toPixels(linkY) - getCameraY();
            drawSlot(chainAnim(record), screenX, screenY, graphics);
        }
    }

    private static void releaseChainAnim(int record) {
        freeAnim(chainAnim(record));
        setChainAnim(record, -32767);
    }

    private static int chainAnimSet(int record) {
        return SlotTable.recordData[record + 1];
    }

    private static int chainAnimGroup(int record) {
        return SlotTable.recordData[record + 2];
    }

    private static int chainSequence(int record) {
        return SlotTable.recordData[record + 3];
    }

    private static int chainSpacing(int record) {
        return SlotTable.recordData[record + 4];
    }

    private static int chainAnim(int record) {
        return SlotTable.recordData[record + 5];
    }

    private static void setChainAnim(int record, int value) {
        SlotTable.recordData[record + 5] = value;
    }
}
