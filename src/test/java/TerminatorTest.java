/*
 * Drives the MIDlet end to end in MicroEmulator's headless runner and checks screens, scores,
 * timing, cursor moves and stored tables. Each test begins with start or startToMenu, which fill
 * midlet and screen. The helpers then send commands, keys and taps through that DisplayAccess and
 * call sync, so the event thread has handled them before anything is asserted. GameCanvas state is
 * read and written by reflection through get and set. Word paths come from a depth-first search
 * over the grid, checked against the same word-list resources the game reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator, headless, as the phone does, and acts as the user does:
 * commands, keys and taps.
 */
public class TerminatorTest {
	/**
	 * Arguments for Headless.main: the MIDlet class to run and the JAD that supplies its
	 * properties.
	 */
	static final String[] ARGS = { "--appclassloader", "system", "Terminator",
		"--propertiesjad", "src/main/jad/Terminator.jad", "--quiet" };

	/**
	 * Both fields are set by attach, and every helper reaches the display through screen.
	 */
	Terminator midlet;
	DisplayAccess screen;

	/** Starts the MIDlet with empty record stores; returns once the first splash shows. */
	void start() {
		Headless.main(ARGS);
		attach();
	}

	/**
	 * Must run again whenever the emulator starts a new MIDlet instance, as the sound test does
	 * after initMIDlet.
	 */
	void attach() {
		midlet = (Terminator) MIDletBridge.getCurrentMIDlet();
		screen = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Start, wait through the splashes, dismiss the trial notice and return its text. */
	String startToMenu() {
		start();
		return toMenu();
	}

	String toMenu() {
		// The trial notice is an Alert whose OK leads to the main menu, which is awaited by
		// identity.
		Alert trial = waitFor(Alert.class);
		String text = trial.getString();
		command("OK");
		waitFor(() -> current() == midlet.mainMenu);
		return text;
	}

	Displayable current() {
		return screen.getCurrent();
	}

	void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms and fails the test after 15 seconds instead of hanging.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {}
		}
	}

	<T> T waitFor(Class<T> type) {
		waitFor(() -> type.isInstance(current()));
		return type.cast(current());
	}

	/** Waits until the events sent so far have been handled. */
	void sync() {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially queues the runnable behind the events already queued on the display, so the
		// latch opens only after those have run.
		screen.getDisplay().callSerially(done::countDown);
		try {
			assertTrue(done.await(15, TimeUnit.SECONDS));
		} catch (InterruptedException e) {}
	}

	/** The command of the screen shown with that label, or null. */
	Command find(String label) {
		// The first command of the current UI with that exact label wins.
		for (Object ui : screen.getCurrentUI().getCommandsUI()) {
			if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
				return ((CommandUI) ui).getCommand();
			}
		}
		return null;
	}

	void command(String label) {
		Command command = find(label);
		assertNotNull("no command " + label, command);
		// The command is delivered as if pressed on the current screen, and sync then waits for
		// its handler.
		screen.commandAction(command, current());
		sync();
	}

	/** Picks an entry of the list shown, as the select key does. */
	void choose(String entry) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				// Selecting the index and then sending Select acts as the select key on the list.
				list.setSelectedIndex(i, true);
				command("Select");
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	GameCanvas newGame(String level) {
		choose("New Game");
		choose(level);
		GameCanvas canvas = waitFor(GameCanvas.class);
		// The extra sync lets work queued when the canvas appeared finish before the board is
		// read.
		sync();
		return canvas;
	}

	static Object get(Object object, String name) {
		try {
			// getDeclaredField searches only the runtime class, so the field must be declared in
			// that class itself, not inherited.
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object object, String name, int value) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(object, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Cell[][] grid(GameCanvas canvas) {
		return (Cell[][]) get(canvas, "grid");
	}

	static int score(GameCanvas canvas) {
		// An int field comes back boxed as an Integer.
		return (Integer) get(canvas, "score");
	}

	/** Seconds left plus seconds played: it changes only when time is added. */
	static int clock(GameCanvas canvas) {
		// For example 100 left and 5 played give 105; a tick keeps 105, and the word test expects
		// 107 after a word adds two seconds.
		return (Integer) get(canvas, "timeLeft") + (Integer) get(canvas, "elapsed");
	}

	void key(GameCanvas canvas, int code) {
		// A negative code names a game action that the canvas maps to its key code, as
		// -Canvas.FIRE; other codes such as '9' are sent raw.
		screen.keyPressed(code < 0 ? canvas.getKeyCode(-code) : code);
		sync();
	}

	void tap(Cell cell) {
		// One pixel inside the tile's top-left corner falls within the tile.
		screen.pointerPressed(cell.x + 1, cell.y + 1);
		sync();
	}

	static int[] cursor(GameCanvas canvas) {
		Cell[][] grid = grid(canvas);
		for (int r = 0; r < grid.length; r++) {
			// The grid is square, so grid.length bounds the columns too.
			for (int c = 0; c < grid.length; c++) {
				if (grid[r][c].highlighted) {
					return new int[] { r, c };
				}
			}
		}
		return null;
	}

	static Map<String, Set<String>> lists = new HashMap<>();

	/** Whether the word stands in the word list resource that the game reads. */
	static boolean listed(String word) {
		// Lists are split by first letter and length, so "CAT" is looked up in "/C3".
		String name = "/" + word.charAt(0) + word.length();
		if (!lists.containsKey(name)) {
			Set<String> words = new HashSet<>();
			try (InputStream in = TerminatorTest.class.getResourceAsStream(name)) {
				StringBuffer line = new StringBuffer();
				// An empty line ends the loop, so reading stops at the end of the stream or at a
				// blank line.
				for (GameCanvas.readLine(in, line); line.length() > 0;
					line.setLength(0), GameCanvas.readLine(in, line)) {
					words.add(line.toString());
				}
			} catch (Exception e) {}
			// The set is cached by resource name in a static map, so it is shared by all tests in
			// the same JVM.
			lists.put(name, words);
		}
		return lists.get(name).contains(word);
	}

	/** A path of neighbouring tiles on the board whose letters, letters long, make a word. */
	static List<Cell> findWord(Cell[][] grid, int letters, boolean word) {
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid.length; c++) {
				List<Cell> path = new ArrayList<>();
				if (extend(grid, path, r, c, "", letters, word)) {
					return path;
				}
			}
		}
		return null;
	}

	static boolean extend(Cell[][] grid, List<Cell> path, int r, int c, String text,
		int letters, boolean word) {
		// A position off the board or already on the path ends this branch, so no tile is used
		// twice.
		if (r < 0 || c < 0 || r >= grid.length || c >= grid.length
			|| path.contains(grid[r][c])) {
			return false;
		}
		path.add(grid[r][c]);
		// A tile can hold more than one letter, so letters counts characters, not tiles, and text
		// can overshoot it, in which case the branch fails.
		text += grid[r][c].text.toUpperCase();
		// A match also needs three tiles or more; listed(text) == word accepts a listed word or,
		// with word false, an unlisted one.
		if (text.length() == letters && path.size() >= 3 && listed(text) == word) {
			return true;
		}
		if (text.length() < letters) {
			// i covers the 3x3 block around the tile: i / 3 - 1 and i % 3 - 1 each run from -1 to
			// 1. For example i = 5 gives row +0 and column +1, while i = 4 is the tile itself,
			// which the path check turns away.
			for (int i = 0; i < 9; i++) {
				if (extend(grid, path, r + i / 3 - 1, c + i % 3 - 1, text, letters, word)) {
					return true;
				}
			}
		}
		// The tile is taken off the path when backtracking, so later branches can use it.
		path.remove(path.size() - 1);
		return false;
	}

	/** Taps the tiles of the path and, below five letters, presses fire on the last one. */
	void spell(GameCanvas canvas, List<Cell> path) {
		int letters = 0;
		for (Cell cell : path) {
			tap(cell);
			letters += cell.text.length();
		}
		// Five letters are checked without a press, so fire is sent only for other lengths.
		if (letters != 5) {
			key(canvas, -Canvas.FIRE);
		}
	}

	/** A new board of the level on which a word of that many letters can be spelt. */
	List<Cell> boardWithWord(String level, int letters) {
		// Up to 50 fresh boards are tried, and each one without such a word is quit.
		for (int i = 0; i < 50; i++) {
			GameCanvas canvas = newGame(level);
			List<Cell> path = findWord(grid(canvas), letters, true);
			if (path != null) {
				return path;
			}
			command("Quit");
		}
		throw new AssertionError("no board with a word");
	}

	/** Scores from the menu, the level's entry of the choice, OK: the text shown. */
	String scoresOf(int level) {
		choose("Scores");
		((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(level - 1, true);
		command("OK");
		String text = waitFor(Alert.class).getString();
		command("OK");
		return text;
	}

	int selectedCount(GameCanvas canvas) {
		int count = 0;
		for (Cell[] row : grid(canvas)) {
			for (Cell cell : row) {
				count += cell.selected ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void startShowsSplashThenMenuAndTrialNotice() {
		start();
		waitFor(SplashScreen.class);
		// A fresh start with no trial record shows the full 30 days.
		assertTrue(toMenu().startsWith("30 days"));
		assertEquals(5, midlet.mainMenu.size());
	}

	@Test
	public void expiredTrialShowsZeroDaysAndBlocksNewGame() throws Exception {
		start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The L keeps the product in long, since 31 days is 2,678,400,000 ms, past the int range.
		// A record that old leaves 0 days.
		new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		RecordStore store = RecordStore.openRecordStore("trial", true);
		store.addRecord(bytes.toByteArray(), 0, 8);
		store.closeRecordStore();
		assertTrue(toMenu().startsWith("0 days"));
		choose("New Game");
		sync();
		// An expired trial leaves the menu shown when New Game is picked.
		assertSame(midlet.mainMenu, current());
	}

	@Test
	public void eachLevelStartsWithItsTimeLimit() {
		startToMenu();
		String[] levels = { "Novice", "Intermediate", "Advanced" };
		int[] limits = { 180, 120, 60 };
		for (int i = 0; i < 3; i++) {
			GameCanvas canvas = newGame(levels[i]);
			assertEquals(limits[i], get(canvas, "timeLimit"));
			assertEquals(7, grid(canvas).length);
			// A tile away from the cursor is framed in white, apart from its yellow fill.
			Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
			// The paint runs on the event thread through callSerially, and sync waits for it
			// before the pixel is read. Tile [3][3] is away from the cursor, which the cursor test
			// shows starting at row 0, column 0.
			screen.getDisplay().callSerially(() -> canvas.paint(image.getGraphics()));
			sync();
			Cell cell = grid(canvas)[3][3];
			int[] pixel = new int[1];
			image.getRGB(pixel, 0, 1, cell.x, cell.y + cell.height / 2, 1, 1);
			assertEquals(0xffffff, pixel[0] & 0xffffff);
			// Waits for the clock to drop below 180; for the shorter levels this already holds.
			waitFor(() -> (Integer) get(canvas, "timeLeft") < limits[0]);
			command("Quit");
		}
	}

	@Test
	public void cursorMovesWithArrowsAndNumbersAndStopsAtEdges() {
		startToMenu();
		GameCanvas canvas = newGame("Novice");
		// Each row is a key, then the expected cursor row and column. Digits follow the keypad
		// layout: 2, 4, 6 and 8 step up, left, right and down, and 1, 3, 7 and 9 step diagonally.
		// A diagonal that is blocked on one axis does not move along the other, as the second '3'
		// at (4,6) shows.
		int[][] moves = {
			{ -Canvas.UP, 0, 0 }, { '2', 0, 0 }, { -Canvas.LEFT, 0, 0 }, { '4', 0, 0 },
			{ '1', 0, 0 }, { '3', 0, 0 }, { '9', 1, 1 }, { -Canvas.RIGHT, 1, 2 },
			{ '6', 1, 3 }, { -Canvas.DOWN, 2, 3 }, { '8', 3, 3 }, { '7', 4, 2 },
			{ '3', 3, 3 }, { '1', 2, 2 }, { -Canvas.LEFT, 2, 1 }, { '2', 1, 1 },
			{ '9', 2, 2 }, { '9', 3, 3 }, { '9', 4, 4 }, { '9', 5, 5 }, { '9', 6, 6 },
			{ '9', 6, 6 }, { '8', 6, 6 }, { -Canvas.DOWN, 6, 6 }, { '6', 6, 6 },
			{ -Canvas.RIGHT, 6, 6 }, { '1', 5, 5 }, { '3', 4, 6 }, { '3', 4, 6 }, { '7', 5, 5 } };
		for (int[] move : moves) {
			key(canvas, move[0]);
			int[] at = cursor(canvas);
			assertEquals("row after " + move[0], move[1], at[0]);
			assertEquals("column after " + move[0], move[2], at[1]);
		}
	}

	@Test
	public void wordsScoreAndDropTilesOthersAreRefused() {
		startToMenu();
		List<Cell> path = boardWithWord("Novice", 3);
		GameCanvas canvas = (GameCanvas) current();
		// Waits for the first tick, so the clock is running before timeLeft is overwritten.
		waitFor(() -> (Integer) get(canvas, "elapsed") > 0);
		set(canvas, "timeLeft", 100);
		Cell[][] before = new Cell[7][];
		for (int r = 0; r < 7; r++) {
			// Cloning each row keeps the old tile references after the word reshapes the board.
			before[r] = grid(canvas)[r].clone();
		}
		int clock = clock(canvas);
		spell(canvas, path);
		assertEquals(5, score(canvas));
		// A three-letter word gives 5 points and two extra seconds.
		assertEquals(2, clock(canvas) - clock);
		// The tiles above each removed one drop, and new tiles fill the column from the top.
		Cell[][] after = grid(canvas);
		for (int c = 0; c < 7; c++) {
			List<Cell> kept = new ArrayList<>();
			for (int r = 0; r < 7; r++) {
				if (!path.contains(before[r][c])) {
					kept.add(before[r][c]);
				}
			}
			// added counts the tiles removed from this column. If one went, row 0 holds a new tile
			// and rows 1 to 6 hold the kept tiles in their old order.
			int added = 7 - kept.size();
			for (int r = 0; r < 7; r++) {
				if (r < added) {
					assertFalse(kept.contains(after[r][c]) || path.contains(after[r][c]));
				} else {
					assertSame(kept.get(r - added), after[r][c]);
				}
				// Each tile's row field must follow its new position.
				assertEquals(r, after[r][c].row);
			}
		}

		// A non-word and a pick that isn't next to the last one are refused.
		spell(canvas, findWord(grid(canvas), 3, false));
		tap(grid(canvas)[0][0]);
		tap(grid(canvas)[0][2]);
		assertEquals(5, score(canvas));
		// After the refused word and the tap two columns away, nothing is left selected.
		assertEquals(0, selectedCount(canvas));

		// Three words within 12 seconds give a bonus of 10.
		spell(canvas, findWord(grid(canvas), 3, true));
		spell(canvas, findWord(grid(canvas), 3, true));
		// 5 from before, plus 5 for each of the two new words, plus the bonus of 10, gives 25.
		assertEquals(25, score(canvas));

		// Two tiles are no word.
		tap(grid(canvas)[0][0]);
		tap(grid(canvas)[0][1]);
		key(canvas, -Canvas.FIRE);
		assertEquals(25, score(canvas));
	}

	@Test
	public void fiveLettersAreCheckedWithoutAPress() {
		startToMenu();
		List<Cell> path = boardWithWord("Novice", 5);
		GameCanvas canvas = (GameCanvas) current();
		for (Cell cell : path) {
			tap(cell);
		}
		// 15 points are given as soon as the fifth letter is tapped.
		assertEquals(15, score(canvas));
	}

	@Test
	public void gameOverRanksTheScoreAndSavesTheName() throws Exception {
		startToMenu();
		GameCanvas canvas = newGame("Advanced");
		set(canvas, "timeLeft", 1);
		// A score of 0 is not ranked: the alert leads back to the menu.
		assertTrue(waitFor(Alert.class).getString().contains("You scored 0"));
		// One second left ends the game during the wait.
		command("OK");
		waitFor(() -> current() == midlet.mainMenu);

		List<Cell> path = boardWithWord("Advanced", 3);
		spell((GameCanvas) current(), path);
		set(current(), "timeLeft", 1);
		Alert over = waitFor(Alert.class);
		assertEquals("Game Over", over.getTitle());
		assertTrue(over.getString().contains("You scored 5"));
		command("OK");
		Form form = waitFor(Form.class);
		// The form's first item is the text that gives the place earned.
		assertTrue(((StringItem) form.get(0)).getText().startsWith("Your score is number 1."));
		command("Done");
		Alert scores = waitFor(Alert.class);
		// With the name field left empty, the score is saved under the anonymous name.
		assertEquals("1) Anonymous - 5\n", scores.getString());
		command("OK");
		assertEquals("1) Anonymous - 5\n", scoresOf(3));

		// A save that fails shows the error, then leads to the menu and not back to the form.
		path = boardWithWord("Advanced", 3);
		spell((GameCanvas) current(), path);
		set(current(), "timeLeft", 1);
		waitFor(Alert.class);
		command("OK");
		waitFor(Form.class);
		// Opening with false needs the store to exist already from the first save. A one-byte
		// record makes the next readInt fail, since it needs four bytes, so Done shows an error.
		RecordStore store = RecordStore.openRecordStore("scores3", false);
		store.setRecord(1, new byte[1], 0, 1);
		store.closeRecordStore();
		command("Done");
		assertEquals("Error", waitFor(Alert.class).getTitle());
		command("OK");
		assertSame(midlet.mainMenu, current());
	}

	@Test
	public void scoresAreListedBestFirstFiveAtMostPerLevel() throws Exception {
		startToMenu();
		assertEquals("No scores yet.", scoresOf(1));

		int[] scores = { 10, 30, 20, 30, 5, 40 };
		for (int i = 0; i < scores.length; i++) {
			ScoreStore.saveEntry(1, "P" + i, scores[i]);
		}
		// Equal scores keep their arrival order, so P1's 30 ranks above P3's, and the sixth save,
		// 40, pushes out the 5. A new 10 would rank behind the 10 already in fifth place, which is
		// past the table, so -1 is returned.
		assertEquals(-1, ScoreStore.addScore(1, 10));
		assertEquals("1) P5 - 40\n2) P1 - 30\n3) P3 - 30\n4) P2 - 20\n5) P0 - 10\n",
			scoresOf(1));
		// Each level has its own store, so level 2 stays empty.
		assertEquals("No scores yet.", scoresOf(2));
	}

	@Test
	public void mixIsRefusedBelowTenPointsAndCostsTen() {
		startToMenu();
		List<Cell> path = boardWithWord("Novice", 3);
		GameCanvas canvas = (GameCanvas) current();
		Cell[][] board = grid(canvas);
		command("Mix");
		assertTrue(waitFor(Alert.class).getString().startsWith("You need 10 points"));
		// Below 10 points, Mix only alerts and keeps the same grid array.
		assertSame(board, grid(canvas));
		command("OK");
		waitFor(() -> current() == canvas);

		spell(canvas, path);
		spell(canvas, findWord(grid(canvas), 3, true));
		int score = score(canvas);
		// The two three-letter words give at least 10 points.
		assertTrue(score >= 10);
		board = grid(canvas);
		command("Mix");
		assertEquals(score - 10, score(canvas));
		// Mix takes exactly 10 points and puts a new grid array in place.
		assertNotSame(board, grid(canvas));
	}

	@Test
	public void soundSettingFlipsAndIsKeptForTheNextStart() {
		startToMenu();
		choose("Sound On");
		assertEquals("Sound Off", midlet.mainMenu.getString(2));
		newGame("Novice");
		sync();
		assertNotNull(find("Sound Off"));
		command("Sound Off");
		assertNotNull(find("Sound On"));
		assertNull(find("Sound Off"));
		command("Quit");
		assertEquals("Sound On", midlet.mainMenu.getString(2));
		// Turns sound back on, so after the restart the menu should offer Sound Off.
		choose("Sound On");

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
		toMenu();
		assertEquals("Sound Off", midlet.mainMenu.getString(2));
	}

	@Test
	public void helpNamesTheKeysAndAboutTheVersion() {
		startToMenu();
		choose("Help");
		String help = waitFor(Alert.class).getString();
		assertTrue(help, help.contains("LEFT, RIGHT, UP and DOWN"));
		assertTrue(help.contains("Press SELECT"));
		// The newline escapes of the help text become real line breaks, and no braces are left in
		// it.
		assertTrue(help.contains("\n") && !help.contains("\\n") && !help.contains("{"));
		command("OK");
		choose("About");
		assertTrue(waitFor(Alert.class).getString().contains("\nversion 1.0.0\n"));
	}

	@Test
	public void quitBackExitAndResumeReturnWhereExpected() throws Exception {
		startToMenu();
		choose("New Game");
		command("Back");
		assertSame(midlet.mainMenu, current());
		newGame("Novice");
		command("Quit");
		assertSame(midlet.mainMenu, current());

		choose("New Game");
		Displayable levels = current();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		sync();
		// A pause followed by a resume keeps the level list shown.
		assertSame(levels, current());

		command("Back");
		// Exit is sent directly, without the sync that command would do, because the MIDlet is
		// leaving. The test then waits until a different MIDlet, or none, is current.
		screen.commandAction(find("Exit"), current());
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
