/*
 * Exercises drive operations through the simulated phone: deleting with confirmation, renaming,
 * making folders, copying and pasting folder trees between panels, uploading to the other panel,
 * the home folder, file properties, and cancelling a long copy. The phone is started once per
 * class, and before each test panel 1 is made current and the drive is opened. Results are checked
 * on the host file system, where the drive's c and e folders are siblings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the drive: delete, rename, make folder, copy and paste, upload, home folder,
 * properties, cancel.
 */
public class FileJobsTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		start(true);
		skipAbout();
	}

	// panel 1 in c/
	@Before
	public void toDrive() throws Exception {
		// LEFT toggles between the two panels, so one press from panel 2 brings back panel 1.
		if (((PanelManager) screen().content).current != 0) {
			key(LEFT);
		}
		openDrive();
	}

	static boolean writable(File file) {
		try {
			// Reads the POSIX owner-write bit to check what the properties form did.
			return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// panel 2 in e/, panel 1 current again
	static void otherPanelInE() throws Exception {
		// Switches to panel 2, opens e/ there, and waits until its path shows it before switching
		// back to panel 1.
		key(RIGHT);
		menu(0, 0);
		select("e/");
		key(FIRE);
		until(() -> panel().path.equals("file:///e/"));
		key(LEFT);
	}

	@Test
	public void deleteAsksAndBackKeeps() throws Exception {
		File folder = write(drive, "del/inner/x.txt", "x").getParentFile().getParentFile();
		menu(1, 4);
		select("del/");
		menu(1, 1);
		// Declining the confirmation keeps the folder; agreeing removes it with its nested file
		// and drops it from the listing.
		answer(CONFIRM, false);
		until(() -> current() instanceof Screen);
		assertTrue(folder.exists());
		menu(1, 1);
		answer(CONFIRM, true);
		until(() -> !folder.exists() && listing().indexOf("del/") < 0);
	}

	@Test
	public void renameTakesTheNameAndCancelOrEmptyChangeNothing() throws Exception {
		write(drive, "old.txt", "o");
		menu(1, 4);
		select("old.txt");
		menu(1, 2);
		until(() -> current() == midlet.inputBox && midlet.inputBox.getString().equals("old.txt"));
		// An empty name changes nothing; the next rename is then left with Back.
		type("");
		menu(1, 2);
		until(() -> current() == midlet.inputBox && waiting());
		choose(midlet.inputBox, midlet.backCommand);
		until(() -> current() instanceof Screen);
		assertTrue(new File(drive, "old.txt").exists());
		menu(1, 2);
		type("new.txt");
		until(() -> new File(drive, "new.txt").exists() && !new File(drive, "old.txt").exists());
	}

	@Test
	public void makeFolderCreatesAndRelists() throws Exception {
		menu(1, 3);
		type("made");
		until(() -> listing().indexOf("made/") >= 0);
		assertTrue(new File(drive, "made").isDirectory());
	}

	@Test
	public void copyAndPasteFoldersWithContent() throws Exception {
		write(drive, "src/a/b.txt", "content b");
		menu(1, 4);
		select("src/");
		menu(2, 0);
		key(RIGHT);
		menu(0, 0);
		select("e/");
		key(FIRE);
		until(() -> panel().path.equals("file:///e/"));
		menu(2, 1);
		File copy = new File(drive, "../e/src/a/b.txt");
		// 9 bytes is "content b", copied two levels deep under the other panel's e/ folder.
		until(() -> copy.exists() && copy.length() == 9);
		assertEquals("content b", read(copy));
		// a folder pasted into itself is refused
		key(LEFT);
		menu(2, 1);
		answer(ERROR, true);
	}

	@Test
	public void uploadCopiesIntoTheOtherPanel() throws Exception {
		write(drive, "up.txt", "up");
		otherPanelInE();
		menu(1, 4);
		select("up.txt");
		menu(2, 2);
		// Upload writes into the folder shown in the other panel; "up" is 2 bytes.
		until(() -> new File(drive, "../e/up.txt").length() == 2);
	}

	@Test
	public void homeFolderOpensOnConnect() throws Exception {
		new File(drive, "home").mkdirs();
		menu(1, 4);
		select("home/");
		key(FIRE);
		until(() -> panel().path.equals("file:///c/home/"));
		// Path 2, 3 applied inside home/ makes it the folder that path 0, 0 opens after path 0, 2
		// has emptied the path.
		menu(2, 3);
		menu(0, 2);
		until(() -> panel().path.equals(""));
		menu(0, 0);
		until(() -> panel().path.equals("file:///c/home/"));
		// the roots are home again
		menu(1, 0);
		menu(1, 0);
		until(() -> panel().path.equals("file:///"));
		menu(2, 3);
	}

	@Test
	public void propertiesShowAndOkWritesBackDrops() throws Exception {
		File file = write(drive, "prop.txt", "12345");
		menu(1, 4);
		select("prop.txt");
		menu(6);
		until(() -> current() == midlet.propertiesForm);
		assertTrue(midlet.propertiesText.getText().indexOf("prop.txt") > 0);
		// A 5-character file is shown as 5 bytes, and choice 1 starts selected for a writable
		// file.
		assertTrue(midlet.propertiesText.getText().indexOf("5 Bytes") > 0);
		assertTrue(midlet.propertiesChoice.isSelected(1));
		midlet.propertiesChoice.setSelectedIndex(1, false);
		// Clearing choice 1 and leaving the form without OK keeps the file writable; with OK it
		// becomes read-only.
		answer("Thu\u00f4\u0323c ti\u0301nh", false);
		until(() -> current() instanceof Screen);
		assertTrue(writable(file));
		menu(6);
		until(() -> current() == midlet.propertiesForm);
		midlet.propertiesChoice.setSelectedIndex(1, false);
		answer("Thu\u00f4\u0323c ti\u0301nh", true);
		until(() -> !writable(file));
	}

	@Test
	public void cancelStopsTheTransfer() throws Exception {
		File big = new File(drive, "big.bin");
		try (RandomAccessFile bytes = new RandomAccessFile(big, "rw")) {
			// 400L << 20 is 419430400 bytes, a sparse file large enough that the copy is still
			// running when the star key cancels it.
			bytes.setLength(400L << 20);
		}
		otherPanelInE();
		menu(1, 4);
		select("big.bin");
		menu(2, 2);
		until(() -> screen().progressBar.running);
		key(Canvas.KEY_STAR);
		answer(ERROR, true);
		until(() -> current() instanceof Screen && !screen().progressBar.running);
		// The partial copy on e/ stays shorter than the source, and only the source is deleted.
		assertTrue(new File(drive, "../e/big.bin").length() < big.length());
		big.delete();
	}
}
