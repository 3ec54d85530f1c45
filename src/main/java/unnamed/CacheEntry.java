/*
 * Plain holder joining an image with an Integer key and a slot number.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CacheEntry {
  Image image;
  Integer key;
  int slot;

  public CacheEntry(Image img, Integer k, int slot) {
    image = img;
    key = k;
    this.slot = slot;
  }
}
