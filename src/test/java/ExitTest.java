/*
 * Chooses Exit on the main menu and expects the emulator to drop the MIDlet's context and
 * gameThread to be null; the MIDlet is fetched first because the lookup takes it.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitEntryEndsTheMidlet() throws Exception {
    Emulator.start("SUPERBAT.jad");
    assertTrue(Emulator.waitForState(22));
    MIDlet midlet = (MIDlet) Emulator.get("game");
    Emulator.choose("Exit");
    assertTrue(Emulator.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null));
    assertNull("the loop has ended", Emulator.get("gameThread"));
  }
}
