/*
 * Calls private GameEngine methods through reflection on hand-set static fields, so each rule is
 * checked against exact numbers without a display. A test first sets the fields a method reads, or
 * loads state-machine tables through initAndLoadTables, then reads back what the method wrote,
 * such as hitY, targetCameraX or cells of SlotTable.recordData. Positions here are in units of
 * 1/64 px: with 16 px tiles (64 px over 4 columns) a tile spans 1024 and one pixel 64.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map probes, the camera clamp, event inheritance and the record pools, without a display. */
public class EngineRulesTest {
  static Object call(String name, Class<?>[] types, Object... args) throws Exception {
    return Emulator.call(name, types, args);
  }

  static final Class<?>[] PROBE = {int.class, int.class, int.class, int.class, int.class};

  /** Four by four tiles: a wall in column 3, a floor in row 3, a one-way platform at (1, 1). */
  static void map() throws Exception {
    Emulator.set("mapColumns", 4);
    Emulator.set("mapRows", 4);
    Emulator.set("mapWidth", 64);
    Emulator.set("mapHeight", 64);
    Emulator.set("tileFlags", new byte[] {0, 0x0f, 0x03});
    // mapData is row-major, four tiles a row, and each value indexes tileFlags: index 5, row 1
    // column 1, holds the platform tile 2, while column 3 and all of row 3 hold tile 1.
    Emulator.set("mapData", new byte[] {0, 0, 0, 1, 0, 2, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1});
  }

  @Test
  public void floorAndWallProbes() throws Exception {
    map();
    assertTrue("falling onto the platform", (Boolean) call("hitsFloor", PROBE, 1536, 512, 256, 256, 3000));
    // The platform's top is row 1, at 1024; the probe is expected to stop one 64-unit pixel above
    // it.
    assertEquals("one pixel above the platform", 1024 - 64, Emulator.getInt("hitY"));
    assertFalse("rising through it", (Boolean) call("hitsFloor", PROBE, 1536, 1900, 256, 256, 500));
    assertTrue("falling beside it onto the floor", (Boolean) call("hitsFloor", PROBE, 512, 512, 256, 256, 3500));
    assertEquals(3 * 1024 - 64, Emulator.getInt("hitY"));
    assertTrue("the wall stops a move right", (Boolean) call("hitsWall", PROBE, 512, 2000, 256, 256, 3500));
    assertEquals("its edge touches the wall", 3 * 1024 - 128 - 64, Emulator.getInt("hitX"));
    assertFalse("nothing to the left", (Boolean) call("hitsWall", PROBE, 2000, 2000, 256, 256, 1200));
    ((byte[]) Emulator.get("mapData"))[0] = 1;
    assertTrue("a rise into the row above meets its ceiling", (Boolean) call("hitsFloor", PROBE, 512, 2000, 256, 256, 1000));
    assertEquals("the top rests under it", 1024 + 256, Emulator.getInt("hitY"));
  }

  @Test
  public void cameraStaysInsideTheMap() throws Exception {
    Emulator.set("mapWidth", 640);
    Emulator.set("mapHeight", 224);
    Emulator.set("viewWidth", 240);
    Emulator.set("viewHeight", 216);
    Class<?>[] move = {int.class, int.class, int.class};
    call("moveCamera", move, 1000, 1000, 0);
    // Moving far past the map clamps to the largest corner: 640 − 240 − 1 = 399 across and 224 −
    // 216 − 1 = 7 down.
    assertEquals(640 - 240 - 1, Emulator.getInt("targetCameraX"));
    assertEquals(224 - 216 - 1, Emulator.getInt("targetCameraY"));
    call("moveCamera", move, 0, 0, 0);
    assertEquals(0, Emulator.getInt("targetCameraX"));
    call("moveCamera", move, 300, 100, 0);
    // 300 lies inside the allowed range, so the view's left edge sits half the 240 px view to its
    // left: 180.
    assertEquals("centred on the point", 300 - 120, Emulator.getInt("targetCameraX"));
  }

  @Test
  public void attachedToTheViewCornerItKeepsItsFacing() throws Exception {
    call("initAndLoadTables", new Class<?>[] {java.io.DataInputStream.class, int.class},
        EngineWiringTest.tables(1, 1, 0, 0, 0, -1, 0, 0), 90);
    int data = (Integer) call("findFreeRecord", new Class<?>[] {int.class}, 1);
    // Offset (100, 50) from parent -3, the view corner, inheriting the parent's facing.
    SlotTable.recordData[data + 1] = 100;
    SlotTable.recordData[data + 2] = 50;
    SlotTable.recordData[data + 3] = 1;
    SlotTable.recordData[data + 4] = -3;
    SlotTable entity = SlotTable.acquire(0, 0, 0);
    call("updateAttachment", new Class<?>[] {SlotTable.class, int.class, int.class}, entity, data, 10);
    assertFalse(entity.mirrored);
    // The 100 offset is expected on top of toFixed(cameraX), so the offset counts in position
    // units while cameraX is converted first.
    assertEquals((Integer) call("toFixed", new Class<?>[] {int.class}, Emulator.getInt("cameraX")) + 100, entity.posX);
  }

