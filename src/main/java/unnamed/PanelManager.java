/*
 * Shows one of two file panels at a time under a header line with the panel's number and path, and
 * routes keys: LEFT and RIGHT switch panels, and every other key goes to the panel in front.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The two file panels; the current one is shown with its number and path.
 */
public class PanelManager {

	// current panel, 0 or 1
	public int current;

	Screen owner;
	FilePanel[] panels = new FilePanel[2];
	private int count;

	public PanelManager(Screen owner) {
		this.owner = owner;
	}

	public void add(FilePanel panel) {
		panels[count++] = panel;
	}

	void paint(Graphics g, int width, int height) {
		int line = g.getFont().getHeight();
		FilePanel panel = panels[current];

		g.setColor(0x191970);
		g.fillRect(0, 0, width, line);
		g.setColor(0xFFFFFF);
		g.drawString((current + 1) + ": " + panel.path, 2, 0, Graphics.TOP | Graphics.LEFT);
		panel.paint(g, line, width, height - line);
	}

	void key(int action, int key) {
		if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			// With only two panels, 1 - current flips between 0 and 1, so LEFT and RIGHT do the
			// same thing.
			current = 1 - current;
		} else {
			panels[current].key(action, key);
		}
	}
}
