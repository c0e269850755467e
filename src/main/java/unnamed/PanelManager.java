package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The two file panels; the current one is shown with its number and path.
 */
public class PanelManager {

	// current panel, 0 or 1
	public int a_3;

	Screen owner;
	FilePanel[] panels = new FilePanel[2];
	private int count;

	public PanelManager(Screen owner) {
		this.owner = owner;
	}

	public void a(FilePanel panel) {
		panels[count++] = panel;
	}

	void paint(Graphics g, int width, int height) {
		int line = g.getFont().getHeight();
		FilePanel panel = panels[a_3];

		g.setColor(0x191970);
		g.fillRect(0, 0, width, line);
		g.setColor(0xFFFFFF);
		g.drawString((a_3 + 1) + ": " + panel.path, 2, 0, Graphics.TOP | Graphics.LEFT);
		panel.paint(g, line, width, height - line);
	}

	void key(int action, int key) {
		if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			a_3 = 1 - a_3;
		} else {
			panels[a_3].key(action, key);
		}
	}
}
