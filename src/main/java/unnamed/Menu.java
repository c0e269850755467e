package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnenor.ElneNor;

/**
 * One menu of a screen.
 */
public class Menu {

	// id, numbered per screen
	public int id;

	private String[] labels;
	private Menu[] submenus;
	private int selected;

	public Menu(String[] labels, Screen owner, ElneNor midlet) {
		this.labels = labels;
		submenus = new Menu[labels.length];
		id = owner.menus++;
	}

	// Item opens sub, replacing an earlier submenu
	public void setSubmenu(Menu sub, int item) {
		submenus[item] = sub;
	}

	// Moves the selection by step; returns the submenu of the selected item
	Menu move(int step) {
		selected = (selected + step + labels.length) % labels.length;
		return submenus[selected];
	}

	int selected() {
		return selected;
	}

	// Paints the items in a box standing on the bottom line y
	void paint(Graphics g, int x, int y, int height) {
		Font f = g.getFont();
		int lh = f.getHeight();
		int width = 0;
		int rows = Math.min(labels.length, Math.max(1, height / lh - 1));
		int first = Math.max(0, selected - rows + 1);

		for (int k = 0; k < labels.length; k++) {
			width = Math.max(width, f.stringWidth(labels[k] + " >"));
		}
		y -= rows * lh + 2;
		g.setColor(0x191970);
		g.fillRect(x, y, width + 6, rows * lh + 2);
		for (int k = 0; k < rows; k++) {
			int item = first + k;
			if (item == selected) {
				g.setColor(0xFFD700);
				g.fillRect(x + 1, y + 1 + k * lh, width + 4, lh);
			}
			g.setColor(item == selected ? 0 : 0xFFFFFF);
			g.drawString(labels[item] + (submenus[item] != null ? " >" : ""), x + 3, y + 1 + k * lh, Graphics.TOP | Graphics.LEFT);
		}
	}
}
