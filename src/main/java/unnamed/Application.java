/*
 * Carries out the file manager's requests for two panels, each empty, on the phone's drive or on
 * an FTP site, plus a text editor and password protection. Every public request except copy,
 * setHome, properties, freeSpace, settings and site storage is queued by start and run on its own
 * thread. run is synchronized, so tasks, their dialogs included, run one at a time and in queue
 * order. The tasks share the panel state in sessions and paths, the clipboard fields, the editor
 * fields and the progress view. File I/O goes through in, out and close, which hide whether a path
 * is on the drive or on an FTP session. Protected files are written by store as a plain marker,
 * four check bytes and the content, all but the marker enciphered by rc4.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import elnenor.ElneNor;

/**
 * The application logic. A panel is empty (path null), on the phone's drive or on an FTP site.
 * Whatever asks the user or does I/O runs in order on worker threads.
 */
public class Application implements Runnable {

	// marker of a file protected with a password
	private static final byte[] MARKER = {'E', 'N', 'P', 'W'};

	private static final String HELP = "Phi\u0301m m\u00ea\u0300m tra\u0301i ho\u0103\u0323c Menu: m\u01a1\u0309 menu\nL\u00ean/Xu\u00f4\u0301ng: cho\u0323n\nTra\u0301i/Pha\u0309i: \u0111\u00f4\u0309i panel\nFire: va\u0300o th\u01b0 mu\u0323c, m\u01a1\u0309 file\n#: \u0111a\u0301nh d\u00e2\u0301u\n0: th\u01b0 mu\u0323c cha\n*: huy\u0309 truy\u00ea\u0300n file";
	/**
	 * The prompt given to getPassword, also appended to PROTECT's error when a file already has or
	 * lacks protection.
	 */
	private static final String PASSWORD = "M\u00e2\u0323t kh\u00e2\u0309u";
	/**
	 * Message of the IOException thrown by unlock when the check bytes do not come back as zero.
	 */
	private static final String WRONG_PASSWORD = "Sai m\u00e2\u0323t kh\u00e2\u0309u";

	// worker operations
	private static final int CONNECT = 0, DISCONNECT = 1, ENTER = 2, PARENT = 3, REFRESH = 4, MAKE_FOLDER = 5, RENAME = 6, DELETE = 7, PASTE = 8, UPLOAD = 9, ATTRIBUTES = 10, PROTECT = 11, PACK = 12, OPEN = 13, NEW_FILE = 14, EDIT = 15, SAVE = 16, FIND = 17, CLOSE = 18, SETTINGS = 19, CONNECT_SITE = 20, REGISTER = 21, NAG = 22;

	// settings
	public Settings settings;

	private ElneNor midlet;
	/**
	 * Pending tasks, each an Object[] of int[]{op, p, first, second} and the argument; guarded by
	 * its own monitor because start adds from the caller's thread while workers remove.
	 */
	Vector tasks = new Vector();
	/**
	 * Set on the first CONNECT so the about box of an unregistered copy shows only once per
	 * Application.
	 */
	private boolean aboutDone;
	/**
	 * Created lazily by pump and ended by run after each task, so every transfer of one task
	 * reports to the same view.
	 */
	private ProgressView view;

	// per panel: FTP session (null on the drive) and path (null when empty)
	private Ftp[] sessions = new Ftp[2];
	/**
	 * Names are appended directly to these paths, so a drive or FTP folder ends with '/'; an empty
	 * string on the drive means the list of roots.
	 */
	private String[] paths = new String[2];

	// copied entries, their session and folder
	private FileEntry[] copied;
	/**
	 * A snapshot taken by copy, so PASTE reads from where the entries were copied even if that
	 * panel has since moved.
	 */
	private Ftp copiedSession;
	private String copiedFolder;

	// the edited file: text, session, folder, name, password, modified; the text to find
	private StringBuffer text;
	/**
	 * The target of saveText; a non-null editPassword makes every save protect the file again.
	 */
	private Ftp editSession;
	private String editFolder;
	private String editName;
	private String editPassword;
	private boolean modified;
	/**
	 * Kept between FIND tasks so that find again reuses the last text.
	 */
	private String findWhat;

	public Application(ElneNor midlet) {
		this.midlet = midlet;
		settings = new Settings(midlet.getEncodingProperty());
	}

	// connect the drive
	public void connectDrive(int p) {
		start(CONNECT, p, null, false, false);
	}

