/*
 * Tests the route search on hand-built graphs. graph replaces the city's stations and links in
 * CityData with test ones and configures the shared RouteFinder. find sets both ends and polls
 * until the search reports ready, and path prints a route for comparison. The cases cover ordering
 * by transfers, dropping routes that are too slow next to the fastest, starting from a station
 * linked to the origin, and filling up to the route limit with detours.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** RouteFinder's rules on small graphs written here in place of the city's stations and links. */
public class RouteFinderTest {
    @BeforeClass
    public static void selectARoutingCity() {
        // The first city is selected before graph overwrites its records and links.
        CityData.select(0);
    }

    /** Stations 0..lines.length-1 on the given lines; links {seconds, from, to}; groups of linked stations. */
    private static RouteFinder graph(int[] lines, int[][] links, int[][] groups, int max) {
        // Station i gets id i and the line lines[i].
        Vector records = new Vector();
        for (int i = 0; i < lines.length; i++) {
            CityDetail s = new CityDetail();
            s.id = (short) i;
            s.lineId = (byte) lines[i];
            records.addElement(s);
        }
        // Each member of a group gets the other members as linkedStations: group {1, 4} gives
        // station 1 {4} and station 4 {1}.
        for (int g = 0; g < groups.length; g++) {
            for (int i = 0; i < groups[g].length; i++) {
                int[] others = new int[groups[g].length - 1];
                for (int j = 0, k = 0; j < groups[g].length; j++) {
                    if (j != i) {
                        others[k++] = groups[g][j];
                    }
                }
                ((CityDetail) records.elementAt(groups[g][i])).linkedStations = others;
            }
        }
        Vector v = new Vector();
        for (int i = 0; i < links.length; i++) {
            Link l = new Link();
            l.time = links[i][0];
            l.from = links[i][1];
            l.to = links[i][2];
            v.addElement(l);
        }
        RouteFinder rf = RouteFinder.getInstance();
        rf.setFromId(-1);
        rf.setToId(-1);
        CityData.records = records;
        CityData.links = v;
        rf.setMaxRoutes(max);
        rf.setAlternatives(true);
        return rf;
    }

    private static RouteFinder find(RouteFinder rf, int from, int to) throws Exception {
        rf.setFromId(from);
        rf.setToId(to);
        // Polls every 20 ms for at most five seconds and returns even if the search is not ready,
        // leaving a late result for the assertions to catch.
        long end = System.currentTimeMillis() + 5000;
        while (!rf.isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return rf;
    }

    private static String path(Vector route) {
        StringBuffer b = new StringBuffer();
        // Elements are read from last to first, so a route printed "0-1-2-3" holds station 3 at
        // index 0.
        for (int i = route.size() - 1; i >= 0; i--) {
            b.append(route.elementAt(i)).append(i > 0 ? "-" : "");
        }
        return b.toString();
    }

    /** Line 1: 0-1-2-3. Line 2: 4-5-6, with 4 beside 1 and 6 beside 3. */
    private static RouteFinder twoLines(int slow, int max) {
        // slow is the seconds on each of links 1-2 and 2-3; the transfer path 0-1-4-5-6-3 costs
        // 120+60+30+30+60 = 300 seconds whatever slow is.
        return graph(new int[] {1, 1, 1, 1, 2, 2, 2},
                new int[][] {{120, 0, 1}, {slow, 1, 2}, {slow, 2, 3}, {60, 1, 4}, {30, 4, 5}, {30, 5, 6}, {60, 6, 3}},
                new int[][] {{1, 4}}, max);
    }

    @Test
    public void fewerTransfersComeFirstAndTheFastestRouteIsKept() throws Exception {
        // With slow 120 the direct line takes 120+120+120 = 360 s, 6 minutes, against 300 s, 5
        // minutes, for the two-transfer path; the slower route without transfers still comes
        // first.
        RouteFinder rf = find(twoLines(120, 2), 0, 3);
        assertEquals(2, rf.getRouteCount());
        assertEquals("0-1-2-3", path(rf.getRoutes()[0]));
        assertEquals(6, rf.getTimes()[0]);
        assertEquals(0, rf.getTransfers()[0]);
        assertEquals("0-1-4-5-6-3", path(rf.getRoutes()[1]));
        assertEquals(5, rf.getTimes()[1]);
        assertEquals(2, rf.getTransfers()[1]);
    }

    @Test
    public void aRouteTwiceAsLongAsTheFastestIsDropped() throws Exception {
        // With slow 240 the direct line takes 600 s, 10 minutes, twice the 5 minutes of the
        // transfer path, so only the faster route remains.
        RouteFinder rf = find(twoLines(240, 3), 0, 3);
        assertEquals(1, rf.getRouteCount());
        assertEquals("0-1-4-5-6-3", path(rf.getRoutes()[0]));
    }

    @Test
    public void aRouteMoreThan14MinutesLongerThanTheFastestIsDropped() throws Exception {
        // The fastest takes 21 minutes, the one without transfers 36: 15 more, less than double.
        RouteFinder rf = graph(new int[] {1, 1, 1, 1, 2, 2, 2},
                new int[][] {{120, 0, 1}, {1020, 1, 2}, {1020, 2, 3}, {60, 1, 4}, {500, 4, 5}, {500, 5, 6}, {60, 6, 3}},
                new int[][] {{1, 4}}, 3);
        find(rf, 0, 3);
        assertEquals(1, rf.getRouteCount());
        assertEquals(21, rf.getTimes()[0]);
        // Here the route without transfers takes 120+960+960 = 2040 s, 34 minutes, only 13 more
        // than 21, so both routes are kept.
        RouteFinder near = graph(new int[] {1, 1, 1, 1, 2, 2, 2},
                new int[][] {{120, 0, 1}, {960, 1, 2}, {960, 2, 3}, {60, 1, 4}, {500, 4, 5}, {500, 5, 6}, {60, 6, 3}},
                new int[][] {{1, 4}}, 3);
        assertEquals(2, find(near, 0, 3).getRouteCount());
    }

    @Test
    public void aRouteMayStartAtAStationLinkedToTheOrigin() throws Exception {
        RouteFinder rf = find(twoLines(120, 1), 1, 5);
        assertEquals("4-5", path(rf.getRoutes()[0]));
        assertEquals(0, rf.getTransfers()[0]);
    }

    @Test
    public void detoursAddDistinctRoutesUpToTheLimit() throws Exception {
        // Two parallel lines joined at both ends, and a shortcut on line 1.
        RouteFinder rf = graph(new int[] {1, 1, 1, 1, 2, 2},
                new int[][] {{120, 0, 1}, {120, 1, 2}, {120, 2, 3}, {300, 0, 3}, {100, 0, 4}, {150, 4, 5}, {100, 5, 3}},
                new int[0][], 4);
        // The three paths take 300, 360 and 350 seconds; a limit of 4 yields only three routes and
        // leaves the fourth slot null.
        find(rf, 0, 3);
        assertEquals(3, rf.getRouteCount());
        assertEquals("0-3", path(rf.getRoutes()[0]));
        assertEquals("0-1-2-3", path(rf.getRoutes()[1]));
        assertEquals("0-4-5-3", path(rf.getRoutes()[2]));
        assertNull(rf.getRoutes()[3]);
    }
}
