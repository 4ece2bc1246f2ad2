import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resource files in their plainest working form: a file is named "/" plus the
 * hex of its id's low 15 bits. Art is a flat placeholder of the size the code needs; the font is
 * rendered from a system font so that the texts can be read.
 *
 * Run: java tools/GenerateResources.java src/main/resources
 */
public class GenerateResources {
  static File out;

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    out = new File(args.length > 0 ? args[0] : "src/main/resources");
    out.mkdirs();
    images();
    font(0x26d, 0x271, 12, Color.WHITE); // menus
    font(0x26b, 0x27b, 11, Color.BLACK); // dialog boxes
    font(0x27a, 0x26f, 12, Color.YELLOW); // numbers
    music();
    index();
    texts(0x1e, English.TEXTS);
    texts(0x1f, German.TEXTS);
    spriteTables();
    pages();
    stateMachine();
  }

  // ---------------------------------------------------------------- files

  static void write(int id, byte[] data) throws IOException {
    try (FileOutputStream f = new FileOutputStream(new File(out, Integer.toHexString(id & 0x7fff)))) {
      f.write(data);
    }
  }

  interface Body {
    void write(DataOutputStream d) throws IOException;
  }

  static byte[] bytes(Body body) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    body.write(d);
    d.flush();
    return b.toByteArray();
  }

  /** A pack: u16 header (0x4000: explicit ids, 32-bit offsets), u16 count, ids and offsets, end. */
  static byte[] pack(Map<Integer, byte[]> entries) throws IOException {
    int offset = 8 + 6 * entries.size();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(0x4000);
    d.writeShort(entries.size());
    for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
      d.writeShort(e.getKey() & 0x7fff);
      d.writeInt(offset);
      offset += e.getValue().length;
    }
    d.writeInt(offset);
    for (byte[] data : entries.values()) {
      d.write(data);
    }
    return b.toByteArray();
  }

  static byte[] intList(int... ids) throws IOException {
    return bytes(d -> {
      d.writeShort(ids.length);
      for (int id : ids) {
        d.writeInt(id);
      }
    });
  }

  // ---------------------------------------------------------------- images

  static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(image, "png", b);
    return b.toByteArray();
  }

  static byte[] flat(int w, int h, int rgb) throws IOException {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, w, h);
    g.dispose();
    return png(image);
  }

  static void images() throws IOException {
    write(0x26c, flat(160, 80, 0x808080)); // rotate-the-phone splash
    write(0x274, flat(120, 40, 0x404040)); // logo
    write(0x276, flat(200, 40, 0x404040)); // title
    write(0x277, flat(36, 16, 0x2d6a2d)); // left soft key (select)
    write(0x273, flat(36, 16, 0x6a2d2d)); // right soft key (back)
    write(0x278, flat(36, 16, 0x2d2d6a)); // third soft-key icon
    // The touch keypad: 3 x 4 cells of 80 x 33 below the game area.
    BufferedImage keypad = new BufferedImage(240, 132, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = keypad.createGraphics();
    g.setColor(new Color(0x303030));
    g.fillRect(0, 0, 240, 132);
    g.setColor(new Color(0x606060));
    for (int i = 0; i < 12; i++) {
      g.drawRect(i % 3 * 80, i / 3 * 33, 79, 32);
    }
    g.dispose();
    write(0x275, png(keypad));
  }

  /**
   * The glyph image and its metrics: u8 height, u8 lineHeight, s8 spacing, u16 count, then per
   * glyph u16 char, u16 x, u16 y, u8 width.
   */
  static void font(int imageId, int metricsId, int size, Color colour) throws IOException {
    List<Character> chars = new ArrayList<>();
    for (char c = 32; c < 127; c++) {
      chars.add(c);
    }
    for (char c = 160; c < 256; c++) {
      chars.add(c);
    }
    Font font = new Font(Font.SANS_SERIF, Font.BOLD, size);
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    FontMetrics fm = probe.createGraphics().getFontMetrics(font);
    int height = fm.getAscent() + fm.getDescent();
    int[] x = new int[chars.size()];
    int[] y = new int[chars.size()];
    int cx = 0;
    int cy = 0;
    for (int i = 0; i < chars.size(); i++) {
      int w = fm.charWidth(chars.get(i));
      if (cx + w > 256) {
        cx = 0;
        cy += height;
      }
      x[i] = cx;
      y[i] = cy;
      cx += w;
    }
    BufferedImage image = new BufferedImage(256, cy + height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setFont(font);
    g.setColor(colour);
    for (int i = 0; i < chars.size(); i++) {
      g.drawString(String.valueOf(chars.get(i)), x[i], y[i] + fm.getAscent());
    }
    g.dispose();
    write(imageId, png(image));
    write(metricsId, bytes(d -> {
      d.writeByte(height);
      d.writeByte(height + 2);
      d.writeByte(0);
      d.writeShort(chars.size());
      for (int i = 0; i < chars.size(); i++) {
        d.writeChar(chars.get(i));
        d.writeShort(x[i]);
        d.writeShort(y[i]);
        d.writeByte(fm.charWidth(chars.get(i)));
      }
    }));
  }

  // ---------------------------------------------------------------- music

  /** A one-track MIDI file playing the given notes, a beat each. */
  static byte[] midi(int... notes) throws Exception {
    Sequence sequence = new Sequence(Sequence.PPQ, 4);
    Track track = sequence.createTrack();
    for (int i = 0; i < notes.length; i++) {
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    MidiSystem.write(sequence, 0, b);
    return b.toByteArray();
  }

  static void music() throws Exception {
    write(0x1b5, midi(60, 64, 67, 72)); // menu
    write(0x1b7, midi(60, 62, 64, 65, 67, 65, 64, 62));
    write(0x1b8, midi(67, 64, 60, 64));
    write(0x1b9, midi(72, 67, 64, 60));
    write(0x1ba, midi(60, 60, 67, 67));
  }

  // ---------------------------------------------------------------- index and texts

  /**
   * Pack /1d: the index (#269: resource-id table, then the languages with their text packs) and
   * the id lists #265 (sounds to preload), #266 (logo images), #267 (maps), #268 (preread).
   */
  static void index() throws IOException {
    Map<Integer, byte[]> entries = new LinkedHashMap<>();
    entries.put(0x1cb, intList(0x221d0301, 0x221d0302));
    entries.put(0x265, intList());
    entries.put(0x266, intList(0x02000274));
    int[] maps = new int[Levels.MAPS.length];
    for (int i = 0; i < maps.length; i++) {
      maps[i] = 0x231d0300 + 3 * i;
    }
    entries.put(0x267, intList(maps));
    entries.put(0x268, intList());
    entries.put(0x269, bytes(d -> {
      d.writeInt(0);
      d.writeByte(2);
      d.writeUTF("en");
      d.writeUTF("English");
      d.writeInt(0x1e);
      d.writeUTF("de");
      d.writeUTF("Deutsch");
      d.writeInt(0x1f);
    }));
    // Tileset 0: a solid block and a one-way platform, 16 x 16.
    entries.put(0x301, flat(16, 16, 0x8a5a2b));
    entries.put(0x302, flat(16, 16, 0x4a7a3a));
    for (int i = 0; i < Levels.MAPS.length; i++) {
      entries.put(0x300 + 3 * i, Levels.map(Levels.MAPS[i]));
    }
    write(0x1d, pack(entries));
    Map<Integer, byte[]> objects = new LinkedHashMap<>();
    for (int i = 0; i < Levels.MAPS.length; i++) {
      objects.put(0x218 + i, Levels.objects(Levels.MAPS[i]));
    }
    write(0x7, pack(objects));
  }

  /** A language pack: text t is entry 0x100 + t, in UTF-8. */
  static void texts(int packId, String[][] texts) throws IOException {
    Map<Integer, byte[]> entries = new LinkedHashMap<>();
    for (String[] t : texts) {
      entries.put(0x100 + Integer.parseInt(t[0]), t[1].getBytes("UTF-8"));
    }
    write(packId, pack(entries));
  }

  static class English {
    static final String[][] TEXTS = {
      {"296", "No"},
      {"297", "Yes"},
      {"298", "OK"},
      {"299", "+"},
      {"300", "-"},
      {"301", "Loading"},
      {"302", "SUPERBAT"},
      {"303", "New game"},
      {"304", "Continue"},
      {"305", "Options"},
      {"306", "Help"},
      {"307", "About"},
      {"308", "Exit"},
      {"310", "More games"},
      {"311", "Fly the bat with the arrow keys or 2, 4, 6 and 8. FIRE or 5 selects and acts. The"
          + " right soft key goes back and pauses the game.\nCollect what you find, keep away from the"
          + " enemies and reach the exit of each level. Your progress is saved at every exit.\nThe"
          + " bars at the top show your health and energy. Enemies hurt you when they touch you; when"
          + " your health runs out you may retry the level.\nOn a touch screen, the keypad below the"
          + " game works like the phone's keys, and the strip just above it holds the soft keys."},
      {"312", "SUPERBAT\nVersion %0s"},
      {"313", "Resume"},
      {"314", "Sound"},
      {"315", "Vibration"},
      {"316", "on"},
      {"317", "off"},
      {"318", "Reset progress"},
      {"319", "Main menu"},
      {"320", "Paused"},
      {"321", "Reset progress?"},
      {"322", "Retry"},
      {"323", "Out of health"},
      {"332", "Trial over"},
      {"338", "Welcome, little bat! Walk with LEFT and RIGHT, flap with UP, strike with FIRE."
          + "\nTake the coins, beat the red beasts, open the grey door from the zone before it and"
          + " fly to the exit."},
      {"333", "The trial of SUPERBAT has ended. Buy the full game to play on, or leave."},
      {"334", "Buy the full game"},
      {"335", "Buy"},
      {"336", "Exit"},
      {"337", "Trial"},
      {"356", "%i"},
    };
  }

  static class German {
    static final String[][] TEXTS = {
      {"296", "Nein"},
      {"297", "Ja"},
      {"298", "OK"},
      {"299", "+"},
      {"300", "-"},
      {"301", "Lädt"},
      {"302", "SUPERBAT"},
      {"303", "Neues Spiel"},
      {"304", "Weiter"},
      {"305", "Optionen"},
      {"306", "Hilfe"},
      {"307", "Über"},
      {"308", "Beenden"},
      {"310", "Mehr Spiele"},
      {"311", "Steuere die Fledermaus mit den Pfeiltasten oder 2, 4, 6 und 8. FEUER oder 5 wählt"
          + " und handelt. Die rechte Softtaste geht zurück und hält das Spiel an.\nSammle, was du"
          + " findest, meide die Gegner und erreiche den Ausgang jedes Levels. Der Fortschritt wird an"
          + " jedem Ausgang gespeichert.\nDie Balken oben zeigen Gesundheit und Energie. Gegner"
          + " verletzen dich bei Berührung; ist die Gesundheit aufgebraucht, kannst du das Level"
          + " wiederholen.\nAuf einem Touchscreen wirkt das Tastenfeld unter dem Spiel wie die Tasten"
          + " des Telefons, der Streifen direkt darüber enthält die Softtasten."},
      {"312", "SUPERBAT\nVersion %0s"},
      {"313", "Fortsetzen"},
      {"314", "Ton"},
      {"315", "Vibration"},
      {"316", "an"},
      {"317", "aus"},
      {"318", "Fortschritt löschen"},
      {"319", "Hauptmenü"},
      {"320", "Pause"},
      {"321", "Fortschritt löschen?"},
      {"322", "Nochmal"},
      {"323", "Keine Gesundheit mehr"},
      {"332", "Testversion beendet"},
      {"338", "Willkommen, kleine Fledermaus! Laufe mit LINKS und RECHTS, flattere mit OBEN,"
          + " schlage mit FEUER.\nNimm die Münzen, besiege die roten Biester, öffne die graue Tür"
          + " von der Zone davor und fliege zum Ausgang."},
      {"333", "Die Testversion von SUPERBAT ist abgelaufen. Kaufe das volle Spiel, um weiterzuspielen,"
          + " oder beende es."},
      {"334", "Volles Spiel kaufen"},
      {"335", "Kaufen"},
      {"336", "Beenden"},
      {"337", "Test"},
      {"356", "%i"},
    };
  }

  // ---------------------------------------------------------------- levels

  /**
   * The levels, as text: '#' a solid block, '=' a one-way platform, '.' empty; a letter is an
   * object standing on the bottom of its cell: P the player, C a crate, O a coin, E an enemy, X the
   * exit, Z the zone that opens the door D.
   */
  static class Levels {
    static final String[][] MAPS = {
      {
        "########################################",
        "#......................................#",
        "#......................................#",
        "#......................................#",
        "#......................................#",
        "#..............======..................#",
        "#...............O......................#",
        "#.........................====.........#",
        "#..........................O...........#",
        "#........======........................#",
        "#.........O............................#",
        "#......................................#",
        "#.P..........C.......E.......Z....D..X.#",
        "########################################",
      },
      {
        "##############################",
        "#............................#",
        "#............................#",
        "#............................#",
        "#.......====.................#",
        "#........O...................#",
        "#..................=====.....#",
        "#...................O........#",
        "#....=====...................#",
        "#......O.....................#",
        "#............................#",
        "#...........#................#",
        "#.P.........#.....E.....E..X.#",
        "##############################",
      },
    };

    static final String TYPES = ".#=";
    static final String OBJECTS = "??PCOEXZD";

    /**
     * s8 type, u8 unused, u16 width, u16 height, u16 tile count, per tile s8 collision flags (bit
     * 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right), s8 back and s8 front frame (0
     * none), then a byte per cell.
     */
    static byte[] map(String[] rows) throws IOException {
      return bytes(d -> {
        d.writeByte(0);
        d.writeByte(0);
        d.writeShort(rows[0].length());
        d.writeShort(rows.length);
        d.writeShort(3);
        d.write(new byte[] {0, 0, 0, 0x0f, 1, 0, 0x03, 2, 0});
        for (String row : rows) {
          for (char c : row.toCharArray()) {
            d.writeByte(Math.max(0, TYPES.indexOf(c)));
          }
        }
      });
    }

    /** s16 count, per object s16 type (bit 15 mirrored), u16 x and u16 y in 1/24 of a tile. */
    static byte[] objects(String[] rows) throws IOException {
      List<int[]> found = new ArrayList<>();
      for (int y = 0; y < rows.length; y++) {
        for (int x = 0; x < rows[y].length(); x++) {
          int type = OBJECTS.indexOf(rows[y].charAt(x));
          if (type > 0) {
            found.add(new int[] {type, x * 24 + 12, (y + 1) * 24});
          }
        }
      }
      return bytes(d -> {
        d.writeShort(found.size());
        for (int[] o : found) {
          d.writeShort(o[0]);
          d.writeShort(o[1]);
          d.writeShort(o[2]);
        }
      });
    }
  }

  // ---------------------------------------------------------------- sprites

  /**
   * Colour tiles, ids 1081 on: rgb (-1 not painted), width and height in pixels, and tag (1 marks
   * the box that bars, the meter and melee hits measure).
   */
  static final int[][] COLOURS = {
    {0xf0d020, 12, 20, 0}, // 1081 player
    {0xd0b010, 12, 18, 0}, // 1082 player, wings up
    {0x9a6a3a, 16, 16, 0}, // 1083 crate
    {0xffd700, 8, 8, 0}, // 1084 coin
    {0xffd700, 4, 8, 0}, // 1085 coin, edge on
    {0xd03030, 14, 14, 0}, // 1086 enemy
    {0x901818, 16, 12, 0}, // 1087 enemy, striking
    {0x30c060, 16, 32, 0}, // 1088 exit
    {0x707080, 16, 32, 0}, // 1089 door
    {0x30c030, 60, 5, 0}, // 1090 health bar, full
    {0x602020, 60, 5, 0}, // 1091 health bar, empty
    {0x3070f0, 60, 5, 0}, // 1092 energy bar, full
    {0x202860, 60, 5, 0}, // 1093 energy bar, empty
    {-1, 60, 5, 1}, // 1094 bar box
    {0xf09030, 50, 10, 0}, // 1095 meter
    {-1, 50, 10, 1}, // 1096 meter box
    {-1, 16, 16, 1}, // 1097 melee hit box
    {0xffffff, 8, 6, 0}, // 1098 player's strike
    {0x3a5a8a, 160, 12, 0}, // 1099 menu cursor
    {0x224193, 200, 18, 0}, // 1100 menu highlight, as wide as a menu line
    {0xffffff, 4, 2, 0}, // 1101 arrow tip
    {0xffffff, 8, 2, 0}, // 1102 arrow middle
    {0xffffff, 12, 2, 0}, // 1103 arrow base
  };

  /**
   * /27c: 7 palette patches, 19 image-pack sizes, 481 cells, 1081 image tiles, 67 colour tiles
   * (rgb, width, height, tag) and 4 remap tables.
   */
  static void spriteTables() throws IOException {
    write(0x27c, bytes(d -> {
      for (int i = 0; i < 7; i++) {
        d.writeShort(0);
      }
      d.writeShort(354);
      for (int i = 1; i < 19; i++) {
        d.writeShort(0);
      }
      for (int i = 0; i < 481; i++) {
        d.writeShort(0);
        d.writeByte(-1);
      }
      for (int i = 0; i < 1081; i++) {
        d.writeShort(0);
        d.writeByte(0);
        d.writeByte(0);
      }
      for (int i = 0; i < 67; i++) {
        int[] c = i < COLOURS.length ? COLOURS[i] : new int[] {-1, 0, 0, 0};
        d.writeInt(c[0]);
        d.writeShort(c[1]);
        d.writeShort(c[2]);
        d.writeByte(c[3]);
      }
      for (int i = 0; i < 4; i++) {
        d.writeShort(0);
      }
    }));
  }

  /**
   * Sprite page 0: layer sets (parts with offsets), parts (tiles with offsets from the sprite's
   * origin, the bottom centre), animations (layer set and time in 10 ms steps), and one image
   * layer that needs no image tiles and has no remap table.
   */
  static final int[][] PARTS = {
    {1081, -6, -20}, // 0 player
    {1082, -6, -18}, // 1 player, wings up
    {1083, -8, -16}, // 2 crate
    {1083, -7, -17}, // 3 crate, bumped
    {1084, -4, -8}, // 4 coin
    {1085, -2, -8}, // 5 coin, edge on
    {1086, -7, -14}, // 6 enemy
    {1087, -8, -12, 1097, 2, -16}, // 7 enemy, striking, with its hit box
    {1088, -8, -32}, // 8 exit
    {1089, -8, -32}, // 9 door
    {1090, 4, 4, 1092, 4, 11}, // 10 HUD: both bars full
    {1091, 4, 4, 1094, 4, 4}, // 11 HUD: health bar, empty
    {1093, 4, 11, 1094, 4, 11}, // 12 HUD: energy bar, empty
    {1095, -50, -10, 1096, -50, -10}, // 13 meter
    {1081, -6, -20, 1098, 6, -14, 1097, 2, -20}, // 14 player, striking, with its hit box
  };
  static final int STAND = 0, FLY = 1, CRATE_STILL = 2, CRATE_BUMPED = 3, COIN_STILL = 4, COIN_SPIN = 5,
      ENEMY_WALK = 6, ENEMY_STRIKE = 7, EXIT_LOOK = 8, DOOR_LOOK = 9, HUD_FULL = 10, HUD_HEALTH = 11,
      HUD_ENERGY = 12, METER_LOOK = 13, STRIKE_LOOK = 14;
  /** Per animation: layer set and time in 10 ms, for each step. Layer set i shows part i. */
  static final int[][] ANIMATIONS = {
    {0, 100},
    {0, 12, 1, 12},
    {2, 100},
    {3, 8, 2, 8, 3, 8},
    {4, 100},
    {4, 15, 5, 15},
    {6, 100},
    {7, 30},
    {8, 100},
    {9, 100},
    {10, 100},
    {11, 100},
    {12, 100},
    {13, 100},
    {14, 25},
  };

  /**
   * Sprite page 18, the menus': frame 8 the header (hung from the top centre), 9 the highlight
   * (centred on a line), 10 and 11 the up and down arrows (bottom centre); frames 0 to 7 are unused.
   */
  static final int[][] MENU_PARTS = {
    {1099, -80, 0},
    {1100, -100, -9},
    {1101, -2, -6, 1102, -4, -4, 1103, -6, -2},
    {1103, -6, -6, 1102, -4, -4, 1101, -2, -2},
  };
  static final int[][] MENU_ANIMATIONS = {{}, {}, {}, {}, {}, {}, {}, {}, {0, 100}, {1, 100}, {2, 100}, {3, 100}};

  static void pages() throws IOException {
    page(0x27d, PARTS, ANIMATIONS);
    page(0x27d + 18, MENU_PARTS, MENU_ANIMATIONS);
  }

  static void page(int id, int[][] parts, int[][] animations) throws IOException {
    write(id, bytes(d -> {
      d.writeShort(parts.length);
      for (int i = 0; i < parts.length; i++) {
        d.writeByte(1);
        d.writeShort(i);
        d.writeShort(0);
        d.writeShort(0);
      }
      d.writeShort(parts.length);
      for (int[] part : parts) {
        d.writeByte(part.length / 3);
        for (int word : part) {
          d.writeShort(word);
        }
      }
      d.writeShort(animations.length);
      for (int[] steps : animations) {
        d.writeByte(steps.length / 2);
        for (int step : steps) {
          d.writeShort(step);
        }
      }
      d.writeByte(1);
      for (int i = 0; i < 34; i++) {
        d.writeInt(0);
      }
      d.writeByte(-1);
    }));
  }

  // ---------------------------------------------------------------- scripts

  // Components and commands, by the numbers of GameEngine.runAction.
  static final int CAMERA = 2, MOTION = 3, COLLIDE = 4, WALLS = 5, GRAVITY = 6, STRIKE_BOX = 7, SEQUENCE = 8,
      TIMER = 9, STEER = 10, HEALTH = 12, ARMOUR = 13, REGENERATION = 14, DAMAGE = 15, BOX = 16, TOUCH = 20,
      PRIORITY = 22, SCREEN_ZONE = 23, FACING = 26, ENERGY = 29, BAR_SEQUENCES = 30, ENERGY_CHANGE = 31, ENERGY_CHECK = 32,
      LOADER = 34, SOUND = 37, VIBRATION = 38, COUNTER = 39, METER_PANEL = 40, METER = 41, METER_FILL = 42,
      DIALOG = 43, DIALOG_NEXT = 44, BARS = 48, SPRITE = 49, METER_SPRITE = 54, DIALOG_BOX = 55;
  static final int POST_TYPE = 59, GOTO = 61, PUSH = 64, POP = 67, REMOVE = 68, PRESS = 70,
      SET_MIRROR = 73, DESTROY = 79, NEXT_LEVEL = 81, QUEUE_LAYER = 82, LOAD_LEVEL = 83, SPAWN = 87,
      FOLLOW = 88, FLAG = 92;
  // Inputs each component takes from the script (its input count less the gate).
  static final int[] INPUTS = {2, 3, 5, 3, 1, 2, 2, 1, 3, 1, 3, 1, 2, 1, 1, 2, 3, 3, 0, 0, 6, 6, 2, 2, 1,
      6, 1, 1, 0, 2, 2, 2, 1, 1, 0, 1, 3, 2, 2, 1, 3, 5, 2, 20, 0, 1, 0, 1, 0, 2, 6, 4, 4, 0, 2, 3};
  static final int KEEP = -32767;
  // Entity types; a type's initial state has its number. States past the types come after them.
  static final int CONTROLLER = 0, PLAYER = 2, CRATE = 3, COIN = 4, ENEMY = 5, EXIT = 6, ZONE = 7, DOOR = 8,
      HUD = 9, PANEL = 79, DOOR_OPEN = 80, LEVEL_0 = 81, DIALOG_SHOWN = 82;
  // Events the scripts post to each other, from 400 on.
  static final int COIN_TAKEN = 400, OPEN = 402, DIALOG_DONE = 404;
  static final int WALK = 3072, FLAP = -5120;

  /** A state: per event code, its actions, each a component or command number and its words. */
  static class State {
    final int parent;
    final Map<Integer, List<int[]>> on = new LinkedHashMap<>();

    State(int parent) {
      this.parent = parent;
    }

    State() {
      this(-1);
    }

    State on(int event, int[]... actions) {
      for (int[] a : actions) {
        if (a[0] < 56 && a.length - 1 != INPUTS[a[0]]) {
          throw new IllegalArgumentException("component " + a[0] + " takes " + INPUTS[a[0]] + " inputs");
        }
      }
      on.put(event, java.util.Arrays.asList(actions));
      return this;
    }
  }

  static int[] act(int key, int... words) {
    int[] a = new int[words.length + 1];
    a[0] = key;
    System.arraycopy(words, 0, a, 1, words.length);
    return a;
  }

  /** The key events the controller hands on to the player. */
  static final int[] KEY_EVENTS = {144, 145, 146, 147, 148, 171, 172, 173, 174, 175};

  static State[] states() {
    State[] states = new State[DIALOG_SHOWN + 1];
    for (int i = 0; i < states.length; i++) {
      states[i] = new State();
    }
    // The level controller loads the level, then shows the HUD, the meter panel and, on level 0,
    // the dialog. It queues the menus' page (18) beside the level's, since loading unloads every
    // layer left out of the queue and the pause menu draws with it.
    State controller = states[CONTROLLER]
        .on(218, act(LOADER), act(SOUND, 2, 0), act(QUEUE_LAYER, 0, 0), act(QUEUE_LAYER, 18, 0))
        .on(192, act(LOAD_LEVEL, 0, 0, 0, 0, 40, 60, 110), act(PUSH, LEVEL_0))
        .on(193, act(LOAD_LEVEL, 1, 1, 0, 0, 60, 40, 90))
        .on(217, act(SPAWN, HUD, 0, 0, 0), act(SPAWN, PANEL, 0, 0, 0));
    // Past the last level's tone, on to the end of the game.
    for (int event = 194; event < 208; event++) {
      controller.on(event, act(NEXT_LEVEL));
    }
    for (int event : KEY_EVENTS) {
      controller.on(event, act(POST_TYPE, event - 93, PLAYER));
    }
    states[LEVEL_0]
        .on(217, act(SPAWN, HUD, 0, 0, 0), act(SPAWN, PANEL, 0, 0, 0), act(PRIORITY, 0, 0),
            act(DIALOG, 4, 400, 0, 0, 0, 338, -1, 0, 0, 0, 0, 0, -1, 0, 0, 0, DIALOG_DONE - 93, CONTROLLER, 0, 0),
            act(DIALOG_BOX, 0, 0, 0), act(PUSH, DIALOG_SHOWN));
    states[DIALOG_SHOWN]
        .on(144, act(DIALOG_NEXT))
        .on(DIALOG_DONE, act(REMOVE, DIALOG_BOX), act(REMOVE, DIALOG), act(POP, 0));
    states[PLAYER]
        .on(93, act(BOX, 768, 1280, 0), act(MOTION, 0, 0, 1), act(WALLS, 0, 0), act(GRAVITY, 12288, 8192),
            act(COLLIDE, CRATE), act(SPRITE, 0, 0), act(SEQUENCE, STAND, 1, 0), act(CAMERA, 0, 0, 0, 0, 0),
            act(FOLLOW, PLAYER, 1, 0), act(HEALTH, 100, 100), act(ARMOUR, 256), act(REGENERATION, 20),
            act(ENERGY, 100, 100), act(METER, 0, 1000, 0, 0, 0), act(COUNTER, 3))
        .on(145, act(SET_MIRROR, 0), act(MOTION, WALK, KEEP, KEEP), act(SEQUENCE, FLY, 1, KEEP))
        .on(146, act(SET_MIRROR, -1), act(MOTION, WALK, KEEP, KEEP), act(SEQUENCE, FLY, 1, KEEP))
        // A flap costs energy, which refills on landing.
        .on(148, act(ENERGY_CHECK, 20))
        .on(264, act(MOTION, KEEP, FLAP, KEEP), act(ENERGY_CHANGE, -20, 0))
        .on(108, act(ENERGY_CHANGE, 100, 960))
        .on(172, act(MOTION, 0, KEEP, KEEP), act(SEQUENCE, STAND, 1, KEEP))
        .on(173, act(MOTION, 0, KEEP, KEEP), act(SEQUENCE, STAND, 1, KEEP))
        // FIRE strikes: the strike frame carries the hit box that key 7 sweeps over the enemies.
        .on(144, act(SEQUENCE, STRIKE_LOOK, 0, KEEP), act(STRIKE_BOX, ENEMY))
        .on(95, act(REMOVE, STRIKE_BOX), act(SEQUENCE, STAND, 1, KEEP))
        .on(220, act(DAMAGE, 25, 0), act(VIBRATION, 0, 300))
        .on(COIN_TAKEN, act(COUNTER, KEEP), act(METER_FILL, 250, 480), act(SOUND, 6, 0))
        .on(285, act(SOUND, 10, 0))
        .on(130, act(FLAG, 1));
    states[CRATE]
        .on(93, act(BOX, 1024, 1024, 0), act(WALLS, 0, 0), act(SPRITE, 0, 0), act(SEQUENCE, CRATE_STILL, 1, 0))
        .on(97, act(SEQUENCE, CRATE_BUMPED, 0, KEEP))
        .on(95, act(SEQUENCE, CRATE_STILL, 1, KEEP));
    // A coin spins while it is on screen and is taken when the player touches it.
    states[COIN]
        .on(93, act(BOX, 512, 512, 0), act(SPRITE, 0, 0), act(SEQUENCE, COIN_STILL, 1, 0), act(SCREEN_ZONE, 0, 0),
            act(TOUCH, PLAYER, 512, 512, 768, 768, 0))
        .on(138, act(SEQUENCE, COIN_SPIN, 1, KEEP))
        .on(215, act(SEQUENCE, COIN_STILL, 1, KEEP))
        .on(136, act(POST_TYPE, COIN_TAKEN - 93, PLAYER), act(DESTROY));
    // An enemy walks at the player when it is near, strikes when it touches it, and dies when
    // its health runs out.
    states[ENEMY]
        .on(93, act(BOX, 896, 896, 0), act(MOTION, 0, 0, 1), act(WALLS, 0, 0), act(GRAVITY, 12288, 8192),
            act(HEALTH, 50, 50), act(STEER, PLAYER, 4096, 8192), act(TOUCH, PLAYER, 1024, 1024, 1536, 1536, 0),
            act(SPRITE, 0, 0), act(SEQUENCE, ENEMY_WALK, 1, 0))
        .on(134, act(MOTION, 1536, KEEP, 1))
        // With the player behind, the facing check tells on which side it is.
        .on(135, act(FACING, PLAYER))
        .on(255, act(SET_MIRROR, -1), act(MOTION, 1536, KEEP, 1))
        .on(256, act(SET_MIRROR, 0), act(MOTION, 1536, KEEP, 1))
        .on(211, act(MOTION, 0, KEEP, KEEP))
        .on(212, act(MOTION, 0, KEEP, KEEP))
        .on(136, act(SEQUENCE, ENEMY_STRIKE, 0, KEEP), act(STRIKE_BOX, PLAYER))
        .on(95, act(REMOVE, STRIKE_BOX), act(SEQUENCE, ENEMY_WALK, 1, KEEP), act(TIMER, 700))
        .on(230, act(TOUCH, KEEP, KEEP, KEEP, KEEP, KEEP, KEEP))
        .on(220, act(DAMAGE, 20, 0))
        .on(130, act(DESTROY));
    states[EXIT]
        .on(93, act(BOX, 1024, 2048, 0), act(SPRITE, 0, 0), act(SEQUENCE, EXIT_LOOK, 1, 0),
            act(TOUCH, PLAYER, 1024, 2048, 1024, 2048, 0))
        .on(136, act(NEXT_LEVEL));
    // Stepping into the zone opens the door, a solid kind of crate.
    states[ZONE]
        .on(93, act(BOX, 2048, 2048, 0), act(TOUCH, PLAYER, 2048, 2048, 2048, 2048, 0))
        .on(136, act(POST_TYPE, OPEN - 93, DOOR), act(PRESS, TOUCH));
    states[DOOR] = new State(CRATE)
        .on(93, act(BOX, 1024, 2048, 0), act(SPRITE, 0, 0), act(SEQUENCE, DOOR_LOOK, 1, 0))
        .on(OPEN, act(GOTO, DOOR_OPEN));
    states[DOOR_OPEN]
        .on(93, act(REMOVE, BOX), act(PRESS, SPRITE));
    states[HUD]
        .on(93, act(PRIORITY, 0, 0), act(SEQUENCE, HUD_FULL, 1, 0), act(SPRITE, 0, 0),
            act(BAR_SEQUENCES, HUD_HEALTH, HUD_ENERGY), act(BARS));
    states[PANEL]
        .on(93, act(PRIORITY, 0, 0), act(METER_SPRITE, 0, 0), act(METER_PANEL, METER_LOOK, 0, METER_LOOK));
    return states;
  }

  /**
   * /270: counts of types, states, transitions, actions and words; per type its parent (-1) and
   * first state; per state its first transition; per transition the event less 93 and its first
   * action; per action its component or command and its first word; the words.
   */
  static void stateMachine() throws IOException {
    State[] states = states();
    List<int[]> transitions = new ArrayList<>();
    List<int[]> actions = new ArrayList<>();
    List<Integer> words = new ArrayList<>();
    int[] first = new int[states.length];
    for (int i = 0; i < states.length; i++) {
      first[i] = transitions.size();
      for (Map.Entry<Integer, List<int[]>> e : states[i].on.entrySet()) {
        transitions.add(new int[] {e.getKey() - 93, actions.size()});
        for (int[] a : e.getValue()) {
          actions.add(new int[] {a[0], words.size()});
          for (int k = 1; k < a.length; k++) {
            words.add(a[k]);
          }
        }
      }
    }
    write(0x270, bytes(d -> {
      d.writeShort(states.length);
      d.writeShort(states.length);
      d.writeShort(transitions.size());
      d.writeShort(actions.size());
      d.writeShort(words.size());
      for (int i = 0; i < states.length; i++) {
        d.writeShort(states[i].parent);
        d.writeShort(i);
      }
      for (int f : first) {
        d.writeShort(f);
      }
      for (int[] t : transitions) {
        d.writeShort(t[0]);
        d.writeShort(t[1]);
      }
      for (int[] a : actions) {
        d.writeShort(a[0]);
        d.writeShort(a[1]);
      }
      for (int w : words) {
        d.writeShort(w);
      }
    }));
  }
}
