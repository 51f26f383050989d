import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The static methods keep one score table per level; an instance serves the name form of one game
 * over.
 */
public class ScoreStore implements CommandListener {
	/**
	 * Entries kept per level; the fifth drops out when a new score ranks.
	 */
	static final int SIZE = 5;

	private GameCanvas canvas;
	private TextField nameField;
	private String anonymousName;

	/**
	 * The table of a level is record 1 of the record store "scores" + level: the number of
	 * entries, then the name and score of each, best first. The array holds null past the last
	 * entry.
	 */
	public static ScoreEntry[] getScores(int level) throws Exception {
		ScoreEntry[] entries = new ScoreEntry[SIZE];
		RecordStore recordStore = RecordStore.openRecordStore("scores" + level, true);
		try {
			if (recordStore.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(recordStore.getRecord(1)));
				// A record too short for its count throws here, and the exception reaches the
				// caller.
				int count = dis.readInt();
				for (int i = 0; i < count; i++) {
					entries[i] = new ScoreEntry(dis.readUTF(), dis.readInt());
				}
				dis.close();
			}
		} finally {
			recordStore.closeRecordStore();
		}
		return entries;
	}

	/**
	 * Returns the 0-based place that the score earns, behind equal scores, or -1 when it does not
	 * make the table. Nothing is written.
	 */
	public static int addScore(int level, int score) throws Exception {
		ScoreEntry[] entries = getScores(level);
		int place = 0;
		// >= puts a new score behind equal ones: with 40, 30, 20 stored, a 30 gets place 2.
		while (place < SIZE && entries[place] != null
			&& entries[place].score >= score) {
			place++;
		}
		// place reaches SIZE only when five entries all score at least as much.
		return place < SIZE ? place : -1;
	}

	public static void saveEntry(int level, String name, int score)
		throws Exception {
		int place = addScore(level, score);
		if (place < 0) {
			return;
		}
		ScoreEntry[] entries = getScores(level);
		// The entries from the place on move down one, and the fifth drops out.
		for (int i = SIZE - 1; i > place; i--) {
			entries[i] = entries[i - 1];
		}
		entries[place] = new ScoreEntry(name, score);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		int count = 0;
		// Counting stops at the first null, so only filled entries are written.
		while (count < SIZE && entries[count] != null) {
			count++;
		}
		dos.writeInt(count);
		for (int i = 0; i < count; i++) {
			dos.writeUTF(entries[i].name);
			dos.writeInt(entries[i].score);
		}
		dos.close();
		byte[] data = bos.toByteArray();

		RecordStore recordStore = RecordStore.openRecordStore("scores" + level, true);
		try {
			// The first record added to a new store gets id 1, so the table always stays in record
			// 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} finally {
			recordStore.closeRecordStore();
		}
	}

	/**
	 * The form after the game-over alert: the text, a name field and the done command, which
	 * saves the score under the name typed or anonymousName.
	 */
	public Form createForm(GameCanvas canvas, String title, String text,
		String doneLabel, String anonymousName) {
		this.canvas = canvas;
		this.anonymousName = anonymousName;
		Form form = new Form(title);
		form.append(text);
		// Names are limited to 20 characters.
		nameField = new TextField(null, "", 20, TextField.ANY);
		form.append(nameField);
		form.addCommand(new Command(doneLabel, Command.OK, 1));
		form.setCommandListener(this);
		return form;
	}

	public void commandAction(Command command, Displayable displayable) {
		// createForm must have run first, since it sets nameField and canvas.
		String name = nameField.getString();
		canvas.saveScore(name.length() > 0 ? name : anonymousName);
	}
}
