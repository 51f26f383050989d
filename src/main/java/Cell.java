import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Cell {
	int column;
	int row;
	int x, y, width, height;
	String text;
	boolean selected = false;
	boolean highlighted = false;
	boolean colorScreen = false;
	// 0 draws the text, 1 to 4 draw a circle or ring instead.
	int shape = 0;

	public Cell(int row, int column, String text, boolean colorScreen) {
		this.column = column;
		this.row = row;
		this.text = text;
		this.colorScreen = colorScreen;
	}

	public void paint(Graphics g, int xPos, int yPos, int width, int height) {
		x = xPos;
		y = yPos;
		this.width = width;
		this.height = height;

		// Draw background.
		if (colorScreen) {
			if (selected) {
				g.setColor(0xff, 0x80, 0xc0);
			} else {
				g.setColor(0xe6, 0xe6, 0x64);
			}
			// The fill is inset by 2 pixels at the top and left and by 1 pixel at the right and
			// bottom, so the 1-pixel border drawn next stays visible.
			g.fillRect(xPos + 2, yPos + 2, width - 3, height - 3);
		}

		// Draw border.
		if (selected) {
			// A selected cell gets a grey dotted border. The stroke style is reset to solid right
			// after, so later drawing is not affected.
			g.setStrokeStyle(Graphics.DOTTED);
			g.setColor(0x80, 0x80, 0x80);
		} else if (colorScreen) {
			// An unselected cell gets a solid border, white on a colour screen and black otherwise.
			g.setColor(0xff, 0xff, 0xff);
		} else {
			g.setColor(0x00, 0x00, 0x00);
		}
		g.drawRect(xPos, yPos, width, height);
		g.setStrokeStyle(Graphics.SOLID);

		// Draw highlight, then text or shape.
		g.setColor(0x00, 0x00, 0x00);
		if (highlighted) {
			if (colorScreen) {
				g.setColor(0xff, 0xff, 0xff);
			}
			// Two rectangles just outside the border form a 2-pixel highlight frame. It is white
			// on a colour screen and black otherwise.
			g.drawRect(xPos - 1, yPos - 1, width + 2, height + 2);
			g.drawRect(xPos - 2, yPos - 2, width + 4, height + 4);
		}
		if (shape == 0) {
			if (colorScreen) {
				g.setColor(0x2c, 0x00, 0x00);
			} else {
				g.setColor(0x00, 0x00, 0x00);
			}
			// The text is centred horizontally and vertically on the font height, shifted 1 pixel
			// down.
			g.drawString(text, xPos + width / 2,
				yPos + height / 2 - g.getFont().getHeight() / 2 + 1,
				Graphics.HCENTER | Graphics.TOP);
		} else {
			if (colorScreen) {
				g.setColor(0xff, 0x00, 0x00);
			} else {
				g.setColor(0x00, 0x00, 0x00);
			}
			if (shape == 1) {
				// Shapes 1 to 3 are centred filled circles of 3/4, 1/2 and 1/4 of the cell size.
				// For example, width 32 gives a diameter of 24 at offset 5.
				g.fillArc(xPos + width / 8 + 1, yPos + height / 8 + 1,
					width - width / 4, height - height / 4, 0, 360);
			} else if (shape == 2) {
				g.fillArc(xPos + width / 4 + 1, yPos + height / 4 + 1,
					width / 2, height / 2, 0, 360);
			} else if (shape == 3) {
				g.fillArc(xPos + 3 * width / 8 + 1, yPos + 3 * height / 8 + 1,
					width / 4, height / 4, 0, 360);
			} else if (shape == 4) {
				// Shape 4 is an outline ring the same size as shape 2.
				g.drawArc(xPos + width / 4 + 1, yPos + height / 4 + 1,
					width / 2, height / 2, 0, 360);
			}
		}
	}

	/**
	 * DOWN and UP are checked against row, and LEFT and RIGHT against column. The method returns
	 * false only at that edge, and any other direction returns true.
	 */
	public boolean canMove(int direction, int rows, int columns) {
		switch (direction) {
		case Canvas.DOWN:
			if (row + 1 == rows) {
				return false;
			}
			break;
		case Canvas.LEFT:
			if (column == 0) {
				return false;
			}
			break;
		case Canvas.RIGHT:
			if (column + 1 == columns) {
				return false;
			}
			break;
		case Canvas.UP:
			if (row == 0) {
				return false;
			}
			break;
		}
		return true;
	}

	public boolean contains(int xPos, int yPos) {
		// The bounds come from the last paint call. Before the first paint, width and height are
		// 0, so no point matches.
		return xPos >= x && xPos - x < width && yPos >= y && yPos - y < height;
	}
}
