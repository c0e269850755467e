package unnamed;

/**
 * One file entry.
 */
public class FileEntry {

	// name, directories end with '/'
	public String d;

	// date
	public String e = "";

	// size
	public long a_2;

	// owner, group and permissions of a remote entry
	public String b = "";
	public String c = "";
	public String a_3 = "";

	// attribute bits: 0 readable, 1 writable, 2 hidden, 3 marked, 5 remote
	private int attributes;

	public FileEntry(String name) {
		d = name;
	}

	// true, if it is a directory
	public boolean a() {
		return d.endsWith("/");
	}

	public boolean a(byte n) {
		return (attributes & (1 << n)) != 0;
	}

	public void a(byte n, boolean set) {
		if (set) {
			attributes |= 1 << n;
		} else {
			attributes &= ~(1 << n);
		}
	}
}
