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
	public boolean landscape;
	public boolean editorLandscape;
	public boolean editorFullScreen;
	public boolean showHidden;
	public boolean passive = true;

	// anonymous password, editor encoding
	public String anonymousPassword = "guest@";
	public String encoding;

	// transfer buffer in KB
	public byte bufferKb = 4;

	// largest file for the editor in bytes
	public int maxFileSize = 51200;

	// default FTP mode for new sites
	public static int ftpMode;

	// number of stored sites
	public int siteCount;

	// home folder ("" for none) and registration code
	public String home = "";
	public String code = "";

	private Vector sites = new Vector();

	// Loads the stored settings; encoding is the default editor encoding
	public Settings(String encoding) {
		this.encoding = encoding != null ? encoding : System.getProperty("microedition.encoding");
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				landscape = in.readBoolean();
				editorLandscape = in.readBoolean();
				editorFullScreen = in.readBoolean();
				showHidden = in.readBoolean();
				passive = in.readBoolean();
				anonymousPassword = in.readUTF();
				this.encoding = in.readUTF();
				bufferKb = in.readByte();
				maxFileSize = in.readInt();
				ftpMode = in.readInt();
				home = in.readUTF();
				code = in.readUTF();
				for (int n = in.readInt(); n > 0; n--) {
					Site s = new Site();
					s.host = in.readUTF();
					s.name = in.readUTF();
					s.user = in.readUTF();
					s.password = in.readUTF();
					s.port = in.readInt();
					s.anonymous = in.readBoolean();
					s.passive = in.readBoolean();
					s.ftps = in.readBoolean();
					s.clearData = in.readBoolean();
					s.dataToHost = in.readBoolean();
					s.mode = in.readInt();
					sites.addElement(s);
				}
			}
			rs.closeRecordStore();

		} catch (Exception e) {
			// unreadable settings: the defaults stay
		}
		siteCount = sites.size();
	}

	// site k
	public Site site(int k) {
		return (Site) sites.elementAt(k);
	}

	// Adds a site to the list or deletes it from it, then saves
	public void site(Site s, boolean delete) {
		if (delete) {
			sites.removeElement(s);
		} else if (!sites.contains(s)) {
			sites.addElement(s);
		}
		siteCount = sites.size();
		save();
	}

	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(landscape);
			out.writeBoolean(editorLandscape);
			out.writeBoolean(editorFullScreen);
			out.writeBoolean(showHidden);
			out.writeBoolean(passive);
			out.writeUTF(anonymousPassword);
			out.writeUTF(encoding);
			out.writeByte(bufferKb);
			out.writeInt(maxFileSize);
			out.writeInt(ftpMode);
			out.writeUTF(home);
			out.writeUTF(code);
			out.writeInt(siteCount);
			for (int k = 0; k < siteCount; k++) {
				Site s = site(k);
				out.writeUTF(s.host);
				out.writeUTF(s.name);
				out.writeUTF(s.user);
				out.writeUTF(s.password);
				out.writeInt(s.port);
				out.writeBoolean(s.anonymous);
				out.writeBoolean(s.passive);
				out.writeBoolean(s.ftps);
				out.writeBoolean(s.clearData);
				out.writeBoolean(s.dataToHost);
				out.writeInt(s.mode);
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