  @Test
  public void eventsBubbleFromASubtypeToItsParentsState() throws Exception {
    // Type 0 (state 0) answers event 98 by inserting key 41; type 1, a subtype of 0 with state
    // 1, answers event 99 by inserting key 39.
    call("initAndLoadTables", new Class<?>[] {java.io.DataInputStream.class, int.class},
        EngineWiringTest.tables(2, 2, 2, 2, 6, -1, 0, 0, 1, 0, 1, 5, 0, 6, 1, 41, 0, 39, 5, 0, 0, 0, 0, 0, 9),
        90);
    SlotTable entity = SlotTable.acquire(1, 0, 0);
    call("registerSlot", new Class<?>[] {SlotTable.class}, entity);
    SlotTable.sendEvent(entity.slotIndex, 99);
    assertTrue("own state", entity.findValue(39) != -1);
    SlotTable.sendEvent(entity.slotIndex, 98);
    assertTrue("inherited from the parent type's state", entity.findValue(41) != -1);
  }

  @Test
  public void recordsComeFromEachKeysPoolByRecordLength() throws Exception {
    call("initAndLoadTables", new Class<?>[] {java.io.DataInputStream.class, int.class},
        EngineWiringTest.tables(1, 1, 0, 0, 0, -1, 0, 0), 90);
    Class<?>[] key = {int.class};
    int first = (Integer) call("findFreeRecord", key, 4);
    // A 0 in a record's first cell marks it in use; a freed record holds -32767 there.
    SlotTable.recordData[first] = 0;
    // A live record's field may hold -32767; it is not a free record.
    SlotTable.recordData[first + 1] = -32767;
    // Key 4's records are 3 cells long, so with the first in use the search moves on to first + 3.
    assertEquals("the next record, 3 cells on", first + 3, call("findFreeRecord", key, 4));
    SlotTable.recordData[first + 3] = 0;
    assertEquals("key 4's pool holds two records", -1, call("findFreeRecord", key, 4));
  }

  /**
   * Loads the given tables and registers one type-0 entity, whose enter event has then already
   * run.
   */
  static SlotTable entityWithTables(int... tables) throws Exception {
    call("initAndLoadTables", new Class<?>[] {java.io.DataInputStream.class, int.class},
        EngineWiringTest.tables(tables), 90);
    SlotTable entity = SlotTable.acquire(0, 0, 0);
    call("registerSlot", new Class<?>[] {SlotTable.class}, entity);
    return entity;
  }

  static void nextFrame(SlotTable entity, int ms) throws Exception {
    call("resetAccumulators", new Class<?>[0]);
    entity.applyActions(ms);
  }

  @Test
  public void frameTimeIsBatchedByEachKeysThreshold() throws Exception {
    // Enter inserts motion (key 3, threshold 80 ms) at 1024 units a second.
    SlotTable entity = entityWithTables(1, 1, 1, 1, 3, -1, 0, 0, 0, 0, 3, 0, 1024, 0, 0);
    nextFrame(entity, 50);
    assertEquals("50 ms are held back", 0, entity.posX);
    nextFrame(entity, 50);
    assertEquals("the threshold's 80 ms pass", 80, entity.posX);
    nextFrame(entity, 200);
    // posX gains 1 per released ms here: the first 50 ms stay below the 80 ms threshold, the next
    // 50 make 100 and release 80, keeping 20, and the 200 ms frame releases itself plus those 20.
    assertEquals("a frame over the threshold takes the rest held back too", 80 + 20 + 200, entity.posX);
  }

  @Test
  public void healthPostsItsBandEvents() throws Exception {
    // Enter: health 100 of 100. Event 98 deals 60 at once; band event 126 (50 % to 33 %) inserts
    // key 39, 130 (no health left) inserts key 9.
    SlotTable entity = entityWithTables(1, 1, 4, 4, 6, -1, 0, 0, 0, 0, 5, 1, 33, 2, 37, 3,
        12, 0, 15, 2, 39, 4, 9, 5, 100, 100, 60, 0, 5, 1000);
    SlotTable.sendEvent(entity.slotIndex, 98);
    nextFrame(entity, 128);
    // 100 − 60 = 40, below the 50 % mark, so band event 126 has inserted key 39 while key 9 is
    // still absent.
    assertEquals(40, SlotTable.recordData[entity.findValue(12) + 1]);
    assertTrue("126 on falling under a half", entity.findValue(39) != -1);
    assertEquals(-1, entity.findValue(9));
    SlotTable.sendEvent(entity.slotIndex, 98);
    nextFrame(entity, 128);
    // A second 60 would take 40 to −20; health stops at 0 and band event 130 inserts key 9.
    assertEquals("clamped at 0", 0, SlotTable.recordData[entity.findValue(12) + 1]);
    assertTrue("130 at no health", entity.findValue(9) != -1);
  }

  @Test
  public void meterSlidesInOverASecond() throws Exception {
    call("initAndLoadTables", new Class<?>[] {java.io.DataInputStream.class, int.class},
        EngineWiringTest.tables(1, 1, 0, 0, 0, -1, 0, 0), 90);
    int meter = ((short[]) Emulator.get("offsets"))[41];
    for (int i = 1; i < 12; i++) {
      SlotTable.recordData[meter + i] = 0;
    }
    SlotTable.recordData[meter + 2] = 1000;
    Class<?>[] update = {int.class, int.class};
    call("updateMeter", update, meter, 250);
    // 250 of the 1000 ms gives 25 out of 100, in field 5 and field 6 alike.
    assertEquals("a quarter in", 25, SlotTable.recordData[meter + 6]);
    assertEquals(25, SlotTable.recordData[meter + 5]);
    call("updateMeter", update, meter, 800);
    // 250 + 800 = 1050 ms passes the 1000 ms time, so the value stops at 100 and field 11 is set
    // to 1.
    assertEquals("held at 100", 100, SlotTable.recordData[meter + 6]);
    assertEquals("and done", 1, SlotTable.recordData[meter + 11]);
  }
}
