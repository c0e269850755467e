package unnamed;

/**
 * One FTP site.
 */
public class Site {

	// host, name in the site list, user, password
	public String a = "";
	public String b = "";
	public String c = "";
	public String d = "";

	// port
	public int a_3 = 21;

	// anonymous login, passive mode, implicit FTPS, clear FTPS data channel, host name for passive data
	public boolean a_2;
	public boolean b_2;
	public boolean c_2;
	public boolean d_2;
	public boolean e;

	// connection mode 0-3: bit 0 sends the command before the passive data connection, bit 1 reads the 1xx reply first
	public int b_3;
}
