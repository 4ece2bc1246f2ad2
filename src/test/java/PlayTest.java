/*
 * Starts one emulated MIDlet, begins a new game, and finds the slots of the entities with type
 * codes 2 and 3 as player and crate. Every test then reads and moves these slots directly while
 * the game's frames keep running. Before each test, the player is put back at x 5 * 1024 and given
 * time to settle, so each test starts from a known spot. Keys are held for set times, and results
 * are read after further frames have passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new game loads level 0 and the player answers the keys, on one MIDlet. */
public class PlayTest {
  static SlotTable player;
  static SlotTable crate;

  @BeforeClass
  public static void newGame() throws Exception {
    Emulator.start("SUPERBAT.jad");
    assertTrue(Emulator.waitForState(22));
    Emulator.choose("New game");
    // The slots are read only once mapVisible is true.
    assertTrue("level loaded", Emulator.waitFor(() -> (Boolean) Emulator.get("mapVisible")));
    // Scans every slot. If several share a type code, the last one found is kept; if none matches,
    // the field stays null.
    for (int i = 0; i < SlotTable.getCapacity(); i++) {
      SlotTable slot = SlotTable.getSlot(i);
      if (slot.typeCode == 2) {
        player = slot;
      } else if (slot.typeCode == 3) {
        crate = slot;
      }
    }
  }

  @Before
  public void standInTheRoom() throws Exception {
    player.posX = 5 * 1024;
    Thread.sleep(300);
  }

  /**
   * Holds a key for ms milliseconds through the display's key events, then waits 300 ms so the
   * frames after the release are counted.
   */
  static void hold(int keyCode, int ms) throws Exception {
    Emulator.display().keyPressed(keyCode);
    Thread.sleep(ms);
    Emulator.display().keyReleased(keyCode);
    Thread.sleep(300);
  }

  static int row(SlotTable slot) throws Exception {
    // findSlotIndex returns -1 when the entity is not in the table.
    return (Integer) Emulator.call("findSlotIndex", new Class<?>[] {int.class}, (int) slot.slotIndex);
  }

  @Test
  public void newGameLoadsLevelZeroWithItsEntities() throws Exception {
    assertEquals(0, Emulator.getInt("loadedMap"));
    assertNotNull(Emulator.get("mapData"));
    assertNotNull("player registered", player);
    assertTrue(row(player) != -1);
    // Each of these component keys must hold a value for the player. The crate is checked only for
    // 49.
    for (int key : new int[] {2, 3, 4, 5, 6, 8, 16, 49}) {
      assertTrue("player component " + key, player.findValue(key) != -1);
    }
    assertTrue("crate registered", crate != null && row(crate) != -1 && crate.findValue(49) != -1);
  }

  @Test
  public void rightAndLeftMoveThePlayerAndTurnIt() throws Exception {
    int x = player.posX;
    // 54 and 52 are the '6' and '4' keys. Moving right leaves the player unmirrored; moving left
    // mirrors it.
    hold(54, 600);
    assertTrue("right", player.posX > x);
    assertFalse(player.mirrored);
    x = player.posX;
    hold(52, 600);
    assertTrue("left", player.posX < x);
    assertTrue(player.mirrored);
  }

  @Test
  public void playerFallsAndLandsOnTheFloor() throws Exception {
    int floor = player.posY;
    // Lifts the player two columns' worth, 2048 units, and waits for it to fall back to the same
    // y. It then checks 500 ms later that the player stayed there.
    player.posY -= 2 * 1024;
    assertTrue(Emulator.waitFor(() -> player.posY == floor));
    Thread.sleep(500);
    assertEquals("rests on the floor", floor, player.posY);
  }

  @Test
  public void framesKeepTheirPace() throws Exception {
    // The sleep makes up each frame to 128 ms, whatever the frame before it took.
    long shortest = Long.MAX_VALUE;
    // Polls frameDelta about every millisecond for a second. The bound of 120 leaves 8 ms below
    // the 128 ms pace for timer error.
    for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(1)) {
      shortest = Math.min(shortest, (Long) Emulator.get("frameDelta"));
    }
    assertTrue("shortest frame " + shortest + " ms", shortest >= 120);
  }

  @Test
  public void energyChangeAddsNoMoreThanIsPending() throws Exception {
    // Works under the game object's lock, since recordData is static and shared with the running
    // game.
    synchronized (Emulator.get("game")) {
      int energy = player.findValue(29);
      SlotTable.recordData[energy + 1] = 50;
      int change = (Integer) Emulator.call("findFreeRecord", new Class<?>[] {int.class}, 31);
      // 10 pending over 50 ms, and a frame of 128 ms.
      SlotTable.recordData[change + 1] = 10;
      SlotTable.recordData[change + 2] = 50;
      // The 128 ms frame is longer than the 50 ms span, so the whole 10 is added and no more: 50 +
      // 10 = 60.
      Emulator.call("updateDrain", new Class<?>[] {SlotTable.class, int.class, int.class}, player, change, 128);
      assertEquals(60, SlotTable.recordData[energy + 1]);
      assertEquals("nothing left pending", 0, SlotTable.recordData[change + 1]);
    }
  }

  @Test
  public void wallStopsThePlayer() throws Exception {
    hold(52, 2500);
    // The left wall is column 0: the 12 px wide box ends at the edge of column 1.
    assertEquals(1024 + 384, player.posX, 64);
  }

  @Test
  public void bumpingTheCratePostsItsEvents() throws Exception {
    Emulator.display().keyPressed(54);
    boolean bumped = false;
    // Keeps walking right, polling every 10 ms for up to 5 s until the crate's sequence component
    // reports animation 3. It then walks on for one more second; the player must still be left of
    // the crate.
    for (int i = 0; i < 500 && !bumped; i++) {
      Thread.sleep(10);
      bumped = (Integer) Emulator.call("getAnimSequence", new Class<?>[] {int.class}, crate.findValue(8)) == 3;
    }
    Thread.sleep(1000);
    Emulator.display().keyReleased(54);
    assertTrue("the crate answered its hit event with its bump animation", bumped);
    assertTrue("stopped before the crate", player.posX < crate.posX);
  }
}
