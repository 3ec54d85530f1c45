package unnamed;

/**
 * One character of a BitmapFont: its advance and the set pixels between startCol and endCol.
 */
final class Glyph {
    /** Pixel rows of every glyph of the loaded fonts. */
    static byte height;
    byte advance;
    short startCol;
    short endCol;
    byte[] bitmap;
}
