/*
 * Holds static data for a collection of cities and loads the data of one selected city. On first
 * use, select calls loadState, which reads a header of city names, map sizes, flag bytes and
 * versions from the bundled record "/1", then from the stored records if the store is in use.
 * select then fills lines, records, links, lookup and the station graph from numbered parts of
 * "pak:" or "/d" sources and rebuilds the name tables. setBit writes savedVersions to record 21 as
 * a count followed by ints, and loadState reads that same layout back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

/*
 * It is the reader which reads the contents of records from the rms.
 *
 */

public final class CityData {

	/**
	 * The current city index.
	 */
	private static int currentIndex = -1;

	public static int selectedLineId = 0;

	/*
	 * The current list of lines of the city.
	 */
	private static Vector lines;
	
	/*
	 * The current list of stations of the city.
	 */
	public static Vector records;
	
	/*
	 * The current list of links.
	 */
	public static Vector links;

	/*
	 * Statics variables that holds information about the cities collection.
	 */
	public static int entryCount = 0;

	/**
	 * Read as one short from the header, before the names.
	 */
	public static int tileSize;

	public static String[] names;

	/**
	 * Four shorts per city, in header order; its length also bounds which indexes select will
	 * load.
	 */
	public static int[][] mapSizes;

	/**
	 * One byte per city, tested through hasFlag: bit 1 lets select load data, bit 2 is
	 * isAvailable, bit 4 is hasOverview, bit 32 is isDownloaded and picks part 4 as resources, bit
	 * 64 is isPremium; parseHeader always sets bit 8.
	 */
	private static byte[] flags;

	public static int savedCenterX = -1;

	public static int savedCenterY = -1;

	/**
	 * One bit per city index, so only indexes 0 to 63 are distinct; a set bit makes select read
	 * from "pak:" parts instead of "/d" parts.
	 */
	private static long bits = 0L;

	/**
	 * Parallel to nameList: encoded full station names first, then the encoded single words of the
	 * multi-word names.
	 */
	public static byte[][] nameBytes;

	private static Vector nameList;

	/**
	 * Number of cities whose flag byte in the bundled header lacked bit 8; stored headers never
	 * change it.
	 */
	private static int threshold = 2;

	private static int[] versions;

	/**
	 * Versions recorded by setBit; starts as a copy of the bundled header's versions.
	 */
	private static int[] savedVersions;

	/**
	 * Route nodes keyed by makeKey(from, to).
	 */
	private static Hashtable lookup;

	/**
	 * Sum of segment counts over the last parsed index.
	 */
	private static int totalCount;

	/**
	 * The first pass parses "/1" without readSavedVersions, so threshold and savedVersions come
	 * from the bundled header. If the store has no header record, useRms is cleared and the loop
	 * runs again; that pass reparses "/1" and returns at the useRms check. Otherwise the stored
	 * header is parsed with readSavedVersions true, which keeps the threshold and savedVersions
	 * set earlier.
	 */
	private static void loadState() {
		byte[] bytes = null;
		boolean loopMore = true;
		int i;
		while (loopMore) {
			bytes = RecordStore.loadBytes("/1");
			if (bytes != null) {
				parseHeader(bytes, false);
			}
			if (!RecordStore.useRms) {
				return;
			}
			// A failed read here leaves the savedVersions taken from "/1".
			bytes = RecordStore.loadBytes("rms:21");
			if (bytes != null) {
				DataInputStream din = null;
				try {
					din = new DataInputStream(new ByteArrayInputStream(bytes));
					int[] temp = new int[din.readInt()];
					for (i = 0; i < temp.length; i++) {
						temp[i] = din.readInt();
					}
					savedVersions = temp;
				} catch (Exception ex) {
				}
			}
			bytes = RecordStore.loadBytes("rms:1");
			if (bytes == null || bytes.length == 0) {
				RecordStore.useRms = false;
				RecordStore.closeStore(false);
				continue;
			}
			loopMore = false;
		}
		parseHeader(bytes, true);
	}

