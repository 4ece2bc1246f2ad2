/*
 * Calls the menu's private methods on GameEngine's static fields, with font 0 replaced by the 7 px
 * test font and a 240 by 216 screen set once, so line counts need no display.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu layout rules, run on the engine without a display. */
public class MenuRulesTest {
  @BeforeClass
  public static void font() throws Exception {
    ((BitmapFont[]) Emulator.get("fonts"))[0] = BitmapFontTest.font();
    Emulator.set("screenWidth", 240);
    Emulator.set("screenHeight", 216);
  }

  static void move(int delta) throws Exception {
    Emulator.call("moveSelection", new Class<?>[] {int.class}, delta);
  }

  @Test
  public void selectionWrapsRoundAndScrollsThePage() throws Exception {
    String[] lines = new String[30];
    for (int i = 0; i < lines.length; i++) {
      lines[i] = "line";
    }
    Emulator.call("openLineMenu", new Class<?>[] {String[].class, String.class, String.class}, lines, null, null);
    int visible = Emulator.getInt("visibleLines");
    move(-1);
    assertEquals("up from the first line wraps to the last", 29, Emulator.getInt("selectedLine"));
    assertEquals(30 - visible, Emulator.getInt("scrollTop"));
    move(1);
    assertEquals(0, Emulator.getInt("selectedLine"));
    assertEquals(0, Emulator.getInt("scrollTop"));
    for (int i = 0; i < visible; i++) {
      move(1);
    }
    assertEquals("down past the page scrolls by one", 1, Emulator.getInt("scrollTop"));
  }

  @Test
  public void timedImageEndsWhenItsTimeRunsOutOrOnFire() throws Exception {
    Class<?>[] open = {GameEngine.class, int.class};
    Class<?>[] update = {int.class};
    Emulator.call("openTimedImage", open, new GameEngine(), 100);
    Emulator.call("updateMenu", update, 10);
    Emulator.call("updateMenu", update, 60);
    assertEquals(4, Emulator.getInt("menuState"));
    Emulator.call("updateMenu", update, 60);
    // 10 + 60 = 70 ms is under the 100 ms time, so state 4 holds; another 60 make 130 and the
    // image ends with state 5.
    assertEquals(5, Emulator.getInt("menuState"));
    Emulator.call("openTimedImage", open, new GameEngine(), -1);
    Emulator.call("updateMenu", update, 10);
    Emulator.set("keysPressed", 0x1000010);
    // Opened with -1, the image is ended by the update that sees the key mask set in keysPressed.
    Emulator.call("updateMenu", update, 10);
    assertEquals(5, Emulator.getInt("menuState"));
  }
}
