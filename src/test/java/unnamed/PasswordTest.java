/*
 * Sets, uses and removes a file password through menu 3 and the password form, on one emulator
 * opened at drive c/. locked() reads the raw bytes, so each step is checked on disk, not on
 * screen. Opening and removing ask for the password once, while setting it and saving under a new
 * name ask twice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Set and remove a file's password, open and save protected files.
 */
public class PasswordTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		start(true);
		skipAbout();
		openDrive();
	}

	// Types the password, twice when the form asks it twice, and confirms
	static void password(String first, String second) throws Exception {
		// The form is filled only after waiting() reports that the program is blocked on it.
		until(() -> current() == midlet.passwordForm && waiting());
		midlet.passwordInputField.setString(first);
		// With second null only the first field is filled, as for opening and removing.
		if (second != null) {
			((TextField) midlet.passwordForm.get(1)).setString(second);
		}
		choose(midlet.passwordForm, midlet.okCommand);
	}

	static boolean locked(File file) {
		// A file counts as locked when it begins with the ENPW marker and the plain text no longer
		// appears in it.
		return read(file).startsWith("ENPW") && read(file).indexOf("secret text") < 0;
	}

	static void openWith(String name, String password) throws Exception {
		select(name);
		key(FIRE);
		password(password, null);
	}

	@Test
	public void setOpenSaveAndRemove() throws Exception {
		File file = write(drive, "p.txt", "secret text");
		menu(1, 4);
		select("p.txt");
		menu(3, 0);
		password("one", "two");
		// Two different entries are refused, and the file keeps its plain text.
		answer(ERROR, true);
		assertEquals("secret text", read(file));
		menu(3, 0);
		password("pw", "pw");
		until(() -> locked(file));
		// The wrong password ends in the error alert; the right one shows the decrypted text in
		// the editor.
		openWith("p.txt", "wrong");
		answer(ERROR, true);
		openWith("p.txt", "pw");
		until(() -> current() instanceof Screen && screen().content instanceof TextEditor && ((TextEditor) screen().content).shown.equals("secret text"));
		// saving keeps the password
		menu(1);
		// transferred waits for the save task to finish, so the file is read only after the write.
		transferred(() -> locked(file));
		menu(7);
		until(() -> current() instanceof Screen && screen().content instanceof PanelManager);
		menu(3, 1);
		// A wrong password does not remove the protection; the right one restores the plain bytes.
		password("wrong", null);
		answer(ERROR, true);
		assertTrue(locked(file));
		menu(3, 1);
		password("pw", null);
		until(() -> "secret text".equals(read(file)));
	}

	@Test
	public void saveAsWithPassword() throws Exception {
		write(drive, "plain.txt", "secret text");
		menu(1, 4);
		select("plain.txt");
		key(FIRE);
		until(() -> current() instanceof Screen && screen().content instanceof TextEditor);
		// Save-as asks for the name, then for the password twice, and writes the new file locked.
		menu(3);
		type("locked.txt");
		password("pw", "pw");
		File file = new File(drive, "locked.txt");
		transferred(() -> file.exists() && locked(file));
		menu(7);
		until(() -> current() instanceof Screen && screen().content instanceof PanelManager);
		menu(1, 4);
		openWith("locked.txt", "pw");
		until(() -> current() instanceof Screen && screen().content instanceof TextEditor && ((TextEditor) screen().content).shown.equals("secret text"));
		menu(7);
	}
}
