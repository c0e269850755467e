package unnamed;

/**
 * One FTP site.
 */
public class Site {

	// host, name in the site list, user, password
	public String host = "";
	public String name = "";
	public String user = "";
	public String password = "";

	// port
	public int port = 21;

	// anonymous login, passive mode, implicit FTPS, clear FTPS data channel, host name for passive data
	public boolean anonymous;
	public boolean passive;
	public boolean ftps;
	public boolean clearData;
	public boolean dataToHost;

	// connection mode 0-3: bit 0 sends the command before the passive data connection, bit 1 reads the 1xx reply first
	public int mode;
}
