import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameView extends Canvas implements Runnable, CommandListener{
	public static GameEngine splashImage;

	public static GameEngine keypadImage;

	public static boolean showSplash;

	public static int panelHeight;

	public static int screenWidth = 240;

	public static int gameAreaHeight = 216;

	public static int splashWidth = 348;

	public static int lastKey = 0;

	/**
	 * Reports only the 216-pixel game area, because the touch keypad panel is drawn below it. The
	 * canvas itself keeps its full height, which the host uses to lay out a full-screen canvas.
	 */
	public final int getGameHeight() {
		return gameAreaHeight;
	}

	public GameView() {
		this.setFullScreenMode(true);
		if (splashImage == null) {
			try {
				splashImage = new GameEngine(GameEngine.loadData(33555052));
				keypadImage = new GameEngine(GameEngine.loadData(33555061));
			} catch (Exception e) {
				e.printStackTrace();
			}
			panelHeight = keypadImage.packedHeight();
		}

		// Any screen width other than 240 shows the splash instead of the game.
		if (this.getWidth() != screenWidth) {
			showSplash = true;
		}

	}

	public final void hideNotify() {
		// While ignoreNotify is set, visibility changes neither pause nor resume the game.
		if (!GameEngine.ignoreNotify) {
			GameEngine.pauseGame(true);
		}

	}

	public final void showNotify() {
		if (!GameEngine.ignoreNotify) {
			GameEngine.resumeGame();
		}

	}

	public final void keyPressed(int keyCode) {
		lastKey = keyCode;
		GameEngine.onKeyEvent(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		GameEngine.onKeyEvent(keyCode, false);
	}

	public static void openPlatformUrl(MIDlet app, String url) {
		try {
			// If platformRequest throws, the app neither prepares to exit nor is destroyed.
			app.platformRequest(url);
			GameEngine.prepareExit();
			app.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public final void run() {
		GameEngine.runGameLoop();
	}

	public final void paint(Graphics g) {
		if (showSplash) {
			g.setColor(16777215);
			// The splash area is splashWidth wide and screenWidth tall, 348x240, which is the
			// landscape layout.
			g.fillRect(0, 0, splashWidth, screenWidth);
			splashImage.drawAnchored(g, splashWidth / 2, screenWidth / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			GameEngine.renderFrame(g);
			// Drawing is limited to the panel strip below the game area.
			g.setClip(0, gameAreaHeight, screenWidth, gameAreaHeight + panelHeight);
			keypadImage.drawAnchored(g, 0, gameAreaHeight, 0);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		GameEngine.applySoftkey(c);
	}

	/**
	 * Landscape pauses the game behind the splash; portrait hides the splash and resumes.
	 */
	public final void sizeChanged(int w, int h) {
		if (w > h) {
			showSplash = true;
			this.hideNotify();
		} else {
			showSplash = false;
			this.showNotify();
		}
	}

	// The on-screen keypad below the game area is a 3-column grid of 80x33 cells;
	// the strip just above it holds the two soft keys.
	public final void pointerPressed(int x, int y) {
		// Example: a touch at (100, 256) gives keypadY 40, column 1 and row 1, so cell 1*3+1+1 = 5,
		// which is sent as key 53.
		int keypadY = y - gameAreaHeight;
		int cell = x / 80;
		int row = keypadY / 33;
		cell = row * 3 + cell + 1;
		// The soft-key strip is the 29 rows just above the keypad. Left x 1..49 sends the left
		// soft-key code and right x 191..240 the right one, as the engine reads them (default -6
		// and -7); any other touch above the keypad is ignored.
		if (keypadY < 0 && keypadY > -30 && x > 0 && x < 50) {
			this.keyPressed(GameEngine.leftSoftKeyCode);
			return;
		} else if (keypadY < 0 && keypadY > -30 && x > 190 && x <= 240) {
			this.keyPressed(GameEngine.rightSoftKeyCode);
			return;
		} else if (keypadY < 0) {
			return;
		}
		switch (cell) {
		case 1:
			this.keyPressed(KEY_NUM1);
			break;
		case 2:
			this.keyPressed(KEY_NUM2);
			break;
		case 3:
			this.keyPressed(KEY_NUM3);
			break;
		case 4:
			this.keyPressed(KEY_NUM4);
			break;
		case 5:
			this.keyPressed(KEY_NUM5);
			break;
		case 6:
			this.keyPressed(KEY_NUM6);
			break;
		case 7:
			this.keyPressed(KEY_NUM7);
			break;
		case 8:
			this.keyPressed(KEY_NUM8);
			break;
		case 9:
			this.keyPressed(KEY_NUM9);
			break;
		case 10:
			this.keyPressed(KEY_POUND);
			break;
		case 11:
			this.keyPressed(KEY_NUM0);
			break;
		case 12:
			this.keyPressed(KEY_STAR);
		}

	}

	public final void pointerReleased(int x, int y) {
		// Whatever was last pressed is released first, so a drag that ends on another cell or off
		// the keypad still releases the pressed key.
		this.keyReleased(lastKey);
		int keypadY = y - gameAreaHeight;
		int cell = x / 80;
		int row = keypadY / 33;
		cell = row * 3 + cell + 1;
		if (keypadY < 0 && keypadY > -30 && x > 0 && x < 50) {
			this.keyReleased(GameEngine.leftSoftKeyCode);
			return;
		} else if (keypadY < 0 && keypadY > -30 && x > 190 && x <= 240) {
			this.keyReleased(GameEngine.rightSoftKeyCode);
			return;
		} else if (keypadY < 0) {
			return;
		}
		switch (cell) {
		case 1:
			this.keyReleased(KEY_NUM1);
			break;
		case 2:
			this.keyReleased(KEY_NUM2);
			break;
		case 3:
			this.keyReleased(KEY_NUM3);
			break;
		case 4:
			this.keyReleased(KEY_NUM4);
			break;
		case 5:
			this.keyReleased(KEY_NUM5);
			break;
		case 6:
			this.keyReleased(KEY_NUM6);
			break;
		case 7:
			this.keyReleased(KEY_NUM7);
			break;
		case 8:
			this.keyReleased(KEY_NUM8);
			break;
		case 9:
			this.keyReleased(KEY_NUM9);
			break;
		case 10:
			this.keyReleased(KEY_POUND);
			break;
		case 11:
			this.keyReleased(KEY_NUM0);
			break;
		case 12:
			this.keyReleased(KEY_STAR);
		}

	}
}
