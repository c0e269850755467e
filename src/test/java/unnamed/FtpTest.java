package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The site list, connecting to an FTP server on 127.0.0.1 and the file operations on it.
 */
public class FtpTest {

	static FtpServer server;
	static FtpServerFactory factory = new FtpServerFactory();
	// the server's folder
	static File site;

	@BeforeClass
	public static void startServerAndPhone() throws Exception {
		// The keystore is written next to the temporary site folder, so it is not listed as part
		// of the site.
		site = Files.createTempDirectory("site").toFile();
		File keys = new File(site, "../" + site.getName() + ".jks");
		// Runs the JDK keytool to make a self-signed RSA key, and waits for it so the TLS listener
		// can load the keystore.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret",
			"-keypass", "secret", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor();
		ListenerFactory plain = new ListenerFactory();
		plain.setServerAddress("127.0.0.1");
		plain.setPort(0);
		// The same factory builds both listeners; after this first listener it is switched to
		// implicit TLS for the second.
		factory.addListener("default", plain.createListener());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keys);
		ssl.setKeystorePassword("secret");
		plain.setSslConfiguration(ssl.createSslConfiguration());
		plain.setImplicitSsl(true);
		factory.addListener("ssl", plain.createListener());
		// Both "user" and "anonymous" get password "pass", the site folder as home, and write
		// permission.
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String name : new String[] {"user", "anonymous"}) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword("pass");
			user.setHomeDirectory(site.getPath());
			user.setAuthorities(Arrays.asList(new WritePermission()));
			users.save(user);
		}
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
		start(true);
		skipAbout();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static String port(String listener) {
		// Reads the port each listener actually bound, known only after server.start.
		return String.valueOf(factory.getListener(listener).getPort());
	}

	// Fills a new site's form and chooses OK
	static void connect(String listener, String password, boolean anonymous, boolean passive, int mode, boolean ftps, boolean clear) throws Exception {
		menu(0, 1, 0);
		until(() -> current() == midlet.connectForm);
		midlet.hostField.setString("127.0.0.1");
		midlet.portField.setString(port(listener));
		midlet.userField.setString("user");
		midlet.passwordField.setString(password);
		// Fills the new-site form from the arguments: the second flag is FTPS and the third clears
		// the data channel, and mode is the index in the FTP mode choice.
		midlet.anonymousChoice.setSelectedIndex(0, anonymous);
		midlet.secureChoice.setSelectedFlags(new boolean[] {passive, ftps, clear, ftps});
		midlet.siteFtpModeChoice.setSelectedIndex(mode, true);
		choose(midlet.connectForm, midlet.okCommand);
	}

	static void connected() throws Exception {
		// Waits until the panel shows the server root with dir/ listed, which proves that login
		// and a directory listing both worked.
		idle();
		until(() -> current() instanceof Screen && panel().path.equals("ftp://127.0.0.1/") && listing().indexOf("dir/") >= 0);
	}

	@Test
	public void siteListSavesChangesDeletesAndSwitchesFtpsPort() throws Exception {
		menu(0, 1, 0);
		until(() -> current() == midlet.connectForm);
		assertEquals("21", midlet.portField.getString());
		midlet.secureChoice.setSelectedIndex(1, true);
		// itemStateChanged is called by hand because setSelectedIndex does not notify the
		// listener. Turning FTPS on changes the port from 21 to 990 and the mode to 2, and turning
		// it off sets 21 again.
		midlet.itemStateChanged(midlet.secureChoice);
		assertEquals("990", midlet.portField.getString());
		assertEquals(2, midlet.siteFtpModeChoice.getSelectedIndex());
		midlet.secureChoice.setSelectedIndex(1, false);
		midlet.itemStateChanged(midlet.secureChoice);
		assertEquals("21", midlet.portField.getString());
		midlet.nameField.setString("mine");
		choose(midlet.connectForm, midlet.saveCommand);
		// A new Settings reloads from the record store, which shows the site was saved and not
		// only kept in memory.
		assertEquals("mine", new Settings(null).site(0).name);
		choose(midlet.connectForm, midlet.backCommand);
		menu(0, 1, 0);
		until(() -> current() == midlet.connectForm && midlet.nameField.getString().equals(""));
		midlet.nameField.setString("two");
		choose(midlet.connectForm, midlet.saveCommand);
		choose(midlet.connectForm, midlet.backCommand);
		menu(0, 1, 1);
		until(() -> current() == midlet.connectForm && midlet.nameField.getString().equals("mine"));
		midlet.hostField.setString("other");
		choose(midlet.connectForm, midlet.saveCommand);
		// a stored site keeps its place
		Settings stored = new Settings(null);
		// Saving the edited first site again leaves two sites, with the first still at index 0.
		assertEquals(2, stored.siteCount);
		assertEquals("other", stored.site(0).host);
		choose(midlet.connectForm, midlet.deleteCommand);
		// After the delete, the second site moves to index 0.
		assertEquals("two", new Settings(null).site(0).name);
		choose(midlet.connectForm, midlet.backCommand);
	}

	@Test
	public void connectsPassiveActiveAnonymousAndRefusesAWrongPassword() throws Exception {
		new File(site, "dir").mkdirs();
		connect("default", "wrong", false, true, 0, false, false);
		// A wrong password ends in an error alert and no connection.
		answer(ERROR, true);
		connect("default", "pass", false, true, 1, false, false);
		connected();
		// Settings.ftpMode is static, so it is set back to 0 here before the anonymous entry is
		// made.
		Settings.ftpMode = 0;
		connect("default", "", true, false, 2, false, false);
		connected();
		connect("default", "pass", false, false, 0, false, false);
		connected();
	}

	@Test
	public void connectsImplicitFtpsProtectedAndClear() throws Exception {
		new File(site, "dir").mkdirs();
		// Both FTPS logins use the implicit-TLS listener; the first uses mode 3 with protected
		// data, the second mode 2 with a clear data channel.
		connect("ssl", "pass", false, true, 3, true, false);
		connected();
		connect("ssl", "pass", false, true, 2, true, true);
		connected();
	}

	@Test
	public void browseMakeFolderRenameDeleteAndProperties() throws Exception {
		write(site, "dir/inner/f.txt", "f");
		connect("default", "pass", false, true, 0, false, false);
		connected();
		select("dir/");
		key(FIRE);
		until(() -> panel().path.equals("ftp://127.0.0.1/dir/"));
		menu(1, 3);
		type("made");
		until(() -> new File(site, "dir/made").isDirectory() && listing().indexOf("made/") >= 0);
		select("made/");
		menu(1, 2);
		type("named");
		until(() -> new File(site, "dir/named").isDirectory());
		select("inner/");
		menu(6);
		until(() -> current() == midlet.infoForm);
		// The properties form for a folder on the server shows its permission string.
		assertTrue(midlet.infoText.getText().indexOf("rwx") > 0);
		answer("Thu\u00f4\u0323c ti\u0301nh", true);
		menu(1, 1);
		answer(CONFIRM, true);
		until(() -> !new File(site, "dir/inner").exists());
		// Path 1, 0 goes up from dir/ back to the server root.
		menu(1, 0);
		until(() -> panel().path.equals("ftp://127.0.0.1/"));
	}

	@Test
	public void openEditAndSave() throws Exception {
		File file = write(site, "dir/e.txt", "abc");
		connect("default", "pass", false, true, 0, false, false);
		connected();
		select("dir/");
		key(FIRE);
		select("e.txt");
		key(FIRE);
		until(() -> current() instanceof Screen && screen().content instanceof TextEditor && ((TextEditor) screen().content).shown.equals("abc"));
		menu(0);
		type("xyz");
		menu(1);
		// transferred waits for the upload to reach the server's file.
		transferred(() -> "xyz".equals(read(file)));
		menu(7);
	}

	@Test
	public void copyPasteAndUploadBothWays() throws Exception {
		write(site, "dir/a.txt", "site file");
		write(drive, "local.txt", "drive file");
		connect("default", "pass", false, true, 0, false, false);
		connected();
		select("dir/");
		// Copies dir/ from the site, then pastes it into the drive in panel 2; a.txt holds "site
		// file", 9 bytes.
		menu(2, 0);
		key(RIGHT);
		openDrive();
		// from the site to the drive
		menu(2, 1);
		transferred(() -> new File(drive, "dir/a.txt").length() == 9);
		select("local.txt");
		menu(2, 2);
		// local.txt holds "drive file", 10 bytes, uploaded from the drive panel to the site root
		// in the other panel.
		transferred(() -> new File(site, "local.txt").length() == 10);
		key(LEFT);
		// The file is moved on the server directly, and path 1, 4 is chosen before the new name is
		// selected.
		new File(site, "dir/a.txt").renameTo(new File(site, "up.txt"));
		menu(1, 4);
		select("up.txt");
		menu(2, 2);
		transferred(() -> new File(drive, "up.txt").length() == 9);
		// one site to itself: through memory
		new File(site, "local.txt").renameTo(new File(site, "dir/local.txt"));
		// The clipboard still holds dir/ from the first copy, which now also contains local.txt,
		// so pasting into copy/ must produce copy/dir/local.txt.
		menu(1, 3);
		type("copy");
		select("copy/");
		key(FIRE);
		until(() -> panel().path.equals("ftp://127.0.0.1/copy/"));
		menu(2, 1);
		transferred(() -> new File(site, "copy/dir/local.txt").length() == 10);
	}
}
