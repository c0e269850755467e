/*
 * Drives the editor through the simulated phone: new files and HTML pages, editing with save and
 * save as, searching forward and back, full screen, style choices, closing a modified file, and
 * the editor settings. One phone is started for the whole class, so each test leaves the editor
 * through close and puts back any setting it changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The editor: open, new file, edit, save, find, full screen, style, close, editor settings.
 */
public class EditorTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		start(true);
		skipAbout();
		openDrive();
	}

	/**
	 * Valid only while the screen's content is the editor; otherwise the cast fails.
	 */
	static TextEditor editor() {
		return (TextEditor) screen().content;
	}

	static boolean matchAt(int offset) {
		return current() instanceof Screen && editor().match == offset;
	}

	/**
	 * Writes the file to the drive, reaches it through menu path 1, 4 and FIRE, and waits until
	 * the editor shows exactly the written text.
	 */
	static File open(String name, String content) throws Exception {
		File file = write(drive, name, content);
		menu(1, 4);
		select(name);
		key(FIRE);
		until(() -> current() instanceof Screen && screen().content instanceof TextEditor && editor().shown.equals(content));
		return file;
	}

	static void close() throws Exception {
		// Waits until the panels are back, so the next test starts from the file list.
		menu(7);
		until(() -> current() instanceof Screen && screen().content instanceof PanelManager);
	}

	@Test
	public void newFileAndHtmlPage() throws Exception {
		// Path 5, 1, 0 makes an empty file; path 5, 1, 1 makes an HTML page, with the input box
		// offering a default name.
		menu(5, 1, 0);
		type("n.txt");
		until(() -> current() instanceof Screen && screen().content instanceof TextEditor);
		assertEquals(0, new File(drive, "n.txt").length());
		close();
		menu(5, 1, 1);
		until(() -> current() == midlet.inputBox && midlet.inputBox.getString().equals("new_file.html"));
		type("p.html");
		until(() -> current() instanceof Screen && screen().content instanceof TextEditor && editor().shown.startsWith("<html>"));
		assertTrue(read(new File(drive, "p.html")).startsWith("<html>"));
		close();
	}

	@Test
	public void editSaveAndSaveAs() throws Exception {
		File file = open("e.txt", "one two");
		menu(0);
		until(() -> current() == midlet.inputBox && midlet.inputBox.getString().equals("one two"));
		type("one three");
		until(() -> current() instanceof Screen && editor().shown.equals("one three"));
		menu(1);
		until(() -> read(file).equals("one three"));
		menu(2);
		type("f.txt");
		// 9 bytes is the length of "one three", written under the new name.
		until(() -> new File(drive, "f.txt").length() == 9);
		close();
	}

	@Test
	public void findNextBackAndNotFound() throws Exception {
		// "ab ab ab" holds matches at 0, 3 and 6. Going back from 6 searches from offset 5 and
		// finds 3.
		open("find.txt", "ab ab ab");
		menu(4, 0);
		type("ab");
		until(() -> matchAt(0));
		menu(4, 1);
		until(() -> matchAt(3));
		menu(4, 1);
		until(() -> matchAt(6));
		menu(4, 2);
		until(() -> matchAt(3));
		menu(4, 0);
		type("zz");
		// A text that is not found raises an error alert and leaves the previous match in place.
		answer(ERROR, true);
		close();
	}

	@Test
	public void fullScreenIsKeptForTheNextEditor() throws Exception {
		open("full.txt", "x");
		// Full screen set in one editor is kept for the next editor; the second menu(5) turns it
		// off again for later tests.
		menu(5);
		assertTrue(screen().isFullScreen());
		close();
		open("full.txt", "x");
		assertTrue(screen().isFullScreen());
		menu(5);
		close();
	}

	@Test
	public void styleSetsColoursAndFont() throws Exception {
		open("style.txt", "x");
		menu(6, 0, 3);
		menu(6, 1, 1);
		menu(6, 2, 2);
		menu(6, 3, 1);
		menu(6, 4, 2);
		assertEquals(0x191970, editor().background);
		assertEquals(0xFFFFFF, editor().foreground);
		// These are the MIDP Font constants FACE_MONOSPACE, STYLE_BOLD and SIZE_LARGE.
		assertEquals(32, editor().font.getFace());
		assertEquals(1, editor().font.getStyle());
		assertEquals(16, editor().font.getSize());
		close();
	}

	@Test
	public void closeAsksToSaveWhenModified() throws Exception {
		File file = open("c.txt", "x");
		menu(0);
		type("y");
		until(() -> current() instanceof Screen && editor().shown.equals("y"));
		menu(7);
		// Closing after an edit asks for confirmation; agreeing writes the text before the panels
		// come back.
		answer(CONFIRM, true);
		until(() -> current() instanceof Screen && screen().content instanceof PanelManager && read(file).equals("y"));
	}

	@Test
	public void editorSettingsLimitTheSizeAndRefuseANonNumber() throws Exception {
		menu(5, 2);
		until(() -> current() == midlet.editorSettingsForm);
		assertEquals("UTF-8", midlet.encodingChoice.getString(midlet.encodingChoice.getSelectedIndex()));
		// The field is in KB: 50 matches the default limit of 51200 bytes.
		assertEquals("50", midlet.maxSizeField.getString());
		midlet.maxSizeField.setString("");
		// An empty size is refused with an error.
		choose(midlet.editorSettingsForm, midlet.okCommand);
		answer(ERROR, true);
		menu(5, 2);
		until(() -> current() == midlet.editorSettingsForm);
		midlet.maxSizeField.setString("1");
		choose(midlet.editorSettingsForm, midlet.okCommand);
		// 2000 bytes of 'b' are over the 1 KB limit just set, so opening the file fails with an
		// error.
		write(drive, "big.txt", new String(new char[2000]).replace('\0', 'b'));
		menu(1, 4);
		select("big.txt");
		key(FIRE);
		answer(ERROR, true);
		menu(5, 2);
		until(() -> current() == midlet.editorSettingsForm);
		// Puts back the 50 KB limit that the other tests rely on.
		midlet.maxSizeField.setString("50");
		choose(midlet.editorSettingsForm, midlet.okCommand);
	}
}
