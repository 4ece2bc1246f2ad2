/*
 * Boots the MIDlet from SUPERBAT.jad in the emulator, waits up to 20 seconds for state 22 with
 * menu state 1, then checks the five main-menu lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
  @Test
  public void startsAndReachesTheMainMenu() throws Exception {
    Emulator.start("SUPERBAT.jad");
    assertTrue("main menu shown",
        Emulator.waitFor(() -> Emulator.getInt("requestedState") == 22 && Emulator.getInt("menuState") == 1));
    assertArrayEquals("lines from the language pack",
        new String[] {"New game", "Options", "Help", "About", "Exit"}, (String[]) Emulator.get("menuLines"));
  }
}
