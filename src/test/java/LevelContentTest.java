/*
 * Checks level 0 on one game started in @BeforeClass; NAME_ASCENDING with the letter prefixes
 * fixes the order, as each test works on what the earlier ones left. Records are read and written
 * directly in SlotTable.recordData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0's dialog, HUD, pickups and enemy, in this order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelContentTest {
  static SlotTable player;

  @BeforeClass
  public static void play() throws Exception {
    Emulator.start("SUPERBAT.jad");
    Emulator.newGame();
    player = Emulator.first(2);
  }

  /**
   * Callers pass only keys the entity holds, as the offset is added to findValue's result
   * directly.
   */
  static int field(SlotTable entity, int key, int offset) {
    return SlotTable.recordData[entity.findValue(key) + offset];
  }

  /** The colour of one pixel of the HUD entity drawn alone. */
  static int hudPixel(int x, int y) throws Exception {
    // Renders only the HUD entity (type 9) into a fresh 240 by 216 image and reads one pixel, with
    // alpha masked off.
    Image image = Image.createImage(240, 216);
    Graphics g = image.getGraphics();
    synchronized (Emulator.get("game")) {
      Emulator.first(9).render(g);
    }
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void a_dialogBoxSlidesOpenAtItsSpeed() throws Exception {
    SlotTable controller = SlotTable.getSlot(0);
    assertTrue(Emulator.waitFor(() -> controller.findValue(43) != -1));
    synchronized (Emulator.get("game")) {
      int dialog = controller.findValue(43);
      SlotTable.recordData[dialog + 3] = 0;
      SlotTable.recordData[dialog + 5] = 0;
      Class<?>[] update = {SlotTable.class, int.class, int.class};
      Emulator.call("updateDialogBox", update, controller, dialog, 100);
      // Fields 3 and 5 are cleared first; at 400 px a second, 100 ms opens it 40 px.
      assertEquals("400 px a second for 100 ms", 40, SlotTable.recordData[dialog + 5]);
      Emulator.call("updateDialogBox", update, controller, dialog, 100);
      // Another 100 ms would reach 80, but the box stops at 30 % of the 216 px screen, 64 px.
      assertEquals("held at 30 % of the screen", 216 * 30 / 100, SlotTable.recordData[dialog + 5]);
    }
  }

  @Test
  public void b_dialogPagesWithFireAndCloses() throws Exception {
    SlotTable controller = SlotTable.getSlot(0);
    // Waits until field 5 has caught up with field 19, so the box is fully open before FIRE (53)
    // is pressed.
    assertTrue(Emulator.waitFor(() -> controller.findValue(43) != -1 && field(controller, 43, 5) == field(controller, 43, 19)));
    int page = field(controller, 55, 1);
    Emulator.press(53);
    assertEquals("next page", page + 1, field(controller, 55, 1));
    for (int i = 0; i < 3 && controller.findValue(43) != -1; i++) {
      Emulator.press(53);
    }
    assertTrue("closed after its last page", Emulator.waitFor(() -> controller.findValue(43) == -1));
    assertEquals(-1, controller.findValue(55));
  }

  @Test
  public void c_hudBarsFollowHealth() throws Exception {
    assertNotNull("HUD shown", Emulator.first(9));
    int health = player.findValue(12);
    SlotTable.recordData[health + 1] = 100;
    // With health at 100 the pixel at x 62 shows the full colour; at 40 it shows the empty colour
    // there while x 20 still shows full.
    assertEquals("full health bar at its right end", 0x30c030, hudPixel(62, 6));
    SlotTable.recordData[health + 1] = 40;
    assertEquals("the bar's empty part", 0x602020, hudPixel(62, 6));
    assertEquals("40 % still full", 0x30c030, hudPixel(20, 6));
  }

  @Test
  public void d_coinIsCollectedAndCounted() throws Exception {
    SlotTable coin = Emulator.first(4);
    // Field 2 of the player's key 39 record counts coins.
    int counted = field(player, 39, 2);
    Emulator.touch(4);
    assertTrue("coin removed", Emulator.waitFor(() -> !Emulator.registered(coin)));
    assertEquals("counted", counted + 1, field(player, 39, 2));
  }

  @Test
  public void e_enemyHitsThePlayerAndDiesOfItsWounds() throws Exception {
    SlotTable enemy = Emulator.first(5);
    int health = player.findValue(12);
    SlotTable.recordData[health + 1] = 100;
    player.posX = enemy.posX - 1100;
    player.posY = enemy.posY;
    assertTrue("struck by the enemy", Emulator.waitFor(() -> SlotTable.recordData[health + 1] < 90));
    int enemyHealth = field(enemy, 12, 1);
    // Each strike puts the player 900 units left of the enemy facing right before FIRE; the damage
    // check runs only on the first, and only if the enemy still has its row.
    for (int i = 0; i < 8 && Emulator.registered(enemy); i++) {
      player.posX = enemy.posX - 900;
      player.mirrored = false;
      Emulator.press(53);
      if (i == 0 && Emulator.registered(enemy)) {
        assertTrue("the player's strike hurts", field(enemy, 12, 1) < enemyHealth);
      }
    }
    assertFalse("a defeated enemy is removed", Emulator.registered(enemy));
  }

}