	/**
	 * On a good parse the data is stored as record 1; on a bad one loadState rebuilds state from
	 * the records and the error code is thrown, unchecked, through rethrow. The result is true
	 * when the city count changed or any version went up: orig {3,5} and new {3,6} give true, and
	 * new {3,5} gives false.
	 */
	public static boolean updateVersions(byte[] data) {
		try {
			boolean result = true;
			int[] orig = versions;
			int err = parseHeader(data, true);
			if (err == 0) {
				RecordStore.writeRecord(Integer.toString(1), data);
				RecordStore.useRms = true;
				RecordStore.closeStore(false);
			} else {
				RecordStore.useRms = false;
				loadState();
				throw new Exception("" + err);
			}
			result = false;
			if (versions.length != orig.length) {
				result = true;
			} else {
				for (int i = 0; i < versions.length; i++) {
					if (versions[i] > orig[i]) {
						result = true;
					}
				}
			}
			return result;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Out-of-range indexes and a missing flags array both give false.
	 */
	private static boolean hasFlag(int i, byte flag) {
		if (flags != null && i >= 0 && i < flags.length) {
			return (flags[i] & flag) == flag ? true : false;
		}
		return false;
	}

	public static boolean isAvailable(int i) {
		return hasFlag(i, (byte) 2);
	}

	public static boolean hasOverview(int i) {
		return hasFlag(i, (byte) 4);
	}

	public static boolean isActive() {
		return (currentIndex == 1);
	}

	public static boolean isDownloaded(int i) {
		return hasFlag(i, (byte) 32);
	}

	public static boolean isPremium(int i) {
		return hasFlag(i, (byte) 64);
	}

	/**
	 * Moves the masked bit back down to position 0. Java takes i modulo 64, so bits=8 and i=3 give
	 * true, and so does i=67.
	 */
	public static boolean isBitSet(int i) {
		if (((1L << i) & bits) >>> i == 1L) {
			return true;
		}
		return false;
	}

	public static boolean isBelowThreshold(int i) {
		return (i < threshold);
	}

	public static long getBits() {
		return bits;
	}

	/**
	 * Setting a bit also copies the city's current version into savedVersions and persists the
	 * whole array as record 21; write errors are ignored. If the header gained cities,
	 * savedVersions grows first, with -1 padding: {5,7} against three versions becomes {5,7,-1}.
	 * Clearing a bit leaves the saved version alone.
	 */
	public static void setBit(int i, boolean val) {
		if (val) {
			bits = bits | (1L << i);

			if (savedVersions.length < versions.length) {
				int[] temp = new int[versions.length];
				for (int j = 0; j < temp.length; j++) {
					temp[j] = -1;
				}
				System.arraycopy(savedVersions, 0, temp, 0, savedVersions.length);
				savedVersions = temp;
			}

			savedVersions[i] = versions[i];

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(buffer);
				out.writeInt(savedVersions.length);
				for (int j = 0; j < savedVersions.length; j++) {
					out.writeInt(savedVersions[j]);
				}
				RecordStore.writeRecord(Integer.toString(21), buffer.toByteArray());
			} catch (Exception ex) {
				// do nothing
			}
		} else {
			bits = bits & (~(1L << i));
		}
	}

	public static void setBits(long bits) {
		CityData.bits = bits;
	}

	/**
	 * Full names come first, in records order, so index i below records.size() matches station i.
	 * The words of multi-word names follow after all full names: "North Gate" and "Park" give the
	 * list "North Gate", "Park" and then the words from splitWords. A name whose only space is at
	 * position 0 is not split.
	 */
	private static void rebuildNames(boolean premium) {
		Vector tempNameBytes = new Vector(records.size() << 1);
		Vector tempNameList = new Vector(records.size() << 1);

		Vector tempSubNameBytes = new Vector(records.size());
		Vector tempSubNameList = new Vector(records.size());

		int size = records.size();
		String name;
		for (int i = 0; i < size; i++) {
			name = (i >= 0 ? ((CityDetail) records.elementAt(i)).name : "-");
			tempNameBytes.addElement(TextEncoder.encode(name, premium));
			tempNameList.addElement(name);

			if (name.indexOf(' ') > 0) {

				Vector names = RecordStore.splitWords(name);
				for (int j = 0; j < names.size(); j++) {
					String newName = (String) names.elementAt(j);

					tempSubNameBytes.addElement(TextEncoder.encode(newName, premium));
					tempSubNameList.addElement(newName);
				}
			}
		}

		// append sub menu names
		int subSize = tempSubNameBytes.size();
		for (int i = 0; i < subSize; i++) {
			tempNameBytes.addElement(tempSubNameBytes.elementAt(i));
			tempNameList.addElement(tempSubNameList.elementAt(i));
		}

		byte[][] temp = new byte[tempNameBytes.size()][];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = (byte[]) tempNameBytes.elementAt(i);
		}

		nameBytes = temp;
		nameList = tempNameList;
	}

