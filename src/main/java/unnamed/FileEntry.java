package unnamed;

/**
 * One file entry.
 */
public class FileEntry {

	// name, directories end with '/'
	public String name;

	// date
	public String date = "";

	// size
	public long size;

	// owner, group and permissions of a remote entry
	public String owner = "";
	public String group = "";
	public String permissions = "";

	// attribute bits: 0 readable, 1 writable, 2 hidden, 3 marked, 5 remote
	private int attributes;

	public FileEntry(String name) {
		this.name = name;
	}

	// true, if it is a directory
	public boolean isDirectory() {
		return name.endsWith("/");
	}

	public boolean hasAttribute(byte n) {
		return (attributes & (1 << n)) != 0;
	}

	public void setAttribute(byte n, boolean set) {
		if (set) {
			attributes |= 1 << n;
		} else {
			attributes &= ~(1 << n);
		}
	}
}
