package unnamed;

import java.util.Vector;

import ru.yandex.metro.App;

/**
 * Dijkstra-based multi-route finder between two stations in the metro graph.
 * Runs in a background thread, producing up to {@code maxRoutes} distinct
 * routes. Handles transfer penalties.
 */
public final class RouteFinder implements Runnable
{
    // ---- Graph traversal arrays (reused across passes) ----

    private Edge[][] adjacency;
    /**
     * Reallocated for every source inside findRoute. buildPath reads prev, so a path can only be
     * rebuilt from the most recent Dijkstra run.
     */
    private int[] dist;
    private int[] prev;
    private boolean[] visited;
    private int unvisitedCount;

    // ---- Start / end station IDs ----

    private int fromId;
    private int toId;
    /**
     * The pair last computed. run recomputes whenever fromId or toId differ from these, so setting
     * them to -1 forces a recompute.
     */
    private int lastFromId;
    private int lastToId;

    /**
     * The index of the route shown. Reset to 0 at the start of every computation; otherwise it
     * changes only through setSelectedRoute.
     */
    private int selectedRoute;

    // ---- Result storage ----

    private int maxRoutes = 0;
    private int defaultMaxRoutes = 3;
    private Vector[] routes;
    private int[] times;
    private int[] transfers;

    // ---- Synchronization ----

    private volatile boolean ready;
    /**
     * City index the current results belong to. A change clears lastFromId and lastToId, so the
     * same pair is recomputed on the new data.
     */
    private int cityIndex;
    private static RouteFinder instance;
    private final Object lock = new Object();
    /**
     * Set by markDirty. It suppresses the change notification after the next computation and is
     * then cleared.
     */
    private boolean dirty = false;

    // ---- Options ----

    private boolean useAlternatives = false;
    private static final Object instanceLock = new Object();

    /** Minutes threshold: routes within this delta are preferred. */
    private static final int ROUTE_PREFERENCE_THRESHOLD = 14;
    /** Multiplier: a route should be at most this many times slower. */
    private static final int ROUTE_SPEED_TOLERANCE_FACTOR = 2;

