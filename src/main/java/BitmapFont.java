/*
 * Loads a bitmap font from a stream: a header gives the line height, per-glyph metrics follow,
 * then an encoded image holds every glyph packed into rows. The constructor turns the metrics into
 * atlas coordinates and can rebuild the upper 128 slots through byte tables so that byte values
 * reach the right glyphs. Drawing clips to one glyph cell and blits the whole atlas shifted so
 * that only that glyph shows. Glyphs with a negative pre-offset are plotted pixel by pixel in a
 * second pass of drawBytes.
 */
import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont extends TextRenderer {
  private Image glyphImage;
  private ExtendedImage glyphPixels;
  /**
   * Position of each glyph inside the atlas image, indexed by byte value 0..255.
   */
  private short[] glyphOffsetX;
  private short[] glyphOffsetY;
  /**
   * Signed; a negative value sends the glyph to the pixel-plotting pass in drawBytes.
   */
  private byte[] glyphPreOffset;
  private byte[] glyphWidth;
  /**
   * Full horizontal step after a glyph: pre-offset plus width plus trailing gap.
   */
  private byte[] glyphAdvance;

  public BitmapFont(String path, byte capitals, byte encoding, boolean inverted) throws Exception {
    style = 1;
    this.encoding = encoding;
    this.capitals = capitals;
    this.inverted = inverted;
    System.gc();
    glyphOffsetX = new short[256];
    glyphOffsetY = new short[256];
    glyphPreOffset = new byte[256];
    glyphWidth = new byte[256];
    glyphAdvance = new byte[256];
    Stream src = Stream.openSource(path);
    int extendedFormat = 0;
    int totalWidth = 200;
    lineHeight = src.readByte();
    // A leading -1 marks the extended format with pre/width/post bytes per glyph
    if (lineHeight == -1) {
      lineHeight = src.readByte();
      extendedFormat = 1;
      totalWidth = 192;
    }
    int glyphX = 0;
    int glyphY = 0;
    for (int glyph = 0; glyph < 256; ++glyph) {
      int pre = 0;
      int width = 0;
      int advance = 0;
      if (extendedFormat != 0) {
        pre = src.readByte();
        width = src.readByte();
        advance = src.readByte();
      } else {
        width = src.readByte();
      }
      // Glyphs are packed left to right and wrap to a new row of lineHeight; with widths 100, 80
      // and 30 in the basic format (row width 200) the third starts at x 0, y lineHeight, because
      // 180 + 30 > 200.
      if (glyphX + width > totalWidth) {
        glyphX = 0;
        glyphY += lineHeight;
      }
      glyphOffsetX[glyph] = (short)glyphX;
      glyphOffsetY[glyph] = (short)glyphY;
      glyphPreOffset[glyph] = (byte)pre;
      glyphWidth[glyph] = (byte)width;
      glyphAdvance[glyph] = (byte)(pre + width + advance);
      glyphX += width;
    }
    // The image bytes follow the metrics, prefixed by their length, and Image.createImage decodes
    // them.
    int imageSize = src.readInt();
    System.gc();
    byte[] imageData = new byte[imageSize];
    src.read(imageData, 0, imageSize);
    src.close();
    src = null;
    System.gc();
    glyphImage = Image.createImage(imageData, 0, imageSize);
    glyphPixels = new ExtendedImage(glyphImage);
    // Flips the atlas bits once at load, so drawing code sees the inverted image.
    if (inverted) {
      invertPixels();
    }
    fontCode = computeHash(path);
    byte[] encodingTable = null;
    if (encoding > 0) {
      encodingTable = TextDecoder.byteTables[encoding - 1];
    }
    byte[] capitalsTable = null;
    if (capitals > 0) {
      capitalsTable = TextDecoder.byteTables[3];
    }
    if (encodingTable != null || capitalsTable != null) {
      // Temporary arrays are needed because the sources may lie in the upper half that is about to
      // be overwritten.
      short[] remappedOffsetX = new short[128];
      short[] remappedOffsetY = new short[128];
      byte[] remappedPreOffset = new byte[128];
      byte[] remappedWidth = new byte[128];
      byte[] remappedAdvance = new byte[128];
      for (int idx = 0; idx < 128; ++idx) {
        int mapped = idx;
        if (encodingTable != null) {
          // An entry below 128 gives a negative index, which then resolves to a glyph in the lower
          // half.
          mapped = FileBrowser.toUnsigned(encodingTable[idx]) - 128;
        }
        int glyphIndex;
        // With capitals but no encoding, mapped equals idx, so slot 128 + idx takes
        // capitalsTable[idx].
        if (capitalsTable != null && mapped >= 0) {
          glyphIndex = FileBrowser.toUnsigned(capitalsTable[mapped]);
        } else {
          glyphIndex = mapped + 128;
        }
        remappedOffsetX[idx] = glyphOffsetX[glyphIndex];
        remappedOffsetY[idx] = glyphOffsetY[glyphIndex];
        remappedPreOffset[idx] = glyphPreOffset[glyphIndex];
        remappedWidth[idx] = glyphWidth[glyphIndex];
        remappedAdvance[idx] = glyphAdvance[glyphIndex];
      }
      System.arraycopy(remappedOffsetX, 0, glyphOffsetX, 128, 128);
      System.arraycopy(remappedOffsetY, 0, glyphOffsetY, 128, 128);
      System.arraycopy(remappedPreOffset, 0, glyphPreOffset, 128, 128);
      System.arraycopy(remappedWidth, 0, glyphWidth, 128, 128);
      System.arraycopy(remappedAdvance, 0, glyphAdvance, 128, 128);
      // With capitals on, lowercase letters reuse the uppercase glyphs
      if (capitalsTable != null) {
        System.arraycopy(glyphOffsetX, 65, glyphOffsetX, 97, 26);
        System.arraycopy(glyphOffsetY, 65, glyphOffsetY, 97, 26);
        System.arraycopy(glyphPreOffset, 65, glyphPreOffset, 97, 26);
        System.arraycopy(glyphWidth, 65, glyphWidth, 97, 26);
        System.arraycopy(glyphAdvance, 65, glyphAdvance, 97, 26);
      }
    }
  }

  private void invertPixels() {
    int width = glyphImage.getWidth();
    int height = glyphImage.getHeight();
    // The buffer holds eight pixels per byte, so XOR with -1 flips every pixel in the image.
    byte[] pixelData = new byte[(width / 8) * height];
    glyphPixels.getPixelBytes(pixelData, 0, 0, width, height);
    for (int index = 0; index < (width / 8) * height; ++index) {
      pixelData[index] ^= -1;
    }
    glyphPixels.setPixels(pixelData, 0, 0, width, height);
    pixelData = null;
  }

  @Override
  public void drawText(Graphics graphics, int x, int y, String text) {
    for (int idx = 0; idx < text.length(); ++idx) {
      char ch = text.charAt(idx);
      // Characters above 255 fall back to glyph 0.
      if (ch > 255) {
        ch = 0;
      }
      if (glyphWidth[ch] == 0) {
        continue;
      }
      // Glyphs lying wholly left of 0 are not drawn but still advance x.
      if (x + glyphWidth[ch] >= 0) {
        graphics.setClip(x, y, glyphWidth[ch], lineHeight);
        graphics.drawImage(glyphImage, x - glyphOffsetX[ch], y - glyphOffsetY[ch], Graphics.TOP | Graphics.LEFT);
      }
      x += glyphAdvance[ch];
    }
  }

  @Override
  public void drawBytes(Graphics graphics, int x, int y, byte[] bytes, int offset, int length, boolean reversed) {
    int start;
    int end;
    int step;
    if (reversed) {
      // end is an exclusive sentinel: with offset 2 and length 3 the reversed order is 2, 3, 4
      // walked as 4, 3, 2, stopping at 1.
      start = offset + length - 1;
      end = offset - 1;
      step = -1;
    } else {
      start = offset;
      end = offset + length;
      step = 1;
    }
    int baseX = x;
    boolean hasOverlapping = false;
    for (int idx = start; idx != end; idx += step) {
      int glyph = bytes[idx];
      // Bytes are signed, so -1 becomes glyph 255.
      if (glyph < 0) {
        glyph = 256 + glyph;
      }
      if (glyphWidth[glyph] == 0) {
        continue;
      }
      // Overlapping glyphs are skipped in this pass but still advance, so the later glyphs keep
      // their positions.
      if (glyphPreOffset[glyph] < 0) {
        hasOverlapping = true;
      } else {
        if (x + glyphWidth[glyph] >= 0) {
          graphics.setClip(x, y, glyphWidth[glyph], lineHeight);
          graphics.drawImage(glyphImage, x - glyphOffsetX[glyph], y - glyphOffsetY[glyph], Graphics.TOP | Graphics.LEFT);
        }
      }
      x += glyphAdvance[glyph];
    }
    if (!hasOverlapping) {
      return;
    }
    // Glyphs with a negative pre-offset overlap their neighbour and are plotted pixel by pixel
    x = baseX;
    if (!inverted) {
      graphics.setGrayScale(0);
    } else {
      graphics.setGrayScale(255);
    }
    // A clip 128 pixels wide along the text row lets the overlapping glyphs spill into their
    // neighbours.
    graphics.setClip(0, y, 128, lineHeight);
    for (int idx = start; idx != end; idx += step) {
      int glyph = bytes[idx];
      if (glyph < 0) {
        glyph = 256 + glyph;
      }
      if (glyphWidth[glyph] == 0) {
        continue;
      }
      if (glyphPreOffset[glyph] < 0) {
        int px = x + glyphPreOffset[glyph];
        for (int dx = 0; dx < glyphWidth[glyph]; ++dx) {
          int py = y;
          for (int dy = 0; dy < lineHeight; ++dy) {
            // A pixel is plotted when it is set in the atlas, with the test flipped when inverted.
            if ((glyphPixels.getPixel(glyphOffsetX[glyph] + dx, glyphOffsetY[glyph] + dy) != 0) ^ inverted) {
              graphics.drawLine(px, py, px, py);
            }
            ++py;
          }
          ++px;
        }
      }
      x += glyphAdvance[glyph];
    }
  }

  @Override
  public int measureBytes(byte[] bytes, int length) {
    int total = 0;
    for (int idx = 0; idx < length; ++idx) {
      int glyph = bytes[idx];
      if (glyph < 0) {
        glyph = 256 + glyph;
      }
      total += glyphAdvance[glyph];
    }
    return total;
  }

  @Override
  public int measureText(String text) {
    int total = 0;
    for (int idx = 0; idx < text.length(); ++idx) {
      char ch = text.charAt(idx);
      if (ch > 255) {
        ch = 0;
      }
      total += glyphAdvance[ch];
    }
    return total;
  }

  @Override
  public int measureChar(byte ch) {
    int glyph = ch;
    if (glyph < 0) {
      glyph = 256 + glyph;
    }
    return glyphAdvance[glyph];
  }

  /**
   * Produces a numeric font code from the upper-cased path. Because + binds tighter than ^, each
   * step computes (hash + idx) ^ ch; for "AB", (0 + 0) ^ 65 = 65, then (65 + 1) ^ 66 = 0. The loop
   * then lifts any value below 1000 by steps of 1000, so this example returns 1000.
   */
  static int computeHash(String value) {
    value = value.toUpperCase();
    int hash = 0;
    for (int idx = 0; idx < value.length(); ++idx) {
      hash = hash + idx ^ value.charAt(idx);
    }
    while (hash < 1000) {
      hash += 1000;
    }
    return hash;
  }
}