	// disconnect
	public void disconnect(int p) {
		start(DISCONNECT, p, null, false, false);
	}

	// enter a folder
	public void enter(int p, String name, boolean absolute) {
		start(ENTER, p, name, absolute, false);
	}

	// go to the parent folder
	public void enterParent(int p) {
		start(PARENT, p, null, false, false);
	}

	// refresh
	public void refresh(int p) {
		start(REFRESH, p, null, false, false);
	}

	// make a folder
	public void makeFolder(int p) {
		start(MAKE_FOLDER, p, null, false, false);
	}

	// rename
	public void rename(FileEntry file, int p) {
		start(RENAME, p, file, false, false);
	}

	// delete
	public void delete(FileEntry[] files, int p) {
		start(DELETE, p, files, false, false);
	}

	// copy: remembers the entries, their session and folder
	public void copy(FileEntry[] files, int p) {
		// Runs on the caller's thread without a task and only records the source; nothing is read
		// until PASTE.
		copied = files;
		copiedSession = sessions[p];
		copiedFolder = paths[p];
	}

	// paste
	public void paste(int p) {
		start(PASTE, p, null, false, false);
	}

	// upload into the other panel's folder
	public void upload(int p, FileEntry[] files) {
		start(UPLOAD, p, files, false, false);
	}

	// makes the panel's folder on the drive the home folder
	public void setHome(int p) {
		// Only a drive folder can become home; FTP panels and empty panels are ignored.
		if (sessions[p] == null && paths[p] != null) {
			settings.home = paths[p];
			settings.save();
		}
	}

