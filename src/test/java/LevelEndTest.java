/*
 * Runs both levels on one game: the type-6 exit on level 0 must load level 1 and set reachedLevel,
 * health 5 plus event 220 must bring state 44 and its Retry menu, Retry must reload level 1 in
 * state 28 at full health, and level 1's exit must lead back to state 22.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
  @Test
  public void exitLeadsOnLostHealthOffersARetryAndTheLastExitEndsTheGame() throws Exception {
    Emulator.start("SUPERBAT.jad");
    Emulator.newGame();
    Emulator.touch(6);
    assertTrue("the exit starts level 1",
        Emulator.waitFor(() -> Emulator.getInt("currentLevel") == 1 && (Boolean) Emulator.get("mapVisible")));
    assertEquals("progress saved", 1, Emulator.getInt("reachedLevel"));
    SlotTable player = Emulator.first(2);
    SlotTable.recordData[player.findValue(12) + 1] = 5;
    SlotTable.sendEvent(player.slotIndex, 220);
    assertTrue("out of health", Emulator.waitForState(44));
    assertArrayEquals(new String[] {"Retry", "Main menu"}, (String[]) Emulator.get("menuLines"));
    Emulator.choose("Retry");
    assertTrue("the level again",
        Emulator.waitFor(() -> Emulator.getInt("requestedState") == 28 && (Boolean) Emulator.get("mapVisible")));
    assertEquals(1, Emulator.getInt("currentLevel"));
    assertEquals("at full health", 100, SlotTable.recordData[Emulator.first(2).findValue(12) + 1]);
    Emulator.touch(6);
    assertTrue("after the last level, the main menu", Emulator.waitForState(22));
  }
}
