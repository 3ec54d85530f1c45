package unnamed;

/**
 * A directed graph edge of RouteFinder.
 */
final class Edge {
    final int target;
    final int weight;

    Edge(int target, int weight) {
        this.target = target;
        this.weight = weight;
    }
}