	// the entry with size, date and attributes
	public FileEntry properties(FileEntry file, int p) {
		if (sessions[p] == null) {
			try {
				// Runs on the caller's thread; for an FTP panel the entry is returned unchanged
				// with whatever Ftp.list parsed.
				FileConnection fc = file(paths[p] + file.name);
				// directorySize(false) leaves out the content of subfolders.
				file.size = fc.isDirectory() ? fc.directorySize(false) : fc.fileSize();
				Calendar c = Calendar.getInstance();
				c.setTime(new Date(fc.lastModified()));
				// Calendar months start at 0, hence the +1: the fifth of March at 9:07 formats as
				// year-03-05 09:07.
				file.date = c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH)) + " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
				// Bits 0, 1 and 2 are readable, writable and hidden, the same bits Ftp.parse and
				// the ATTRIBUTES task use.
				file.setAttribute((byte) 0, fc.canRead());
				file.setAttribute((byte) 1, fc.canWrite());
				file.setAttribute((byte) 2, fc.isHidden());
				fc.close();

			} catch (Exception e) {
				midlet.showError(message(e));
			}
		}

		return file;
	}

	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12".
	 */
	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	// free bytes of the panel's drive, or -1
	public long freeSpace(int p) {
		// FTP sessions have no free-space query here, so they return -1 like any failure.
		if (sessions[p] != null) {
			return -1;
		}
		try {
			FileConnection fc = file(paths[p]);
			long free = fc.availableSize();
			fc.close();

			return free;

		} catch (Exception e) {
			return -1;
		}
	}

	// writes readable, writable and hidden
	public void writeAttributes(FileEntry file, int p) {
		start(ATTRIBUTES, p, file, false, false);
	}

	// sets or removes a password
	public void protect(boolean set, FileEntry[] files, int p) {
		start(PROTECT, p, files, set, false);
	}

	// gzip or gunzip
	public void pack(boolean compress, FileEntry[] files, int p) {
		start(PACK, p, files, compress, false);
	}

	// opens the file in the editor
	public void openFile(FileEntry file, int p) {
		start(OPEN, p, file, false, false);
	}

	// new file; a name ending with .html starts with a minimal page
	public void newFile(String name, int p) {
		start(NEW_FILE, p, name, false, false);
	}

	// edits a range of the text
	public void edit(int start, int end) {
		// The editor is not tied to a panel, so panel 0 is passed and ignored.
		start(EDIT, 0, new int[] {start, end}, false, false);
	}

	// save, save as, save as with a password
	public void save(int p, boolean saveAs, boolean password) {
		start(SAVE, p, null, saveAs, password);
	}

	// find, or find again forward or back
	public void find(boolean again, boolean next) {
		start(FIND, 0, null, again, next);
	}

	// closes the editor
	public void closeEditor(boolean fullScreen) {
		settings.editorFullScreen = fullScreen;
		start(CLOSE, 0, null, false, false);
	}

	// editor settings
	public void editorSettings(boolean landscape, String encoding, int kb) {
		settings.editorLandscape = landscape;
		settings.encoding = encoding;
		// The limit open checks against file.size, in bytes: 64 KB gives 65536.
		settings.maxFileSize = kb * 1024;
		settings.save();
	}

	// the encodings the platform decodes, the current one first
	public String[] encodings() {
		// The current encoding goes first so it leads the result; a repeat of it is dropped by the
		// contains test.
		String[] names = {settings.encoding, "UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16"};
		Vector found = new Vector();

		for (int k = 0; k < names.length; k++) {
			try {
				// Decoding zero bytes throws UnsupportedEncodingException for a name the platform
				// lacks, which the empty catch skips.
				new String(new byte[0], names[k]);
				if (!found.contains(names[k])) {
					found.addElement(names[k]);
				}
			} catch (Exception e) {
			}
		}
		String[] result = new String[found.size()];
		found.copyInto(result);

		return result;
	}

	// settings changed: save them, relist the panels
	public void settingsChanged(Settings settings) {
		this.settings.save();
		// Relisting runs as a task so that a changed hidden-entry setting applies to both panels.
		start(SETTINGS, 0, null, false, false);
	}

	// connects to the site
	public void connect(Site site, int p) {
		start(CONNECT_SITE, p, site, false, false);
	}

	// adds the site to the stored list or deletes it
	public void storeSite(Site site, boolean delete) {
		settings.site(site, delete);
	}

	// cancels the operation reporting to view
	public void cancel(ProgressView view) {
		// Only sets a flag; pump checks it before each buffer, so the running task then fails with
		// the cancelled message.
		view.cancelled = true;
	}

	// register
	public void register() {
		start(REGISTER, 0, null, false, false);
	}

	// help
	public void help() {
		midlet.showInfo("Tr\u01a1\u0323 giu\u0301p", HELP);
	}

	// about
	public void about() {
		midlet.showAbout("ElneNor 1.0\n" + (registered() ? "\u0110a\u0303 \u0111\u0103ng ky\u0301" : "Ch\u01b0a \u0111\u0103ng ky\u0301"));
	}

	// after the about box: the nag screen while unregistered
	public void afterAbout() {
		start(NAG, 0, null, false, false);
	}

	// exit
	public void exit() {
		settings.save();
		for (int p = 0; p < 2; p++) {
			if (sessions[p] != null) {
				sessions[p].quit();
			}
		}
		midlet.dispose();
	}

	// The licence check: a code made for this device
	private boolean registered() {
		// Folds the platform name and the application name into a rolling long hash, keeps the low
		// 40 bits and compares their base-36 text with the stored code; an empty stored code never
		// matches.
		long check = 7;
		String device = System.getProperty("microedition.platform") + "ElneNor";

		for (int k = 0; k < device.length(); k++) {
			check = check * 131 + device.charAt(k);
		}

		return settings.code.length() > 0 && settings.code.equals(Long.toString(check & 0xFFFFFFFFFFL, 36));
	}

	/**
	 * Every queued request goes through here: the flags are packed as 1 or 0, the task is appended
	 * under the tasks lock, and one new thread is started per task.
	 */
	private void start(int op, int p, Object argument, boolean first, boolean second) {
		synchronized (tasks) {
			tasks.addElement(new Object[] {new int[] {op, p, first ? 1 : 0, second ? 1 : 0}, argument});
		}
		new Thread(this).start();
	}

	/**
	 * Synchronized on the Application, so only one task runs at a time, and the dialogs a task
	 * opens block only its own worker thread.
	 */
	public synchronized void run() {
		Object[] task;

		synchronized (tasks) {
			// Each thread takes the head of the queue, not the task it was started for, so tasks
			// run in queue order whichever thread gets the monitor first; one thread per task
			// means the queue is never empty here.
			task = (Object[]) tasks.elementAt(0);
			tasks.removeElementAt(0);
		}
		int[] n = (int[]) task[0];
		try {
			run(n[0], n[1], task[1], n[2] != 0, n[3] != 0);

		} catch (Exception e) {
			midlet.showError(message(e));
		}
		if (view != null) {
			view.end();
			view = null;
		}
	}

	private static String message(Exception e) {
		// Some exceptions carry no message, so their toString text is shown instead.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	private void run(int op, int p, Object argument, boolean first, boolean second) throws Exception {
		// The argument's type decides which of files and file is set; the other stays null.
		FileEntry[] files = argument instanceof FileEntry[] ? (FileEntry[]) argument : null;
		FileEntry file = argument instanceof FileEntry ? (FileEntry) argument : null;
		Ftp f = sessions[p];
		String name;

		switch (op) {
			case CONNECT:
				// Ends any FTP session of the panel and shows the home folder on the drive.
				close(p);
				list(p, settings.home);
				if (!aboutDone) {
					aboutDone = true;
					if (!registered()) {
						about();
					}
				}
				break;

			case DISCONNECT:
				close(p);
				list(p, null);
				break;

			case ENTER:
				// first means absolute: the argument is a whole path; otherwise it is appended, so
				// "e:/a/" and "b/" give "e:/a/b/".
				list(p, first ? (String) argument : folder(p) + argument);
				break;

			case PARENT:
				name = folder(p);
				// Searching from length-2 skips the trailing '/': "e:/a/b/" gives "e:/a/", and
				// "e:/" gives "", the drive roots; on FTP "" becomes "/".
				name = name.substring(0, name.lastIndexOf('/', name.length() - 2) + 1);
				list(p, name.length() == 0 && f != null ? "/" : name);
				break;

			case REFRESH:
				list(p, paths[p]);
				break;

			case MAKE_FOLDER:
				name = ask("T\u00ean th\u01b0 mu\u0323c", "");
				if (name != null) {
					// The trailing '/' marks a folder path, matching how FileEntry and the listing
					// treat folders.
					make(f, folder(p) + name + "/");
					list(p, paths[p]);
				}
				break;

			case RENAME:
				// A folder's trailing '/' is dropped so the prompt and RNFR use the bare name;
				// RNFR must get a 3xx reply, RNTO a 2xx one.
				name = file.name.endsWith("/") ? file.name.substring(0, file.name.length() - 1) : file.name;
				String to = ask("T\u00ean m\u01a1\u0301i", name);
				if (to != null) {
					if (f != null) {
						f.command("RNFR " + folder(p) + name, 3, 3);
						f.command("RNTO " + folder(p) + to, 2, 2);
					} else {
						// FileConnection.rename takes the new name only, not a path.
						FileConnection fc = file(folder(p) + file.name);
						fc.rename(to);
						fc.close();
					}
					list(p, paths[p]);
				}
				break;

			case DELETE:
				if (midlet.confirm("Xoa\u0301 ca\u0301c mu\u0323c \u0111a\u0303 cho\u0323n?")) {
					for (int k = 0; k < files.length; k++) {
						// Folders are emptied first by remove.
						remove(f, folder(p) + files[k].name, files[k].isDirectory());
					}
					list(p, paths[p]);
				}
				break;

			case PASTE:
				if (copied == null) {
					throw new IOException("Ch\u01b0a sao che\u0301p gi\u0300");
				}
				// Copies from the remembered source, drive or FTP, into panel p's folder.
				copy(copiedSession, copiedFolder, copied, p);
				break;

			case UPLOAD:
				// Uploads go from this panel into the other panel, 1 - p.
				copy(f, folder(p), files, 1 - p);
				break;

			case ATTRIBUTES:
				// Works on the drive only; the panel's FTP session is not consulted.
				FileConnection fc = file(folder(p) + file.name);
				fc.setReadable(file.hasAttribute((byte) 0));
				fc.setWritable(file.hasAttribute((byte) 1));
				fc.setHidden(file.hasAttribute((byte) 2));
				fc.close();
				list(p, paths[p]);
				break;

			case PROTECT:
				// first means set: a new password is asked twice, one to remove is asked once.
				String typed = password(first);
				if (typed == null) {
					break;
				}
				for (int k = 0; k < files.length; k++) {
					if (!files[k].isDirectory()) {
						name = folder(p) + files[k].name;
						byte[] content = load(f, name);
						// Stops at the first file already in the wanted state; files handled
						// before it stay changed.
						if (locked(content) == first) {
							throw new IOException(files[k].name + (first ? ": \u0111a\u0303 co\u0301 " : ": kh\u00f4ng co\u0301 ") + PASSWORD);
						}
						// Setting stores the plain content with the typed password; removing
						// deciphers and stores without one.
						store(f, name, first ? content : unlock(content, typed), first ? typed : null);
					}
				}
				list(p, paths[p]);
				break;

			case PACK:
				for (int k = 0; k < files.length; k++) {
					name = files[k].name;
					// Unpacking needs a .gz name: "x.txt.gz" becomes "x.txt", while packing turns
					// "x.txt" into "x.txt.gz"; folders are skipped.
					if (!first && !name.endsWith(".gz")) {
						throw new IOException(name + ": kh\u00f4ng pha\u0309i file .gz");
					}
					if (!files[k].isDirectory()) {
						// Source and target share the session, so copy passes FTP files through
						// memory.
						copy(f, folder(p) + name, f, folder(p) + (first ? name + ".gz" : name.substring(0, name.length() - 3)), files[k], first ? 1 : 2);
					}
				}
				list(p, paths[p]);
				break;

			case NEW_FILE:
				name = ask("T\u00ean file", argument == null ? "" : (String) argument);
				if (name != null) {
					// The new file is stored unprotected, then listed and opened in the editor.
					store(f, folder(p) + name, (name.endsWith(".html") ? "<html>\n<head><title></title></head>\n<body>\n</body>\n</html>\n" : "").getBytes(settings.encoding), null);
					list(p, paths[p]);
					// A new FileEntry has size 0, so on FTP the size limit in open passes.
					open(p, new FileEntry(name));
				}
				break;

			case OPEN:
				open(p, file);
				break;

			case EDIT:
				int[] range = (int[]) argument;
				// The characters from range[0] up to range[1] are offered for editing and replaced
				// as a whole by the answer.
				name = midlet.getInputText(editName, text.toString().substring(range[0], range[1]), false);
				if (name != null) {
					text.delete(range[0], range[1]);
					text.insert(range[0], name);
					modified = true;
					midlet.showTextEditor(text, editName, false);
				}
				break;

			case SAVE:
				// first means save as: the target becomes this panel's folder and session; second
				// asks a new password twice, otherwise the current one is kept.
				if (first) {
					name = ask("L\u01b0u v\u01a1\u0301i t\u00ean", editName);
					String typedAgain = second && name != null ? password(true) : editPassword;
					// Cancelling either prompt leaves the edit target unchanged.
					if (name == null || second && typedAgain == null) {
						break;
					}
					editSession = f;
					editFolder = folder(p);
					editName = name;
					editPassword = typedAgain;
				}
				saveText();
				modified = false;
				midlet.showTextEditor(text, editName, true);
				break;

			case FIND:
				// first means again: the text is asked only for a new search or when none was
				// given before; an empty answer clears it.
				if (!first || findWhat == null) {
					findWhat = ask("Ti\u0300m", findWhat == null ? "" : findWhat);
				}
				if (findWhat != null) {
					midlet.findText(findWhat, first, second);
				}
				break;

			case CLOSE:
				// Declining the question discards the changes.
				if (modified && midlet.confirm("L\u01b0u thay \u0111\u00f4\u0309i?")) {
					saveText();
				}
				text = null;
				modified = false;
				midlet.closeTextEditor();
				break;

			case SETTINGS:
				list(0, paths[0]);
				list(1, paths[1]);
				break;

			case CONNECT_SITE:
				// The new session logs in before the old one is closed, so a failed login leaves
				// the panel as it was.
				Ftp session = new Ftp((Site) argument, settings.anonymousPassword);
				close(p);
				sessions[p] = session;
				list(p, session.home);
				break;

			case REGISTER:
				name = midlet.getInputText("Ma\u0303 \u0111\u0103ng ky\u0301", "", false);
				if (name != null) {
					String code = settings.code;
					settings.code = name;
					// The candidate code is tried in settings and the previous one restored on a
					// mismatch; settings are saved only on success.
					if (!registered()) {
						settings.code = code;
						throw new IOException("Ma\u0303 kh\u00f4ng \u0111u\u0301ng");
					}
					settings.save();
					midlet.showInfo("ElneNor", "\u0110a\u0303 \u0111\u0103ng ky\u0301");
				}
				break;

			case NAG:
				if (!registered()) {
					midlet.showNagScreen("Ch\u01b0a \u0111\u0103ng ky\u0301. Ha\u0303y \u0111\u0103ng ky\u0301 ElneNor.", 3000);
				}
				break;
		}
	}

	// Asks a password, twice for a new one; null when cancelled
	private String password(boolean twice) throws IOException {
		// getPassword fills typed[0], and typed[1] for a second entry; a true result is treated as
		// cancel.
		String[] typed = new String[2];

		if (midlet.getPassword(PASSWORD, typed, twice)) {
			return null;
		}
		if (twice && !typed[0].equals(typed[1])) {
			throw new IOException("M\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng kh\u01a1\u0301p");
		}

		return typed[0];
	}

	// Writes the edited text back to its file
	private void saveText() throws IOException {
		// Writes to the target chosen by open or save as, protected again when editPassword is
		// set.
		store(editSession, editFolder + editName, text.toString().getBytes(settings.encoding), editPassword);
	}

	// Asks a name; null when cancelled or empty
	private String ask(String prompt, String name) {
		name = midlet.getInputText(prompt, name, false);

		// An empty answer counts as cancel.
		return name == null || name.length() == 0 ? null : name;
	}

	// the panel's folder
	private String folder(int p) throws IOException {
		// Operations needing a folder fail with an error on an empty panel.
		if (paths[p] == null) {
			throw new IOException("Ch\u01b0a k\u00ea\u0301t n\u00f4\u0301i");
		}

		return paths[p];
	}

	// Ends the panel's FTP session
	private void close(int p) {
		// Callers list the panel afterwards, which sets the new path.
		if (sessions[p] != null) {
			sessions[p].quit();
			sessions[p] = null;
		}
		paths[p] = null;
	}

	// Shows a folder in the panel; null empties it
	private void list(int p, String dir) throws IOException {
		Ftp f = sessions[p];
		// paths[p] changes only after the listing succeeds, so a failed enter keeps the old
		// folder.
		FileEntry[] files = dir == null ? new FileEntry[0] : entries(f, dir, false);

		paths[p] = dir;
		midlet.refreshFileSystem(p, files, dir == null ? "" : (f == null ? "file:///" : "ftp://" + f.site.host) + dir);
	}

	// Lists a folder of the drive or of an FTP site, folders first; hidden entries only with the setting or all
	private FileEntry[] entries(Ftp f, String dir, boolean all) throws IOException {
		FileEntry[] found;
		Vector sorted = new Vector();

		if (f != null) {
			found = f.list(dir);
		} else {
			Enumeration names;
			FileConnection fc = null;
			// An empty path lists the drive roots.
			if (dir.length() == 0) {
				names = FileSystemRegistry.listRoots();
			} else {
				fc = file(dir);
				// Drive entries are built from names only and carry no hidden bit, so for them
				// hiding rests on this flag; the test below filters FTP entries.
				names = fc.list("*", all || settings.showHidden);
			}
			Vector list = new Vector();
			while (names.hasMoreElements()) {
				list.addElement(new FileEntry((String) names.nextElement()));
			}
			if (fc != null) {
				fc.close();
			}
			found = new FileEntry[list.size()];
			list.copyInto(found);
		}
		for (int k = 0; k < found.length; k++) {
			// all is true for remove and copy, which must see hidden entries too.
			if (all || settings.showHidden || !found[k].hasAttribute((byte) 2)) {
				int at = 0;
				// Insertion sort: each entry goes after every entry that sorts before or equal to
				// it, so "a.txt", "b/" and "A/" end as "A/", "b/", "a.txt".
				while (at < sorted.size() && before((FileEntry) sorted.elementAt(at), found[k])) {
					at++;
				}
				sorted.insertElementAt(found[k], at);
			}
		}
		FileEntry[] result = new FileEntry[sorted.size()];
		sorted.copyInto(result);

		return result;
	}

	/**
	 * Folders come before files; otherwise String.compareTo decides, which puts upper case before
	 * lower case.
	 */
	private static boolean before(FileEntry one, FileEntry other) {
		return one.isDirectory() != other.isDirectory() ? one.isDirectory() : one.name.compareTo(other.name) <= 0;
	}

	private static FileConnection file(String path) throws IOException {
		return (FileConnection) Connector.open("file:///" + path);
	}

	private static InputStream in(Ftp f, String path) throws IOException {
		if (f != null) {
			return f.retrieve(path);
		}
		FileConnection fc = file(path);
		InputStream in = fc.openInputStream();
		fc.close();

		return in;
	}

	private static OutputStream out(Ftp f, String path) throws IOException {
		if (f != null) {
			return f.store(path);
		}
		FileConnection fc = file(path);
		// An existing file is truncated so shorter content leaves no old tail.
		if (fc.exists()) {
			fc.truncate(0);
		} else {
			fc.create();
		}
		OutputStream out = fc.openOutputStream();
		fc.close();

		return out;
	}

	// Closes a stream of the drive or ends the FTP transfer
	private static void close(Object stream, Ftp f) throws IOException {
		if (stream instanceof InputStream) {
			((InputStream) stream).close();
		} else {
			((OutputStream) stream).close();
		}
		// On FTP the transfer must be ended after every stream, or the next command would meet the
		// pending reply.
		if (f != null) {
			f.done();
		}
	}

	private static void make(Ftp f, String path) throws IOException {
		if (f != null) {
			f.command("MKD " + path, 2, 2);
		} else {
			FileConnection fc = file(path);
			fc.mkdir();
			fc.close();
		}
	}

	// Deletes a file or a folder with its content
	private void remove(Ftp f, String path, boolean folder) throws IOException {
		// Depth first: the content goes before the folder itself, so the folder is empty when it
		// is removed.
		if (folder) {
			FileEntry[] inner = entries(f, path, true);
			for (int k = 0; k < inner.length; k++) {
				remove(f, path + inner[k].name, inner[k].isDirectory());
			}
		}
		if (f != null) {
			f.command((folder ? "RMD " : "DELE ") + path, 2, 2);
		} else {
			FileConnection fc = file(path);
			fc.delete();
			fc.close();
		}
	}

	// Copies entries of a folder into panel q's folder
	private void copy(Ftp from, String folder, FileEntry[] files, int q) throws IOException {
		// Fails on an empty target panel before anything is copied, and relists it after all
		// entries.
		String to = folder(q);

		for (int k = 0; k < files.length; k++) {
			copy(from, folder + files[k].name, sessions[q], to + files[k].name, files[k], 0);
		}
		list(q, paths[q]);
	}

	// The copy routine: a file or a folder with its content; gz 1 packs, 2 unpacks
	private void copy(Ftp from, String source, Ftp to, String target, FileEntry entry, int gz) throws IOException {
		// Refuses a copy onto itself, as when pasting into the same folder, or a folder into its
		// own subtree: "a/" into "a/b/a/"; drive to drive counts as the same session.
		if (from == to && (entry.isDirectory() ? target.startsWith(source) : target.equals(source))) {
			throw new IOException(entry.name + ": \u0111i\u0301ch tru\u0300ng ngu\u00f4\u0300n");
		}
		if (entry.isDirectory()) {
			// The target folder is made first, then every inner entry, hidden ones included, is
			// copied into it.
			make(to, target);
			FileEntry[] inner = entries(from, source, true);
			for (int k = 0; k < inner.length; k++) {
				copy(from, source + inner[k].name, to, target + inner[k].name, inner[k], 0);
			}
			return;
		}
		InputStream in = in(from, source);
		OutputStream out = null;
		try {
			if (from != null && from == to) {
				// one FTP session moves one file at a time: through memory
				ByteArrayOutputStream memory = new ByteArrayOutputStream();
				pump(in, memory, entry);
				Ftp session = from;
				// from becomes null so the finally block does not end the source transfer a second
				// time.
				from = null;
				close(in, session);
				in = new ByteArrayInputStream(memory.toByteArray());
			}
			// Unpacking wraps the input, packing wraps the output; closing the GZIPOutputStream
			// writes its trailer before the transfer ends.
			if (gz == 2) {
				in = new GZIPInputStream(in);
			}
			out = out(to, target);
			if (gz == 1) {
				out = new GZIPOutputStream(out);
			}
			pump(in, out, entry);

		} finally {
			// out is null when opening the target failed; the input is closed either way.
			if (out != null) {
				close(out, to);
			}
			close(in, from);
		}
	}

	// Moves the bytes with the transfer buffer, showing progress; stops when cancelled
	private void pump(InputStream in, OutputStream out, FileEntry entry) throws IOException {
		// At least 1 KB: bufferKb 0 gives 1024 bytes, 8 gives 8192.
		byte[] buffer = new byte[Math.max(1, settings.bufferKb) * 1024];
		long done = 0;

		// One view per task, reused by every file of a copy and ended by run.
		if (view == null) {
			view = midlet.getProgressView(false);
		}
		for (int n; (n = in.read(buffer)) > 0; done += n) {
			// Checked before each buffer, so cancelling takes effect within one buffer.
			if (view.cancelled) {
				throw new IOException("\u0110a\u0303 huy\u0309");
			}
			out.write(buffer, 0, n);
			view.show(entry.name, done, entry.size);
		}
	}

	/**
	 * Reads the whole file into memory; the progress entry is named by the path and has size 0.
	 */
	private byte[] load(Ftp f, String path) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = in(f, path);

		try {
			pump(in, bytes, new FileEntry(path));
		} finally {
			close(in, f);
		}

		return bytes.toByteArray();
	}

	// Writes the content, protected when a password is given
	private void store(Ftp f, String path, byte[] content, String password) throws IOException {
		// Layout: the four marker bytes, four zero bytes, then the content, so 10 content bytes
		// give 18; rc4 leaves the marker plain.
		if (password != null) {
			byte[] locked = new byte[content.length + 8];
			System.arraycopy(MARKER, 0, locked, 0, 4);
			System.arraycopy(content, 0, locked, 8, content.length);
			rc4(password, locked);
			content = locked;
		}
		OutputStream out = out(f, path);
		try {
			pump(new ByteArrayInputStream(content), out, new FileEntry(path));
		} finally {
			close(out, f);
		}
	}

	/**
	 * Needs at least 8 bytes and the marker; shorter content, empty included, is never protected.
	 */
	private static boolean locked(byte[] content) {
		for (int k = 0; k < 4; k++) {
			if (content.length < 8 || content[k] != MARKER[k]) {
				return false;
			}
		}

		return true;
	}

	// The content of a protected file; the password must be right
	private static byte[] unlock(byte[] content, String password) throws IOException {
		// Works on a copy so the loaded bytes stay unchanged; the same keystream XOR restores the
		// zeros only with the right password.
		byte[] plain = new byte[content.length];

		System.arraycopy(content, 0, plain, 0, content.length);
		rc4(password, plain);
		if ((plain[4] | plain[5] | plain[6] | plain[7]) != 0) {
			throw new IOException(WRONG_PASSWORD);
		}
		byte[] result = new byte[content.length - 8];
		System.arraycopy(plain, 8, result, 0, result.length);

		return result;
	}

	// Enciphers from byte 4 on with the RC4 stream of the password: the four zero bytes become its check value
	private static void rc4(String password, byte[] data) throws IOException {
		// A zero byte is appended, so the key has at least one byte and i % key.length never
		// divides by zero.
		byte[] key = (password + "\0").getBytes("UTF-8");
		int[] s = new int[256];
		int i;
		int j = 0;

		// Key schedule: the identity permutation is mixed by 256 key-driven swaps.
		for (i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (i = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 255)) & 255;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		i = 0;
		j = 0;
		// The keystream starts at byte 4, leaving the marker readable; being an XOR, the same call
		// enciphers and deciphers.
		for (int n = 4; n < data.length; n++) {
			i = (i + 1) & 255;
			j = (j + s[i]) & 255;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			data[n] ^= s[(s[i] + s[j]) & 255];
		}
	}

	// Opens a file in the editor; a protected one asks its password
	private void open(int p, FileEntry file) throws IOException, EditorException {
		Ftp f = sessions[p];
		String path = folder(p) + file.name;
		String password = null;

		// A drive file's size is read anew; an FTP file uses the size from the listing.
		if (f == null) {
			FileConnection fc = file(path);
			file.size = fc.fileSize();
			fc.close();
		}
		// The limit is checked before anything is loaded.
		if (file.size > settings.maxFileSize) {
			throw new IOException(file.name + ": File qua\u0301 l\u01a1\u0301n");
		}
		byte[] content = load(f, path);
		if (locked(content)) {
			password = password(false);
			// Cancelling the password leaves the editor closed and its state unchanged.
			if (password == null) {
				return;
			}
			content = unlock(content, password);
		}
		// Decoded with the current encoding; saving encodes with whatever encoding is current
		// then.
		text = new StringBuffer(new String(content, settings.encoding));
		editSession = f;
		editFolder = paths[p];
		editName = file.name;
		editPassword = password;
		modified = false;
		midlet.showTextEditor(text, file.name, false);
	}
}
