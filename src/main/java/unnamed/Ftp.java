/*
 * Runs one FTP session: the constructor opens the control connection, plain or over ssl, logs in,
 * selects binary type and, for FTPS, the data protection, then reads PWD as the home folder.
 * command sends a line and reply checks the first digit of the answer, skipping multi-line
 * replies. open makes the single data connection, passive or active, for RETR, STOR or LIST; after
 * its stream is closed, done must be called to read the completion reply before the next command.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * One FTP session of a panel: the control connection and one data connection at a time.
 */
public class Ftp {

	// the start folder after login
	String home;
	Site site;

	private SocketConnection control;
	private InputStream replies;
	private OutputStream commands;
	/**
	 * The current transfer; server is set only in active mode and only until done.
	 */
	private StreamConnection data;
	private ServerSocketConnection server;

	// Connects and logs in; anonymous logins give password as the password
	Ftp(Site site, String password) throws IOException {
		this.site = site;
		control = (SocketConnection) Connector.open((site.ftps ? "ssl://" : "socket://") + site.host + ":" + site.port);
		replies = control.openInputStream();
		commands = control.openOutputStream();
		// The greeting must be 2xx.
		reply(2);
		// USER may get 230, logged in, or 331, which asks for PASS.
		if (command("USER " + (site.anonymous ? "anonymous" : site.user), 2, 3).startsWith("331")) {
			command("PASS " + (site.anonymous ? password : site.password), 2, 2);
		}
		// Binary type, so file bytes are not translated.
		command("TYPE I", 2, 2);
		if (site.ftps) {
			command("PBSZ 0", 2, 2);
			command(site.clearData ? "PROT C" : "PROT P", 2, 2);
		}
		String pwd = command("PWD", 2, 2);
		// A reply such as 257 "/pub" gives "/pub", then "/" is appended.
		home = pwd.substring(pwd.indexOf('"') + 1, pwd.lastIndexOf('"'));
		if (!home.endsWith("/")) {
			home += "/";
		}
	}

	// Sends a command; a reply whose first digit is outside low..high is an error
	String command(String line, int low, int high) throws IOException {
		commands.write((line + "\r\n").getBytes("UTF-8"));
		commands.flush();

		return reply(low, high);
	}

	private String reply(int code) throws IOException {
		return reply(code, code);
	}