	/**
	 * Takes an index into the combined list that rebuildNames builds.
	 */
	public static String getName(int i) {
		return (String) nameList.elementAt(i);
	}

	/**
	 * Layout: a byte count n, a short tile size, n UTF names, n*4 shorts, n flag bytes and n int
	 * versions. Returns 0 when all is read, 1 on early end of data and 2 on any other failure.
	 * Fields are assigned as they are read, so a failed parse can leave some of them updated.
	 */
	private static int parseHeader(byte[] bytes, boolean readSavedVersions) {
		int result = 0;
		DataInputStream din = null;
		try {
			din = new DataInputStream(new ByteArrayInputStream(bytes));
			// Read as a signed byte, so counts go up to 127; a larger count is negative, array
			// creation fails, and the result is 2.
			int len = din.readByte();
			tileSize = din.readShort();
			names = new String[len];
			for (int i = 0; i < names.length; i++) {
				names[i] = din.readUTF();
			}
			mapSizes = new int[names.length][4];
			for (int i = 0; i < mapSizes.length; i++) {
				for (int j = 0; j < mapSizes[i].length; j++) {
					mapSizes[i][j] = din.readShort();
				}
			}

			byte[] temp = new byte[len];
			byte flag;
			int found = 0;
			for (int i = 0; i < temp.length; i++) {
				// read current flag
				flag = din.readByte();
				// Counted before bit 8 is forced on. Flags 0x02, 0x0A and 0x01 give found = 2.
				if ((flag & 8) == 0) {
					found++;
				}

				temp[i] = (byte) (flag | 8);
			}
			entryCount = len;
			flags = temp;

			if (!readSavedVersions) {
				threshold = found;
			}

			int[] tempIntArr = new int[len];
			// Missing version ints are not an error; the rest of the array stays 0.
			try {
				for (int i = 0; i < tempIntArr.length; i++) {
					tempIntArr[i] = din.readInt();
				}
			} catch (Exception ex) {
				new StringBuffer().append("set default city versions err ").append(ex);
			}
			versions = tempIntArr;

			// Only the bundled header resets savedVersions.
			if (!readSavedVersions) {
				tempIntArr = new int[len];
				System.arraycopy(versions, 0, tempIntArr, 0,
						len);
				savedVersions = tempIntArr;
			}
		} catch (EOFException e) {
			result = 1;
		} catch (Exception e) {
			result = 2;
		} catch (Error e) {
			result = 2;
		} finally {
			try {
				if (din != null) {
					din.close();
				}
			} catch (EOFException e) {
			} catch (Exception e) {
			} catch (Error e) {
			}
		}
		// Runs only after a clean parse; select skips loadState here because entryCount is already
		// nonzero.
		if (result == 0 && currentIndex >= entryCount) {
			select(0);
		}
		return result;
	}

