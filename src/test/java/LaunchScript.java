/**
 * One launch of the MIDlet with file record stores: waits for the main menu, the trial's end or
 * the language menu, then for each action: "choose:LINE" selects a menu line, "play:" starts a new
 * game, "touch:TYPE" puts the player on an entity, "key:CODE" presses a key, "level:N" waits for
 * level N to show, "wait:STATE" waits for a state, "print:FIELD" prints "=FIELD=value".
 */
public class LaunchScript {
  public static void main(String[] args) throws Exception {
    Emulator.start(args[0], "file");
    Emulator.waitFor(() -> Emulator.getInt("currentState") == Emulator.getInt("requestedState")
        && (Emulator.getInt("requestedState") == 22 || Emulator.getInt("requestedState") == 29
        || Emulator.getInt("requestedState") == 30));
    for (int i = 1; i < args.length; i++) {
      String[] a = args[i].split(":", 2);
      if (a[0].equals("choose")) {
        Emulator.choose(a[1]);
      } else if (a[0].equals("play")) {
        Emulator.newGame();
      } else if (a[0].equals("touch")) {
        Emulator.touch(Integer.parseInt(a[1]));
      } else if (a[0].equals("key")) {
        Emulator.press(Integer.parseInt(a[1]));
      } else if (a[0].equals("level")) {
        Emulator.waitFor(() -> Emulator.getInt("currentLevel") == Integer.parseInt(a[1])
            && (Boolean) Emulator.get("mapVisible"));
      } else if (a[0].equals("wait")) {
        Emulator.waitForState(Integer.parseInt(a[1]));
      } else {
        Object value = Emulator.get(a[1]);
        System.out.println("=" + a[1] + "=" + (value instanceof String[] ? String.join("|", (String[]) value) : value));
      }
    }
    System.exit(0);
  }
}