    /**
     * reset runs while maxRoutes is still 0, so the result arrays stay empty until a maximum is
     * set.
     */
    private RouteFinder()
    {
        reset();
        this.cityIndex = CityData.getCurrent();
    }

    
    /** Returns the singleton instance, starting the background thread. */
    public static synchronized RouteFinder getInstance()
    {
        // The null check and the thread start share one lock, so only one instance and one worker
        // thread are ever created.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new RouteFinder();
                new Thread(instance).start();
            }
            return instance;
        }
    }

    public final void markDirty() { this.dirty = true; }

    public final int getRouteCount()
    {
        // Reports nothing while a computation is pending, even if the arrays still hold the
        // previous pair's routes.
        if (!this.ready) return 0;
        int count = 0;
        for (int i = 0, len = routes.length; i < len; i++) {
            if (routes[i] != null) count++;
        }
        return count;
    }

    public final void setAlternatives(boolean enabled) { this.useAlternatives = enabled; }

    // ---- Initialization / Reset ----

    private void reset()
    {
        this.ready = false;
        lastFromId = -1;
        fromId = -1;
        lastToId = -1;
        toId = -1;
        allocate();
    }

    private void allocate()
    {
        routes = new Vector[maxRoutes];
        times = new int[maxRoutes];
        transfers = new int[maxRoutes];
    }

    public final Vector[] getRoutes() { return routes; }
    public final int[] getTimes() { return times; }
    public final int[] getTransfers() { return transfers; }

    /**
     * Computes a hash for a route's station sequence.
     * Used to detect duplicate routes.
     */
    private static int hashRoute(Vector route)
    {
        // Fixed seed; a null or empty route hashes to it. conflictsWith and indexOfHash treat
        // equal hashes as identical routes, so two different sequences that collide count as
        // duplicates.
        int hash = 0x4e67c6a7;
        if (route != null) {
            for (int i = 0; i < route.size(); i++) {
                int stationId = ((Integer) route.elementAt(i)).intValue();
                hash = RecordStore.hash(hash, stationId);
            }
        }
        return hash;
    }

    // ---- Public API ----

    /**
     * Returns the hash of the first (primary) route, or 0 if none.
     */
    public final int getRouteHash()
    {
        if (!this.ready || getRouteCount() <= 0) return 0;
        for (int i = 0, len = routes.length; i < len; i++) {
            Vector r = routes[i];
            if (r != null) return hashRoute(r);
        }
        return 0;
    }

    /**
     * Returns the index of the route matching the given hash, or -1.
     */
    public final int indexOfHash(int hash)
    {
        if (!this.ready || getRouteCount() <= 0) return -1;
        for (int i = 0, len = routes.length; i < len; i++) {
            // A null slot hashes to the seed value as well.
            if (hash == hashRoute(routes[i])) return i;
        }
        return -1;
    }

    // ---- Main Loop ----

    public final void run()
    {
        // Wakes every 10 seconds or when a setter calls notify, and ends only once App.exiting is
        // set.
        while (true) {
            if (App.exiting) break;
            try {
                synchronized (lock) {
                    // Check data availability
                    if (!CityData.isAvailable(CityData.getCurrent())) {
                        // No data for the current city yet, so it polls again after at most 10
                        // seconds.
                        lock.wait(10000L);
                        continue;
                    }

                    // Handle city change
                    if (CityData.getCurrent() != cityIndex) {
                        cityIndex = CityData.getCurrent();
                        lastFromId = -1;
                        lastToId = -1;
                    }

                    // Check if we need to (re)compute
                    if (fromId != -1 && toId != -1 && (fromId != lastFromId || toId != lastToId)) {
                        // Compute routes in a try-catch so failures don't
                        // prevent the state update below from executing.
                        try {
                            // Fresh arrays are allocated, so arrays handed out earlier by
                            // getRoutes keep their old contents.
                            this.selectedRoute = 0;
                            allocate();

                            // --- Find best route with transfer penalty ---
                            Route bestAny = findRoute(3000, true);

                            // --- Find best route with 0 transfer penalty ---
                            Route bestFree = findRoute(0, true);

                            // bestAny is kept only within isAcceptable's limits measured against
                            // bestFree. result is still empty here, so the duplicate check cannot
                            // reject it.
                            Vector result = new Vector();
                            if (isAcceptable(bestAny, bestFree, result)) {
                                result.addElement(bestAny);
                            }
                            // bestFree is skipped only when its station sequence equals bestAny's.
                            if (result.size() < maxRoutes) {
                                if (!conflictsWith(bestFree, result)) {
                                    result.addElement(bestFree);
                                }
                            }

                            // --- Find alternative routes ---
                            Route current = bestFree;
                            // Detours start on the graph built for bestFree with penalty 0. Each
                            // found detour leaves its removed edge out, so the next search from it
                            // must differ again, and the shrinking graph bounds the loop.
                            boolean forward = false;
                            while (result.size() < maxRoutes) {
                                Route candidate = findDetour(current, bestFree, result, forward);
                                if (candidate != null) {
                                    result.addElement(candidate);
                                    current = candidate;
                                } else if (forward) {
                                    // Forward pass found nothing either
                                    break;
                                } else {
                                    // Switch to forward pass
                                    buildGraph(0);
                                    // Rebuilding restores every removed edge. The ten extra slots
                                    // let the forward pass gather candidates that may repeat; the
                                    // bound is restored and duplicates are dropped below.
                                    maxRoutes += 10;
                                    current = bestFree;
                                    forward = true;
                                }
                            }

                            // --- Remove duplicates in forward mode ---
                            Vector finalList = result;
                            if (forward) {
                                maxRoutes -= 10;
                                finalList = new Vector();
                                for (int i = 0; i < result.size(); i++) {
                                    Route r = (Route) result.elementAt(i);
                                    if (!conflictsWith(r, finalList)) {
                                        finalList.addElement(r);
                                    }
                                }
                            }

                            // --- Simple insertion sort ---
                            for (int i = 0; i < finalList.size(); i++) {
                                // Fewer transfers come first, then fewer minutes. Equal routes
                                // keep the order they were found in.
                                int j = i;
                                while (j > 0) {
                                    int d = ((Route) finalList.elementAt(j - 1)).transfers
                                        - ((Route) finalList.elementAt(j)).transfers;
                                    boolean shouldSwap = (d == 0)
                                        ? (((Route) finalList.elementAt(j - 1)).minutes
                                            > ((Route) finalList.elementAt(j)).minutes)
                                        : (d > 0);
                                    if (!shouldSwap) break;
                                    Object temp = finalList.elementAt(j);
                                    finalList.setElementAt(finalList.elementAt(j - 1), j);
                                    finalList.setElementAt(temp, j - 1);
                                    j--;
                                }
                            }

                            // --- Copy into result arrays ---
                            for (int i = 0; i < finalList.size(); i++) {
                                Route r = (Route) finalList.elementAt(i);
                                routes[i] = r.path;
                                transfers[i] = r.transfers;
                                times[i] = r.minutes;
                            }

                            // Clear unused slots
                            for (int i = finalList.size(); i < routes.length; i++) {
                                routes[i] = null;
                            }
                        } catch (Exception ignored) {
                        }

                        // Mark current pair as computed, even after a failure,
                        // so repeated failures don't cause infinite retry.
                        lastToId = toId;
                        lastFromId = fromId;
                        ready = true;
                        // No notification is sent when markDirty was called since the last
                        // computation; the flag is cleared either way.
                        if (!dirty) BrowserUtil.notifyChanged(1);
                        dirty = false;
                    }

                    // Cooperative wait
                    lock.wait(10000L);
                }
            } catch (Exception ignored) {
            } catch (Error ignored) {
            }
        }
    }

    // ---- Dijkstra Pathfinder ----

    /**
     * Finds a shortest route between {@code fromId} and {@code toId},
     * considering transfer penalties and optionally rebuilding the graph.
     */
    private Route findRoute(int transferPenalty, boolean rebuildGraph)
    {
        Vector bestPath = null;
        int bestTransfers = Integer.MAX_VALUE;
        int bestMinutes = Integer.MAX_VALUE;
        int bestCost = Integer.MAX_VALUE;

        // Determine source stations (include linked stations if enabled)
        int[] sources = new int[] { fromId };
        if (useAlternatives) {
            int[] alts = ((CityDetail) CityData.records.elementAt(fromId)).linkedStations;
            if (alts != null) {
                int[] combined = new int[1 + alts.length];
                combined[0] = fromId;
                System.arraycopy(alts, 0, combined, 1, alts.length);
                sources = combined;
            }
        }

        if (rebuildGraph) {
            buildGraph(transferPenalty);
        }

        for (int s = 0; s < sources.length; s++) {
            int src = sources[s];

            // ---- Dijkstra from src ----
            int numNodes = adjacency.length;
            dist = new int[numNodes];
            prev = new int[numNodes];
            visited = new boolean[numNodes];
            for (int i = 0; i < numNodes; i++) {
                // 99999 marks unreachable; the minimum search below never selects a node at or
                // above it.
                dist[i] = 99999;
                prev[i] = -1;
            }
            dist[src] = 0;
            unvisitedCount = numNodes;

            while (unvisitedCount != 0) {
                // Find closest unvisited node
                int minDist = 99999;
                int nodeIdx = -1;
                for (int ni = 0; ni < dist.length; ni++) {
                    if (!visited[ni] && dist[ni] < minDist) {
                        minDist = dist[ni];
                        nodeIdx = ni;
                    }
                }
                // Only unreachable nodes remain.
                if (nodeIdx == -1) break;  // No reachable unvisited node

                // Relax edges
                int edgeCount = adjacency[nodeIdx].length;
                for (int ei = 0; ei < edgeCount; ei++) {
                    Edge e = adjacency[nodeIdx][ei];
                    int newDist = dist[nodeIdx] + e.weight;
                    if (newDist < dist[e.target]) {
                        dist[e.target] = newDist;
                        prev[e.target] = nodeIdx;
                    }
                }

                visited[nodeIdx] = true;
                unvisitedCount--;
            }

            // ---- Evaluate from source to dest ----
            Vector path = null;
            int transferCount = Integer.MAX_VALUE;
            int totalTime = Integer.MAX_VALUE;

            if (dist[toId] != 99999) {
                // The path must be rebuilt now, because the next source overwrites prev. It runs
                // from toId back to the source.
                path = buildPath(sources[s], toId);
                int[] switchResult = new int[1];
                transferCount = countSwitches(path, switchResult);
                // Removes the added penalties and rounds to the nearest 60 units. Example: dist
                // 5430 with one transfer at penalty 3000 gives (5430 - 3000 + 30) / 60 = 41.
                totalTime = (dist[toId] - transferCount * transferPenalty
                    + 30) / 60;
            }

            // Compare with best so far
            if (dist[toId] < bestCost) {
                // Strict comparison, so among sources of equal cost the earlier one wins. An
                // unreachable destination still replaces the initial MAX_VALUE, leaving a null
                // path with cost 99999.
                bestPath = path;
                bestTransfers = transferCount;
                bestMinutes = totalTime;
                bestCost = dist[toId];
            }

            // Also check the destination's linked stations
            if (useAlternatives) {
                int[] destAlts = ((CityDetail) CityData.records.elementAt(toId)).linkedStations;
                int[] destSources = new int[] { toId };
                if (destAlts != null) {
                    int[] combined = new int[1 + destAlts.length];
                    combined[0] = toId;
                    System.arraycopy(destAlts, 0, combined, 1, destAlts.length);
                    destSources = combined;
                }

                // Index 0 is toId itself, which was already evaluated above.
                for (int d = 1; d < destSources.length; d++) {
                    int dstId = destSources[d];
                    if (dist[dstId] != 99999) {
                        path = buildPath(sources[s], dstId);
                        int[] switchResult = new int[1];
                        transferCount = countSwitches(path, switchResult);
                        totalTime = (dist[dstId] - transferCount * transferPenalty
                            + 30) / 60;

                        // A linked destination station also wins a tie on cost when it needs fewer
                        // transfers.
                        if (dist[dstId] < bestCost || (dist[dstId] == bestCost && transferCount < bestTransfers)) {
                            bestPath = path;
                            bestTransfers = transferCount;
                            bestMinutes = totalTime;
                            bestCost = dist[dstId];
                        }
                    }
                }
            }
        }

        return new Route(bestPath, bestTransfers, bestMinutes, bestCost);
    }

    // ---- Route Manipulation Helpers ----

    /**
     * Finds the cheapest acceptable route left after removing one edge of
     * {@code currentBest}. The edge of the chosen route stays removed.
     */
    private Route findDetour(Route currentBest, Route comparison, Vector existingRoutes, boolean avoidLaterEdges)
    {
        // Starting at 99999 rejects candidates that cannot reach the destination, since their cost
        // stays at that sentinel.
        int minCost = 99999;
        Route bestDetour = null;
        int fromNode = -1;
        int toNode = -1;

        if (avoidLaterEdges) {
            // Paths run from destination to source, so this pass begins at the destination end and
            // never removes the last edge, the one touching the source. Existing routes are not
            // checked here; duplicates are filtered in run.
            for (int i = 0; i < currentBest.path.size() - 2; i++) {
                int a = ((Integer) currentBest.path.elementAt(i)).intValue();
                int b = ((Integer) currentBest.path.elementAt(i + 1)).intValue();

                // removeEdge nulls entries inside the existing arrays before compacting them, so
                // copies are taken to put the graph back exactly.
                Edge[] aEdges = copyEdges(adjacency[a]);
                Edge[] bEdges = copyEdges(adjacency[b]);

                removeEdge(a, b);
                // Reuses the current graph, because rebuilding would bring back edges removed by
                // earlier detours.
                Route candidate = findRoute(0, false);

                // Only accept if it's cheaper AND has no back-to-back transfers
                if (candidate.cost < minCost && isAcceptable(candidate, comparison, null)
                    && (candidate.transfers <= 0 || countIndirectTransfers(candidate) == 0)) {
                    minCost = candidate.cost;
                    bestDetour = candidate;
                    fromNode = a;
                    toNode = b;
                }

                adjacency[a] = aEdges;
                adjacency[b] = bEdges;
            }
        } else {
            // The backward pass starts at the edge touching the source and rejects routes already
            // in existingRoutes.
            for (int i = currentBest.path.size() - 2; i >= 0; i--) {
                int a = ((Integer) currentBest.path.elementAt(i)).intValue();
                int b = ((Integer) currentBest.path.elementAt(i + 1)).intValue();

                Edge[] aEdges = copyEdges(adjacency[a]);
                Edge[] bEdges = copyEdges(adjacency[b]);

                removeEdge(a, b);
                Route candidate = findRoute(0, false);

                if (candidate.cost < minCost && isAcceptable(candidate, comparison, existingRoutes)
                    && (candidate.transfers <= 0 || countIndirectTransfers(candidate) == 0)) {
                    minCost = candidate.cost;
                    bestDetour = candidate;
                    fromNode = a;
                    toNode = b;
                }

                adjacency[a] = aEdges;
                adjacency[b] = bEdges;
            }
        }

        if (bestDetour != null) {
            // The chosen edge stays removed, so later calls cannot return the same detour.
            removeEdge(fromNode, toNode);
        }
        return bestDetour;
    }

    /** Returns the number of back-to-back transfers of a route. */
    private static int countIndirectTransfers(Route route)
    {
        // Counts pairs of consecutive line changes, as reported by countSwitches.
        if (route == null || route.transfers <= 0) return 0;
        int[] extra = new int[1];
        countSwitches(route.path, extra);
        return extra[0];
    }

    /** Returns true if the given route has the same station sequence as any in the list. */
    private static boolean conflictsWith(Route route, Vector routeList)
    {
        if (routeList == null || routeList.isEmpty()) return false;
        int hash = hashRoute(route.path);
        for (int i = 0; i < routeList.size(); i++) {
            if (hash == hashRoute(((Route) routeList.elementAt(i)).path)) return true;
        }
        return false;
    }

    /** Builds the station path from {@code source} to {@code dest} using prev[] pointers. */
    private Vector buildPath(int source, int dest)
    {
        Vector path = new Vector();
        int current = dest;
        // Follows prev from dest, so callers call this only when dest is reachable.
        path.addElement(new Integer(dest));
        while (current != source) {
            current = prev[current];
            path.addElement(new Integer(current));
        }
        return path;
    }

    /**
     * Counts line transitions (transfers) along a path.
     * Also counts indirect transfers (two consecutive line changes).
     */
    private static int countSwitches(Vector path, int[] outIndirect)
    {
        int transfers = 0;
        // Starting at -2 keeps the first edge (i = 0) from looking adjacent to an earlier switch.
        // Example: stations on lines A, B, C give 2 transfers and 1 indirect.
        int lastSwitchIdx = -2;
        outIndirect[0] = 0;

        for (int i = 0; i < path.size() - 1; i++) {
            int aid = ((Integer) path.elementAt(i)).intValue();
            int bid = ((Integer) path.elementAt(i + 1)).intValue();
            CityDetail stationA = (CityDetail) CityData.records.elementAt(aid);
            CityDetail stationB = (CityDetail) CityData.records.elementAt(bid);

            if (stationA.lineId != stationB.lineId) {
                transfers++;
                if (lastSwitchIdx == i - 1) {
                    outIndirect[0]++;
                }
                lastSwitchIdx = i;
            }
        }
        return transfers;
    }

    /** Creates a shallow copy of an edge array. */
    private static Edge[] copyEdges(Edge[] edges)
    {
        Edge[] copy = new Edge[edges.length];
        for (int i = 0; i < edges.length; i++) copy[i] = edges[i];
        return copy;
    }

    /**
     * Returns true if the route is acceptable:
     * - Not too much slower than the free route
     * - Not excessive speed penalty
     * - No duplicate station sequences
     */
    private static boolean isAcceptable(Route route, Route freeRoute, Vector existingRoutes)
    {
        if (route == null) return false;
        // Delta rule: with a free route of 13 minutes, 28 is rejected (15 > 14).
        if (route.minutes - freeRoute.minutes > ROUTE_PREFERENCE_THRESHOLD) return false;
        // Integer division: with a free route of 13 minutes, 26 is rejected (26 / 13 = 2) while 25
        // passes.
        if (freeRoute.minutes != 0 && route.minutes / freeRoute.minutes >= ROUTE_SPEED_TOLERANCE_FACTOR) return false;
        if (conflictsWith(route, existingRoutes)) return false;
        return true;
    }

    /**
     * Removes the edge between two station IDs, and the reverse edge.
     * Returns true if the edge was found and removed.
     */
    private boolean removeEdge(int a, int b)
    {
        // Remove a->b
        boolean removed = false;
        // Only the first matching edge is removed. The entry is nulled in place, so the array the
        // caller holds is altered too.
        for (int i = 0; i < adjacency[a].length; i++) {
            if (adjacency[a][i].target == b) {
                adjacency[a][i] = null;
                removed = true;
                break;
            }
        }
        // A missing a->b returns false with nothing changed.
        if (!removed) return false;

        Edge[] newEdges = new Edge[adjacency[a].length - 1];
        if (newEdges.length != 0) {
            int idx = 0;
            for (int i = 0; i < adjacency[a].length; i++) {
                if (adjacency[a][i] != null) newEdges[idx++] = adjacency[a][i];
            }
        }
        adjacency[a] = newEdges;

        // Remove b->a
        removed = false;
        for (int i = 0; i < adjacency[b].length; i++) {
            if (adjacency[b][i].target == a) {
                adjacency[b][i] = null;
                removed = true;
                break;
            }
        }
        // By this point a->b is already gone, so false means only the reverse edge was missing.
        if (!removed) return false;

        Edge[] newEdges2 = new Edge[adjacency[b].length - 1];
        if (newEdges2.length != 0) {
            int idx = 0;
            for (int i = 0; i < adjacency[b].length; i++) {
                if (adjacency[b][i] != null) newEdges2[idx++] = adjacency[b][i];
            }
        }
        adjacency[b] = newEdges2;
        return true;
    }

    // ---- Graph Construction ----

    /**
     * Builds the adjacency graph from the current link data, applying
     * transfer penalties where line changes occur.
     */
    private void buildGraph(int penalty)
    {
        // Stations without links keep a null list. Both directions get the same weight, and the
        // penalty is added only on links joining different lines.
        adjacency = new Edge[CityData.records.size()][];

        for (int i = 0; i < CityData.links.size(); i++) {
            Link link = (Link) CityData.links.elementAt(i);
            boolean hasTransfer = false;
            CityDetail fromStation = (CityDetail) CityData.records.elementAt(link.from);
            CityDetail toStation = (CityDetail) CityData.records.elementAt(link.to);
            if (fromStation.lineId != toStation.lineId) hasTransfer = true;

            // Edge from 'from' to 'to'
            Edge forward = new Edge(link.to, link.time + (hasTransfer ? penalty : 0));
            if (adjacency[link.from] == null) {
                Edge[] arr = new Edge[1];
                arr[0] = forward;
                adjacency[link.from] = arr;
            } else {
                Edge[] arr = new Edge[adjacency[link.from].length + 1];
                System.arraycopy(adjacency[link.from], 0, arr, 0, arr.length - 1);
                arr[arr.length - 1] = forward;
                adjacency[link.from] = arr;
            }

            // Edge from 'to' to 'from' (reverse)
            Edge reverse = new Edge(link.from, link.time + (hasTransfer ? penalty : 0));
            if (adjacency[link.to] == null) {
                Edge[] arr = new Edge[1];
                arr[0] = reverse;
                adjacency[link.to] = arr;
            } else {
                Edge[] arr = new Edge[adjacency[link.to].length + 1];
                System.arraycopy(adjacency[link.to], 0, arr, 0, arr.length - 1);
                arr[arr.length - 1] = reverse;
                adjacency[link.to] = arr;
            }
        }
    }

    // ---- Getters / Setters ----

    public final int getFromId() { return fromId; }
    public final void setFromId(int stationId)
    {
        synchronized (lock) {
            if (fromId != stationId) {
                ready = false;
                fromId = stationId;
                // Setting -1 also clears lastFromId, so choosing the same station again later
                // triggers a recompute.
                if (stationId == -1) lastFromId = stationId;
                ready = false;
                // Wakes the worker so it does not wait out its 10-second timeout.
                lock.notify();
            }
        }
    }

    public final int getToId() { return toId; }
    public final void setToId(int stationId)
    {
        synchronized (lock) {
            if (this.toId != stationId) {
                ready = false;
                this.toId = stationId;
                if (stationId == -1) lastToId = stationId;
                ready = false;
                lock.notify();
            }
        }
    }

    public final int getSelectedRoute() { return selectedRoute; }
    public final void setSelectedRoute(int value) { this.selectedRoute = value; }

    public final void setMaxRoutes(int max)
    {
        // Waits for a running computation, which changes maxRoutes while it looks for detours.
        synchronized (lock) {
            maxRoutes = max;
            // reset also clears both station IDs and ready, so a new pair must be chosen before
            // routes appear.
            reset();
        }
    }

    public final int getDefaultMaxRoutes() { return defaultMaxRoutes; }
    public final void setDefaultMaxRoutes(int max)
    {
        // Applies only while no maximum has been set; after that it just records the default.
        if (maxRoutes == 0) setMaxRoutes(max);
        defaultMaxRoutes = max;
    }

    public final boolean isReady() { return ready; }
}