	/**
	 * Each entry holds a byte id, four UTF strings of which only the second is kept as the name,
	 * and an int colour. A read error ends the loop, and the entries parsed so far are returned.
	 */
	private static Vector parseLines(byte[] bytes) {
		DataInputStream din = null;
		Vector v = null;
		try {
			v = new Vector();
			din = new DataInputStream(new ByteArrayInputStream(bytes));
			while (din.available() != 0) {
				CityInfo line = new CityInfo();
				byte id = din.readByte();
				din.readUTF();
				String name = din.readUTF();
				din.readUTF();
				din.readUTF();
				int color = din.readInt();
				line.id = id;
				line.name = name;
				line.color = color;
				v.addElement(line);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (din != null) {
					din.close();
				}
			} catch (Exception e) {
			}
		}
		return v;
	}

	/**
	 * Each entry holds a short id, a byte line id, a name, an icon name, four bounding shorts, a
	 * centre x and y, and an order byte. A truncated entry is dropped, and the earlier ones are
	 * kept.
	 */
	private static Vector parseDetails(byte[] bytes) {
		DataInputStream din = null;
		Vector v = null;
		try {
			v = new Vector();
			if (bytes == null || bytes.length <= 0) {
				return v;
			}
			din = new DataInputStream(new ByteArrayInputStream(bytes));
			while (din.available() != 0) {
				CityDetail cityDetail = new CityDetail();
				short id = din.readShort();
				byte lineId = din.readByte();
				String name = din.readUTF();
				String iconName = din.readUTF();
				short left = din.readShort();
				short top = din.readShort();
				short right = din.readShort();
				short bottom = din.readShort();
				short x = din.readShort();
				short y = din.readShort();
				// order is read unsigned, 0 to 255.
				int order = (din.readByte() & 0xff);
				cityDetail.id = id;
				cityDetail.lineId = lineId;
				cityDetail.name = name;
				cityDetail.iconName = iconName;
				cityDetail.left = left;
				cityDetail.top = top;
				cityDetail.right = right;
				cityDetail.bottom = bottom;
				cityDetail.centerX = x;
				cityDetail.centerY = y;
				cityDetail.order = order;
				v.addElement(cityDetail);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (din != null) {
					din.close();
				}
			} catch (Exception e) {
			}
		}
		return v;
	}

	/**
	 * Each entry holds a short time, a skipped boolean, and short from and to ids.
	 */
	private static Vector parseLinks(byte[] bytes) {
		DataInputStream din = null;
		Vector v = null;
		try {
			v = new Vector();
			if (bytes == null) {
				return v;
			}
			din = new DataInputStream(new ByteArrayInputStream(bytes));
			while (din.available() != 0) {
				Link link = new Link();
				short time = din.readShort();
				din.readBoolean();
				short from = din.readShort();
				short to = din.readShort();
				link.time = time;
				link.from = from;
				link.to = to;
				v.addElement(link);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (din != null) {
					din.close();
				}
			} catch (Exception e) {
			}
		}
		return v;
	}

	/**
	 * The from and to keys are unsigned 16-bit. Type 0 nodes hold a slot and a delta byte; others
	 * hold a segment count, then four shorts per segment. totalCount sums the segment counts, and a
	 * repeated key replaces the earlier node.
	 */
	private static Hashtable parseIndex(byte[] bytes) {
		totalCount = 0;
		DataInputStream din = null;
		Hashtable ht = null;
		try {
			ht = new Hashtable();
			if (bytes == null) {
				return ht;
			}
			din = new DataInputStream(new ByteArrayInputStream(bytes));
			while (din.available() != 0) {
				int from, to;
				byte type = din.readByte();
				from = din.readShort() & 0xffff;
				to = din.readShort() & 0xffff;
				Node node = new Node(type);
				if (type == 0) {
					node.slot = din.readByte();
					node.delta = din.readByte();
				} else {
					byte len = din.readByte();
					totalCount += len;
					short sx, sy, ex, ey;
					for (int i = 0; i < len; i++) {
						sx = din.readShort();
						sy = din.readShort();
						ex = din.readShort();
						ey = din.readShort();
						node.add(sx);
						node.add(sy);
						node.add(ex);
						node.add(ey);
					}
				}
				ht.put(makeKey(from, to), node);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (din != null) {
					din.close();
				}
			} catch (Exception e) {
			}
		}
		return ht;
	}

