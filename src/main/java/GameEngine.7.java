import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameEngine
{
	public static char[] primaryChars;
	public static char[] secondaryChars;
	public static char[] extraChars;
	public static boolean extraOptionHidden = false;
	private static Vector optionBuffer;
	public static SpriteRenderer cursorAnim = new SpriteRenderer();
	public static byte currentSpeed;
	private static String[] choiceLabels;
	public static int dotCount = 0;
	public static char[] loadingDot = { '.' };
	private static GameEngine titleImage;
	private static GameEngine[] preloadedImages;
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
	public static int cursorHeight;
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
		// The entry count depends on these flags, so the extra entry is index 1 when vibration is
		// hidden and index 2 otherwise.
		if (!extraOptionHidden)
		{
			optionBuffer.addElement(getString(570360382));
		}
		return toStringArray(optionBuffer);
	}
	
	private static void initMenus()
	{
		loadBlobs(getIntArray(622658152));
		choiceLabels = new String[2];
		choiceLabels[0] = getString(570360361);
		choiceLabels[1] = getString(570360360);
		titleImage = new GameEngine(getResourceBytes(33555062));
		evictString(33555062);
		load(184549813);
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
		preloadedImages = new GameEngine[ids.length];
		for (int i1 = 0; i1 < ids.length; i1++)
		{
			preloadedImages[i1] = new GameEngine(getResourceBytes(ids[i1]));
			preloadedCount += 1;
		}
		preloadIds = getIntArray(622658149);
		for (int i1 = 0; i1 < preloadIds.length; i1++)
		{
			load(preloadIds[i1]);
		}
		loading = false;
		loadProgress = 40;
		loadResources();
		loadProgress = 100;
		initAndLoadTables(openStream(50332272), 90);
		loadProgress = 100;
		closeStream();
	}
	
	private static boolean isSoundPending()
	{
		return depthChanged;
	}
	
	private static int getDepth()
	{
		return depth;
	}
	
	private static int getDepthSpeed()
	{
		return depthSpeed;
	}
	
	private static void setDepth(int newDepth)
	{
		// Records only a new maximum below 16. Equal, lower or out-of-range depths change nothing
		// and skip the save.
		if (newDepth < 16)
		{
			if (newDepth > depth)
			{
				depth = newDepth;
				depthSpeed = currentSpeed;
				depthChanged = true;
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
	
	private static void resetDepth()
	{
		depth = 0;
		depthChanged = false;
		saveSettings();
	}
	
	public static int mixBits(int a, int b)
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
				highlightAnim.setFrame(9, 0, false);
				upArrowAnim.setFrame(10, 0, false);
				downArrowAnim.setFrame(11, 0, false);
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
		wrappedText = ((char[][])null);
		lineSpacing = 0;
		setTopAndSub((String)null, (String)null);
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
		for (int i1 = 0; i1 < menuLines.length; i1++) {
			barWidth = Math.max(barWidth, fonts[0].stringWidth(menuLines[i1]));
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
	
	private static void openEmptyMenu()
	{
		setMenuState(3);
		int[] is = { 0, 1 };
		layoutMenu();
	}
	
	private static void openSubmenu(GameEngine menu, int count)
	{
		setMenuState(4);
		shownImage = menu;
		// A negative count means the image stays until key 16 is pressed.
		if (count < 0) {
			count = Integer.MAX_VALUE;
		}
		imageDuration = count;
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
	
	private static void initCursor()
	{
		int index = cursorAnim.state[0][7] - 1;
		cursorAnim.setStateIndex(index);
		cursorAnim.computeBounds();
		cursorAnim.setFrame(8, 0, false);
		// SpriteRenderer.bounds is shared, so it must be read straight after computeBounds.
		cursorHeight = (SpriteRenderer.bounds[3] - SpriteRenderer.bounds[1]);
	}
	
	private static void initArrowUp()
	{
		highlightAnim.setGroup(18, 0);
		highlightAnim.setFrame(9, 0, false);
		int index = highlightAnim.state[0][7] - 1;
		highlightAnim.setStateIndex(index);
		highlightAnim.computeBounds();
		highlightHeight = (SpriteRenderer.bounds[3] - SpriteRenderer.bounds[1]);
	}
	
	private static void initArrows()
	{
		upArrowAnim.setGroup(18, 0);
		upArrowAnim.setFrame(10, 0, false);
		downArrowAnim.setGroup(18, 0);
		downArrowAnim.setFrame(11, 0, false);
		upArrowAnim.computeBounds();
		arrowHeight = (SpriteRenderer.bounds[3] - SpriteRenderer.bounds[1]);
	}
	
	private static void computeLayoutBase()
	{
		boxX = 0;
		// The top is the cursor height if arrows are shown, plus 1.5 font heights and 2. The
		// bottom also leaves 4 and one font height. With font height 12, no arrows and screen
		// height 320: boxY 20, boxHeight 286.
		boxY = ((hasArrows() ? cursorHeight : 0) + fonts[0].height * 3 / 2 + 2);
		boxWidth = screenWidth;
		boxHeight = (screenHeight - (hasArrows() ? cursorHeight : 0) - fonts[0].height * 3 / 2 - 4 - fonts[0].height);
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
		boolean up = isKeyHeld(256);
		boolean down = isKeyHeld(128);
		switch (menuState)
		{
		case 1:
			if ((up) && (isLineSelectable()))
			{
				moveSelection(-1);
				if (hasArrows())
				{
					highlightAnim.setFrame(9, 0, false);
					upArrowAnim.setFrame(10, 0, false);
				}
			}
			else if ((down) && (isLineSelectable()))
			{
				moveSelection(1);
				if (hasArrows())
				{
					highlightAnim.setFrame(9, 0, false);
					downArrowAnim.setFrame(11, 0, false);
				}
			}
			if ((hasArrows()) && (isLineSelectable()))
			{
				highlightAnim.applyValue(delta);
				upArrowAnim.applyValue(delta);
				downArrowAnim.applyValue(delta);
			}
			break;
		case 2:
			if ((up) && (isLineSelectable()))
			{
				scrollTop = Math.max(0, scrollTop - 1);
				if (hasArrows()) {
					upArrowAnim.setFrame(10, 0, false);
				}
			}
			else if ((down) && (isLineSelectable()))
			{
				// Clamped, so scrolling stops at the last full page.
				scrollTop = Math.min(scrollTop + 1, scrollPositions - 1);
				if (hasArrows()) {
					downArrowAnim.setFrame(11, 0, false);
				}
			}
			if ((hasArrows()) && (isLineSelectable()))
			{
				upArrowAnim.applyValue(delta);
				downArrowAnim.applyValue(delta);
			}
			break;
		case 4:
			// The first call only starts the timer. The menu goes to 5 when the timer runs out or
			// key 16 is pressed.
			if (!isTimerActive(0))
			{
				startTimer(0, imageDuration);
			}
			else if ((updateTimer(0, delta)) || (isKeyHeld(16))) {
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
			shownImage.drawScaled(graphics, screenWidth >> 1, screenHeight - shownImage.packedHeight() >> 1, 17);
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
			cursorAnim.setOffset(screenWidth >> 1, cursorY);
			cursorAnim.draw(graphics);
		}
		if ((drawTop) && (menuTitle != null)) {
			fonts[0].drawString(graphics, menuTitle, slideX, (hasArrows() ? cursorHeight : fonts[0].height) + (fonts[0].height >> 1), 17);
		}
	}
	
	private static void paintLines(Graphics graphics)
	{
		int boxX1 = boxX;
		int boxY1 = boxY;
		int boxW1 = boxWidth;
		int zero = 0;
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
		int zero = 0;
		if (scrollTop > 0)
		{
			int upY = boxY1;
			if (isLineSelectable())
			{
				upArrowAnim.setOffset(boxW1 >> 1, upY);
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
	
	private static void scrollBy(int delta)
	{
		setActorState(delta, 0);
	}
	
	private static void updateActor(SlotTable slot, int index)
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
		
		// Actor state 0 or 2 becomes 1 when the area is entered (flag 138). A miss from 0 or 1
		// becomes 2 (flag 215). A hit while already 1 changes nothing.
		if ((hit) && ((state == 0) || (state == 2)))
		{
			setActorState(index, 1);
			int found;
			if ((found = findSlotIndex(slot.slotIndex)) == -1)
			{
				registerSlot(slot);
			}
			refreshEntryAt(slotIndex, 138);
		}
		else
		{
			if (hit) {
				return;
			}
			if ((state == 0) || (state == 1))
			{
				setActorState(index, 2);
				refreshEntryAt(slotIndex, 215);
			}
		}
	}
	
	/**
	 * Each actor record in SlotTable.indexMap holds width at +1, height at +2 and state at +3.
	 */
	private static int actorWidth(int index)
	{
		return SlotTable.indexMap[(index + 1)];
	}
	
	private static int actorHeight(int index)
	{
		return SlotTable.indexMap[(index + 2)];
	}
	
	private static int actorState(int index)
	{
		return SlotTable.indexMap[(index + 3)];
	}
	
	private static void setActorState(int index, int state)
	{
		SlotTable.indexMap[(index + 3)] = state;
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
				int total;
				// From the second count on, speed becomes (count - 1) * speed capped at capacity.
				// With speed 5 and count 3 that is min(10, capacity).
				setFillAmount(index, min(total = (getMeterReserve(entryId) - 1) * getFillAmount(index), getMeterMax(entryId)));
			}
			else
			{
				slot.removeKey(42);
			}
		}
		else
		{
			// A non-positive speed resets the counters to their starting values.
			setMeterReserve(entryId, 0);
			setMeterState(entryId, 0);
			setMeterFillPercent(entryId, 100);
			setMeterRecoverPercent(entryId, 100);
			setMeterFillElapsed(entryId, 2000);
			setMeterRecoverElapsed(entryId, 2000);
			int found;
			if ((found = findSlotByValue(79)) == -1) {
				return;
			}
			int slotNumber;
			SlotTable otherSlot = SlotTable.getSlot(slotNumber = getSlotId(found));
			int value = otherSlot.getValue(54);
			int handle = otherSlot.findValue(40);
			setSlotOffset(meterAnim(value), getFillingAnimation(handle), 0, false);
		}
	}
}
