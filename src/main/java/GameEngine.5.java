import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * All positions in this class are fixed point with 10 fraction bits per tile, so 1024 is one tile;
 * toPixels and toFixed convert using tileSize.
 */
public final class GameEngine {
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
	public static int			hitFlags;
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

	// 绘制左右软键
	private static void drawOverlay(Graphics g) {
		if (softKeyHeight > 0) {
			resetClip(g);
			int id;
			if ((id = softkeysReversed ? rightSoftAction : leftSoftAction) != -1) {
				softKeyImages[id].drawScaled(g, 2, screenHeight - softKeyHeight, 20);
			}
			int otherId;
			if ((otherId = softkeysReversed ? leftSoftAction : rightSoftAction) != -1) {
				softKeyImages[otherId].drawScaled(g, screenWidth - 2, screenHeight - softKeyHeight, 24);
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
		if ((mainLayer = getSlotId(findSlotByValue(0))) == -1) {
			SlotTable slot = SlotTable.acquire(0, 0, 0);
			int slotIndex = slot.slotIndex;
			setPendingState(slotIndex);
			mainLayer = registerSlot(slot);
		}
		SlotTable.assign(mainLayer, 218);
		// getDepthSpeed picks the levelOrder row and must return 0 or 1; row 1 swaps the first two
		// levels.
		int tone = levelOrder[getDepthSpeed()][levelId];
		if (levelTypes[tone] == 1) {
			SlotTable.assign(mainLayer, 317);
		} else {
			SlotTable.assign(mainLayer, 318);
		}
		SlotTable.assign(mainLayer, 192 + tone);
	}

	// 启动加载线程
	private static void beginLoading() {
		// Only one loader may run, on worker slot 5, and only while steps remain.
		if ((loadStep <= 5) && (workerThreads[5] == null)) {
			loading = true;
			showLoading(false);
			startWorker(5, (Object[]) null);
		}
	}

	// 按步骤加载关卡资源
	public static void loadNextStep() {
		switch (loadStep) {
			case 1:
				if (!reloading && pendingTileset != loadedTileset) {
					loadFrames(pendingTileset);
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
	}

	private static void restartLevel() {
		reloading = true;
		resetLevel();
		startLevel(currentLevel);
	}

	private static void loadObjects(int index) {
		int resourceId;
		DataInputStream input = openStream(resourceId = index + 587661848);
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
				slots[i].renderLayer(0);
				int property;
				boolean onFloor;
				// Objects with property 5 snap to a floor found within one tile (1024) below their
				// position.
				if ((property = slots[i].findValue(5)) != -1 && (onFloor = hitsFloor(xs[i], ys[i], 1, 1, ys[i] + 1024))) {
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

	private static void setPhase(int mode, int param1, int param2, int param3) {
		pendingObjects = mode;
		pendingMap = param1;
		pendingTileset = param2;
		pendingExtra = param3;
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

	private static int toPixels(int a) {
		// With tileSize 16, 2048 becomes 32 pixels, and toFixed(32) gives 2048 back.
		return (a * tileSize) >> 10;
	}

	private static int toFixed(int a) {
		return (a << 10) / tileSize;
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

	// 根据ID加载地图数据
	private static void loadMap(int uiType) {
		int[] container;
		int resourceId;
		DataInputStream input = openStream(resourceId = (container = getIntArray(622658151))[uiType]);
		try {
			// Layout is a type byte, an unused byte, width and height in tiles, a tile definition
			// count with flag/back/front triples, then width*height map bytes.
			mapType = input.readByte();
			input.readUnsignedByte();
			int tempBit = 0;
			mapColumns = input.readUnsignedShort();
			mapRows = input.readUnsignedShort();
			// mapColumns and mapRows are the map size in tiles; mapWidth and mapHeight
			// are the same size in pixels.
			mapWidth = mapColumns * tileSize;
			mapHeight = mapRows * tileSize;
			int len;
			tileFlags = new byte[len = input.readUnsignedShort()];
			tileBackFrames = new byte[len];
			tileFrontFrames = new byte[len];
			for (int i = 0; i < len; i++) {
				tileFlags[i] = input.readByte();
				tileBackFrames[i] = input.readByte();
				tileFrontFrames[i] = input.readByte();
			}
			mapData = new byte[mapColumns * mapRows];
			input.readFully(mapData);
		} catch (Exception e) {
		}
		closeStream();
		loadedMap = uiType;
	}

	// 根据当前关卡加载图块数据，保存在tileFrames中
	private static void loadFrames(int gameType) {
		// Tile images are read with caching off so their raw bytes do not stay in cache.
		noCache = true;
		int[] container;
		tileFrames = new GameEngine[(container = getIntArray(622657995 + gameType)).length];
		for (int i = 0; i < container.length; i++) {
			tileFrames[i] = new GameEngine();
			byte[] data = getResourceBytes(container[i]);
			tileFrames[i].loadImage(data, 0);
			tileFrames[i].loadImage(data, 2);
		}
		noCache = false;
		loadedTileset = gameType;
	}

	// 地图绘制
	private static void drawTiles(Graphics g, int ax, int ay, int startX,
			int startY, int mapIntervalX, int mapIntervalY) {
		try {
			g.setColor(0);

			int blockIndex = startY * mapColumns + startX;
			int tempX = ax;
			int tempY = ay;

			// Clamping keeps the drawn window inside the map, for example from column 15 with 10
			// requested on a 20 wide map only 5 are drawn.
			if ((startX + mapIntervalX) > mapColumns) {
				mapIntervalX = mapColumns - startX;
			}
			if ((startY + mapIntervalY) > mapRows) {
				mapIntervalY = mapRows - startY;
			}
			int unusedCount = 0;
			for (int j = 0; j < mapIntervalY; j++) {
				for (int i = 0; i < mapIntervalX; i++) {
					int val = mapData[blockIndex] & 0xff;
					int mirror = 0;
					// A map byte of 128 or more is the tile index plus 128 and draws with mirror
					// flag 2.
					if (val >= 128) {
						val -= 128;
						mirror = 2;
					}
					try {
						int frameIndex;
						// A stored frame of 0 means no back frame and fills the cell with
						// backgroundColor; negative bytes are rebased by 128.
						if ((frameIndex = tileBackFrames[val] - 1) >= 0) {
							tileFrames[frameIndex].drawSubImage(g, tempX, tempY, 0, mirror);
						} else if (frameIndex != -1) {
							frameIndex += 128;
							tileFrames[frameIndex].drawSubImage(g, tempX, tempY, 0, 0);
						} else {
							g.setColor(backgroundColor);
							g.fillRect(tempX, tempY, tileSize, tileSize);
						}
						int frontIndex;
						if ((frontIndex = tileFrontFrames[val] - 1) >= 0) {
							tileFrames[frontIndex].drawSubImage(g, tempX, tempY, 0, mirror);
						} else if (frontIndex != -1) {
							frontIndex += 128;
							tileFrames[frontIndex].drawSubImage(g, tempX, tempY, 0, 2);
						}
					} catch (Exception e) {
					}
					tempX += tileSize;
					blockIndex++;
				}
				tempX = ax;
				tempY += tileSize;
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

	// 水平方向碰撞检测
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

	// 垂直方向碰撞检测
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
		// before the search.
		if (targetTop < top) {
			row = top >> 10;
			endRow = targetTop >> 10;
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
			if ((hitFlags & 0x20) != 0) {
				hitY += 512;
			}
			return true;
		}
		return false;
	}

	// 在区域内查找带有指定标志的图块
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
						hitFlags = tileFlags[tile];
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

	private static void unloadFrames() {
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
		stopSound2();
		musicPlaying = false;
	}

	/**
	 * Swaps data into base starting at byte 41, so base needs at least 41 + data.length bytes.
	 */
	private static void swapBytes(byte[] base, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			byte temp = base[41 + i];
			base[41 + i] = data[i];
			data[i] = temp;
		}
	}

	private static byte[] mergeBytes2(byte[] base, byte[] data) {
		byte[] result = new byte[base.length];
		System.arraycopy(base, 0, result, 0, base.length);
		System.arraycopy(data, 0, result, 41, data.length);
		return result;
	}

	private static void startGame(int param) {
		frameSamples = 0;
		frameTimeSum = 0;
		averageFrameTime = 128;
		firstStart = false;
		stopSound2();
		setSlotState(0);
		setTarget(0);
		if (param == 100) {
			textCache = new Hashtable();
			if (resumeSaved) {
				startLevel(savedLevel);
				return;
			}
			startLevel(0);
		}
	}

	private static int updateFrame(int frameskip) {
		int paintFlags = 0;
		boolean flagSet;
		if (!(flagSet = isKeyHeld(2097152)) && !skipFrame) {
			frameDone = false;
			frameTimeSum += frameskip;
			if (++frameSamples >= 16) {
				// The average is the sum of 16 samples shifted by 4, capped at 128; a sum of 1600
				// gives 100.
				averageFrameTime = frameTimeSum >> 4;
				frameTimeSum = 0;
				frameSamples = 0;
				if (averageFrameTime > 128) {
					averageFrameTime = 128;
				}
			}
			if ((!loading) && (cheatsEnabled) && ((keysPressed & 0x800) != 0)) {
				setDepth(currentLevel + 1);
				startLevel(currentLevel + 1);
				clearMask();
			}
			applyPendingFlags(keysHeld);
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
		// Reached when flag 2097152 is set or a frame is skipped before a level starts; the state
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
			logoImage.drawScaled(g, screenWidth / 2, screenHeight - (screenHeight - mapHeight) / 2, 3);
		}
		drawRange(g, 4, 100);
		drawRange(g, 0, 3);
		frameDone = true;
	}

	// 读取资源ID表和语言列表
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

	public static byte[] loadData(int type) {
		// Ids with this tag are indirect, and their low 15 bits index resourceIds.
		if ((type & 0x1f000000) == 100663296) {
			type = resourceIds[type & 0x7fff];
		}
		byte[] data = null;
		Integer key = new Integer(type);
		Object cached;
		if ((cached = cache.get(key)) instanceof byte[]) {
			data = (byte[]) cache.get(key);
		}
		DataInputStream input;
		if ((data == null) && ((input = openStream(type)) != null)) {
			try {
				// A non-negative entrySize means a pack entry of known length; otherwise the
				// stream is read to its end.
				if (entrySize >= 0) {
					data = readBytes(input, entrySize);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					int total = 0;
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
			if ((id & 0x1f000000) == 100663296) {
				id = resourceIds[id & 0x7fff];
			}
			entrySize = -1;
			// Pack ids carry the pack number in bits 16 to 23 and the entry in the low 15 bits;
			// pack 255 means the current language's pack.
			if ((id & 0x20000000) != 0) {
				int smallID = (id & 0xff0000) >>> 16;
				int dataID = id & 0x7fff;
				if (smallID == 255) {
					smallID = languagePacks[currentLanguage] & 0x7fff;
				}
				if (smallID != currentPack) {
					openPack(smallID, true);
				}
				int index;
				for (index = 0; index < entryIds.length && (entryIds[index] & 0x7fff) != dataID; index++) {
				}
				int start = entryOffsets[index];
				int length = entryOffsets[index + 1] - start;
				// Pack streams only read forward, so an entry before the current position reopens
				// the pack and the skip is never negative.
				if (start < packPosition) {
					openPack(smallID, true);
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

	// 打开资源包，proc为true时读取包内索引
	private static void openPack(int smallID, boolean proc) {
		try {
			currentPack = smallID;
			String path = "/" + Integer.toHexString(smallID & 0x7fff);
			currentStream = new DataInputStream(path.getClass().getResourceAsStream(path));
			if (proc) {
				int header;
				// Header bit 15 means ids run from a stored first id, and bit 14 means offsets are
				// ints rather than shorts.
				boolean sequential = ((header = currentStream.readUnsignedShort()) & 0x8000) != 0;
				boolean wideOffsets = (header & 0x4000) != 0;
				int resCount;
				entryIds = new int[resCount = currentStream.readUnsignedShort()];
				entryOffsets = new int[resCount + 1];
				// packPosition counts header bytes read; 3 entries with short offsets and explicit
				// ids give 4 + 6 + 4 + 6 = 20.
				packPosition = 4 + resCount * 2 + 4;
				if (wideOffsets) {
					packPosition += resCount * 2;
				}
				int firstId = 0;
				if (sequential) {
					firstId = currentStream.readUnsignedShort();
					packPosition += 2;
				}
				for (int i = 0; i < resCount; i++) {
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
				entryOffsets[resCount] = currentStream.readInt();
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
}
