package unnamed;

import java.util.Vector;

/**
 * A found route: its station path (destination first), transfers, minutes and search cost.
 */
final class Route {
    final Vector path;
    final int transfers;
    final int minutes;
    final int cost;

    Route(Vector path, int transfers, int minutes, int cost) {
        this.path = path;
        this.transfers = transfers;
        this.minutes = minutes;
        this.cost = cost;
    }
}
