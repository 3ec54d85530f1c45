/*
 * Draws text in two bitmap fonts, plain at index 0 and bold at index 1. Each font is read from a
 * resource file into glyph tables covering three character ranges plus a list of extra characters.
 * prepareStrings loads the fonts and pre-renders glyphs. drawString walks a string, reuses a
 * cached glyph image for the same character, color and font when one exists, and otherwise calls
 * renderGlyph, which turns the glyph's bit mask into an image kept in a fixed-size slot cache.
 * Per-character entry tables, reached through charIndex, link each color and font pair to its
 * cache slot and usage count. Loading must come first, since measuring and drawing read the tables
 * without checking.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  /**
   * Indexed [font][char - range start] for the three ranges, and [font][position in extraChars]
   * for the extra list.
   */
  private static Glyph[][] mainGlyphs, secondGlyphs, thirdGlyphs, extraGlyphs;
  private static int mainStart, mainEnd, secondStart, secondEnd;
  private static int thirdStart, thirdEnd, extraChars[], spaceWidths[];
  private static long memoryBudget;
  private static short cacheCapacity = 64;
  private static Image cachedImages[] = null;
  private static char cachedChars[] = null;
  /**
   * For each cache slot, the position of its owning entry within its character's entry arrays, so
   * eviction can unlink it.
   */
  private static byte cacheEntryIndex[] = null;
  private static short cacheNext = 0;
  /**
   * Total glyph uses and renders; divided by the slot count, it gives the eviction threshold.
   */
  private static int useCounter = 0;
  /**
   * Per-character tables indexed by charIndex: entry j of a character joins a color, font index,
   * usage count and cache slot across the four parallel arrays, and entryCounts gives how many
   * entries exist.
   */
  private static byte entryCounts[];
  private static int usageCounts[][], entryColors[][];
  private static byte entryStyles[][];
  private static short entrySlots[][];
  private static Hashtable widthCache = new Hashtable(50);
  /**
   * Shared scratch for renderGlyph, so a glyph's advance times height must not exceed 4096 pixels.
   */
  private static final int[] pixelBuffer = new int[4096];
  /**
   * Mask for bit k of a bitmap byte, with -128 as the top bit in signed form.
   */
  private static final byte[] bitMasks = new byte[] {1, 2, 4, 8, 16, 32, 64, -128};
  

  /**
   * Loads both fonts once; later calls return at once, unless a file failed to read, so both are
   * read again. The ranges and extra-char list are shared statics overwritten by each file, so
   * both files must use the same ones.
   */
  private static boolean ensureLoaded() {
    if (mainGlyphs != null) {
      return true;
    }
    memoryBudget = 2097152L;
    BitmapFont font = new BitmapFont();
    mainGlyphs = new Glyph[2][];
    secondGlyphs = new Glyph[2][];
    thirdGlyphs = new Glyph[2][];
    extraGlyphs = new Glyph[2][];
    spaceWidths = new int[2];
    String[] paths = new String[] {"/font_plain.fnt", "/font_bold.fnt"};
    String[] megaPaths = new String[] {"/font_plain_mega.fnt", "/font_bold_mega.fnt"};
    for (int i = 0; i < 2; i++) {
      InputStream is = null;
      try {
        try {
          is = font.getClass().getResourceAsStream(paths[i]);
        } catch (Exception e) {
          new StringBuffer().append("font ").append(e);
          is = font.getClass().getResourceAsStream(paths[i]);
        }
        DataInputStream dis = new DataInputStream(is);
        // Stored with a bias: a raw byte of -116 gives -116 - 1 + 128 = 11 pixels.
        Glyph.height = (byte)((dis.readByte() - 1) + 128);
        mainStart = dis.readShort();
        mainEnd = dis.readShort();
        int mainCount = mainEnd - mainStart + 1;
        mainGlyphs[i] = new Glyph[mainCount];
        for (int j = 0; j < mainCount; j++) {
          mainGlyphs[i][j] = new Glyph();
          readGlyph(mainGlyphs[i][j], dis);
        }
        secondStart = dis.readShort();
        secondEnd = dis.readShort();
        int secondCount = secondEnd - secondStart + 1;
        secondGlyphs[i] = new Glyph[secondCount];
        for (int j = 0; j < secondCount; j++) {
          secondGlyphs[i][j] = new Glyph();
          readGlyph(secondGlyphs[i][j], dis);
        }
        thirdStart = dis.readShort();
        thirdEnd = dis.readShort();
        int thirdCount = thirdEnd - thirdStart + 1;
        thirdGlyphs[i] = new Glyph[thirdCount];
        for (int j = 0; j < thirdCount; j++) {
          thirdGlyphs[i][j] = new Glyph();
          readGlyph(thirdGlyphs[i][j], dis);
        }
        short extraCount = dis.readShort();
        extraGlyphs[i] = new Glyph[extraCount];
        extraChars = new int[extraCount];
        for (int j = 0; j < extraCount; j++) {
          extraChars[j] = dis.readShort();
          extraGlyphs[i][j] = new Glyph();
          readGlyph(extraGlyphs[i][j], dis);
        }
        // The lookup uses the ranges just read from this file.
        Glyph g = getGlyph('a', (byte)i);
        // A space is three quarters of the 'a' advance, so 8 gives 24 >> 2 = 6; with no 'a' glyph
        // it is 0.
        spaceWidths[i] = 3 * (g != null ? g.advance : 0) >> 2;
      } catch (IOException e) {
        mainGlyphs = null;
        return false;
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
          }
        }
      }
    }
    // One entry row per mapped character across the three ranges and the extra list, plus one.
    int totalCount = mainEnd - mainStart + 1 + secondEnd - secondStart + 1 + thirdEnd - thirdStart + 1 + extraChars.length + 1;
    // With the 2 MiB budget set above this takes 256 slots; below 1.5 MiB it would be 64 per
    // started 512 KiB, so 1 MiB gives 64 * 3 = 192.
    if (memoryBudget < 1572864L) {
      cacheCapacity = (short)(64L * (memoryBudget / 524288L + 1L));
    } else {
      cacheCapacity = 256;
    }
    cachedImages = new Image[cacheCapacity];
    cachedChars = new char[cacheCapacity];
    cacheEntryIndex = new byte[cacheCapacity];
    entryCounts = new byte[totalCount];
    usageCounts = new int[totalCount][];
    entryColors = new int[totalCount][];
    entryStyles = new byte[totalCount][];
    entrySlots = new short[totalCount][];
    return true;
  }

  /**
   * strings[i] is rendered in colors[i] with styles[i] as its font index, so every mapped
   * character enters the glyph cache ahead of drawing; returns whether the fonts loaded.
   */
  public static boolean prepareStrings(String[] strings, int[] colors, byte[] styles) {
    boolean success = ensureLoaded();
    int length = strings.length;
    for (int i = 0; i < length; i++) {
      for (int j = 0; j < strings[i].length(); j++) {
        char c;
        Glyph g;
        if ((g = getGlyph(c = strings[i].charAt(j), styles[i])) != null) {
          renderGlyph(g, c, colors[i], styles[i]);
        }
      }
    }
    return success;
  }

  /**
   * firstPixel and lastPixel are pixel offsets into the row-major advance-by-height image, so they
   * take two bytes once that area exceeds 255.
   */
  private static void readGlyph(Glyph g, DataInputStream dis) throws IOException {
    // Advance is biased by 128 as well, so a raw -120 gives an 8-pixel advance.
    g.advance = (byte)(dis.readByte() + 128);
    if (Glyph.height * g.advance > 255) {
      g.firstPixel = (short)(((dis.readByte() & 0xff) << 8) | (dis.readByte() & 0xff));
      g.lastPixel = (short)(((dis.readByte() & 0xff) << 8) | (dis.readByte() & 0xff));
    } else {
      // Single-byte offsets use the same 128 bias.
      g.firstPixel = (short)(dis.readByte() + 128);
      g.lastPixel = (short)(dis.readByte() + 128);
    }
    // One bit per pixel from firstPixel to lastPixel, rounded up to whole bytes, so 13 pixels need
    // 2 bytes.
    int n = g.lastPixel - g.firstPixel + 1;
    int size = n >> 3;
    if (n % 8 != 0) {
      size++;
    }
    g.bitmap = new byte[size];
    int len = g.bitmap.length;
    for (int i = 0; i < len; i++) {
      // Bitmap bytes are stored negated in the file.
      g.bitmap[i] = (byte)(-dis.readByte());
    }
  }

  /**
   * Gives a flat, font-independent index over all mapped characters in the order main, second,
   * third, extras. With main 32..126 (95 chars) and second 160..255 (96 chars), the first
   * third-range char gets 95 + 96 = 191. Unmapped characters give -1.
   */
  private static int charIndex(char ch) {
    int mainCount = mainEnd - mainStart + 1;
    int secondEndIdx = mainCount + secondEnd - secondStart + 1;
    if (ch >= mainStart && ch <= mainEnd) {
      return ch - mainStart;
    } else if (ch >= secondStart && ch <= secondEnd) {
      return ch - secondStart + mainCount;
    } else if (ch >= thirdStart && ch <= thirdEnd) {
      return ch - thirdStart + secondEndIdx;
    } else {
      int idx = extraIndex(ch);
      if (idx != -1) {
        return idx + secondEndIdx + thirdEnd - thirdStart + 1;
      }
      return -1;
    }
  }

  /**
   * Linear scan in which the first match wins.
   */
  private static int extraIndex(char ch) {
    int len = extraChars.length;
    for (int i = 0; i < len; i++) {
      if (ch == extraChars[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Checks ranges in the same order as charIndex and returns null for unmapped characters, which
   * callers skip without advancing.
   */
  private static Glyph getGlyph(char ch, byte fontIdx) {
    if (ch >= mainStart && ch <= mainEnd) {
      return mainGlyphs[fontIdx][ch - mainStart];
    } else if (ch >= secondStart && ch <= secondEnd) {
      return secondGlyphs[fontIdx][ch - secondStart];
    } else if (ch >= thirdStart && ch <= thirdEnd) {
      return thirdGlyphs[fontIdx][ch - thirdStart];
    } else {
      int idx = extraIndex(ch);
      if (idx != -1) {
        return extraGlyphs[fontIdx][idx];
      }
      return null;
    }
  }

  /**
   * Spaces use the derived space width rather than a glyph, unmapped characters add nothing, and
   * '\n' gets no line-break handling here.
   */
  public static int measureWidth(String text, byte fontIdx) {
    int width = 0;
    for (int i = 0; i != text.length(); i++) {
      char ch;
      if ((ch = text.charAt(i)) == ' ') {
        width += spaceWidths[fontIdx];
      } else {
        Glyph g;
        if ((g = getGlyph(ch, fontIdx)) != null) {
          width += g.advance;
        }
      }
    }
    return width;
  }

  public static int measureWidth(String text) {
    return measureWidth(text, (byte)0);
  }

  /**
   * The key is the font index followed by the string. The whole table is dropped once it holds
   * more than 50 entries.
   */
  public static int cachedWidth(String text, byte fontIdx) {
    // Font 1 and "Go" give the key "1Go".
    String key = fontIdx + text;
    Object entry;
    int width;
    if ((entry = widthCache.get(key)) == null) {
      if (widthCache.size() > 50) {
        widthCache.clear();
      }
      width = measureWidth(text, fontIdx);
      widthCache.put(key, new Integer(width));
    } else {
      width = ((Integer)entry).intValue();
    }
    return width;
  }

  public static int lineHeight() {
    return Glyph.height;
  }

  public static void drawString(Graphics g, String text, int x, int y, int color) {
    drawString(g, text, x, y, color, (byte)0);
  }

  /**
   * Each glyph is drawn with its top-left corner at the cursor.
   */
  public static void drawString(Graphics g, String text, int x, int y, int color, byte fontIdx) {
    if (text == null || text.equals("")) {
      return;
    }
    int cursorX = x;
    for (int i = 0, len = text.length(); i != len; i++) {
      char ch;
      if ((ch = text.charAt(i)) == ' ') {
        cursorX += spaceWidths[fontIdx];
      } else if ('\n' == ch) {
        // A newline returns to the starting x and moves down one line height.
        cursorX = x;
        y += Glyph.height;
      } else {
        Glyph glyph;
        if ((glyph = getGlyph(ch, fontIdx)) != null) {
          Image cached = null;
          int idx = charIndex(ch);
          if (idx != -1) {
            short slot = -1;
            int[] colors = entryColors[idx];
            byte[] styles = entryStyles[idx];
            // Scans the newest entries first for an exact color and font match; a hit counts as a
            // use for eviction scoring.
            for (int j = entryCounts[idx] - 1; j >= 0; j--) {
              if (colors[j] == color && styles[j] == fontIdx) {
                usageCounts[idx][j]++;
                useCounter++;
                slot = entrySlots[idx][j];
                break;
              }
            }
            // An evicted entry keeps slot -1, so it falls through to a fresh render.
            if (slot != -1) {
              cached = cachedImages[slot];
            }
          }
          if (cached != null) {
            g.drawImage(cached, cursorX, y, Graphics.TOP | Graphics.LEFT);
          } else {
            // renderGlyph also stores the new image in the cache for later calls.
            g.drawImage(renderGlyph(glyph, ch, color, fontIdx), cursorX, y, Graphics.TOP | Graphics.LEFT);
          }
          cursorX += glyph.advance;
        }
      }
    }
  }

  /**
   * Synchronized because every call writes the shared pixelBuffer and the cache tables.
   */
  private static synchronized Image renderGlyph(Glyph g, char ch, int color, byte fontIdx) {
    int pixelCount = g.advance * Glyph.height;
    // Forces full opacity, so 0xFF0000 becomes 0xFFFF0000.
    int argb = color | (255 << 24);
    for (int i = 0; i < pixelCount; i++) {
      pixelBuffer[i] = 0;
      // Pixels outside firstPixel..lastPixel stay transparent; inside, bit i - firstPixel is read
      // low bit first, so bit 10 is byte 1, mask 4.
      if (i >= g.firstPixel && i <= g.lastPixel) {
        int bitIdx = i - g.firstPixel;
        if ((g.bitmap[bitIdx >> 3] & bitMasks[bitIdx % 8]) != 0) {
          pixelBuffer[i] = argb;
        }
      }
    }
    Image img = Image.createRGBImage(pixelBuffer, g.advance, Glyph.height, true);
    short slot = cacheNext;
    // Slots fill in order until capacity is reached.
    if (cacheNext < cacheCapacity) {
      cacheNext = (short)(cacheNext + 1);
    } else {
      // cache full: evict the first slot whose character has a rarely used entry
      slot = -1;
      // The threshold is the average number of uses per slot, so 1000 uses over 256 slots gives 3.
      int minScore = useCounter / cacheCapacity;
      for (short s = 0; s < cacheCapacity; s = (short)(s + 1)) {
        int idx = charIndex(cachedChars[s]);
        int count = usageCounts[idx].length;
        for (int j = 0; j < count; j++) {
          if (minScore >= usageCounts[idx][j]) {
            slot = s;
            // Unlinks the entry that owned this slot so drawString no longer finds it.
            entrySlots[idx][cacheEntryIndex[s]] = -1;
            // Ends the outer loop too.
            s = cacheCapacity;
            break;
          }
        }
      }
    }
    cachedImages[slot] = img;
    cachedChars[slot] = ch;
    boolean found = false;
    int idx = charIndex(ch);
    useCounter++;
    // A matching color and font entry is pointed at the new slot and gains a use.
    for (byte j = 0; j < entryCounts[idx]; j = (byte)(j + 1)) {
      if (entryColors[idx][j] == color && entryStyles[idx][j] == fontIdx) {
        usageCounts[idx][j]++;
        entrySlots[idx][j] = slot;
        cacheEntryIndex[slot] = j;
        found = true;
      }
    }
    if (!found) {
      // Otherwise the four parallel arrays each grow by one, and the new entry starts at one use.
      int[] newUsage = new int[entryCounts[idx] + 1];
      if (usageCounts[idx] != null) {
        System.arraycopy(usageCounts[idx], 0, newUsage, 0, entryCounts[idx]);
      }
      newUsage[entryCounts[idx]] = 1;
      usageCounts[idx] = newUsage;
      int[] newColors = new int[entryCounts[idx] + 1];
      if (entryColors[idx] != null) {
        System.arraycopy(entryColors[idx], 0, newColors, 0, entryCounts[idx]);
      }
      newColors[entryCounts[idx]] = color;
      entryColors[idx] = newColors;
      byte[] newStyles = new byte[entryCounts[idx] + 1];
      if (entryStyles[idx] != null) {
        System.arraycopy(entryStyles[idx], 0, newStyles, 0, entryCounts[idx]);
      }
      newStyles[entryCounts[idx]] = fontIdx;
      entryStyles[idx] = newStyles;
      short[] newSlots = new short[entryCounts[idx] + 1];
      if (entrySlots[idx] != null) {
        System.arraycopy(entrySlots[idx], 0, newSlots, 0, entryCounts[idx]);
      }
      newSlots[entryCounts[idx]] = slot;
      entrySlots[idx] = newSlots;
      // Records the new entry's position for this slot, then raises the entry count.
      cacheEntryIndex[slot] = entryCounts[idx]++;
    }
    return img;
  }
}
