import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the MIDlet in MicroEmulator, in this JVM, sends it the host's events and reads the engine. */
final class Emulator {
  static void start(String jad) throws Exception {
    start(jad, "memory");
  }

  static void start(String jad, String rms) throws Exception {
    org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "348", "--rms", rms,
        "--propertiesjad", jad, "--appclassloader", "system", "Game_SUPERBAT"});
  }

  static Object get(String name) throws Exception {
    Field f = GameEngine.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static int getInt(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  static void set(String name, Object value) throws Exception {
    Field f = GameEngine.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  static Object call(String name, Class<?>[] types, Object... args) throws Exception {
    Method m = GameEngine.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(null, args);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** A key press and release, as the host delivers them, each held over a few frames. */
  static void press(int keyCode) throws Exception {
    display().keyPressed(keyCode);
    Thread.sleep(300);
    display().keyReleased(keyCode);
    Thread.sleep(300);
  }

  static void tap(int x, int y) throws Exception {
    display().pointerPressed(x, y);
    Thread.sleep(300);
    display().pointerReleased(x, y);
    Thread.sleep(300);
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Waits up to 20 seconds for the condition. */
  static boolean waitFor(Condition c) throws Exception {
    for (int i = 0; i < 200; i++) {
      if (c.holds()) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  static boolean waitForState(int state) throws Exception {
    return waitFor(() -> getInt("requestedState") == state && getInt("currentState") == state);
  }

  /** Waits until the menu has slid in and takes keys. */
  static boolean waitForMenu() throws Exception {
    return waitFor(() -> getInt("slideX") == getInt("screenWidth") / 2);
  }

  /** The first live entity of the type, or null. */
  static SlotTable first(int type) {
    for (int i = 0; i < SlotTable.getCapacity(); i++) {
      if (SlotTable.getSlot(i).typeCode == type) {
        return SlotTable.getSlot(i);
      }
    }
    return null;
  }

  /** Whether the entity still has its state-machine row. */
  static boolean registered(SlotTable entity) throws Exception {
    return (Integer) call("findSlotIndex", new Class<?>[] {int.class}, (int) entity.slotIndex) != -1;
  }

  /** Starts a new game and waits until level 0 shows. */
  static void newGame() throws Exception {
    waitForState(22);
    choose("New game");
    waitFor(() -> (Boolean) get("mapVisible"));
  }

  /** Puts the player where the first entity of the type stands. */
  static void touch(int type) throws Exception {
    SlotTable player = first(2);
    SlotTable target = first(type);
    player.posX = target.posX;
    player.posY = target.posY;
  }

  /** Waits for the menu to slide in, moves down to the line and selects it with FIRE. */
  static void choose(String line) throws Exception {
    waitForMenu();
    String[] lines = (String[]) get("menuLines");
    while (!lines[getInt("selectedLine")].equals(line)) {
      press(56);
    }
    press(53);
  }

  /**
   * Runs the MIDlet in a JVM of its own with record stores kept in files under home, performs
   * the actions of LaunchScript and returns what it prints.
   */
  static List<String> launch(File home, String jad, String... actions) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-Djava.awt.headless=true");
    command.add("-Duser.home=" + home.getPath());
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add("LaunchScript");
    command.add(jad);
    for (String a : actions) {
      command.add(a);
    }
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    List<String> out = new ArrayList<>();
    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
    for (String line; (line = r.readLine()) != null; ) {
      if (line.startsWith("=")) {
        out.add(line.substring(1));
      }
    }
    p.waitFor();
    return out;
  }
}
