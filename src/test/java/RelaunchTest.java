/*
 * Each test runs the MIDlet through Emulator.launch. That call takes a home directory, a JAD and
 * scripted steps, and returns the lines its print steps write as name=value. Passing the same home
 * to two launches keeps the record stores between them, so the second launch shows what the first
 * saved. Tests that need no carry-over pass a fresh home each time.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

/** Jobs that span launches of the MIDlet, each launch in a JVM of its own with kept record stores. */
public class RelaunchTest {
  /**
   * Each call makes a new temporary directory, so no launch sees another test's record stores.
   */
  static File home() throws Exception {
    return Files.createTempDirectory("superbat").toFile();
  }

  @Test
  public void vibrationSettingSurvivesARestart() throws Exception {
    File home = home();
    // The line reads "Vibration off" while vibration is off, and choosing it turns vibration on.
    // The second launch then reads true back from the saved record.
    assertEquals(Arrays.asList("vibrateOn=true"),
        Emulator.launch(home, "SUPERBAT.jad", "choose:Options", "choose:Vibration off", "print:vibrateOn"));
    assertEquals(Arrays.asList("vibrateOn=true"), Emulator.launch(home, "SUPERBAT.jad", "print:vibrateOn"));
  }

  @Test
  public void continueAfterARestartStartsTheSavedLevel() throws Exception {
    File home = home();
    assertEquals(Arrays.asList("reachedLevel=1"),
        Emulator.launch(home, "SUPERBAT.jad", "play:", "touch:6", "level:1", "print:reachedLevel"));
    // A new launch's Continue entry starts the level the first launch saved.
    assertEquals(Arrays.asList("currentLevel=1"),
        Emulator.launch(home, "SUPERBAT.jad", "choose:Continue", "level:1", "print:currentLevel"));
  }

  @Test
  public void keyNineSkipsALevelOnlyWithCheats() throws Exception {
    // With cheats.jad, the '9' key (57) skips to level 1. With the shipped JAD, even two presses
    // leave the game on level 0.
    assertEquals(Arrays.asList("currentLevel=1"),
        Emulator.launch(home(), "src/test/resources/cheats.jad", "play:", "key:57", "level:1", "print:currentLevel"));
    assertEquals(Arrays.asList("currentLevel=0"),
        Emulator.launch(home(), "SUPERBAT.jad", "play:", "key:57", "key:57", "print:currentLevel"));
  }

  @Test
  public void usedUpPlayLimitEndsInTheTrialTexts() throws Exception {
    File home = home();
    String jad = "src/test/resources/demo.jad";
    // With demo.jad and one kept home, the first launch reaches the main menu. Every later launch
    // requests state 29, titled "Trial over".
    assertEquals(Arrays.asList("requestedState=22"), Emulator.launch(home, jad, "print:requestedState"));
    assertEquals(Arrays.asList("requestedState=29", "menuTitle=Trial over"),
        Emulator.launch(home, jad, "print:requestedState", "print:menuTitle"));
    assertEquals("the count stays used up", Arrays.asList("requestedState=29", "animPhase=-1"),
        Emulator.launch(home, jad, "print:requestedState", "print:animPhase"));
  }

  @Test
  public void localePicksItsLanguageAndTestLocalisationShowsIds() throws Exception {
    // german.jad picks the German menu labels. ids.jad shows the text ids in place of the labels.
    assertEquals(Arrays.asList("mainMenu=Neues Spiel|Optionen|Hilfe|Über|Beenden"),
        Emulator.launch(home(), "src/test/resources/german.jad", "print:mainMenu"));
    assertEquals(Arrays.asList("mainMenu=570360367|570360369|570360370|570360371|570360372"),
        Emulator.launch(home(), "src/test/resources/ids.jad", "print:mainMenu"));
  }

  @Test
  public void localeMultiAsksForTheLanguage() throws Exception {
    // multi.jad opens on a language choice. Choosing Deutsch and waiting for the main menu gives
    // the German labels.
    assertEquals(Arrays.asList("menuLines=English|Deutsch", "mainMenu=Neues Spiel|Optionen|Hilfe|Über|Beenden"),
        Emulator.launch(home(), "src/test/resources/multi.jad", "print:menuLines", "choose:Deutsch", "wait:22",
            "print:mainMenu"));
  }
}