	/**
	 * Each group is a byte count followed by unsigned short indexes into records, so records must
	 * already be loaded. Each member gets the other members as linkedStations, or null if it is
	 * alone; a record in several groups keeps the last group.
	 */
	private static void parseGraph(byte[] bytes) {
		DataInputStream din = null;
		try {
			if (bytes == null) {
				return;
			}
			Vector v = new Vector();
			din = new DataInputStream(new ByteArrayInputStream(bytes));
			while (din.available() != 0) {
				int[] arr;
				byte len = din.readByte();
				arr = new int[len];
				for (int i = 0; i < arr.length; i++) {
					arr[i] = din.readShort() & 0xffff;
				}
				v.addElement(arr);
			}

			// set graphs
			int[][] graphs = new int[v.size()][];
			for (int i = 0; i < graphs.length; i++) {
				graphs[i] = (int[]) v.elementAt(i);
			}

			for (int i = 0; i < graphs.length; i++) {
				for (int j = 0; j < graphs[i].length; j++) {
					CityDetail cityDetail = (CityDetail) records.elementAt(graphs[i][j]);
					int[] others = new int[graphs[i].length - 1];
					int index = 0;
					for (int k = 0; k < graphs[i].length; k++) {
						if (k == j) {
							continue;
						}
						others[index++] = graphs[i][k];
					}
					cityDetail.linkedStations = others.length == 0 ? null : others;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (din != null) {
					din.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tries both key orders, so a node stored for one direction also answers the reverse.
	 */
	public static Node getNode(int from, int to) {
		Node n = (Node) lookup.get(makeKey(from, to));
		if (n == null) {
			n = (Node) lookup.get(makeKey(to, from));
		}
		return n;
	}

	/**
	 * Order matters: makeKey(a, b) and makeKey(b, a) hash differently.
	 */
	private static Integer makeKey(int from, int to) {
		return new Integer(RecordStore.hash(RecordStore.hash(1315423911, from), to));
	}

	public static int getTotal() {
		return totalCount;
	}

	public static int getCurrent() {
		return currentIndex;
	}

	/**
	 * Clearing the index first makes select reload even when i is already current.
	 */
	public static void resetTo(int i) {
		currentIndex = -1;
		select(i);
	}

	/**
	 * Select a city tied to the given index.
	 * 
	 * @param index The index of the city.
	 */
	public static void select(int index) {
		// Init this city data if not initialized
		if (entryCount == 0) {
			loadState();
		}
		// Selecting the current index again does nothing.
		if (currentIndex == index) {
			return;
		}
		// An exception restores only the index; any lists replaced before the failure keep their
		// new contents.
		final int oldIndex = currentIndex;
		currentIndex = index;
		try {
			if (index >= 0) {
				int i = index;
				// Cities outside mapSizes or without flag bit 1 get empty lists, but names and the
				// route endpoints are still reset.
				if (i >= 0 && i < mapSizes.length && hasFlag(i, (byte) 1)) {
					// Parts are read in a fixed order: 0 lines, 1 stations, 2 links, 3 route
					// index, 4 resources when flag 32 is set (otherwise the shared "/0" is used),
					// and 5 the graph. The graph comes after the stations because parseGraph
					// indexes records.
					if (isBitSet(i)) {
						lines = parseLines(RecordStore.readPart("pak:" + i, 0));
						records = parseDetails(RecordStore.readPart("pak:" + i, 1));
						links = parseLinks(RecordStore.readPart("pak:" + i, 2));
						lookup = parseIndex(RecordStore.readPart("pak:" + i, 3));
						byte[] bb = null;
						if (hasFlag(i, (byte) 32)) {
							bb = RecordStore.readPart("pak:" + i, 4);
							Settings.resourceMode = 1;
						} else {
							bb = RecordStore.loadBytes("/0");
							Settings.resourceMode = 2;
						}
						ResourceLoader.load(bb);
						parseGraph(RecordStore.readPart("pak:" + i, 5));

					} else {
						lines = parseLines(RecordStore.readPart("/d" + i, 0));
						records = parseDetails(RecordStore.readPart("/d" + i, 1));
						links = parseLinks(RecordStore.readPart("/d" + i, 2));
						lookup = parseIndex(RecordStore.readPart("/d" + i, 3));

						byte[] bb = null;
						if (hasFlag(i, (byte) 32)) {
							bb = RecordStore.readPart("/d" + i, 4);
							Settings.resourceMode = 1;
						} else {
							bb = RecordStore.loadBytes("/0");
							Settings.resourceMode = 2;
						}
						ResourceLoader.load(bb);
						parseGraph(RecordStore.readPart("/d" + i, 5));
					}
					// Needs both lines and records loaded.
					updateColorIndices();
				} else {
					// Set to empty data
					lines = new Vector();
					records = new Vector();
					links = new Vector();
					lookup = new Hashtable();
				}
				// Runs for empty cities too, leaving empty name tables.
				rebuildNames(hasFlag(i, (byte) 64));
				// Clears the route endpoints and the Cleaner state, so nothing keeps pointing at
				// the previous city's stations.
				RouteFinder finder = RouteFinder.getInstance();
				finder.setFromId(-1);
				finder.setToId(-1);

				Cleaner.resetAll();
			}
		} catch (Exception ex) {
			currentIndex = oldIndex;
		} catch (Error err) {
			currentIndex = oldIndex;
		}
	}

	/**
	 * Linear search that returns the first line with the id, or null.
	 */
	public static CityInfo findLine(int id) {
		for (int i = 0; i < lines.size(); i++) {
			CityInfo line = (CityInfo) lines.elementAt(i);
			if (line.id == id) {
				return line;
			}
		}
		return null;
	}

	/**
	 * Gives an empty string when there are no names or the index is out of range.
	 */
	public static String getCurrentName() {
		if (!(names == null || currentIndex < 0 || currentIndex >= names.length)) {
			return names[currentIndex];
		}
		return "";
	}

	public static Vector getLines() {
		return lines;
	}

	/**
	 * Stations whose line id has no matching line keep their old colorIndex.
	 */
	private static void updateColorIndices() {
		final int size = records.size();
		for (int i = 0; i < size; i++) {
			final CityDetail detail = (CityDetail) records.elementAt(i);
			CityInfo line = findLine(detail.lineId);
			if (line != null) {
				int colorIndex = ResourceLoader.colorIndexOf(line.color);
				int lineId = RecordStore.lineIdOf(colorIndex);
				// A low byte below 128 keeps the colour index as is; anything else is resolved.
				detail.colorIndex = ((lineId & 0xff) < 128) ? colorIndex : RecordStore.resolveColorIndex(lineId);
			}
		}
	}

	/**
	 * Gives -1 for an index out of range or a missing array, and the same holds for getVersion.
	 */
	public static int getSavedVersion(int i) {
		try {
			return savedVersions[i];
		} catch (Exception ex) {
			return -1;
		}
	}

	public static int getVersion(int i) {
		try {
			return versions[i];
		} catch (Exception ex) {
			return -1;
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
