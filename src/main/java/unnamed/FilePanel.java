/*
 * Shows one folder listing with a cursor, the first visible row and marks kept in the entries
 * themselves. show replaces the listing and resets cursor and scroll; paint moves the visible
 * window so the cursor stays on screen; key moves the cursor with wraparound, toggles marks and
 * passes navigation to the midlet. selection hands the marked entries, or the cursor entry, to the
 * operations.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import elnenor.ElneNor;

/**
 * One file panel: the listing of a folder with a cursor and marks.
 */
public class FilePanel {

	/**
	 * Bit 3 of FileEntry's attributes, so marks live in the listed entries and vanish with a new
	 * listing.
	 */
	private static final byte MARKED = 3;

	String path = "";
	FileEntry[] files = new FileEntry[0];
	/**
	 * Index into files; stays 0 on an empty listing.
	 */
	int cursor;
	/**
	 * First visible row, corrected by paint each time it draws.
	 */
	private int top;
	private PanelManager owner;
	private ElneNor midlet;

	public FilePanel(PanelManager owner, ElneNor midlet) {
		this.owner = owner;
		this.midlet = midlet;
	}

	// Shows a listing
	public void show(FileEntry[] files, String path) {
		this.files = files;
		this.path = path;
		cursor = 0;
		top = 0;
		owner.owner.repaint();
	}

	// the entry under the cursor, null when empty
	public FileEntry cursorEntry() {
		return files.length == 0 ? null : files[cursor];
	}

	// the marked entries, or the cursor entry when none is marked
	public FileEntry[] selection() {
		Vector marked = new Vector();

		for (int k = 0; k < files.length; k++) {
			if (files[k].hasAttribute(MARKED)) {
				marked.addElement(files[k]);
			}
		}
		// Nothing marked falls back to the cursor entry; an empty listing gives an empty array.
		if (marked.isEmpty() && cursorEntry() != null) {
			marked.addElement(cursorEntry());
		}
		FileEntry[] result = new FileEntry[marked.size()];
		marked.copyInto(result);

		return result;
	}

	// marks all or none
	public void markAll(boolean mark) {
		for (int k = 0; k < files.length; k++) {
			files[k].setAttribute(MARKED, mark);
		}
		owner.owner.repaint();
	}

	void paint(Graphics g, int y, int width, int height) {
		int line = g.getFont().getHeight();
		int rows = Math.max(1, height / line);

		// Keeps the cursor within the rows shown: with 5 rows, top 0 and cursor 7, top becomes 3.
		top = Math.min(Math.max(top, cursor - rows + 1), cursor);
		for (int k = top; k < files.length && k < top + rows; k++) {
			int ly = y + (k - top) * line;
			if (k == cursor) {
				g.setColor(0xB0C4DE);
				g.fillRect(0, ly, width, line);
			}
			g.setColor(files[k].hasAttribute(MARKED) ? 0x8B0000 : 0);
			g.drawString((files[k].hasAttribute(MARKED) ? "* " : "  ") + files[k].name, 2, ly, Graphics.TOP | Graphics.LEFT);
		}
	}

	void key(int action, int key) {
		FileEntry file = cursorEntry();

		// Going to the parent works even in an empty listing; every other key needs an entry.
		if (key == Canvas.KEY_NUM0 || key == -8) {
			midlet.cdParentDir(this);
		} else if (file == null) {
			return;
		} else if (action == Canvas.UP || action == Canvas.DOWN) {
			// Adding length - 1 modulo length steps back with wraparound: cursor 0 of 4 entries
			// moves to 3.
			cursor = (cursor + (action == Canvas.UP ? files.length - 1 : 1)) % files.length;
		} else if (key == Canvas.KEY_POUND) {
			file.setAttribute(MARKED, !file.hasAttribute(MARKED));
			// Marking advances the cursor but stops at the last entry.
			cursor = Math.min(cursor + 1, files.length - 1);
		} else if (action == Canvas.FIRE) {
			if (file.isDirectory()) {
				midlet.changeDir(file.name, this);
			} else {
				midlet.openFile();
			}
		}
	}
}
