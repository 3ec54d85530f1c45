/*
 * Runs App.instance.platformRequest for one URL on its own thread, silently discarding any
 * exception it throws.
 */
package unnamed;

import ru.yandex.metro.App;

final class PlatformUrlThread extends Thread {
  private final String url;

  PlatformUrlThread(String url) {
    this.url = url;
  }

  public final void run() {
    try {
      App.instance.platformRequest(url);
    } catch (Exception e) {
    }
  }
}
