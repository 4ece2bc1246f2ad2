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
    font(0x26d, 0x271, 12);
    music();
    index();
    texts(0x1e, English.TEXTS);
    texts(0x1f, German.TEXTS);
    spriteTables();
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
  static void font(int imageId, int metricsId, int size) throws IOException {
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
    g.setColor(Color.WHITE);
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
    entries.put(0x265, intList());
    entries.put(0x266, intList(0x02000274));
    entries.put(0x267, intList());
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
    write(0x1d, pack(entries));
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
      {"332", "Trial over"},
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
      {"332", "Testversion beendet"},
      {"333", "Die Testversion von SUPERBAT ist abgelaufen. Kaufe das volle Spiel, um weiterzuspielen,"
          + " oder beende es."},
      {"334", "Volles Spiel kaufen"},
      {"335", "Kaufen"},
      {"336", "Beenden"},
      {"337", "Test"},
      {"356", "%i"},
    };
  }

  // ---------------------------------------------------------------- sprites and scripts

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
        d.writeInt(-1);
        d.writeShort(0);
        d.writeShort(0);
        d.writeByte(0);
      }
      for (int i = 0; i < 4; i++) {
        d.writeShort(0);
      }
    }));
  }

  /** /270: node, state, transition, action and parameter counts, then the tables. */
  static void stateMachine() throws IOException {
    write(0x270, bytes(d -> {
      d.writeShort(1);
      d.writeShort(1);
      d.writeShort(0);
      d.writeShort(0);
      d.writeShort(0);
      d.writeShort(-1);
      d.writeShort(0);
      d.writeShort(0);
    }));
  }
}
