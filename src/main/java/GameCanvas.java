/*
 * Runs a timed word game on a MIDP canvas. A square board of letter tiles is rolled from sixteen
 * six-sided letter dice, and the player picks adjacent tiles with keys or the pointer. A chosen
 * word is checked against dictionary resources, and a found word scores points and adds time; its
 * tiles drop out, the tiles above fall, and new tiles fill the top. A background thread counts
 * down once per second and, at zero, runs endGame, which animates, records the score through
 * ScoreStore and shows an alert. The grid, cursor, selection, score and timeLeft are shared by the
 * input handlers and the timer thread.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.math.kvm.MathFP;

public class GameCanvas extends Canvas implements Runnable
{

    /**
     * Sized to the whole canvas; paint draws each frame here first and then copies it to the
     * screen in one step.
     */
    private Image offscreen;

    private Display display;


    private Font font;

    /**
     * Starts true so keys and taps are ignored until startGame runs.
     */
    private boolean gameOver = true;


    private boolean soundEnabled = false;

    /** true while the game is paused */
    protected boolean paused = false;

    /* variables for the appearance of the cells */
    private int cellWidth = -1, cellHeight, boardX, boardY;

    /* the board of cells, the cell under the cursor and the last selected cell */
    private Cell[][] grid;
    /**
     * cursor is the cell carrying the highlighted flag. lastPicked is the newest cell added to the
     * selection, or null while the selection is empty.
     */
    private Cell cursor, lastPicked;
    private int rows, columns;

    /**
     * Cells of the word being built, in the order picked; that order gives the letter order of the
     * word.
     */
    private Vector selection = new Vector(4);

    private Thread thread;

    /**
     * difficulty is 1, 2 or 3 and is set by startGame. timeLeft counts seconds and is capped at
     * timeLimit when words add time.
     */
    private int timeLimit, difficulty, timeLeft, score;

    /**
     * Pixels kept free at the bottom of the screen: 11 on PTT devices, otherwise 1.
     */
    private int statusBarHeight = 1;


    private boolean colorScreen;

    private int boardWidth, boardHeight, emWidth, fontHeight, tileWidth;

    private Image background;

    /**
     * On PTT devices the gap between tiles doubles from 1 to 2 pixels.
     */
    private boolean pttDevice = false;
    /**
     * While non-null, drawBoard draws this text in a box at the screen centre; showMessage sets it
     * and clears it.
     */
    private String message;
    private Terminator midlet;
    private boolean scoreSaved = false;
    /**
     * Elapsed-second stamps of the last three words, newest first. An entry of 0 counts as empty.
     */
    private long[] moveTimes = new long[3];
    /**
     * Seconds counted by run while a game runs and is not paused; moveTimes uses it for the combo
     * bonus.
     */
    private int elapsed;

    /**
     * Left edge of the time bar, placed just left of the board.
     */
    private int barX;

    public GameCanvas(Display display, Terminator midlet)
    {
        this.display = display;
        this.midlet = midlet;
        // Selects one of two colour schemes: black background with a tiled image and white text,
        // or white background with black text.
        colorScreen = display.isColor();
        // is this a PTT device?
        try { pttDevice = "PTT".equals(getKeyName(-50)); } catch (Throwable t) {}

        statusBarHeight = pttDevice ? 11 : 1;
        offscreen = Image.createImage(getWidth(), getHeight());
        try
        {
            // If the image cannot be loaded, background stays null and drawBackground skips the
            // tiling.
            background = Image.createImage("/bg.png");
        }
        catch (Throwable t)
        {
        }
        font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Must run after the font is set, because layoutBoard sizes the tiles from font metrics.
        layoutBoard();
    }

    public boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean enableSound)
    {
        soundEnabled = enableSound;
    }

    private void playTone(int note, int duration)
    {
        if (!soundEnabled)
        {
            return;
        }
        // Only two sounds exist: note 440 plays the warning sound and any other note plays the
        // confirmation sound.
        if (note == 440)
        {
            AlertType.WARNING.playSound(display);
        }
        else
        {
            AlertType.CONFIRMATION.playSound(display);
        }
    }

    public void startGame(int seconds)
    {
        timeLimit = seconds;
        // the score table level follows from the time limit
        difficulty = 3;
        // 120 seconds maps to level 2, 180 to level 1, and any other limit keeps level 3; for
        // example, 60 seconds gives 3.
        if (seconds == 120)
        {
            difficulty = 2;
        }
        else if (seconds == 180)
        {
            difficulty = 1;
        }

        // A free reshuffle that also resets the cursor and the selection.
        mixBoard(false);
        timeLeft = seconds;
        score = 0;
        gameOver = false;
        paused = false;
        message = null;
        scoreSaved = false;
        elapsed = 0;
        // Clears the stamps so a combo cannot carry over from the previous game.
        for (int i = 0; i < moveTimes.length; i++)
        {
            moveTimes[i] = 0;
        }
        // The thread is created once; its loop never ends, so later games reuse the same ticking
        // thread.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
        repaint();
    }

    /**
     * With charge true a new board costs 10 points and is refused below 10. With false it is
     * free.
     */
    public void mixBoard(boolean charge)
    {
        if (charge)
        {
            // Refused when the score is too low: a warning alert shows for 2500 ms and the board
            // stays as it was. The literal backslash-n pairs in the string become real line
            // breaks.
            if (score < 10)
            {
                Alert alert = new Alert(Terminator.strings.get("error.title"),
                                        replaceAll(Terminator.strings.get("error.pointsForMix"), "\\n", "\n"),
                                        Terminator.jayImage, AlertType.WARNING);
                alert.setTimeout(2500);
                display.setCurrent(alert);
                return;
            }
            else
            {
                score -= 10;
                // showMessage blocks this thread for one second before the new board is built.
                showMessage(Terminator.strings.get("mix.message"));
            }
        }

        // Same size as before. The cursor goes back to the top-left cell and any half-built word
        // is dropped.
        grid = createGrid(rows, columns, colorScreen);
        cursor = grid[0][0];
        cursor.highlighted = true;
        selection.removeAllElements();
        lastPicked = null;
        repaint();
    }

    private void layoutBoard()
    {
        // extra pixels kept free when computing how many tiles fit
        int overhang = 5;
        int outOfBounds = 5;
        // width of letters for computing tile size
        emWidth = font.charWidth('M') + 1;
        tileWidth = font.charWidth('Q') + font.charWidth('u') + 2;
        fontHeight = font.getHeight();
        // space between the border of the screen and the tiles
        int marginWidth = emWidth + emWidth / 2 + 3;
        // For example, on a 176x208 screen with emWidth 10, tileWidth 14 and fontHeight 15, the
        // margin is 10+5+3 = 18. Columns are (176-36-5)/14 = 9 and rows are (208-1-1-5)/15 = 13,
        // and both are clamped to 7.
        columns = (getWidth() - (marginWidth * 2) - overhang) / tileWidth;
        rows = (getHeight() - statusBarHeight - 1 - outOfBounds) / fontHeight;
        if (columns < 4)
        {
            columns = 4;
        }
        else if (columns > 7)
        {
            columns = 7;
        }
        if (rows < 4)
        {
            rows = 4;
        }
        else if (rows > 7)
        {
            rows = 7;
        }
        // The board is forced square: both counts become the smaller one.
        rows = Math.min(rows, columns);
        columns = rows;

        // One gap pixel between neighbouring tiles, or two on PTT devices. drawBoard adds the same
        // offsets, col or col*2.
        int spacing = pttDevice ? (rows - 1) * 2 : rows - 1;
        // Continuing the example: spacing is 6, and cellWidth is (176-36-6)/7 = 19. cellHeight is
        // (208-1-6-1)/7 = 28, so square cells of 19 are used.
        cellWidth = (getWidth() - (marginWidth * 2) - spacing) / columns;
        cellHeight = (getHeight() - statusBarHeight - spacing - 1) / rows;
        cellWidth = Math.min(cellWidth, cellHeight);
        cellHeight = cellWidth;
        boardWidth = (cellWidth * columns) + spacing;
        boardHeight = (cellHeight * rows) + spacing;
        // Continuing the example: boardWidth and boardHeight are 19*7+6 = 139. boardX is 88-69+1 =
        // 20 and boardY is 103-69 = 34.
        boardX = (getWidth() / 2) - (boardWidth / 2) +1;
        boardY = ((getHeight()-statusBarHeight)/ 2) - (boardHeight / 2);
        // Continuing the example: barX is 20-1-5-3 = 11. The time digits are drawn further left,
        // at barX - emWidth + 1.
        barX = boardX - 1 - (emWidth / 2) - 3;
    }

    public void paint(Graphics g)
    {
        Graphics outside = g;
        if (offscreen != null)
        {
            // Without an offscreen image, drawing goes straight to the screen.
            g = offscreen.getGraphics();
        }
        g.setFont(font);
        drawBackground(g);
        drawBoard(g);
        if (offscreen != null)
        {
            outside.drawImage(offscreen, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawBackground(Graphics g)
    {
        if (colorScreen)
        {
            g.setColor(0);
        }
        else
        {
            g.setColor(255, 255, 255);
        }
        g.fillRect(0, 0, getWidth(), getHeight());
        if (colorScreen)
        {
            if (background != null)
            {
                // Tiles the image from the top-left corner in steps of its own size until the
                // screen is covered.
                for (int x = 0; x < getWidth(); x += background.getWidth())
                {
                    for (int y = 0; y < getHeight(); y += background.getHeight())
                    {
                        g.drawImage(background, x, y, Graphics.LEFT|Graphics.TOP);
                    }
                }
            }
            g.setColor(0);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - statusBarHeight);
        }
    }

    private void drawBoard(Graphics g)
    {
        if (colorScreen)
        {
            g.setColor(255, 255, 255);
        }
        else
        {
            g.setColor(0);
        }
        String time = Integer.toString(timeLeft);
        int x = barX - emWidth + 1;
        // The digits are stacked vertically and centred on the area above the status bar; for 120,
        // three digits start 1.5 font heights above centre.
        int y = ((getHeight() - statusBarHeight) / 2) - (time.length() * fontHeight / 2);
        for (int i = 0; i < time.length(); i++)
        {
            g.drawChar(time.charAt(i), x, y + (i * fontHeight), Graphics.TOP | Graphics.LEFT);
        }
        if (colorScreen)
        {
            // Red when at most a fifth of the time remains, orange when at most a third remains;
            // for example, 36 of 180 seconds gives 5, so red, and 60 of 180 gives 3, so orange.
            // The timeLeft > 0 test keeps the division from dividing by zero.
            if (timeLeft > 0 && timeLimit / timeLeft >= 5)
            {
                g.setColor(255, 0, 0);
            }
            else if (timeLeft > 0 && timeLimit / timeLeft >= 3)
            {
                g.setColor(255, 128, 0);
            }
            else
            {
                g.setColor(0, 255, 50);
            }
        }
        // bar height proportional to the time left, computed in fixed point
        int barHeight = MathFP.toInt(MathFP.mul(MathFP.toFP(boardHeight),
                MathFP.div(MathFP.toFP(timeLeft), MathFP.toFP(timeLimit))));
        // The filled part grows up from the bottom of the board, while the outline below always
        // spans the full height.
        g.fillRect(barX, boardY + (boardHeight - barHeight), emWidth / 2, barHeight);
        if (colorScreen)
        {
            g.setColor(255, 255, 255);
        }
        else
        {
            g.setColor(0);
        }
        g.drawRect(barX, boardY, emWidth / 2, boardHeight);
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                Cell cell = grid[row][col];
                // Each tile position adds the gap pixels of all the columns and rows before it.
                int celX = (col * cellWidth) + boardX + (pttDevice ? col * 2 : col);
                int celY = (row * cellHeight) + boardY + (pttDevice ? row * 2 : row);
                cell.paint(g, celX, celY, cellWidth, cellHeight);
            }
        }
        if (message != null)
        {
            int width = font.stringWidth(message);
            // A dark box 2 pixels down and right of the white box acts as its shadow.
            g.setColor(32, 32, 32);
            g.fillRect((getWidth() / 2) - (width / 2) - 1, (getHeight() / 2) - (fontHeight / 2) - 1,
                       width + 6, fontHeight + 6);
            g.setColor(255, 255, 255);
            g.fillRect((getWidth() / 2) - (width / 2) - 3, (getHeight() / 2) - (fontHeight / 2) - 3,
                       width + 6, fontHeight + 6);
            g.setColor(0);
            g.drawString(message, getWidth() / 2, (getHeight() / 2) - (fontHeight / 2), Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void pointerPressed(int pX, int pY)
    {
        if (gameOver)
        {
            return;
        }
        Cell chosen = null;
        // break leaves only the inner loop; the outer loop still scans the remaining rows.
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                Cell cell = grid[row][col];
                if (cell.contains(pX, pY))
                {
                    chosen = cell;
                    break;
                }
            }
        }
        // A tap on a tile moves the cursor there and acts like FIRE on that tile.
        if (chosen != null)
        {
            cursor.highlighted = false;
            cursor = chosen;
            cursor.highlighted = true;
            // we must check for a completed selection of one or more words.
            confirmWord();
        }
        repaint();
    }

    protected void keyPressed(int keycode)
    {
        if (gameOver)
        {
            return;
        }
        int gameAction = getGameAction(keycode);
        // FIRE picks or submits at the cursor; any other key is treated as navigation.
        if (gameAction == Canvas.FIRE)
        {
            confirmWord();
        }
        else
        {
            handleKey(keycode, gameAction);
        }
        repaint();
    }

    /**
     * Picking an unselected cell adds it to the word only if it touches the last pick; otherwise
     * the whole selection is dropped with a warning. Picking a cell that is already selected
     * submits the word, and so does reaching exactly five letters.
     */
    private void confirmWord()
    {
        if (!cursor.selected)
        {
            // The first pick has no lastPicked, so the adjacency test applies only from the second
            // pick on.
            if (selection.size() > 0 && !isAdjacent(cursor, lastPicked))
            {
                for (int i = 0; i < selection.size(); i++)
                {
                    ((Cell) selection.elementAt(i)).selected = false;
                }
                selection.removeAllElements();
                lastPicked = null;
                // letters no longer adjacent, warn the player
                playTone(440, 500);
                return;
            }
            cursor.selected = true;
            lastPicked = cursor;
            selection.addElement(cursor);
            repaint();
            // Forces the new selection to be drawn before a possibly slow dictionary lookup.
            serviceRepaints();
            // count the letters selected so far
            int length = 0;
            for (int i = 0; i < selection.size(); i++)
            {
                Cell letter = (Cell) selection.elementAt(i);
                length += letter.text.length();
            }
            if (length != 5)
            {
                // the word is validated automatically once it has 5 letters
                return;
            }
        }
        // all words MUST have 3 tiles or more
        if (selection.size() < 3)
        {
            // Too few tiles: the selection is kept as it is and only a warning sounds.
            playTone(440, 500);
            return;
        }
        StringBuffer wordBuffer = new StringBuffer(6);
        for (int i = 0; i < selection.size(); i++)
        {
            Cell letter = (Cell) selection.elementAt(i);
            wordBuffer.append(letter.text);
            letter.selected = false;
        }
        // The cells are copied out before the selection is cleared, because removeWord still needs
        // them.
        Cell[] cells = new Cell[selection.size()];
        selection.copyInto(cells);
        selection.removeAllElements();
        lastPicked = null;
        String text = wordBuffer.toString().toUpperCase();
        if (isWord(text))
        {
            removeWord(text, cells);
        }
        else
        {
            playTone(440, 500);
        }
    }

    private void removeWord(String text, Cell[] cells)
    {
        if (gameOver)
        {
            return;
        }
        // For example, "QUIT" has 4 letters: it scores (4-2)*5 = 10 points and adds 5 seconds.
        int points = (text.length() - 2) * 5;
        score += points;
        timeLeft += points / 2;
        if (timeLeft > timeLimit)
        {
            timeLeft = timeLimit;
        }

        playTone(523, 300);
        // Plays shapes 1 to 4 on the removed tiles, painting each frame at once.
        for (int i = 1; i < 5; i++)
        {
            for (int n = 0; n < cells.length; n++)
            {
                Cell cell = cells[n];
                cell.shape = i;
            }
            repaint();
            serviceRepaints();
        }
        for (int n = 0; n < cells.length; n++)
        {
            Cell cell = cells[n];
            cell.shape = 0;
            cell.text = ""; // no text means no collision with anything
        }
        repaint();
        serviceRepaints();
        // the cells above each removed cell drop down one row and a new
        // tile fills the top of the column
        for (int i = 0; i < cells.length; i++)
        {
            // Every cell above this one moves down a row, overwriting the removed cell at this
            // column.
            Cell cell = cells[i];

            // Removed cells still in the grid are shifted like any other cell and get their row
            // updated, so a later removed cell in the same column starts from its new position.
            for (int row = cell.row; row > 0; row--)
            {
                grid[row][cell.column] = grid[row - 1][cell.column];
                grid[row][cell.column].row = row;
            }

            // The top cell of the column is always empty after the shift, so a new die is rolled
            // for it.
            grid[0][cell.column] = createTile(0, cell.column, colorScreen);
            repaint();
            serviceRepaints();
        }
        // Takes whatever cell now sits at the cursor's recorded position. If the cursor cell was
        // removed, the tile that dropped into its place becomes the cursor.
        cursor = grid[cursor.row][cursor.column];
        cursor.highlighted = true;
        text = (points > 1) ? Terminator.strings.get("correct.textPlural") : Terminator.strings.get("correct.text");
        // The {0} placeholder receives the points value.
        text = replaceAll(text, "{0}", Integer.toString(points));
        showMessage(text);
        // Three words within 12 elapsed seconds earn 10 bonus points; for example, words at 30, 35
        // and 41 give 41-30 = 11. The stamps are then cleared, so the next bonus needs three new
        // words. The bonus adds no time.
        moveTimes[2] = moveTimes[1];
        moveTimes[1] = moveTimes[0];
        moveTimes[0] = elapsed;
        if (moveTimes[2] > 0 && moveTimes[0] - moveTimes[2] <= 12)
        {
            score += 10;
            showMessage(Terminator.strings.get("scores.bonus"));
            for (int i = 0; i < moveTimes.length; i++)
            {
                moveTimes[i] = 0;
            }
        }
    }

    private void showMessage(String message)
    {
        // Blocks the calling thread for a full second, so each message holds up input; a word that
        // also earns the bonus waits two seconds.
        this.message = message;
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(1000);
        }
        catch (Throwable t)
        {
        }
        this.message = null;
        repaint();
        serviceRepaints();
    }

    private boolean handleKey(int keyCode, int gameAction)
    {
        boolean result = false;
        // the number keys 2, 8, 4 and 6 stop at the edges like the arrows they stand for
        int direction = keyCode == '2' ? UP : keyCode == '8' ? DOWN
                : keyCode == '4' ? LEFT : keyCode == '6' ? RIGHT : gameAction;
        if (!cursor.canMove(direction, rows, columns))
        {
            playTone(440, 500);
            return result;
        }

        Cell previous = cursor;

        // The arrow actions and the matching number keys share each branch.
        if (gameAction == Canvas.UP || keyCode == '2')
        {
            result = true;
            cursor = grid[previous.row - 1][previous.column];
        }
        else if (gameAction == Canvas.DOWN || keyCode == '8')
        {
            result = true;
            cursor = grid[previous.row + 1][previous.column];
        }
        else if (gameAction == Canvas.RIGHT || keyCode == '6')
        {
            result = true;
            cursor = grid[previous.row][previous.column + 1];
        }
        else if (gameAction == Canvas.LEFT || keyCode == '4')
        {
            result = true;
            cursor = grid[previous.row][previous.column - 1];
        }
        else
        {
            // diagonal moves on the corner number keys
            switch (keyCode)
            {
                case '1':
                    if (cursor.canMove(UP, rows, columns) && cursor.canMove(LEFT, rows, columns))
                    {
                        // The nested calls pass keyCode -1, so only the game action drives them.
                        // Each call moves one step and moves the highlight, which makes a diagonal
                        // move two moves.
                        handleKey(-1, UP);
                        handleKey(-1, LEFT);
                        result = true;
                    }
                    break;
                case '3':
                    if (cursor.canMove(UP, rows, columns) && cursor.canMove(RIGHT, rows, columns))
                    {
                        handleKey(-1, UP);
                        handleKey(-1, RIGHT);
                        result = true;
                    }
                    break;
                case '7':
                    if (cursor.canMove(DOWN, rows, columns) && cursor.canMove(LEFT, rows, columns))
                    {
                        handleKey(-1, DOWN);
                        handleKey(-1, LEFT);
                        result = true;
                    }
                    break;
                case '9':
                    if (cursor.canMove(DOWN, rows, columns) && cursor.canMove(RIGHT, rows, columns))
                    {
                        handleKey(-1, DOWN);
                        handleKey(-1, RIGHT);
                        result = true;
                    }
                    break;
            }
        }
        // For keys that do not move, previous and cursor are the same cell, so it ends
        // highlighted.
        previous.highlighted = false;
        cursor.highlighted = true;
        return result;
    }

    private boolean isAdjacent(Cell c1, Cell c2)
    {
        // Tests the eight neighbours of c1, diagonals included, by identity. The bounds tests keep
        // every index on the board, and off-board neighbours become null.
        Cell c = (c1.column > 0) ? grid[c1.row][c1.column - 1] : null;
        if (c == c2)
        {
            return true;
        }

        c = (c1.column > 0 && c1.row > 0) ? grid[c1.row - 1][c1.column - 1] : null;
        if (c == c2)
        {
            return true;
        }

        c = (c1.column > 0 && c1.row < rows - 1) ? grid[c1.row + 1][c1.column - 1] : null;
        if (c == c2)
        {
            return true;
        }

        c = (c1.column < columns - 1) ? grid[c1.row][c1.column + 1] : null;
        if (c == c2)
        {
            return true;
        }

        c = (c1.column < columns - 1 && c1.row > 0) ? grid[c1.row - 1][c1.column + 1] : null;
        if (c == c2)
        {
            return true;
        }

        c = (c1.column < columns - 1 && c1.row < rows - 1) ? grid[c1.row + 1][c1.column + 1] : null;
        if (c == c2)
        {
            return true;
        }

        c = (c1.row > 0) ? grid[c1.row - 1][c1.column] : null;
        if (c == c2)
        {
            return true;
        }

        c = (c1.row < rows - 1) ? grid[c1.row + 1][c1.column] : null;
        return c == c2;
    }

    private void endGame()
    {
        gameOver = true;
        // Runs the shape animation over the whole board, clearing every selection and highlight
        // first.
        for (int i = 1; i < 5; i++)
        {
            for (int x = 0; x < rows; x++)
            {
                for (int y = 0; y < columns; y++)
                {
                    Cell cell = grid[x][y];
                    cell.selected = false;
                    cell.highlighted = false;
                    cell.shape = i;
                }
            }
            repaint();
            serviceRepaints();
        }
        for (int x = 0; x < rows; x++)
        {
            for (int y = 0; y < columns; y++)
            {
                Cell cell = grid[x][y];
                cell.shape = 0;
            }
        }
        repaint();
        serviceRepaints();
        // -1 means the score was not placed in the table.
        int rank = -1;
        String text = replaceAll(Terminator.strings.get("gameover.youScored"), "{0}", Integer.toString(score));
        text = replaceAll(text, "\\n", "\n");
        Alert alert = new Alert(Terminator.strings.get("gameover.title"), text, Terminator.jayImage, AlertType.INFO);
        // The alert stays until dismissed. The screen given with it follows afterward.
        alert.setTimeout(Alert.FOREVER);
        // Only positive scores go to the score table.
        if (score > 0)
        {
            try
            {
                rank = ScoreStore.addScore(difficulty, score);
            }
            catch (Throwable t)
            {
                // The error alert, with the score text, takes the place of the game-over alert.
                Alert errorAlert = new Alert(Terminator.strings.get("error.title"),
                                  text + "\n" + Terminator.strings.get("error.scoresAccess") + ": " + t,
                                  null,
                                  AlertType.ERROR);
                errorAlert.setTimeout(Alert.FOREVER);
                // The error alert replaces the game-over alert but still shows the score text.
                alert = errorAlert;
            }
        }
        if (rank > -1)
        {
            text = Terminator.strings.get("gameover.ranked");
            // The rank is shown as rank + 1, so the value returned by addScore counts from 0.
            text = replaceAll(text, "{0}", Integer.toString(rank + 1));
            text = replaceAll(text, "\\n", "\n");
            Form scoreForm = new ScoreStore().createForm(this, Terminator.strings.get("scores.title"), text,
                                                         Terminator.strings.get("menu.done"), Terminator.strings.get("scores.anonymous"));
            // The score form appears once the alert is dismissed.
            display.setCurrent(alert, scoreForm);
        }
        else
        {
            display.setCurrent(alert, midlet.mainMenu);
        }
    }

    protected void hideNotify()
    {
        // automatically pause when the canvas is hidden
        paused = true;
    }

    protected void showNotify()
    {
        paused = false;
    }

    public void run()
    {
        // One tick per second. Paused ticks neither count down nor repaint, and the loop never
        // exits.
        for (; ;)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (Throwable t)
            {
            }
            if (paused)
            {
                continue;
            }
            if (!gameOver)
            {
                timeLeft--;
                elapsed++;
                if (timeLeft == 0)
                {
                    // gameOver is set before the animation so input stops at once. endGame then
                    // runs on this timer thread.
                    gameOver = true;
                    repaint();
                    serviceRepaints();
                    endGame();
                }
            }
            // Each tick repaints so the digits and the bar follow timeLeft.
            repaint();
        }
    }

    /**
     * Saves only once per game, and the flag is set before trying, so a failed save is not
     * retried; its error alert leads to the menu. startGame clears it.
     */
    public void saveScore(String name)
    {
        if (scoreSaved) { return; }
        scoreSaved = true;
        try
        {
            ScoreStore.saveEntry(difficulty, name, score);
            // After a successful save, the table for the game's level is shown.
            midlet.showScoresForLevel(difficulty);
        }
        catch (Throwable t)
        {
            Alert alert = new Alert(Terminator.strings.get("error.title"),
                                    Terminator.strings.get("error.scoresAccess") + ": " + t,
                                    null,
                                    AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            // The error alert leads back to the main menu instead of the score table.
            display.setCurrent(alert, midlet.mainMenu);
        }
    }

    public static Cell[][] createGrid(int rows, int columns, boolean colorScreen)
    {
        // Each tile is rolled through createTile and shares the usedDice record with later
        // refills.
        Cell[][] grid = new Cell[rows][columns];
        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                grid[row][column] = createTile(row, column, colorScreen);
            }
        }
        return grid;
    }

    private static final Random random = new Random();

    /**
     * Indexes of dice already rolled. It is shared by every board and refill and is emptied after
     * all 16 have been used, so each run of 16 tiles uses every die once.
     */
    private static Vector usedDice = new Vector(16);

    /**
     * Sixteen dice with six faces each. The "Qu" face puts two letters on one tile, which is why
     * word lengths are counted by text length.
     */
    private static final String[][] letterDice =
    {
        {"A", "A", "E", "E", "N", "G"},
        {"E", "L", "D", "R", "X", "I"},
        {"E", "E", "U", "S", "I", "N"},
        {"S", "E", "I", "T", "S", "O"},
        {"A", "C", "S", "O", "P", "H"},
        {"H", "T", "U", "R", "W", "E"},
        {"W", "O", "O", "T", "A", "T"},
        {"N", "E", "E", "H", "W", "G"},
        {"N", "H", "N", "L", "R", "Z"},
        {"C", "O", "U", "M", "T", "I"},
        {"T", "R", "E", "T", "Y", "L"},
        {"Y", "E", "D", "L", "R", "V"},
        {"B", "B", "A", "O", "J", "O"},
        {"S", "Y", "I", "D", "T", "T"},
        {"F", "A", "K", "P", "F", "S"},
        {"Qu", "U", "M", "H", "N", "I"}
    };

    private static int pickDiceIndex(Vector usedDice)
    {
        // Emptying the record once all dice are used guarantees that the retry loop below finds a
        // free die.
        if (usedDice.size() >= letterDice.length)
        {
            usedDice.removeAllElements();
        }
        Integer diceIndex = new Integer(Math.abs(random.nextInt()) % letterDice.length);
        // Redraws until it hits a die not yet used in the current round.
        while (usedDice.contains(diceIndex))
        {
            diceIndex = new Integer(Math.abs(random.nextInt()) % letterDice.length);
        }
        usedDice.addElement(diceIndex);
        return diceIndex.intValue();
    }

    private static Cell createTile(int row, int column, boolean colorScreen)
    {
        String[] sides = letterDice[pickDiceIndex(usedDice)];
        // Picks one face of the chosen die at random.
        int side = Math.abs(random.nextInt()) % sides.length;
        return new Cell(row, column, sides[side], colorScreen);
    }

    public boolean isWord(String word)
    {
        if (word == null) { return false; }
        StringBuffer wordBuffer = new StringBuffer(5);
        String[] tryWords = new String[25];
        InputStream wordStream = null;
        try
        {
            // For example, "QUIT" is looked up in the resource "/Q4", named by first letter and
            // length.
            String sFile = "/" + word.charAt(0) + word.length();
            // A missing resource gives a null stream. readLine then swallows the failure and
            // returns an empty line, so the lookup ends as not found.
            wordStream = getClass().getResourceAsStream(sFile);
            int count = 0;
            for (; ;)
            {
                wordBuffer.setLength(0);
                // a length of 0 means end of file
                readLine(wordStream, wordBuffer);
                int length = wordBuffer.length();
                if (length > 0)
                {
                    // Lines are gathered in blocks of 25, and each block is binary-searched on its
                    // own, so each block must be sorted. A file that is sorted as a whole meets
                    // this.
                    tryWords[count++] = wordBuffer.toString();
                }
                if (count == 25 || length == 0)
                {
                    // Also searches the last, partial block when the file ends.
                    if (containsSorted(count, word, tryWords))
                    {
                        return true;
                    }
                    else
                    {
                        count = 0;
                    }

                    if (length == 0)
                    {
                        break;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Alert alert = new Alert(Terminator.strings.get("error.title"), t.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        }
        finally
        {
            try
            {
                wordStream.close();
                wordStream = null;
            }
            catch (Throwable t)
            {
            }
        }

        wordStream = null;
        wordBuffer = null;
        // The stream and buffer are released and memory is reclaimed after each lookup.
        System.gc();
        return false;
    }

    /**
     * Binary search over the first count entries, using String.compareTo. The lines must be
     * uppercase and sorted by char value to match the uppercased word.
     */
    private boolean containsSorted(int count, String word, String[] tryWords)
    {
        int low = 0;
        int high = count - 1;

        int mid = 0;
        String midVal = null;

        while (low <= high)
        {
            mid = (low + high) / 2;
            midVal = tryWords[mid];

            int result = midVal.compareTo(word);

            if (result < 0)
            {
                low = mid + 1;
            }
            else if (result > 0)
            {
                high = mid - 1;
            }
            else
            {
                // key found
                return true;
            }
        }
        return false;
    }

    public static void readLine(InputStream stream, StringBuffer sb)
    {
        try
        {
            for (; ;)
            {
                // Reads one byte per character, so only single-byte text reads correctly.
                int code = stream.read();
                if (code == -1)
                {
                    break;
                }
                char readChar = (char) code;
                // CR is skipped, so both LF and CRLF line ends work. The text is appended to sb,
                // which the caller must clear first.
                if (readChar == '\r')
                {
                    continue;
                }
                else if (readChar == '\n')
                {
                    break;
                }
                sb.append(readChar);
            }
        }
        catch (Throwable t)
        {
            // stop reading on error
        }
    }

      /**
       * Each call searches what is left after the last match, so inserted text is never searched
       * again; for example, "You scored {0}" with "42" gives "You scored 42".
       */
      public static String replaceAll(String text, String search, String replace)
      {
        // A null argument returns the text unchanged.
        if (text == null || search == null || replace == null)
        {
          return text;
        }
        if (text.indexOf(search) == -1)
        {
          return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (; ; )
        {
          int pos = text.indexOf(search);
          if (pos == -1)
          {
            sb.append(text);
            break;
          }
          sb.append(text.substring(0, pos));
          sb.append(replace);
          text = text.substring(pos + search.length());
        }
        return sb.toString();
      }
}
