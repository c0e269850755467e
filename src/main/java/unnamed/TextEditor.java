/*
 * Wraps a shared text buffer into lines for the current font and width, remembers the first
 * visible line, and paints a title bar plus as many lines as fit, marking the last search match.
 * layout builds a table of line starts, and find, paint and key all work on that table and on
 * shown, the string copied at layout time. Edits to the buffer therefore appear only after
 * setText, setFont or a change of width lays the text out again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnenor.ElneNor;

/**
 * The text editor's view: the text wrapped to the width, scrolled by line and page.
 */
public class TextEditor {

	// title
	public String title;

	private Screen owner;
	private ElneNor midlet;
	private StringBuffer text = new StringBuffer();
	/**
	 * Snapshot of the text taken by layout; searching and painting use it, not the live buffer.
	 */
	String shown = "";
	Font font = Font.getDefaultFont();
	int background = 0xFFFFFF;
	int foreground = 0;
	// first character of each line, the number of lines, the width they were made for
	private int[] starts = new int[1];
	private int lines = 1;
	private int laidWidth = -1;
	private int top;
	private int rows = 1;
	/**
	 * Offset of the last match in shown, or -1 when there is none; setText resets it.
	 */
	int match = -1;
	private int matchLength;

	public TextEditor(Screen owner, ElneNor midlet, String title, Settings settings) {
		this.owner = owner;
		this.midlet = midlet;
		this.title = title;
	}

	// Shows the text; the buffer stays shared with the caller
	public void setText(StringBuffer text) throws EditorException {
		this.text = text;
		match = -1;
		// Before the first paint no width is known, so the canvas width is used.
		layout(laidWidth < 0 ? owner.getWidth() : laidWidth);
		top = Math.min(top, lines - 1);
		owner.repaint();
	}

	// offset of the first character on screen
	public int screenStart() {
		return starts[top];
	}

	// end of the text
	public int textEnd() {
		return text.length();
	}

	// background colour
	public void setBackground(int colour) {
		background = colour;
		owner.repaint();
	}

	// text colour
	public void setForeground(int colour) {
		foreground = colour;
		owner.repaint();
	}

	// font; -1 keeps that part
	public void setFont(int face, int style, int size) throws EditorException {
		font = Font.getFont(face < 0 ? font.getFace() : face, style < 0 ? font.getStyle() : style, size < 0 ? font.getSize() : size);
		layout(laidWidth);
		owner.repaint();
	}

	// Finds what from the top of the screen, or again from the last match forward (next) or back
	public void find(String what, boolean again, boolean next) {
		int found;

		if (!again) {
			// A fresh search starts at the first character on screen; next searches after the last
			// match, and back searches before it, which finds nothing when the match is at offset
			// 0 or there is none.
			found = shown.indexOf(what, starts[top]);
		} else if (next) {
			found = shown.indexOf(what, match + 1);
		} else {
			found = match > 0 ? shown.lastIndexOf(what, match - 1) : -1;
		}
		if (found < 0) {
			midlet.showError("Kh\u00f4ng ti\u0300m th\u00e2\u0301y: " + what);
			return;
		}
		match = found;
		matchLength = what.length();
		while (top > 0 && starts[top] > found) {
			top--;
		}
		while (top < lines - 1 && starts[top + 1] <= found) {
			top++;
		}
		owner.repaint();
	}

	private void layout(int width) throws EditorException {
		try {
			shown = text.toString();
			int[] made = new int[64];
			int count = 1;
			int used = 0;
			for (int k = 0; k < shown.length(); k++) {
				char ch = shown.charAt(k);
				int w = ch == '\n' ? 0 : font.charWidth(ch);
				if (ch == '\n' || used + w > width - 4) {
					if (count == made.length) {
						int[] more = new int[count * 2];
						System.arraycopy(made, 0, more, 0, count);
						made = more;
					}
					// starts[0] stays 0 from the array's initial value; the table doubles when
					// full, and it replaces the old one only after the whole text is done.
					made[count++] = ch == '\n' ? k + 1 : k;
					used = 0;
				}
				used += w;
			}
			starts = made;
			lines = count;
			laidWidth = width;

		} catch (OutOfMemoryError e) {
			// Running out of memory leaves the previous line table in place and reports it as an
			// EditorException.
			throw new EditorException("Kh\u00f4ng \u0111u\u0309 b\u00f4\u0323 nh\u01a1\u0301");
		}
	}

	void paint(Graphics g, int width, int height) {
		g.setFont(font);
		int line = font.getHeight();
		if (width != laidWidth) {
			try {
				layout(width);
			} catch (EditorException e) {
				// If layout fails, nothing of the editor is painted in this frame.
				return;
			}
		}
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		g.setColor(0x191970);
		g.fillRect(0, 0, width, line);
		g.setColor(0xFFFFFF);
		g.drawString(title, 2, 0, Graphics.TOP | Graphics.LEFT);
		rows = Math.max(1, height / line - 1);
		top = Math.min(top, lines - 1);
		for (int k = top; k < lines && k < top + rows; k++) {
			int y = (k - top + 1) * line;
			int end = k + 1 < lines ? starts[k + 1] : shown.length();
			// The newline that closes a line is not drawn.
			if (end > starts[k] && shown.charAt(end - 1) == '\n') {
				end--;
			}
			// The match touches this line when it starts before the line's end and ends after its
			// start. For example, with a match at 3 of length 2 on a line from 0 to 8, it is
			// marked from x = 2 + the width of the first three characters, as wide as characters 3
			// and 4.
			if (match >= 0 && match < end && match + matchLength > starts[k]) {
				int from = Math.max(match, starts[k]);
				g.setColor(0xFFD700);
				g.fillRect(2 + font.substringWidth(shown, starts[k], from - starts[k]), y, font.substringWidth(shown, from, Math.min(match + matchLength, end) - from), line);
			}
			g.setColor(foreground);
			g.drawSubstring(shown, starts[k], end - starts[k], 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	void key(int action) {
		// UP and DOWN scroll one line, LEFT and RIGHT a page of rows as counted at the last paint;
		// the result is clamped to the first and last line.
		int step = action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : action == Canvas.LEFT ? -rows : action == Canvas.RIGHT ? rows : 0;

		top = Math.max(0, Math.min(lines - 1, top + step));
	}
}
