/*
 * Checks wrapText on a font built from hand-written metrics and no image, where every character
 * advances 6 px plus 1 px spacing; lines() rebuilds each line from its start and one-past-end rows
 * so a whole wrap compares as strings.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class BitmapFontTest {
  /** A font whose glyphs a-z and space are 6 px wide, with 1 px spacing: 7 px a character. */
  static BitmapFont font() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(10);
    out.writeByte(12);
    out.writeByte(1);
    out.writeShort(27);
    out.writeChar(' ');
    out.writeShort(0);
    out.writeShort(0);
    out.writeByte(6);
    for (char c = 'a'; c <= 'z'; c++) {
      out.writeChar(c);
      out.writeShort(0);
      out.writeShort(0);
      out.writeByte(6);
    }
    BitmapFont font = new BitmapFont();
    font.readMetrics(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    return font;
  }

  static String[] lines(char[][] rows) {
    String[] lines = new String[rows[1].length];
    for (int i = 0; i < lines.length; i++) {
      lines[i] = new String(rows[0], rows[1][i], rows[2][i] - rows[1][i]);
    }
    return lines;
  }

  @Test
  public void wrapsAtSpacesNewlinesAndInsideOverlongWords() throws Exception {
    // 35 px hold 5 characters.
    char[][] rows = font().wrapText("ab cd ef\ngh abcdefghij", 35);
    // At 35 px: "ab cd" fills 35 and the space after it is dropped; "gh abc" breaks at 'c' and
    // falls back to the space, leaving "gh" at 14 px; "abcdefghij" has no space and is cut after
    // five letters.
    assertEquals("[ab cd, ef, gh, abcde, fghij]", java.util.Arrays.toString(lines(rows)));
    assertEquals("row 3 holds the widths", 35, rows[3][0]);
    assertEquals(14, rows[3][1]);
    assertEquals(35, rows[3][3]);
  }

  @Test
  public void emptyTextIsOneEmptyLine() throws Exception {
    // wrapText keeps looping while no line exists, so empty text still gives one line, of width 0.
    char[][] rows = font().wrapText("", 35);
    assertEquals(1, rows[1].length);
    assertEquals(0, rows[3][0]);
  }
}
