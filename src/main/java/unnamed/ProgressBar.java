package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * State of the progress line at the bottom of a screen.
 */
public class ProgressBar {

	// text, share done (0-100, -1 animated), running
	String text = "";
	int share;
	boolean running;
	private int frame;
	private Screen owner;

	ProgressBar(Screen owner) {
		this.owner = owner;
	}

	void set(boolean run, String text, int share) {
		running = run;
		this.text = text;
		this.share = share;
		frame++;
		owner.repaint();
	}

	void paint(Graphics g, int y, int width, int height) {
		g.setColor(0x5A5A5A);
		g.fillRect(0, y, width, height);
		g.setColor(0x6B8E23);
		if (share < 0) {
			g.fillRect((frame * 8) % width, y, width / 5, height);
		} else {
			g.fillRect(0, y, width * share / 100, height);
		}
		g.setColor(0xFFFFFF);
		g.drawString(text, 2, y, Graphics.TOP | Graphics.LEFT);
	}
}
