import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine {
	public Image image;
	/** Packed dimensions: bits 0-11 width, bits 12-23 height, bits 24 and up flags. */
	private int packed;

	public static short[]	pairTable;
	public static int		frameCounter2;
	public static short[]	slotLookup;
	public static short[]	cooldowns;
	public static int		currentIndex;
	public static short[]	angleTable;
	public static short[]	applyStep;
	public static short[]	checkStepLimit;
	public static short[]	glyphTableE;
	public static short[]	costs;
	public static short[]	flagTable;
	public static short[]	glyphTableF;
	public static int		cursorIndex;


	public static int		backgroundColor;

	public static GameView		        canvas;
	public static Game_SUPERBAT			game;
	public static int		            busyCount		= 0;
	public static int		            activeTasks;
	public static Thread[]		        workerThreads	= new Thread[6];
	public static Object[]		        workerArgs;
	public static boolean	            paused2			= true;
	public static Display	            display;
	public static int		            screenHeight;
	public static int		            screenWidth;
	public static boolean	            dirty2;
	public static Image		            backBuffer		= null;
	public static String	            exitUrl			= null;
	private static long		            lastFrameTime;
	private static long		            frameDelta;
	private static boolean		        dirty;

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
	public static String	audioFlag;
	public static String	hintText;
	public static boolean	cheatsEnabled;
	public static boolean	hideSubtitle	= false;
	public static boolean	ignoreNotify	= true;
	public static int		canvasVariance;
	public static String	statusText;
	public static boolean	autoMode		= true;

	private static Hashtable			loadedPlayers	= null;
	/**
	 * Seeded from the clock, so sequences differ between runs.
	 */
	public static Random				random			= new Random(System.currentTimeMillis());
	private static int[]				timerCounts		= new int[5];
	private static int[]				keyStates		= new int[5];
	public static int					cursorY;
	public static int					enemyCount;
	public static int					itemTop;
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


	public static boolean	compactMode;
	public static boolean	loading;
	public static int					eventTimer;
	public static boolean	isLoaded;
	public static int		currentPack;
	public static int[]		resourceIds;
	public static DataInputStream		currentStream;
	public static Hashtable	cache			= new Hashtable();
	public static short[]	levelSizes;
	public static byte[][]	paletteTables;
	public static short[]	cellIndexes;
	public static GameEngine[]			cellData;
	public static byte[]	cellFlags;
	public static byte[]	entryTypes;
	public static byte[]	byteB;
	public static int[]		pointKeys;
	public static short[]	pointX;
	public static short[]	paletteData;
	public static byte[]	levelData;
	public static short[]	groupSizes;
	public static short[][]	groupPositions;
	public static short[][]	groupOffsets;
	public static boolean[]	loadedPages;
	public static short[]	pageCounts;
	public static short[][]	pageSubCounts;
	public static short[][][]	levelLayers;
	public static int[][][]		mapFlags;
	public static short[]	animCounts;
	public static byte[][]	animFlags;
	public static short[][][]	animFrames;
	public static int[][][]		animKeys;
	public static short[]	hitCounts;
	public static short[][]	hitTypes;
	public static short[][][]	hitShapes;
	public static int[][][]		hitData;
	public static boolean[][]	layerLoaded;
	public static byte[][]		layerFlags;
	public static int				accumB;
	public static boolean			hitFound;
	public static int				bonusPoints;
	public static int				hitCount;
	public static int				hitCount2;
	public static int				comboCount2;
	public static int				currentMode;
	public static SpriteRenderer[]	entityList;
	public static int				activeCount;
	public static byte[]			commandQueue	= new byte[60];

	public static int		fadeSteps		= 2;
	public static int				currentState		= -1;
	public static int[]				stateStack			= new int[10];
	public static int				pendingCount		= 0;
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
		drawSubImage(graphics, x, y, 20, 0);
	}

	public final void drawFrame(Graphics graphics, int x, int y, int transform){
		drawSubImage(graphics, x, y, 20, transform);
	}

	public final void drawScaled(Graphics graphics, int x, int y, int anchor){
		drawSubImage(graphics, x, y, anchor, 0);
	}

	/**
	 * Common drawing implementation. If transform is 0, uses drawImage,
	 * otherwise uses drawRegion with the transform value.
	 */
	private void drawSubImage(Graphics graphics, int x, int y, int anchor, int transform){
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

	private static void setCurrentIndex(int index){ currentIndex = index; }

	private static short[] frameIndexArray(){ return frameIndexes; }

	private static int getFrameCount(){ return frameCounter2; }

	private static void initAndLoadTables(DataInputStream dos, int type){
		// Each frame row holds 16 shorts: [0] start value, [1] slot id, [2] a counter zeroed on
		// allocation, and [3..15] up to 13 chain values ended by -1. Each pair row holds 32
		// shorts: keys in the first 16 and their mapped values 16 further on. slotLookup maps slot
		// ids 0-89 to rows.
		frameIndexes = new short[16 * 65];
		pairTable = new short[32 * 65];
		drawOrder = new byte[2 * 65];
		slotLookup = new short[90];
		initTables();
		initSlots();
		SlotTable.allocate(type);
		loadLinks(dos);
		// cooldowns is sized only after loadTables has run. resetTables must come after this line
		// because it walks cooldowns.
		cooldowns = new short[getLinkCount()];
		resetTables();
	}

	private static void resetTables(){
		for(int i = 0; i < 16 * 65; i++)
			frameIndexes[i] = -1;
		for(int i = 0; i < 32 * 65; i++)
			pairTable[i] = -1;
		for(int i = 0; i < 2 * 65; i++)
			drawOrder[i] = 0;
		for(int i = 0; i < 90; i++)
			slotLookup[i] = -1;
		for(int i = 0; i < getLinkCount(); i++)
			cooldowns[i] = -1;
		clearSlotFlags();
		currentIndex = -1;
		frameCounter2 = 0;
	}

	private static void replaceEntry(int slot, int oldValue, int newValue){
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
			if((value = frameIndexes[lookup + i]) == -1)
				return;
			if(value == oldValue)
				frameIndexes[lookup + i] = (short)newValue;
			if(value == oldMapped)
				frameIndexes[lookup + i] = (short)newValue;
		}
	}

	private static void removeEntry(int slot, int limit){
		int idx;
		if((idx = findSlotIndex(slot)) == -1)
			return;
		int base = idx << 5;
		int mapped = limit;
		for(int i = 0; i < 32; i++){
			int pos = base + i;
			short key = pairTable[pos];
			mapped = pairTable[pos + 16];
			if(key == limit){
				pairTable[pos] = -1;
				pairTable[pos + 16] = -1;
				// Pulls the remaining key/value pairs down one cell within the key half. This
				// keeps the row packed so the -1 scans in findMapped and findReverse still reach
				// every pair.
				for(int j = pos + 1; j < base + 16; j++){
					pairTable[pos] = pairTable[j];
					pairTable[pos + 16] = pairTable[j + 16];
					pos++;
				}
				return;
			} else if(key == -1)
				return;
		}
		int lookup = (idx << 4) + 3;
		for(int i = 0; i < 13; i++){
			short value;
			if((value = frameIndexes[lookup + i]) == mapped)
				frameIndexes[lookup + i] = (short)limit;
			if(value == -1)
				return;
		}
	}

	private static int findMapped(int slot, int key){
		int base = slot << 5;
		int back = base + 32;
		// Reverse lookup: searches the mapped half and returns the key stored 16 cells earlier. It
		// stops at the first -1, so pairs must be packed from the start of the row. When nothing
		// is found, the key itself comes back, and callers compare against it to detect the end.
		for(int i = base + 16; i < back; i++){
			short found = pairTable[i];
			if(found == key)
				return pairTable[i - 16];
			else if(found == -1)
				break;
		}
		return key;
	}

	private static int findReverse(int slot, int key){
		int base = slot << 5;
		int back = base + 16;
		// Forward lookup over the key half, with the same packing rule and the same "return the
		// key unchanged" result when there is no match.
		for(int i = base; i < back; i++){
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
			replaceEntry(table.slotIndex, nextValue, current);
			node = next;
		}
		insertSlot(index, firstValue);
		refreshEntry(index, 93);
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
		if(frameCounter2 == 64)
			return -1;
		// Rows are kept dense by compactEntry, so the first row whose value cell is -1 is normally
		// row frameCounter2. If no row matches, start is left at frameCounter2 << 4.
		for(int i = 0; i <= frameCounter2; i++){
			start = i << 4;
			if(frameIndexes[start] == -1)
				break;
		}
		for(int i = 0; i < 16; i++)
			frameIndexes[start + i] = -1;
		frameIndexes[start + 0] = (short)value;
		frameIndexes[start + 1] = (short)slot;
		frameIndexes[start + 2] = 0;
		// Frame row r starts at r << 4 and its pair row at r << 5. Row 3, for example, uses
		// frameIndexes[48..63] and pairTable[96..127].
		int back = (start >> 4) << 5;
		int  front = back + 32;
		for(int i = back; i < front; i++)
			pairTable[i] = -1;
		frameCounter2++;
		slotLookup[slot] = (short)(start >> 4);
		markFlags(value, slot);
		return start >> 4;
	}

	private static void compactEntry(int index){
		int val = getSlotStart(index);
		// The start value is read before the rows shift, because unmarkFlags needs the removed
		// row's value.
		slotLookup[getSlotId(index)] = -1;
		// slotLookup is repointed before the frame rows move, because getSlotId(i) must still read
		// each row at its old position. A row at position 5 whose slot id is 12 ends up with
		// slotLookup[12] = 4.
		for(int i = index + 1; i < frameCounter2; i++){
			int id;
			id = getSlotId(i);
			slotLookup[id] = (short)(i - 1);
		}
		for(int i = index; i < frameCounter2 - 1; i++){
			int dst = i << 4;
			int src = dst + 16;
			for(int j = 0; j < 16; j++)
				frameIndexes[dst + j] = frameIndexes[src + j];
		}
		int start = frameCounter2 - 1 << 4;
		for(int i = 0; i < 16; i++)
			frameIndexes[start + i] = -1;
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
		frameCounter2--;
		unmarkFlags(val);
	}

	private static void removeEntryById(int index){
		if(index == -1)
			return;
		SlotTable table = SlotTable.getSlot(getSlotId(index));
		compactEntry(index);
		SlotTable.release(table);
	}

	public static void refreshEntry(int slot, int value){
		if(slot == -1)
			return;
		// The current value is saved here and restored after the walk. Inside the loop it is set
		// to each chain position, so the called code sees which position is being tried.
		int limit = getSlotValue(slot);
		setSlotValue(slot, 0);
		int offset = 3, pos = (slot << 4) + offset;
		int step = 0;
		int limit2 = 0;
		for(int i = 0; i < 13; i++){
			setSlotValue(slot, i);
			short current;
			// A -1 cell ends the chain before all 13 positions are used.
			if((current = frameIndexes[pos]) == -1)
				break;
			boolean matched;
			if((matched = applyEntryLink(slot, current, value)) == true)
				break;
			pos++;
		}
		setSlotValue(slot, limit);
	}

	private static boolean applyEntryLink(int slot, int key, int value){
		int depth = 0;
		int mapped;
		// Follows the mapping chain until tryMatch succeeds or findMapped returns its key
		// unchanged. If the mappings form a cycle, this loop never ends.
		do {
			mapped = findMapped(slot, key);
			boolean done;
			if((done = tryMatch(slot, key, value)) || mapped == key)
				return done;
			key = mapped;
		} while(true);
	}

	private static boolean tryMatch(int slot, int key, int value){
		SlotTable table;
		table = SlotTable.getSlot(getSlotId(slot));
		// While the tables are being loaded, this reports a match without applying anything, so
		// refreshEntry's walk stops at the first chain value.
		if(loadingFlag)
			return true;
		// Callers pass values offset by 93. createEntry passes exactly 93, which compares against
		// 0 here.
		value -= 93;
		int start = applyStep[key];
		int count = getGroupCount(),
		length = getHeadCount(),
		back;
		// applyStep holds start offsets into checkStepLimit, and each range ends at the next key's
		// start. The last key ends at getHeadCount(). With applyStep = {0, 3, 5}, key 1 covers
		// indexes 3 and 4.
		if(key == count - 1)
			back = length;
		else
			back = applyStep[key + 1];
		for(int i = start; i < back; i++){
			short type;
			if((type = checkStepLimit[i]) == value){
				int index = glyphTableE[i];
				int base = getTrailCount();
				int back2;
				// The same offset scheme, with glyphTableE ranging into costs and flagTable, and
				// getTrailCount() ending the last range.
				if(i == length - 1)
					back2 = base;
				else
					back2 = glyphTableE[i + 1];
				for(int j = index; j < back2; j++){
					short target;
					short extra;
					target = costs[j];
					extra = flagTable[j];
					int kind;
					// Kind 0 inserts a new key and kind 1 reuses an existing one. Either way the
					// effect is applied only when the table returns an index other than -1. Kind 2
					// is applied with -1 and no index. Other kinds are ignored.
					if((kind = getCategory(target)) == 0){
						int index2;
						if((index2 = table.insertKey(target)) != -1)
							handleClickEvent(1, table, target, index2, 0, extra, glyphTableF);
					} else if(kind == 1){
						int index2;
						if((index2 = table.getOrInsert(target)) != -1)
							handleClickEvent(1, table, target, index2, 0, extra, glyphTableF);
					} else if(kind == 2){
						handleClickEvent(-1, table, target, 0, 0, extra, glyphTableF);
					}
				}
				// Only the first matching step is applied.
				return true;
			}
		}
		return false;
	}

	private static void refreshEntryAt(int slot, int value){
		refreshEntry(findSlotIndex(slot), value);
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
		int count = getFrameCount();
		for(int i = 0; i < count; i++){
			int candidate;
			if((candidate = getSlotId(i)) == slot)
				return i;
		}
		return -1;
	}

	private static int getSlotId(int index){ return index == -1 ? -1 : frameIndexArray()[(index << 4) + 1]; }

	private static int getSlotStart(int index){ return frameIndexArray()[(index << 4) + 0]; }

	private static int findSlotByValue(int index){
		if(index == -1)
			return -1;
		short id;
		// A non-negative cooldown entry names a slot id directly. Otherwise the rows are scanned
		// by their start value.
		if((id = cooldowns[index]) >= 0)
			return findSlotIndex(id);
		for(int i = 0; i < frameCounter2; i++){
			int link = getSlotStart(i);
			if(isLinkedTo(link, index))
				return i;
		}
		return -1;
	}

	private static int invalidSlot(){ return -1; }

	private static int findEntryIndex(int slot, int value){
		// Returns -1 when the cooldown entry already names the slot of row value.
		if(cooldowns[slot] == getSlotId(value))
			return -1;
		return findNext(slot, value);
	}

}
