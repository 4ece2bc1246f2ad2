/*
 * Drives one emulated MIDlet through its menus, the pause menu, a screen rotation, touch taps, the
 * saved settings record and its sounds, checking the requested state numbers and menu fields each
 * step reaches. The MIDlet is started once for the class, so every test shares it and its fields.
 * Before each test, the setup walks back to the main menu (state 22) from wherever the last test
 * stopped. Several tests put back the fields they change, some inside finally so a failed
 * assertion cannot skip it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** The menus, pause and the host's events, on one MIDlet started from the main menu each time. */
public class MenusTest {
  /**
   * Runs once: the MIDlet is launched from its JAD and must reach the main menu, state 22, before
   * any test runs.
   */
  @BeforeClass
  public static void boot() throws Exception {
    Emulator.start("SUPERBAT.jad");
    assertTrue(Emulator.waitForState(22));
  }

  /**
   * Back from play (28) opens the pause menu (27), which is left through its "Main menu" entry.
   * Any other screen is backed out of with the right soft key, -7, until 22 is requested. Play has
   * to be handled first, since its back key only leads to the pause menu.
   */
  @Before
  public void toMainMenu() throws Exception {
    if (Emulator.getInt("requestedState") == 28) {
      Emulator.press(-7);
    }
    if (Emulator.getInt("requestedState") == 27) {
      Emulator.choose("Main menu");
    }
    while (Emulator.getInt("requestedState") != 22) {
      Emulator.press(-7);
    }
    assertTrue(Emulator.waitForState(22));
  }

  /**
   * Sets both the display and paintable rectangles to the new size, then has the display deliver a
   * size change to the MIDlet, as a rotation would. Here 348 x 240 acts as landscape and 240 x 348
   * as portrait.
   */
  static void resize(int width, int height) {
    DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
    display.setDisplayRectangle(new Rectangle(0, 0, width, height));
    display.setDisplayPaintable(new Rectangle(0, 0, width, height));
    MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
  }

  @Test
  public void entriesReachTheirStatesAndBackReturns() throws Exception {
    Emulator.choose("Options");
    assertTrue(Emulator.waitForState(23));
    assertArrayEquals(new String[] {"Sound on", "Vibration off", "Reset progress"},
        (String[]) Emulator.get("menuLines"));
    // Choosing a toggle rewrites its own line instead of leaving the screen, and clears soundOn.
    Emulator.choose("Sound on");
    assertArrayEquals("toggled in place", new String[] {"Sound off", "Vibration off", "Reset progress"},
        (String[]) Emulator.get("menuLines"));
    assertFalse((Boolean) Emulator.get("soundOn"));
    // Turns sound back on, so the later tests that share this MIDlet find the menu music playing.
    Emulator.choose("Sound off");
    Emulator.press(-7);
    assertTrue(Emulator.waitForState(22));
    Emulator.choose("About");
    assertTrue(Emulator.waitForState(26));
    assertEquals("SUPERBAT\nVersion 1.0.0", ((String[]) Emulator.get("menuLines"))[0]);
  }

  @Test
  public void helpScrollsWithUpAndDown() throws Exception {
    Emulator.choose("Help");
    assertTrue(Emulator.waitForState(25));
    Emulator.waitForMenu();
    // Needs more than one scroll position, or the key presses below would have nowhere to move.
    assertTrue("longer than a page", Emulator.getInt("scrollPositions") > 1);
    // 56 is the '8' key. Two steps down from the top give scrollTop 2, and the '2' key (50) then
    // takes it back to 1.
    Emulator.press(56);
    Emulator.press(56);
    assertEquals(2, Emulator.getInt("scrollTop"));
    Emulator.press(50);
    assertEquals(1, Emulator.getInt("scrollTop"));
  }

  @Test
  public void backInPlayPausesAndResumeGoesOn() throws Exception {
    Emulator.choose("New game");
    assertTrue(Emulator.waitForState(28));
    // Marks slot 0 with a distinctive x. Finding 4242 again after Resume shows the level went on
    // and was not loaded again.
    SlotTable.getSlot(0).posX = 4242;
    Emulator.press(-7);
    assertTrue(Emulator.waitForState(27));
    assertTrue((Boolean) Emulator.call("isPaused", new Class<?>[0]));
    Emulator.choose("Resume");
    assertTrue(Emulator.waitForState(28));
    assertEquals("the level was not started again", 4242, SlotTable.getSlot(0).posX);
    assertFalse((Boolean) Emulator.call("isPaused", new Class<?>[0]));
  }

  @Test
  public void landscapePausesAndPortraitResumes() throws Exception {
    Emulator.choose("New game");
    assertTrue(Emulator.waitForState(28));
    // Landscape must show the splash and pause the game. Turning back to portrait must then drop
    // the splash for the pause menu, not resume play.
    resize(348, 240);
    assertTrue(Emulator.waitFor(() -> GameView.showSplash && (Boolean) Emulator.get("gamePaused")));
    resize(240, 348);
    assertTrue("pause menu after the rotation", Emulator.waitForState(27));
    assertFalse(GameView.showSplash);
  }

  @Test
  public void softKeysAndKeypadTapsArriveAsKeys() throws Exception {
    // The soft-key taps send the codes the engine read, here as if the JAD set others.
    Emulator.set("leftSoftKeyCode", -21);
    Emulator.set("rightSoftKeyCode", -22);
    try {
      Emulator.waitForMenu();
      Emulator.tap(100, 292);
      assertEquals("the keypad's 8 moves down", 1, Emulator.getInt("selectedLine"));
      Emulator.tap(20, 200);
      assertTrue("the strip's left soft key selects", Emulator.waitForState(23));
      Emulator.tap(220, 200);
      assertTrue("the strip's right soft key goes back", Emulator.waitForState(22));
    } finally {
      // Restores the default codes -6 and -7. The setup before each test presses -7 to go back.
      Emulator.set("leftSoftKeyCode", -6);
      Emulator.set("rightSoftKeyCode", -7);
    }
  }

