import java.lang.reflect.Field;

/** Starts the MIDlet in MicroEmulator, in this JVM, and reads the engine's state. */
final class Emulator {
  static void start(String jad) throws Exception {
    org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "348", "--rms", "memory",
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
}
