package unnamed;

/**
 * One character of a BitmapFont: its advance and the set pixels between firstPixel and lastPixel.
 */
final class Glyph {
    /** Pixel rows of every glyph of the loaded fonts. */
    static byte height;
    byte advance;
    short firstPixel;
    short lastPixel;
    byte[] bitmap;
}