	private String reply(int low, int high) throws IOException {
		String line = readLine();
		// A "123-" line opens a multi-line reply, read until a line starting "123 "; the padding
		// from readLine keeps charAt(3) in range.
		if (line.length() > 3 && line.charAt(3) == '-') {
			String last;
			do {
				last = readLine();
			} while (!(last.startsWith(line.substring(0, 3)) && last.charAt(3) == ' '));
		}
		// With low 2 and high 3, "230" and "331" pass and "530" fails.
		if (line.charAt(0) < '0' + low || line.charAt(0) > '0' + high) {
			throw new IOException(line);
		}

		return line;
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;

		while ((b = replies.read()) != '\n') {
			if (b < 0) {
				throw new IOException("FTP: connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}

		// Four spaces are appended so charAt(3) and substring(0, 3) work even on short lines.
		return new String(line.toByteArray(), "UTF-8") + "    ";
	}

	// Opens the data connection of a transfer command
	private StreamConnection open(String line) throws IOException {
		// Mode bit 1 sends the transfer command before the passive connection is opened instead of
		// after; bit 2 reads the preliminary 1xx reply here instead of in done.
		boolean first = (site.mode & 1) != 0;

		if (site.passive) {
			String pasv = command("PASV", 2, 2);
			// The reply holds "(h1,h2,h3,h4,p1,p2)"; the port is p1 * 256 + p2, so 195,80 gives
			// 50000.
			pasv = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')'));
			String[] n = new String[6];
			for (int k = 0; k < 6; k++) {
				int comma = pasv.indexOf(',');
				n[k] = comma < 0 ? pasv.trim() : pasv.substring(0, comma).trim();
				pasv = pasv.substring(comma + 1);
			}
			// dataToHost ignores the address in the reply and reuses the control host.
			String host = site.dataToHost ? site.host : n[0] + "." + n[1] + "." + n[2] + "." + n[3];
			String url = (site.ftps && !site.clearData ? "ssl://" : "socket://") + host + ":" + (Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
			if (first) {
				commands.write((line + "\r\n").getBytes("UTF-8"));
			}
			data = (StreamConnection) Connector.open(url);
			if (!first) {
				commands.write((line + "\r\n").getBytes("UTF-8"));
			}
		} else {
			// Active mode listens on a free local port and sends it split in two: port 50000
			// becomes 195,80.
			server = (ServerSocketConnection) Connector.open("socket://:0");
			int port = server.getLocalPort();
			String address = control.getLocalAddress();
			// some hosts give "name/address"
			address = address.substring(address.lastIndexOf('/') + 1);
			command("PORT " + address.replace('.', ',') + "," + (port >> 8) + "," + (port & 255), 2, 2);
			commands.write((line + "\r\n").getBytes("UTF-8"));
		}
		commands.flush();
		if ((site.mode & 2) != 0) {
			reply(1);
		}
		if (server != null) {
			// Blocks until the server connects back.
			data = server.acceptAndOpen();
		}

		return data;
	}

	InputStream retrieve(String path) throws IOException {
		return open("RETR " + path).openInputStream();
	}

	OutputStream store(String path) throws IOException {
		return open("STOR " + path).openOutputStream();
	}

	// Ends a transfer after its stream is closed
	void done() throws IOException {
		data.close();
		if (server != null) {
			server.close();
			server = null;
		}
		// Without mode bit 2 the next reply may be 1xx or 2xx; a 1xx is followed by the final 2xx,
		// which is then read too.
		if ((site.mode & 2) != 0 || reply(1, 2).charAt(0) == '1') {
			reply(2);
		}
	}

	// Lists a folder, parsing "ls -l" lines
	FileEntry[] list(String dir) throws IOException {
		InputStream in = open("LIST " + dir).openInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		Vector entries = new Vector();

		// The whole listing is read before parsing, then the transfer is ended.
		for (int b; (b = in.read()) >= 0;) {
			text.write(b);
		}
		in.close();
		done();
		String listing = new String(text.toByteArray(), "UTF-8");
		int from = 0;
		// Lines split at '\n'; trim removes the '\r' of CRLF lines.
		for (int end; (end = listing.indexOf('\n', from)) >= 0; from = end + 1) {
			FileEntry entry = parse(listing.substring(from, end).trim());
			if (entry != null) {
				entries.addElement(entry);
			}
		}
		FileEntry[] result = new FileEntry[entries.size()];
		entries.copyInto(result);

		return result;
	}

	// One "ls -l" line: permissions, links, owner, group, size, three date parts, name
	private static FileEntry parse(String line) {
		// Eight space-separated fields, runs of spaces skipped, then the rest as the name, spaces
		// included; lines with fewer fields, such as "total 12", give null.
		String[] field = new String[8];
		int at = 0;

		for (int k = 0; k < 8; k++) {
			int space = line.indexOf(' ', at);
			if (space < 0) {
				return null;
			}
			field[k] = line.substring(at, space);
			for (at = space; at < line.length() && line.charAt(at) == ' '; at++) {
			}
		}
		String name = line.substring(at);
		// A link line "a -> b" keeps only "a".
		if (field[0].startsWith("l") && name.indexOf(" -> ") > 0) {
			name = name.substring(0, name.indexOf(" -> "));
		}
		if (name.equals(".") || name.equals("..")) {
			return null;
		}
		FileEntry entry = new FileEntry(name + (field[0].startsWith("d") ? "/" : ""));
		entry.permissions = field[0];
		entry.owner = field[2];
		entry.group = field[3];
		entry.size = Long.parseLong(field[4]);
		entry.date = field[5] + " " + field[6] + " " + field[7];
		entry.setAttribute((byte) 0, field[0].charAt(1) == 'r');
		entry.setAttribute((byte) 1, field[0].charAt(2) == 'w');
		// Dot names count as hidden; bit 5 marks the entry as remote.
		entry.setAttribute((byte) 2, name.startsWith("."));
		entry.setAttribute((byte) 5, true);

		return entry;
	}

	void quit() {
		// Failures are ignored so the control connection is closed even after the session has
		// broken.
		try {
			command("QUIT", 2, 2);
		} catch (IOException e) {
		}
		try {
			control.close();
		} catch (IOException e) {
		}
	}
}
