import java.io.InputStream;
import java.util.Hashtable;

public class StringTable {
	private Hashtable entries = new Hashtable();

	/**
	 * Reads the key=value lines of the resource "/" + name + ".txt". With palm set, the entries
	 * of "/" + name + "-palm.txt" are read over them.
	 */
	public static StringTable load(String name, boolean palm) {
		StringTable table = new StringTable();
		table.read("/" + name + ".txt");
		if (palm) {
			table.read("/" + name + "-palm.txt");
		}
		return table;
	}

	private void read(String resource) {
		InputStream stream = getClass().getResourceAsStream(resource);
		if (stream == null) {
			return;
		}
		StringBuffer line = new StringBuffer();
		for (;;) {
			line.setLength(0);
			GameCanvas.readLine(stream, line);
			// readLine leaves the buffer empty at the end of the stream.
			if (line.length() == 0) {
				break;
			}
			String text = line.toString();
			int equals = text.indexOf('=');
			// Lines without '=' or with an empty key are skipped; the value runs to the line end
			// and may hold '='.
			if (equals > 0) {
				// A later key replaces an earlier one, so the palm file overrides.
				entries.put(text.substring(0, equals), text.substring(equals + 1));
			}
		}
		try {
			stream.close();
		} catch (Throwable t) {}
	}

	public String get(String key) {
		return (String) entries.get(key);
	}
}
