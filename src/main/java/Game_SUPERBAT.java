/*
 * Runs the MIDlet lifecycle around one game canvas and serves as the thread body for background
 * jobs. The constructor registers this instance with GameEngine and makes the engine-built canvas
 * the current screen. startApp shows whichever screen was last recorded and resumes the game only
 * when that screen is the canvas. pauseApp pauses the game.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game_SUPERBAT extends MIDlet implements Runnable{
  private static GameView canvas;
  private static Displayable currentDisplayable;

  public Game_SUPERBAT() {
    GameEngine.game = this;
    currentDisplayable = (canvas = GameEngine.createCanvas());
  }

  public void destroyApp(boolean unconditional) {
  }

  public void pauseApp() {
    GameEngine.pauseGame(true);
  }
  
  /**
   * A null screen is ignored. Any other screen is remembered so that startApp can restore it, and
   * setCurrent is skipped when the display already shows it.
   */
  public static void showDisplayable(Displayable displayable) {
    if (displayable != null) {
      currentDisplayable = displayable;
      if (GameEngine.display.getCurrent() != displayable) {
        GameEngine.display.setCurrent(displayable);
      }
    }
  }

  public void startApp() {
    showDisplayable(currentDisplayable);
    if (currentDisplayable == canvas) {
      GameEngine.resumeGame();
    }
  }

  /**
   * Runs the job chosen by GameEngine.workerTask, read once at the start so that a worker
   * started later cannot change it. activeTasks counts jobs in progress, and the task's thread
   * slot is cleared when the job ends.
   */
  public void run() {
    int task = GameEngine.workerTask;
    GameEngine.activeTasks++;
    try {
      switch(task) {
        case 0:
          GameEngine.runBootTask();
          break;
        case 1:
        default:
          break;
        case 2:
          this.platformRequest((String)GameEngine.workerArgs[0]);
          GameEngine.sleep(100L);
          this.notifyDestroyed();
          break;
        case 3:
          this.notifyDestroyed();
          break;
        case 4:
          GameEngine.processCommands();
          break;
        case 5:
          GameEngine.loadNextStep();
      }
    } catch (Exception ignored) {
    }

    GameEngine.activeTasks--;
    GameEngine.workerThreads[task] = null;
  }
  
  /**
   * Only a found property is trimmed; the default is returned unchanged.
   */
  public final String getPropertyOrDefault(String key, String defaultValue) {
    String value;
    return (value = this.getAppProperty(key)) == null ? defaultValue : value.trim();
  }
}
