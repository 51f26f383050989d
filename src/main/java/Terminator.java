/*
 * Runs a MIDlet puzzle game: the first startApp shows one or two chained splash screens and starts
 * a thread that builds the game canvas, commands, menus and the saved sound setting, then sets
 * ready. Every menu pick and command goes through commandAction, which matches the chosen item's
 * text against string-table entries to switch screens, start a game with 180, 120 or 60, toggle
 * sound, or show help, about and score screens. Sound state lives in the canvas, is mirrored in
 * the main menu's third item and the canvas commands, and is kept in the "sound" record store.
 * checkTrial stores the first-run time in the "trial" store and sets a flag that blocks new games.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Terminator extends MIDlet implements CommandListener, Runnable {
	/**
	 * Assigned by initUi on the worker thread and null until then; the images also stay null if
	 * their resource fails to load.
	 */
	static StringTable strings;
	static Image jayImage;
	static Image iconImage;
	static Image soundIcon;

	protected List mainMenu = new List("", List.IMPLICIT);
	protected List levelList;
	private GameCanvas canvas;
	private Command soundOnCommand, soundOffCommand, helpCommand, aboutCommand,
		exitCommand, quitCommand, backCommand, selectCommand, mixCommand,
		scoresCommand, okCommand;
	/**
	 * Tells the first startApp call apart from a resume after pauseApp.
	 */
	private boolean started = false;
	/**
	 * The screen that was current when pauseApp ran; the next startApp shows it again and clears
	 * it.
	 */
	private Displayable pausedDisplayable;
	/**
	 * Rebuilt by each showScores call and read when okCommand arrives from that form.
	 */
	private ChoiceGroup levelChoice;

	/**
	 * Set only as the last step of initUi, after every menu and command exists.
	 */
	public boolean ready = false;
	/**
	 * Set by checkTrialDays; while true, the new-game menu entry does nothing.
	 */
	private boolean trialExpired = false;

	/**
	 * Body of the thread started by the first startApp, so the UI is built while the splash screen
	 * is showing.
	 */
	public void run() {
		initUi();
	}

	private void initUi() {
		canvas = new GameCanvas(Display.getDisplay(this), this);

		// Check whether key code -14 is reported as a Send or Enter key.
		boolean palm = false;
		// getKeyName may throw for a code the device does not map, so any Throwable leaves palm
		// false; the result is passed to StringTable.load.
		try {
			palm = "Send".equals(canvas.getKeyName(-14))
				|| "Enter".equals(canvas.getKeyName(-14));
		} catch (Throwable t) {}

		// Load the string table.
		strings = StringTable.load("TerminatorStrings", palm);

		// Load images.
		try {
			// Each image load has its own guard, so a missing resource nulls only that image;
			// List.append accepts a null image.
			jayImage = Image.createImage("/jay.png");
		} catch (Throwable t) {}
		try {
			iconImage = Image.createImage("/icon.png");
		} catch (Throwable t) {}
		try {
			soundIcon = Image.createImage("/icon_sound.png");
		} catch (Throwable t) {}
		Image scoresIcon = null;
		try {
			scoresIcon = Image.createImage("/icon_scores.png");
		} catch (Throwable t) {}
		Image helpIcon = null;
		try {
			helpIcon = Image.createImage("/icon_help.png");
		} catch (Throwable t) {}
		Image aboutIcon = null;
		try {
			aboutIcon = Image.createImage("/icon_about.png");
		} catch (Throwable t) {}

		// Create commands.
		soundOnCommand = new Command(strings.get("menu.soundOn"),
			Command.SCREEN, 20);
		soundOffCommand = new Command(strings.get("menu.soundOff"),
			Command.SCREEN, 21);
		helpCommand = new Command(strings.get("menu.help"),
			Command.HELP, 29);
		aboutCommand = new Command(strings.get("menu.about"),
			Command.HELP, 30);
		quitCommand = new Command(strings.get("menu.quit"),
			Command.BACK, 4);
		backCommand = new Command(strings.get("menu.back"),
			Command.BACK, 5);
		exitCommand = new Command(strings.get("menu.exit"),
			Command.EXIT, 99);
		selectCommand = new Command(strings.get("menu.select"),
			Command.SCREEN, 3);
		mixCommand = new Command(strings.get("menu.mix"),
			Command.SCREEN, 2);
		scoresCommand = new Command(strings.get("menu.scores"),
			Command.SCREEN, 15);
		okCommand = new Command(strings.get("menu.ok"),
			Command.OK, 1);

		// Load sound setting.
		RecordStore recordStore = null;
		// The saved byte is 1 for on and anything else means off; record id 1 is the first record
		// added. If opening fails, recordStore stays null and the close in finally throws, which
		// the inner catch absorbs.
		try {
			recordStore = RecordStore.openRecordStore("sound", true);
			// Store the current sound setting if no record exists yet,
			// otherwise apply the stored one.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(
					new byte[] { (byte) (canvas.isSoundEnabled() ? 1 : 0) }, 0, 1);
			} else {
				canvas.setSoundEnabled(recordStore.getRecord(1)[0] == 1);
			}
		} catch (Throwable t) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Throwable t) {}
		}

		canvas.setCommandListener(this);
		canvas.addCommand(helpCommand);
		canvas.addCommand(aboutCommand);
		canvas.addCommand(quitCommand);
		// Only one of the two sound commands sits on the canvas at a time; setSound swaps them.
		canvas.addCommand(canvas.isSoundEnabled() ? soundOffCommand : soundOnCommand);
		canvas.addCommand(mixCommand);

		// Initialize main menu.
		mainMenu.setTitle(strings.get("title"));
		mainMenu.setCommandListener(this);
		mainMenu.addCommand(selectCommand);
		mainMenu.addCommand(exitCommand);
		mainMenu.append(strings.get("menu.newGame"), iconImage);
		mainMenu.append(strings.get("menu.scores"), scoresIcon);
		// Order matters: setSound rewrites index 2 by position, so this sound entry must stay
		// third.
		mainMenu.append(canvas.isSoundEnabled() ?
			strings.get("menu.soundOff") : strings.get("menu.soundOn"),
			soundIcon);
		mainMenu.append(strings.get("menu.help"), helpIcon);
		mainMenu.append(strings.get("menu.about"), aboutIcon);

		// Initialize level select menu.
		levelList = new List(strings.get("title"), List.IMPLICIT);
		levelList.setCommandListener(this);
		levelList.addCommand(selectCommand);
		levelList.addCommand(backCommand);
		levelList.append(strings.get("menu.startNovice"), null);
		levelList.append(strings.get("menu.startIntermediate"), null);
		levelList.append(strings.get("menu.startAdvanced"), null);

		ready = true;
	}

	public void startApp() {
		if (!started) {
			started = true;

			Image img = null;
			Image img2 = null;
			try {
				img = Image.createImage("/splash.png");
			} catch (Throwable t) {}
			try {
				img2 = Image.createImage("/splash2.png");
			} catch (Throwable t) {}

			SplashScreen splash = null;
			// Values are hex without a prefix, so "ff0000" gives 16711680; an absent property
			// gives 0 for the first splash and ffffff for the second. A malformed value throws
			// NumberFormatException out of startApp.
			int color = Integer.parseInt(
				getAppProperty("Splash1-BG-Color") != null ?
				getAppProperty("Splash1-BG-Color") : "0", 16);
			int bwColor = Integer.parseInt(
				getAppProperty("Splash1-BG-BW") != null ?
				getAppProperty("Splash1-BG-BW") : "0", 16);
			int color2 = Integer.parseInt(
				getAppProperty("Splash2-BG") != null ?
				getAppProperty("Splash2-BG") : "ffffff", 16);
			// With one image the splash leads straight to the main menu; with two, the first
			// splash leads to a second one, which then leads to the menu.
			if (img2 == null) {
				splash = new SplashScreen(Display.getDisplay(this), mainMenu,
					img, null, 2500, Display.getDisplay(this).isColor() ?
						color : bwColor, this);
			} else {
				splash = new SplashScreen(Display.getDisplay(this),
					new SplashScreen(Display.getDisplay(this), mainMenu,
						img2, null, 2500, color2, this),
					img, null, 2500, Display.getDisplay(this).isColor() ?
						color : bwColor, this);
			}
			Display.getDisplay(this).setCurrent(splash);

			// The worker thread starts only after the splash is current; mainMenu already exists
			// from its field initializer but gets its items in initUi.
			new Thread(this).start();
		} else {
			// Resume path: show what was on screen at pause time, or the main menu if nothing was
			// recorded.
			if (pausedDisplayable != null) {
				Display.getDisplay(this).setCurrent(pausedDisplayable);
			} else {
				Display.getDisplay(this).setCurrent(mainMenu);
			}
			pausedDisplayable = null;
		}
	}

	public void pauseApp() {
		canvas.paused = true;
		pausedDisplayable = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command command, Displayable displayable) {
		// Items are matched by their displayed text, so two entries with identical strings would
		// both resolve to the first matching branch.
		if (displayable == mainMenu && (command == List.SELECT_COMMAND
			|| command == selectCommand)) {
			String selected = mainMenu.getString(mainMenu.getSelectedIndex());
			// When the trial has expired, the new-game text matches none of the later branches, so
			// the pick is ignored.
			if (selected.equals(strings.get("menu.newGame")) && !trialExpired) {
				Display.getDisplay(this).setCurrent(levelList);
			} else if (selected.equals(strings.get("menu.scores"))) {
				showScores();
			} else if (selected.equals(strings.get("menu.soundOff"))) {
				setSound(false);
			} else if (selected.equals(strings.get("menu.soundOn"))) {
				setSound(true);
			} else if (selected.equals(strings.get("menu.help"))) {
				Display.getDisplay(this).setCurrent(createHelpAlert());
			} else if (selected.equals(strings.get("menu.about"))) {
				Display.getDisplay(this).setCurrent(createAboutAlert());
			}
		} else if (displayable == levelList && (command == List.SELECT_COMMAND
			|| command == selectCommand)) {
			// Novice maps to 180, intermediate to 120 and advanced to 60; the canvas is shown even
			// if no branch matched.
			String selected = levelList.getString(levelList.getSelectedIndex());
			if (selected.equals(strings.get("menu.startNovice"))) {
				canvas.startGame(180);
			} else if (selected.equals(strings.get("menu.startIntermediate"))) {
				canvas.startGame(120);
			} else if (selected.equals(strings.get("menu.startAdvanced"))) {
				canvas.startGame(60);
			}
			Display.getDisplay(this).setCurrent(canvas);
		} else if (command == soundOnCommand) {
			setSound(true);
		} else if (command == soundOffCommand) {
			setSound(false);
		} else if (command == helpCommand) {
			Display.getDisplay(this).setCurrent(createHelpAlert());
		} else if (command == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (command == aboutCommand) {
			Display.getDisplay(this).setCurrent(createAboutAlert());
		} else if (command == quitCommand || command == backCommand) {
			Display.getDisplay(this).setCurrent(mainMenu);
		} else if (command == mixCommand) {
			canvas.mixBoard(true);
		} else if (command == scoresCommand) {
			showScores();
		} else if (command == okCommand) {
			// Levels are numbered from 1: choice index 0, the novice entry, asks for level 1.
			showScoresForLevel(levelChoice.getSelectedIndex() + 1);
		}
	}

	private void setSound(boolean sound) {
		canvas.setSoundEnabled(sound);
		if (sound) {
			// The menu entry names the next action, so turning sound on makes it read as the
			// sound-off entry.
			mainMenu.set(2, strings.get("menu.soundOff"), soundIcon);
			canvas.removeCommand(soundOnCommand);
			canvas.addCommand(soundOffCommand);
		} else {
			mainMenu.set(2, strings.get("menu.soundOn"), soundIcon);
			canvas.removeCommand(soundOffCommand);
			canvas.addCommand(soundOnCommand);
		}

		// Save sound setting.
		RecordStore recordStore = null;
		try {
			// setRecord on id 1 expects the record initUi added; if it is absent the exception is
			// swallowed and the setting is not saved, though the canvas and menus have already
			// changed.
			recordStore = RecordStore.openRecordStore("sound", true);
			recordStore.setRecord(1, new byte[] { (byte) (sound ? 1 : 0) },
				0, 1);
		} catch (Throwable t) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Throwable t) {}
		}
	}

	private Alert createHelpAlert() {
		Alert help = new Alert(strings.get("help.title"));
		help.setTimeout(Alert.FOREVER);
		String text = strings.get("help.text");
		// Placeholders {0} to {4} become the device's key names for left, right, up, down and
		// fire, and the two-character sequence backslash-n becomes a real newline.
		text = GameCanvas.replaceAll(text, "{0}",
			canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)));
		text = GameCanvas.replaceAll(text, "{1}",
			canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT)));
		text = GameCanvas.replaceAll(text, "{2}",
			canvas.getKeyName(canvas.getKeyCode(Canvas.UP)));
		text = GameCanvas.replaceAll(text, "{3}",
			canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN)));
		text = GameCanvas.replaceAll(text, "{4}",
			canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE)));
		text = GameCanvas.replaceAll(text, "\\n", "\n");
		help.setString(text);
		return help;
	}

	private Alert createAboutAlert() {
		Alert about = new Alert(strings.get("about.title"));
		about.setTimeout(Alert.FOREVER);
		StringBuffer buf = new StringBuffer(50);
		buf.append(strings.get("title"));
		buf.append("\nCopyright Example Games 2003");
		buf.append("\nwww.games.example");
		buf.append("\ninfo@games.example");
		// An absent property or system property is appended as the text "null".
		buf.append("\nversion ").append(getAppProperty("MIDlet-Version"));
		buf.append("\nlocale ").append(System.getProperty("microedition.locale"));
		about.setString(buf.toString());
		return about;
	}

	public void showScores() {
		Form form = new Form(strings.get("scores.title"));
		levelChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
		levelChoice.append(strings.get("menu.startNovice"), null);
		levelChoice.append(strings.get("menu.startIntermediate"), null);
		levelChoice.append(strings.get("menu.startAdvanced"), null);
		levelChoice.setSelectedIndex(0, true);
		form.append(levelChoice);
		form.addCommand(okCommand);
		form.setCommandListener(this);

		Display.getDisplay(this).setCurrent(form);
	}

	public void showScoresForLevel(int level) {
		try {
			ScoreEntry[] scoreEntries = ScoreStore.getScores(level);
			StringBuffer sb = new StringBuffer();
			// Stops at the first null entry, so a partly filled array works; each line reads as
			// "1) name - score".
			for (int i = 0;
				i < scoreEntries.length && scoreEntries[i] != null; i++) {
				sb.append(i + 1).append(") ").append(scoreEntries[i].name);
				sb.append(" - ").append(scoreEntries[i].score).append('\n');
			}
			// No entries at all gives the localized no-scores message instead of an empty alert.
			if (sb.length() == 0) {
				sb.append(strings.get("scores.noScores"));
			}
			Alert alert = new Alert(strings.get("scores.title"),
				sb.toString(), jayImage, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			// The alert waits for dismissal and then returns to the main menu rather than the
			// scores form.
			Display.getDisplay(this).setCurrent(alert, mainMenu);
		} catch (Throwable t) {
			Alert alert = new Alert(strings.get("error.title"),
				strings.get("error.scoresAccess") + ": " + t, null,
				AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert, mainMenu);
		}
	}

	public void checkTrial() {
		try {
			// A missing property makes parseInt throw, which is swallowed, so no trial check runs
			// and the flag stays false.
			int days = Integer.parseInt(
				getAppProperty("Trial-Expiration-Days"));
			checkTrialDays(days);
		} catch (Throwable t) {
		}
	}

	private void checkTrialDays(int days) {
		RecordStore recordStore = null;
		try {
			long now = System.currentTimeMillis();
			long created = now;

			recordStore = RecordStore.openRecordStore("trial", true);
			// Record 1 holds the first-run time as an 8-byte long; on the first run the current
			// time is stored and zero days have elapsed.
			if (recordStore.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(recordStore.getRecord(1)));
				created = dis.readLong();
				dis.close();
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeLong(created);
				dos.close();
				byte[] data = bos.toByteArray();
				recordStore.addRecord(data, 0, data.length);
			}

			// Whole elapsed days come from integer division: with 30 days and 45 hours elapsed, 1
			// day counts and 29 remain; a negative result is clamped to 0.
			long time =
				(days - ((now - created) / 1000 / 60 / 60 / 24));
			if (time < 0) {
				time = 0;
			}

			// After clamping, this is true only when no days remain.
			if (time < 1) {
				trialExpired = true;
			}

			// The remaining day count replaces {0}; the alert shows for 4500 milliseconds and then
			// returns to the screen that was current.
			Alert alert = new Alert(strings.get("trial.title"),
				GameCanvas.replaceAll(strings.get("trial.text"),
					"{0}", Long.toString(time)),
				null, AlertType.INFO);
			alert.setTimeout(4500);
			Display.getDisplay(this).setCurrent(alert);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Throwable t) {
			}
		}
	}
}
