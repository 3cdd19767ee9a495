import javax.microedition.rms.RecordStore;

/**
 * Keeps the settings, the score tables and the registration in the phone's record stores, one
 * store a value, so that all of them live on across restarts. A value never written reads as its
 * default.
 */
public class ScoreStore {

	private static String read(String name, String def) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				if (rs.getNumRecords() > 0)
					return new String(rs.getRecord(1), "UTF-8");
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return def;
	}

	private static void write(String name, String value) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			byte[] data = value.getBytes("UTF-8");
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static int readInt(String name, int def) {
		return Integer.parseInt(read(name, String.valueOf(def)));
	}

	public static int readSound() {
		return readInt("sound", 0);
	}

	public static void writeSound(int sound) {
		write("sound", String.valueOf(sound));
	}

	public static int readLevel() {
		return readInt("level", 0);
	}

	public static void writeLevel(int level) {
		write("level", String.valueOf(level));
	}

	// The Next setting also chooses the score table, so it is read back as the table's slot.
	public static int readSlot() {
		return readInt("next", 1);
	}

	public static void writeShowNext(int showNext) {
		write("next", String.valueOf(showNext));
	}

	public static String readName(int slot, int rank) {
		return read("name" + slot + rank, "---");
	}

	public static void writeName(int slot, int rank, String name) {
		write("name" + slot + rank, name);
	}

	public static String readScore(int slot, int rank) {
		return read("score" + slot + rank, "0");
	}

	public static void writeScore(int slot, int rank, String score) {
		write("score" + slot + rank, score);
	}

	public static String readRegCode() {
		return read("regcode", "");
	}

	public static void writeRegCode(String code) {
		write("regcode", code);
	}

	public static String readAppKey() {
		return read("appkey", "");
	}

	public static void writeAppKey(String key) {
		write("appkey", key);
	}
}
