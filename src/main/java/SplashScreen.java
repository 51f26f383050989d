/*
 * Shows a full-screen splash: a colour fill, an optional image centred on the screen and optional
 * text below it. Its first showing starts a thread that sleeps millis, then polls midlet.ready
 * every 100 ms before switching the display to next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {
	private Display display;
	private Displayable next;
	private Image image;
	private String text;
	private int millis;
	private int color;
	private Terminator midlet;
	private boolean shown = false;

	public SplashScreen(Display display, Displayable next, Image image,
		String text, int millis, int color, Terminator midlet) {
		this.display = display;
		this.next = next;
		this.image = image;
		this.text = text;
		this.millis = millis;
		this.color = color;
		this.midlet = midlet;
	}

	public void paint(Graphics g) {
		g.setColor(color);
		g.fillRect(0, 0, getWidth(), getHeight());
		int y = getHeight() / 2;
		if (image != null) {
			g.drawImage(image, getWidth() / 2, y,
				Graphics.HCENTER | Graphics.VCENTER);
			// The image is centred on y, so this moves the text to the image's lower edge.
			y += image.getHeight() / 2;
		}
		if (text != null) {
			// Inverting the RGB bits keeps the text readable on the fill, for example 0x000080
			// becomes 0xffff7f.
			g.setColor(~color & 0xffffff);
			g.drawString(text, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	protected void showNotify() {
		// The time counts from the first time this splash is shown.
		if (!shown) {
			shown = true;
			new Thread(this).start();
		}
	}

	public void run() {
		try {
			Thread.sleep(millis);
			// The main menu is filled by initUi on another thread, so the splash stays until
			// it is ready.
			while (!midlet.ready) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {}
		display.setCurrent(next);
		// Only a splash that leads to a non-splash screen runs the trial check.
		if (!(next instanceof SplashScreen)) {
			midlet.checkTrial();
		}
	}
}
