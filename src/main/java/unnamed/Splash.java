/*
 * Fills the canvas and draws the name just above the centre line and the given text just below it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Splash screen.
 */
public class Splash extends Canvas {

	private String text;

	public Splash(String text) {
		this.text = text;
	}

	protected void paint(Graphics g) {
		g.setColor(0x191970);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.drawString("ElneNor", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
	}
}
