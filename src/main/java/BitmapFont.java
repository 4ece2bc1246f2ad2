import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a glyph image. The metrics record is big-endian: u8 height, u8 lineHeight,
 * s8 spacing, u16 count, then per glyph u16 char, u16 x, u16 y, u8 width, sorted by char. A glyph
 * is the height-tall cell at (x, y) of the image; each character advances by its width plus the
 * spacing. Characters without a glyph take no room and draw nothing.
 */
public final class BitmapFont {
  public int height;
  public int lineHeight;
  private int spacing;
  private Image image;
  private char[] glyphChars;
  private short[] glyphX;
  private short[] glyphY;
  private byte[] glyphWidths;

  public final void load(int imageId, int metricsId) {
    byte[] data = GameEngine.loadData(imageId);
    this.image = Image.createImage(data, 0, data.length);
    try {
      this.readMetrics(new DataInputStream(new ByteArrayInputStream(GameEngine.loadData(metricsId))));
    } catch (IOException e) {
    }
  }

  final void readMetrics(DataInputStream in) throws IOException {
    this.height = in.readUnsignedByte();
    this.lineHeight = in.readUnsignedByte();
    this.spacing = in.readByte();
    int count = in.readUnsignedShort();
    this.glyphChars = new char[count];
    this.glyphX = new short[count];
    this.glyphY = new short[count];
    this.glyphWidths = new byte[count];
    for (int i = 0; i < count; i++) {
      this.glyphChars[i] = in.readChar();
      this.glyphX[i] = in.readShort();
      this.glyphY[i] = in.readShort();
      this.glyphWidths[i] = in.readByte();
    }
  }

  private int glyphIndex(char c) {
    int low = 0;
    int high = this.glyphChars.length - 1;
    while (low <= high) {
      int mid = low + high >> 1;
      if (this.glyphChars[mid] == c) {
        return mid;
      }
      if (this.glyphChars[mid] < c) {
        low = mid + 1;
      } else {
        high = mid - 1;
      }
    }
    return -1;
  }

  private int advance(char c) {
    int index = this.glyphIndex(c);
    return index == -1 ? 0 : (this.glyphWidths[index] & 0xff) + this.spacing;
  }

  public final int charsWidth(char[] chars, int offset, int length) {
    int width = 0;
    for (int i = offset; i < offset + length; i++) {
      width += this.advance(chars[i]);
    }
    return width;
  }

  public final int stringWidth(String text) {
    return this.charsWidth(text.toCharArray(), 0, text.length());
  }

  public final void drawString(Graphics g, String text, int x, int y, int anchor) {
    char[] chars = text.toCharArray();
    this.drawRun(g, chars, 0, chars.length, x, y, anchor);
  }

  public final void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
    this.drawRun(g, chars, 0, chars.length, x, y, anchor);
  }

  /**
   * Clips to (clipX, clipY, clipW, clipH), which stays set, and draws chars[start..end).
   */
  public final void drawTextClipped(Graphics g, char[] chars, int start, int end, int x, int y, int clipX,
      int clipY, int clipW, int clipH, int anchor) {
    g.setClip(clipX, clipY, clipW, clipH);
    this.drawRun(g, chars, start, end, x, y, anchor);
  }

  // MIDP anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32; 0 is TOP | LEFT.
  private void drawRun(Graphics g, char[] chars, int start, int end, int x, int y, int anchor) {
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= this.charsWidth(chars, start, end - start) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= this.charsWidth(chars, start, end - start);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= this.height / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= this.height;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    for (int i = start; i < end; i++) {
      int index = this.glyphIndex(chars[i]);
      if (index != -1) {
        int width = this.glyphWidths[index] & 0xff;
        g.clipRect(x, y, width, this.height);
        g.drawImage(this.image, x - this.glyphX[index], y - this.glyphY[index], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
        x += width + this.spacing;
      }
    }
  }

  /**
   * Row 0 holds the text, and per line row 1 its first index, row 2 the index one past its end
   * and row 3 its width. A line breaks at '\n', which belongs to neither line, or else at the
   * last space that keeps it within maxWidth; a word wider than maxWidth breaks at the last
   * character that fits.
   */
  public final char[][] wrapText(String text, int maxWidth) {
    char[] chars = text.toCharArray();
    int length = chars.length;
    char[] starts = new char[length + 1];
    char[] ends = new char[length + 1];
    char[] widths = new char[length + 1];
    int lines = 0;
    int start = 0;
    while (start < length || lines == 0) {
      int end = start;
      int lastSpace = -1;
      int width = 0;
      while (end < length && chars[end] != '\n') {
        int step = this.advance(chars[end]);
        if (width + step > maxWidth && end > start) {
          break;
        }
        if (chars[end] == ' ') {
          lastSpace = end;
        }
        width += step;
        end++;
      }
      int next;
      if (end >= length || chars[end] == '\n' || chars[end] == ' ') {
        next = end + 1;
      } else if (lastSpace > start) {
        end = lastSpace;
        next = lastSpace + 1;
      } else {
        next = end;
      }
      starts[lines] = (char) start;
      ends[lines] = (char) end;
      widths[lines] = (char) this.charsWidth(chars, start, end - start);
      lines++;
      start = next;
    }
    char[][] rows = new char[4][];
    rows[0] = chars;
    rows[1] = new char[lines];
    rows[2] = new char[lines];
    rows[3] = new char[lines];
    System.arraycopy(starts, 0, rows[1], 0, lines);
    System.arraycopy(ends, 0, rows[2], 0, lines);
    System.arraycopy(widths, 0, rows[3], 0, lines);
    return rows;
  }
}
