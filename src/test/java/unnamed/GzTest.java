/*
 * Packs a random 100000-byte file through the menus into data.bin.gz, deletes the original,
 * unpacks the archive and checks every byte; the unpack command on the plain file must first end
 * in the error alert.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/**
 * A file packed to name.gz and unpacked comes back byte for byte; only .gz files unpack.
 */
public class GzTest {

	@Test
	public void packAndUnpack() throws Exception {
		start(true);
		skipAbout();
		openDrive();
		byte[] content = new byte[100000];
		new Random(1).nextBytes(content);
		File file = new File(drive, "data.bin");
		Files.write(file.toPath(), content);
		menu(1, 4);
		select("data.bin");
		menu(4, 1);
		answer(ERROR, true);
		menu(4, 0);
		File packed = new File(drive, "data.bin.gz");
		transferred(() -> packed.length() > 0 && listing().indexOf("data.bin.gz") >= 0);
		// Removing the source makes the length check below prove the unpack wrote the file anew.
		file.delete();
		select("data.bin.gz");
		menu(4, 1);
		transferred(() -> file.length() == content.length);
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
	}
}
