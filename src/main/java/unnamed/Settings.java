package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Settings and stored sites, kept in RMS.
 */
public class Settings {

	private static final String STORE = "ElneNor";

	// landscape main screen, landscape editor, editor full screen, show hidden files, passive mode for new sites
	public boolean f_2;
	public boolean e_2;
	public boolean d_2;
	public boolean c;
	public boolean b_2 = true;

	// anonymous password, editor encoding
	public String a_7 = "guest@";
	public String b_4;

	// transfer buffer in KB
	public byte a_3 = 4;

	// largest file for the editor in bytes
	public int h = 51200;

	// default FTP mode for new sites
	public static int i_2;

	// number of stored sites
	public int a_5;

	// home folder ("" for none) and registration code
	public String home = "";
	public String code = "";

	private Vector sites = new Vector();

	// Loads the stored settings; encoding is the default for b_4
	public Settings(String encoding) {
		b_4 = encoding != null ? encoding : System.getProperty("microedition.encoding");
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				f_2 = in.readBoolean();
				e_2 = in.readBoolean();
				d_2 = in.readBoolean();
				c = in.readBoolean();
				b_2 = in.readBoolean();
				a_7 = in.readUTF();
				b_4 = in.readUTF();
				a_3 = in.readByte();
				h = in.readInt();
				i_2 = in.readInt();
				home = in.readUTF();
				code = in.readUTF();
				for (int n = in.readInt(); n > 0; n--) {
					Site s = new Site();
					s.a = in.readUTF();
					s.b = in.readUTF();
					s.c = in.readUTF();
					s.d = in.readUTF();
					s.a_3 = in.readInt();
					s.a_2 = in.readBoolean();
					s.b_2 = in.readBoolean();
					s.c_2 = in.readBoolean();
					s.d_2 = in.readBoolean();
					s.e = in.readBoolean();
					s.b_3 = in.readInt();
					sites.addElement(s);
				}
			}
			rs.closeRecordStore();

		} catch (Exception e) {
			// unreadable settings: the defaults stay
		}
		a_5 = sites.size();
	}

	// site k
	public Site a(int k) {
		return (Site) sites.elementAt(k);
	}

	// Adds a site to the list or deletes it from it, then saves
	public void site(Site s, boolean delete) {
		if (delete) {
			sites.removeElement(s);
		} else if (!sites.contains(s)) {
			sites.addElement(s);
		}
		a_5 = sites.size();
		save();
	}

	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(f_2);
			out.writeBoolean(e_2);
			out.writeBoolean(d_2);
			out.writeBoolean(c);
			out.writeBoolean(b_2);
			out.writeUTF(a_7);
			out.writeUTF(b_4);
			out.writeByte(a_3);
			out.writeInt(h);
			out.writeInt(i_2);
			out.writeUTF(home);
			out.writeUTF(code);
			out.writeInt(a_5);
			for (int k = 0; k < a_5; k++) {
				Site s = a(k);
				out.writeUTF(s.a);
				out.writeUTF(s.b);
				out.writeUTF(s.c);
				out.writeUTF(s.d);
				out.writeInt(s.a_3);
				out.writeBoolean(s.a_2);
				out.writeBoolean(s.b_2);
				out.writeBoolean(s.c_2);
				out.writeBoolean(s.d_2);
				out.writeBoolean(s.e);
				out.writeInt(s.b_3);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();

		} catch (Exception e) {
			// settings not saved
		}
	}
}