  @Test
  public void noSettingsLeavesOptionsOutOfThePauseMenu() throws Exception {
    // hideSettings leaves only Resume and Main menu in the pause menu. The finally block clears it
    // for later tests.
    Emulator.set("hideSettings", true);
    try {
      Emulator.choose("New game");
      assertTrue(Emulator.waitForState(28));
      Emulator.press(-7);
      assertTrue(Emulator.waitForState(27));
      assertArrayEquals(new String[] {"Resume", "Main menu"}, (String[]) Emulator.get("menuLines"));
      Emulator.choose("Main menu");
      assertTrue(Emulator.waitForState(22));
    } finally {
      Emulator.set("hideSettings", false);
    }
  }

  @Test
  public void backInTheFrameAfterALevelExitCannotReturnToTheOldLevel() throws Exception {
    Emulator.choose("New game");
    assertTrue(Emulator.waitForState(28));
    // Pauses the game with true, then gives the pause 200 ms to take hold before the fields below
    // are set by hand.
    Emulator.call("pauseGame", new Class<?>[] {boolean.class}, true);
    Thread.sleep(200);
    Emulator.set("pauseRequested", false);
    Emulator.set("keysPressed", 0x200000);
    Emulator.set("requestedState", 45);
    try {
      // One updateState call of 10 ms must both make 45 current and already request 28 within that
      // same call.
      Emulator.call("updateState", new Class<?>[] {int.class}, 10);
      assertEquals("the next level is entered before its update", 28, Emulator.getInt("requestedState"));
      assertEquals(45, Emulator.getInt("currentState"));
    } finally {
      // Clears the keys and resumes whether or not the assertions held, so the next setup finds a
      // running game.
      Emulator.set("keysPressed", 0);
      Emulator.call("resumeGame", new Class<?>[0]);
    }
  }

  @Test
  public void settingsRecordHoldsVibrationProgressAndDepth() throws Exception {
    Emulator.set("vibrateOn", true);
    Emulator.set("progressMade", true);
    Emulator.set("reachedLevel", 3);
    Emulator.set("depthSpeed", (byte) 1);
    // saveSettings writes record 1 of "superbat.1p_0", a 512-byte record. Its first bytes follow
    // the fields set above: vibrateOn 1, progressMade 1, reachedLevel 3, depthSpeed 1, then 0.
    Emulator.call("saveSettings", new Class<?>[0]);
    RecordStore store = RecordStore.openRecordStore("superbat.1p_0", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    assertEquals(512, record.length);
    assertArrayEquals(new byte[] {1, 1, 3, 1, 0}, java.util.Arrays.copyOf(record, 5));
    // Puts reachedLevel and vibrateOn back for the tests that follow.
    Emulator.set("reachedLevel", 0);
    Emulator.set("vibrateOn", false);
  }

  @Test
  public void menusHaveTheirArrowsAndHelpTextStartsBelowTheTitle() throws Exception {
    // hasArrows must already be true in the main menu, before any other menu is opened.
    assertTrue("the menus' sprite page is loaded", (Boolean) Emulator.call("hasArrows", new Class<?>[0]));
    Emulator.choose("Help");
    assertTrue(Emulator.waitForState(25));
    // The help box must start at least one and a half lines of font 0 below the header. For
    // example, a 12 px font with a 40 px header needs boxY of 58 or more.
    int fontHeight = ((BitmapFont[]) Emulator.get("fonts"))[0].height;
    assertTrue("below the title's bottom",
        Emulator.getInt("boxY") >= Emulator.getInt("headerHeight") + fontHeight * 3 / 2);
  }

  @Test
  public void mainMenuPlaysItsMusicOnlyWithSoundOn() throws Exception {
    // With sound on, the main menu's current player is the same object cached under the menu
    // tune's key, not a fresh one.
    assertSame("the menu tune's player", ((Hashtable) Emulator.get("loadedPlayers")).get(184549813),
        Emulator.get("player"));
    Emulator.choose("Options");
    Emulator.choose("Sound on");
    Emulator.press(-7);
    assertTrue(Emulator.waitForState(22));
    // With sound off, coming back to the main menu leaves no current player.
    assertNull(Emulator.get("player"));
    // Switches sound back on for the tests that share the MIDlet.
    Emulator.choose("Options");
    Emulator.choose("Sound off");
    Emulator.press(-7);
  }

  @Test
  public void soundsThatAreNotCachedAreLeftOutOrClosed() throws Exception {
    Class<?>[] id = {int.class};
    // A WAV with no file /1ff: the host makes no player for it.
    Emulator.call("preloadSound", id, 0x0c0001ff);
    assertNull(((Hashtable) Emulator.get("loadedPlayers")).get(0x0c0001ff));
    // The coin's sound, /1b8, is not preloaded: each play makes a player, closed when it stops.
    Emulator.call("startSound", new Class<?>[] {int.class, boolean.class}, 0x0b0001b8, false);
    Player coin = (Player) Emulator.get("player");
    Emulator.call("stopSound", new Class<?>[0]);
    // CLOSED shows the uncached player was released when it stopped, not kept for reuse.
    assertEquals(Player.CLOSED, coin.getState());
    // Plays the menu tune's sound again, with true as the second argument, after the calls above
    // changed the current player.
    Emulator.call("playSoundIfEnabled", new Class<?>[] {int.class, boolean.class}, 184549813, true);
  }
}
