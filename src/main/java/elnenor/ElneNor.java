package elnenor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.Application;
import unnamed.EditorException;
import unnamed.FileEntry;
import unnamed.FilePanel;
import unnamed.Menu;
import unnamed.PanelManager;
import unnamed.Platform;
import unnamed.ProgressBar;
import unnamed.ProgressView;
import unnamed.Screen;
import unnamed.Settings;
import unnamed.Site;
import unnamed.Splash;
import unnamed.TextEditor;

/**
 * This class represents the MIDlet that is started when user
 * runs the application.
 */
public class ElneNor extends MIDlet implements CommandListener, ItemStateListener {

	// Labels for menu items
	private static final String[] mainMenuLabels = {
		"K\u00ea\u0301t n\u00f4\u0301i", "Th\u01b0\u0323c hi\u00ea\u0323n", "S\u01b0\u0309a", "Ba\u0309o v\u00ea\u0323", "\u0110o\u0301ng go\u0301i", "Tri\u0300nh s\u01b0\u0309a V.ba\u0309n", "Thu\u00f4\u0323c ti\u0301nh..", "MobyExplorer   ", "Thoa\u0301t.."
	};

	private static final String[] connectMenuLabels = {
		"K.n\u00f4\u0301i \u00f4\u0309 \u0111ia\u0303", "K.n\u00f4\u0301i t\u01b0\u0300 xa", "Ng\u0103\u0301t k.n\u00f4\u0301i .."
	};

	private static final String[] fileMenuLabels = {
		"Tr\u01a1\u0309 la\u0323i..", "Xoa\u0301 ..", "\u0110\u00f4\u0309i t\u00ean..", "Ta\u0323o th.mu\u0323c", "La\u0300m m\u01a1\u0301i.."
	};

	private static final String[] fileOpLabels = {
		"Sao che\u0301p", "Da\u0301n", "Ta\u0309i l\u00ean..", "\u0110\u0103\u0323t la\u0300m th.mu\u0323c Chu\u0309", "Cho\u0323n T\u00e2\u0301t", "Bo\u0309 cho\u0323n t\u00e2\u0301t ca\u0309"
	};

	private static final String[] passwordLabels = {
		"\u0110\u0103\u0323t m\u00e2\u0323t kh\u00e2\u0309u cho..", "Huy\u0309 m\u00e2\u0323t kh\u00e2\u0309u.."
	};

	private static final String[] editorLabels = {
		"M\u01a1\u0309..", "M\u01a1\u0301i", "Ca\u0300i \u0111\u0103\u0323t Tri\u0300nh s\u01b0\u0309a v.ba\u0309n..  "
	};

	private static final String[] settingsLabels = {
		"Ca\u0300i \u0111\u0103\u0323t..", "\u0110\u0103ng ky\u0301..", "Tr\u01a1\u0323 giu\u0301p..", "Th\u00f4ng tin .."
	};

	private static final String[] newFileLabels = {
		"File R\u00f4\u0303ng..", "HTML doc..       "
	};

	private static final String[] archiveLabels = {
		"Ne\u0301n Gz..        ", "Gia\u0309i ne\u0301n Gz.."
	};
	
	/**
	 * Indexed by the item chosen in the new-file submenu and parallel to newFileLabels; item 0
	 * passes a null name to app.newFile.
	 */
	private static final String[] newFileNames = {
		null, "new_file.html"
	};

	private Menu connectSubMenu;

	// Labels for Editor main menu items
	private static final String[] editorMenuLabels = {
		"S\u01b0\u0309a..", "L\u01b0u..", "L\u01b0u V\u01a1\u0301i t\u00ean..", "L\u01b0u V\u01a1\u0301i M\u00e2\u0323t ma\u0303..", "Ti\u0300m", "\u0110\u00e2\u0300y ma\u0300n hi\u0300nh", "Hi\u00ea\u0323u chi\u0309nh", "\u0110o\u0301ng.."
	};

	// Menu items for text editor styles
	private static final String[] editorStyleLabels = {
		"Ma\u0300u n\u00ea\u0300n", "Ma\u0300u ch\u01b0\u0303", "Font hi\u00ea\u0309n thi\u0323", "Loa\u0323i Font ", "C\u01a1\u0303 Font"
	};

	private static final String[] colorLabels = {
		"\u0110en             ", "Tr\u0103\u0301ng", "N\u00e2u", "Xanh bi\u00ea\u0309n \u0110\u00e2\u0323m", "H\u00f4\u0300ng ", "Ma\u0300u \u00d4-l\u01b0u", "Va\u0300ng kim", "Xanh kim", "\u0110o\u0309 t\u00f4\u0301i", "Xanh non"
	};

	/**
	 * One RGB value for each entry of colorLabels; the two arrays must keep the same length and
	 * order.
	 */
	private static final int[] colorValues = {
		0x000000, 0xFFFFFF, 0x5A5A5A, 0x191970, 0xFF9DBF, 0x6B8E23, 0xFFD700, 0xB0C4DE, 0x8B0000, 0xAFFF50
	};

	private static final String[] fontFaceLabels = {
		"System", "C\u00e2n \u0111\u00f4\u0301i", "Mono Space"
	};

	/**
	 * The Font constants FACE_SYSTEM (0), FACE_PROPORTIONAL (64) and FACE_MONOSPACE (32), in the
	 * order of fontFaceLabels.
	 */
	private static final int[] fontFaceValues = {
		Font.FACE_SYSTEM, Font.FACE_PROPORTIONAL, Font.FACE_MONOSPACE
	};

	private static final String[] fontStyleLabels = {
		"\u0110\u01a1n gia\u0309n", "\u0110\u00e2\u0323m            ", "Nghi\u00eang"
	};

	/**
	 * Font.STYLE_PLAIN, STYLE_BOLD and STYLE_ITALIC.
	 */
	private static final int[] fontStyleValues = {
		Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC
	};

	private static final String[] fontSizeLabels = {
		"Nho\u0309", "Trung bi\u0300nh", "L\u01a1\u0301n"
	};

	/**
	 * Font.SIZE_SMALL (8), SIZE_MEDIUM (0) and SIZE_LARGE (16); the order follows fontSizeLabels,
	 * not numeric order.
	 */
	private static final int[] fontSizeValues = {
		Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
	};	

	private static final String[] findLabels = {
		"Ti\u0300m..", "Ti\u0300m ti\u00ea\u0301p", "Ti\u0300m lu\u0300i"
	};

	// Application logic 
	private Application app = null;

	// Main menu for file explorer
	private Screen mainMenu = null;

	// Main menu for text editor
	private Screen editorMenu = null;
	
	// text editor
	private TextEditor textEditor = null;

	// displays information about current operation
	private ProgressView progressView = null;

	// true, if midlet is started
	private boolean started = false;
	
	// panels containing list of files in directories
	private FilePanel[] panels = new FilePanel[2];

	// panels container implementation
	private PanelManager panelManager = null;

	// associated with site to edit 
	private Site editedSite = null;

	// alert answer - confirmed or not?
	private boolean confirmed = false;

	// text input answer - canceled or not?
	private boolean cancelled = false;

	// info alert is actually "about" message
	private boolean aboutShown = false;

	// true, if alert is used to show fatal error message
	private boolean fatalError = false;

	// true, if midlet should exit when ok button is pressed
	private boolean exitOnError = false;

	// thread that is waiting for alert or input 
	private Thread waitThread = null;

	// file whose properties are shown
	private FileEntry propertiesFile = null;

	// true, if text editor is currently active
	private boolean editorActive = false;

	// maximum size of content to be displayed at one time in text editor
	private int maxSize = 0;

	// true, if secure FTPS mode is selected in the connect form
	private boolean secureMode = false;

	// Menu identifiers
	// main menu
	public int mainMenuId = 0;
	/**
	 * These starting values hold only until mainMenu() replaces them with the id of the built
	 * menus. siteListMenuId stays 0 until refreshSiteMenu runs.
	 */
	public int connectMenuId = 1;
	public int fileMenuId = 2;
	public int fileOpMenuId = 3;
	public int passwordMenuId = 4;
	public int editorSubMenuId = 5;
	public int settingsMenuId = 6;
	public int newFileMenuId = 7;
	public int archiveMenuId = 8;
	public int siteListMenuId;

	// text editor menu ids
	public int editorMenuId = 0;
	/**
	 * Overwritten by editorMenu() each time the editor menu is rebuilt.
	 */
	public int findMenuId = 2;
	public int bgColorMenuId = 3;
	public int fgColorMenuId = 4;
	public int fontFaceMenuId = 5;
	public int fontStyleMenuId = 6;
	public int fontSizeMenuId = 7;

	// -- alerts and commands
	public Command okCommand;

	public Alert errorAlert;

	public Command backCommand;

	public Alert confirmAlert;

	// -- forms
	public Form connectForm;
	public TextField hostField;
	public TextField userField;
	public TextField passwordField;
	public ChoiceGroup anonymousChoice;
	public TextField portField;

	public TextBox inputBox;

	public Form infoForm;
	public StringItem infoText;

	public Form settingsForm;
	public TextField bufferField;
	public ChoiceGroup settingsChoice;
	public TextField anonymousPassField;

	public Form propertiesForm;
	public StringItem propertiesText;
	public ChoiceGroup propertiesChoice;

	public Form passwordForm;
	public TextField passwordInputField;

	public Form editorSettingsForm;
	public ChoiceGroup encodingChoice;
	public TextField maxSizeField;
	public ChoiceGroup ftpModeChoice;
	public StringItem advancedSettingsText;

	public Command saveCommand;
	public Command deleteCommand;
	public TextField nameField;
	public ChoiceGroup editorModeChoice;
	public ChoiceGroup secureChoice;
	public ChoiceGroup siteFtpModeChoice;
	public StringItem advancedConnText;

	/**
	 * This method is called for every command
	 * that is delivered from ui items.
	 *
	 * @param c command that was delivered
	 * @param d displayable instance for which the command was issued
	 */

	public void commandAction(Command c, Displayable d) {

		// Answers for confirm, getPassword and getInputText are stored in confirmed or cancelled,
		// and then the waiting thread is woken. Back counts as no or cancel.
		if (d == confirmAlert) {
			if (c == backCommand) {
				confirmed = false;
				wakeWaiter();

				return;

			} else if (c == okCommand) {
				confirmed = true;
				wakeWaiter();

				return;
			}				

		} else if (d == connectForm) {
			if (c == backCommand) {
				showEditorOrMain();

				return;

			} else if (c == deleteCommand) {
				deleteSite();

				return;

			} else if (c == okCommand) {
				showEditorOrMain();
				saveSite();

				return;

			} else if (c == saveCommand) {
				addSite();

				return;
			}

		} else if (d == errorAlert) {
			if (c == okCommand) {					
				// Fatal errors hide the MIDlet first. With exitOnError set, which startApp does
				// when its check fails, it ends through notifyDestroyed. Otherwise app.exit() runs,
				// the same call the exit item and destroyApp use.
				if (fatalError) {
					Display.getDisplay(this).setCurrent(null);
					if(exitOnError) {
						dispose();

					} else {
						app.exit();
					}
				} else {
					showEditorOrMain();
				}

				return;
			}

		} else if (d == infoForm) {
			if (c == okCommand) {
				showEditorOrMain();

				// About messages need the follow-up in closeAbout; plain info messages only return
				// to the previous screen.
				if (aboutShown) {
					closeAbout();

					return;
				}
				
				return;
			}

		} else if (d == inputBox) {
			if (c == backCommand) {
				cancelled = true;
				wakeWaiter();

				return;

			} else if (c == okCommand) {
				cancelled = false;
				wakeWaiter();

				return;
			}

		} else if (d == propertiesForm) {
			if (c == backCommand) {
				applyProperties(true);
				return;

			} else if (c == okCommand) {
				applyProperties(false);
				return;
			}

		} else if (d == passwordForm) {
			if (c == backCommand) {
				cancelled = true;
				wakeWaiter();

			} else if (c == okCommand) {
				cancelled = false;
				wakeWaiter();

			}
		} else if (d == settingsForm) {
			if (c == backCommand) {
				applySettings(true);
				return;

			} else if (c == okCommand) {
				applySettings(false);
				return;
			}

		} else if (d == editorSettingsForm) {
			if (c == backCommand) {
				applyEditorSettings(true);
				return;

			} else if (c == okCommand) {
				applyEditorSettings(false);
				return;
			}
		}
	}

	/**
	 This method returns instance of okCommand component and is used for
	 initialization process.

	 @return okCommand instance.
	 */
	private Command okCommand() {
		if (okCommand == null) {
			// The last argument is the priority.
			okCommand = new Command("OK", Command.OK, 1);
		}

		return okCommand;

	}

	/**
	 This method returns instance of errorAlert component and is used for
	 initialization process.

	 @return errorAlert instance.
	 */
	private Alert errorAlert() {
		if (errorAlert == null) {
			errorAlert = new Alert("L\u00f4\u0303i", "", null, AlertType.ALARM);
			errorAlert.addCommand(okCommand());
			errorAlert.setCommandListener(this);
			// FOREVER keeps the alert up until OK is chosen, so the answer always arrives through
			// commandAction.
			errorAlert.setTimeout(Alert.FOREVER);
		}

		return errorAlert;
	}

	/**
	 This method returns instance of backCommand component and is used for
	 initialization process.

	 @return backCommand instance.
	 */
	private Command backCommand() {
		if (backCommand == null) {
			backCommand = new Command("Tr\u01a1\u0309 la\u0323i", Command.BACK, 2);
		}

		return backCommand;
	}

	/**
	 This method returns instance of confirmAlert component and is used for
	 initialization process.

	 @return confirmAlert instance.
	 */
	private Alert confirmAlert() {
		if (confirmAlert == null) {
			confirmAlert = new Alert("Xa\u0301c nh\u00e2\u0323n", "", null, AlertType.CONFIRMATION);
			confirmAlert.addCommand(okCommand());
			confirmAlert.addCommand(backCommand());
			confirmAlert.setCommandListener(this);
			// Stays until OK or Back is chosen, which is what releases the thread blocked in
			// confirm.
			confirmAlert.setTimeout(Alert.FOREVER);
		}

		return confirmAlert;
	}

	/**
	 This method returns instance of connectForm component and is used for
	 initialization process.

	 @return connectForm instance.
	 */
	private Form connectForm() {
		if (connectForm == null) {
			connectForm = new Form("K\u00ea\u0301t n\u00f4\u0301i", new Item[]{nameField(), hostField(), anonymousChoice(), userField(), passwordField(), portField(), secureChoice(), advancedConnText(), siteFtpModeChoice()});
			connectForm.addCommand(okCommand());
			connectForm.addCommand(backCommand());
			connectForm.addCommand(saveCommand());
			connectForm.addCommand(deleteCommand());
			connectForm.setCommandListener(this);
			connectForm.setItemStateListener(this);
		}

		return connectForm;
	}

	/**
	 This method returns instance of hostField component and is used for
	 initialization process.

	 @return hostField instance.
	 */
	private TextField hostField() {
		if (hostField == null) {
			hostField = new TextField("\u0110ia\u0323 chi\u0309:", "", 120, TextField.NON_PREDICTIVE);
		}

		return hostField;
	}

	/**
	 This method returns instance of userField component and is used for
	 initialization process.

	 @return userField instance.
	 */
	private TextField userField() {
		if (userField == null) {
			userField = new TextField("User:", "", 120, TextField.ANY);
		}

		return userField;
	}

	/**
	 This method returns instance of passwordField component and is used for
	 initialization process.

	 @return passwordField instance.
	 */
	private TextField passwordField() {
		if (passwordField == null) {
			passwordField = new TextField("Password:", "", 120, TextField.NON_PREDICTIVE | TextField.PASSWORD);
		}

		return passwordField;
	}

	/**
	 This method returns instance of anonymousChoice component and is used for
	 initialization process.

	 @return anonymousChoice instance.
	 */
	private ChoiceGroup anonymousChoice() {
		if (anonymousChoice == null) {
			anonymousChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"\u0110\u0103ng nh\u00e2\u0323p V\u00f4 danh"}, new Image[]{null});
			anonymousChoice.setSelectedFlags(new boolean[]{false});
		}

		return anonymousChoice;
	}

	/**
	 This method returns instance of portField component and is used for
	 initialization process.

	 @return portField instance.
	 */
	private TextField portField() {
		if (portField == null) {
			// Five characters fit the largest port, 65535; 21 is the standard FTP port.
			portField = new TextField("C\u00f4\u0309ng:\n", "21", 5, TextField.NUMERIC);
		}

		return portField;
	}

	/**
	 This method returns instance of inputBox component and is used for
	 initialization process.

	 @return inputBox instance.
	 */
	private TextBox inputBox() {
		if (inputBox == null) {
			inputBox = new TextBox("", "", 120, TextField.ANY);
			inputBox.addCommand(okCommand());
			inputBox.addCommand(backCommand());
			inputBox.setCommandListener(this);
		}

		return inputBox;
	}

	/**
	 This method returns instance of infoForm component and is used for
	 initialization process.

	 @return infoForm instance.
	 */
	private Form infoForm() {
		if (infoForm == null) {
			infoForm = new Form("", new Item[]{infoText()});
			infoForm.addCommand(okCommand());
			infoForm.setCommandListener(this);
		}

		return infoForm;
	}

	/**
	 This method returns instance of infoText component and is used for
	 initialization process.

	 @return infoText instance.
	 */
	private StringItem infoText() {
		if (infoText == null) {
			infoText = new StringItem("", "");
		}

		return infoText;
	}

	/**
	 This method returns instance of settingsForm component and is used for
	 initialization process.

	 @return settingsForm instance.
	 */
	private Form settingsForm() {
		if (settingsForm == null) {
			settingsForm = new Form("Ca\u0300i \u0111\u0103\u0323t", new Item[]{settingsChoice(), anonymousPassField(), bufferField(), advancedSettingsText(), ftpModeChoice()});
			settingsForm.addCommand(okCommand());
			settingsForm.addCommand(backCommand());
			settingsForm.setCommandListener(this);
		}

		return settingsForm;
	}

	/**
	 This method returns instance of bufferField component and is used for
	 initialization process.

	 @return bufferField instance.
	 */
	private TextField bufferField() {
		if (bufferField == null) {
			bufferField = new TextField("B\u00f4\u0323 Nh\u01a1\u0301 \u0111\u00ea\u0323m", "", 2, TextField.NUMERIC);
		}

		return bufferField;
	}

	/**
	 This method returns instance of settingsChoice component and is used for
	 initialization process.

	 @return settingsChoice instance.
	 */
	private ChoiceGroup settingsChoice() {
		if (settingsChoice == null) {
			settingsChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{"Ch\u00ea\u0301 \u0111\u00f4\u0323 Ngang", "Hi\u00ea\u0323n Files \u00c2\u0309n", "Ch\u00ea\u0301 \u0111\u00f4\u0323 FTP Thu\u0323 \u0111\u00f4\u0323ng"}, new Image[]{null, null, null});
			settingsChoice.setSelectedFlags(new boolean[]{false, false, false});
		}

		return settingsChoice;
	}

	/**
	 This method returns instance of anonymousPassField component and is used for
	 initialization process.

	 @return anonymousPassField instance.
	 */
	private TextField anonymousPassField() {
		if (anonymousPassField == null) {
			anonymousPassField = new TextField("M\u00e2\u0323t kh\u00e2\u0309u v\u00f4 danh", "", 120, TextField.NON_PREDICTIVE);
		}

		return anonymousPassField;
	}

	/**
	 This method returns instance of propertiesForm component and is used for
	 initialization process.

	 @return propertiesForm instance.
	 */
	private Form propertiesForm() {
		if (propertiesForm == null) {
			propertiesForm = new Form("Thu\u00f4\u0323c ti\u0301nh", new Item[]{propertiesText(), propertiesChoice()});
			propertiesForm.addCommand(okCommand());
			propertiesForm.addCommand(backCommand());
			propertiesForm.setCommandListener(this);
		}

		return propertiesForm;
	}

	/**
	 This method returns instance of propertiesText component and is used for
	 initialization process.

	 @return propertiesText instance.
	 */
	private StringItem propertiesText() {
		if (propertiesText == null) {
			propertiesText = new StringItem("", "");
		}

		return propertiesText;
	}

	/**
	 This method returns instance of propertiesChoice component and is used for
	 initialization process.

	 @return propertiesChoice instance.
	 */
	private ChoiceGroup propertiesChoice() {
		if (propertiesChoice == null) {
			propertiesChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{"Co\u0301 th\u00ea\u0309 \u0110o\u0323c", "Co\u0301 th\u00ea\u0309 Ghi", "\u00c2\u0309n"}, new Image[]{null, null, null});
			propertiesChoice.setSelectedFlags(new boolean[]{false, false, false});
		}

		return propertiesChoice;
	}

	/**
	 This method returns instance of passwordForm component and is used for
	 initialization process.

	 @return passwordForm instance.
	 */
	private Form passwordForm() {
		if (passwordForm == null) {
			passwordForm = new Form("Nh\u00e2\u0323p Passw", new Item[]{passwordInputField()});
			passwordForm.addCommand(okCommand());
			passwordForm.addCommand(backCommand());
			passwordForm.setCommandListener(this);
		}

		return passwordForm;
	}

	/**
	 This method returns instance of passwordInputField component and is used for
	 initialization process.

	 @return passwordInputField instance.
	 */
	private TextField passwordInputField() {
		if (passwordInputField == null) {
			passwordInputField = new TextField("Password", "", 120, TextField.PASSWORD);
		}

		return passwordInputField;
	}

	/**
	 This method returns instance of editorSettingsForm component and is used for
	 initialization process.

	 @return editorSettingsForm instance.
	 */
	private Form editorSettingsForm() {
		if (editorSettingsForm == null) {
			editorSettingsForm = new Form("Tri\u0300nh s\u01b0\u0309a V.ba\u0309n", new Item[]{editorModeChoice(), encodingChoice(), maxSizeField()});
			editorSettingsForm.addCommand(okCommand());
			editorSettingsForm.addCommand(backCommand());
			editorSettingsForm.setCommandListener(this);
		}

		return editorSettingsForm;
	}

	/**
	 This method returns instance of encodingChoice component and is used for
	 initialization process.

	 @return encodingChoice instance.
	 */
	private ChoiceGroup encodingChoice() {
		if (encodingChoice == null) {
			encodingChoice = new ChoiceGroup("Ma\u0303 hoa\u0301", ChoiceGroup.POPUP, new String[0], new Image[0]);
			encodingChoice.setSelectedFlags(new boolean[0]);
		}

		return encodingChoice;
	}

	/**
	 This method returns instance of maxSizeField component and is used for
	 initialization process.

	 @return maxSizeField instance.
	 */
	private TextField maxSizeField() {
		if (maxSizeField == null) {
			maxSizeField = new TextField("C\u01a1\u0303 File t\u00f4\u0301i \u0111a(Kb)", "", 3, TextField.NUMERIC);
		}

		return maxSizeField;
	}

	/**
	 This method returns instance of ftpModeChoice component and is used for
	 initialization process.

	 @return ftpModeChoice instance.
	 */
	private ChoiceGroup ftpModeChoice() {
		if (ftpModeChoice == null) {
			ftpModeChoice = new ChoiceGroup("Ch\u00ea\u0301 \u0111\u00f4\u0323 k\u00ea\u0301t n\u00f4\u0301i FTP m\u0103\u0323c \u0111i\u0323nh", ChoiceGroup.EXCLUSIVE, new String[]{"0", "1", "2", "3"}, new Image[]{null, null, null, null});
			ftpModeChoice.setSelectedFlags(new boolean[]{true, false, false, false});
		}

		return ftpModeChoice;
	}

	/**
	 This method returns instance of advancedSettingsText component and is used for
	 initialization process.

	 @return advancedSettingsText instance.
	 */
	private StringItem advancedSettingsText() {
		if (advancedSettingsText == null) {
			advancedSettingsText = new StringItem("Ca\u0300i \u0111\u0103\u0323t n\u00e2ng cao", "Only change these settings if you are having connection problems. Please see the documentation to find out more.");
		}

		return advancedSettingsText;
	}

	/**
	 This method returns instance of saveCommand component and is used for
	 initialization process.

	 @return saveCommand instance.
	 */
	private Command saveCommand() {
		if (saveCommand == null) {
			// Save and delete are OK-type commands as well, placed after OK by priorities 2 and 3.
			saveCommand = new Command("L\u01b0u", Command.OK, 2);
		}

		return saveCommand;
	}

	/**
	 This method returns instance of deleteCommand component and is used for
	 initialization process.

	 @return deleteCommand instance.
	 */
	private Command deleteCommand() {
		if (deleteCommand == null) {
			deleteCommand = new Command("Xoa\u0301", Command.OK, 3);
		}

		return deleteCommand;
	}

	/**
	 This method returns instance of nameField component and is used for
	 initialization process.

	 @return nameField instance.
	 */
	private TextField nameField() {
		if (nameField == null) {
			nameField = new TextField("T\u00ean:", "", 20, TextField.ANY);
		}

		return nameField;
	}

	/**
	 This method returns instance of editorModeChoice component and is used for
	 initialization process.

	 @return editorModeChoice instance.
	 */
	private ChoiceGroup editorModeChoice() {
		if (editorModeChoice == null) {
			editorModeChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"Ch\u00ea\u0301 \u0111\u00f4\u0323 Ngang "}, new Image[]{null});
			editorModeChoice.setSelectedFlags(new boolean[]{false});
		}

		return editorModeChoice;
	}

	/**
	 This method returns instance of secureChoice component and is used for
	 initialization process.

	 @return secureChoice instance.
	 */

	private ChoiceGroup secureChoice() {
		if (secureChoice == null) {
			secureChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"Ch\u00ea\u0301 \u0111\u00f4\u0323 Thu\u0323 \u0111\u00f4\u0323ng", "Secure FTPS Mode (Implicit SSL/TLS see documentation)", "K\u00eanh Xoa\u0301 D\u01b0\u0303 li\u00ea\u0323u FTPS", "S\u01b0\u0309 du\u0323ng t\u00ean server cho ch\u00ea\u0301 \u0111\u00f4\u0323 thu\u0323 \u0111\u00f4\u0323ng"}, new Image[]{null, null, null, null});
			secureChoice.setSelectedFlags(new boolean[]{false, false, false, false});
		}

		return secureChoice;
	}

	/**
	 This method returns instance of siteFtpModeChoice component and is used for
	 initialization process.

	 @return siteFtpModeChoice instance.
	 */
	private ChoiceGroup siteFtpModeChoice() {
		if (siteFtpModeChoice == null) {
			siteFtpModeChoice = new ChoiceGroup("Ch\u00ea\u0301 \u0111\u00f4\u0323 k.n\u00f4\u0301i FTP", ChoiceGroup.EXCLUSIVE, new String[]{"0", "1", "2", "3"}, new Image[]{null, null, null, null});
			// Starts with nothing selected; loadSite selects the site's mode with
			// setSelectedIndex.
			siteFtpModeChoice.setSelectedFlags(new boolean[]{false, false, false, false});
		}

		return siteFtpModeChoice;
	}

	/**
	 This method returns instance of advancedConnText component and is used for
	 initialization process.

	 @return advancedConnText instance.
	 */
	private StringItem advancedConnText() {
		if (advancedConnText == null) {
			advancedConnText = new StringItem("Ca\u0300i \u0111\u0103\u0323t n\u00e2ng cao", "Only change this if you are having connection problems (see documentation)");
		}

		return advancedConnText;
	}

	/**
	 This method returns instance of mainMenu component and is used for
	 initialization process.

	 @return mainMenu instance.
	 */
	private Screen mainMenu() {
		if (mainMenu == null) {
			mainMenu = new Screen(this, app != null && app.settings.landscape);
			mainMenu.showTitle(null);
			Menu m0 = new Menu(mainMenuLabels, mainMenu, this);
			mainMenu.rootMenu = m0;
			// The second argument of each setSubmenu(menu, index) call is the position in the parent's
			// labels that opens the submenu: connect at 0, file at 1, file operations at 2,
			// password at 3, archive at 4, editor at 5 and settings at 7. Items 6 and 8 have no
			// submenu and are handled in menuCommandAction.
			Menu m = new Menu(connectMenuLabels, mainMenu, this);
			m0.setSubmenu(m, 0);
			// Kept so refreshSiteMenu can replace the site list at item 1 of this submenu.
			connectSubMenu = m;
			Menu m1 = new Menu(fileMenuLabels, mainMenu, this);
			m0.setSubmenu(m1, 1);
			Menu m2 = new Menu(fileOpLabels, mainMenu, this);
			m0.setSubmenu(m2, 2);
			Menu m3 = new Menu(passwordLabels, mainMenu, this);
			m0.setSubmenu(m3, 3);
			Menu m4 = new Menu(editorLabels, mainMenu, this);
			m0.setSubmenu(m4, 5);
			Menu m5 = new Menu(settingsLabels, mainMenu, this);
			m0.setSubmenu(m5, 7);
			Menu m6 = new Menu(newFileLabels, mainMenu, this);
			// The new-file menu hangs off item 1 of the editor submenu, not off the root menu.
			m4.setSubmenu(m6, 1);
			Menu m7 = new Menu(archiveLabels, mainMenu, this);
			m0.setSubmenu(m7, 4);

			// Ids are read only after the whole tree is built; they are the values
			// menuCommandAction compares against.
			mainMenuId = m0.id;
			connectMenuId = m.id;
			fileMenuId = m1.id;
			fileOpMenuId = m2.id;
			passwordMenuId = m3.id;
			editorSubMenuId = m4.id;
			settingsMenuId = m5.id;
			newFileMenuId = m6.id;
			archiveMenuId = m7.id;

		}

		return mainMenu;
	}

	/**
	 This method returns instance of editorMenu component and is used for
	 initialization process.

	 @return editorMenu instance.
	 */
	private Screen editorMenu() {
		if (editorMenu == null) {

			Settings s = app.settings;

			editorMenu = new Screen(this, s.editorLandscape);
			editorMenu.showTitle(null);

			Menu m0 = new Menu(editorMenuLabels, editorMenu, this);
			editorMenu.rootMenu = m0;

			Menu m1 = new Menu(editorStyleLabels, editorMenu, this);
			// The style submenu sits at item 6 and the find submenu at item 4 of editorMenuLabels.
			// The style submenu holds background color, text color, face, style and size at
			// positions 0 to 4.
			m0.setSubmenu(m1, 6);

			Menu m3 = new Menu(findLabels, editorMenu, this);
			m0.setSubmenu(m3, 4);

			Menu m4 = new Menu(colorLabels, editorMenu, this);
			m1.setSubmenu(m4, 0);

			Menu m5 = new Menu(colorLabels, editorMenu, this);
			m1.setSubmenu(m5, 1);

			Menu m6 = new Menu(fontFaceLabels, editorMenu, this);
			m1.setSubmenu(m6, 2);

			Menu m7 = new Menu(fontStyleLabels, editorMenu, this);
			m1.setSubmenu(m7, 3);

			Menu m8 = new Menu(fontSizeLabels, editorMenu, this);
			m1.setSubmenu(m8, 4);

			editorMenuId = m0.id;
			
			findMenuId = m3.id;
			bgColorMenuId = m4.id;
			fgColorMenuId = m5.id;
			fontFaceMenuId = m6.id;
			fontStyleMenuId = m7.id;
			fontSizeMenuId = m8.id;
		}

		return editorMenu;
	}

	/**
	 This method returns instance of textEditor component and is used for
	 initialization process.

	 @return textEditor instance.
	 */
	private TextEditor textEditor() {
		if (textEditor == null) {
			// Built through editorMenu(), so creating the editor also creates its menu and its
			// ids.
			textEditor = new TextEditor(editorMenu(), this, "", app.settings);

		}

		return textEditor;
	}

	/**
	 * Shows the splash screen, creates the application logic and the
	 * file panels and then shows the main menu. If the file API is not
	 * available, a fatal error is shown.
	 */

	public void startApp() {
		// startApp also runs when the MIDlet resumes from pause. started limits the setup to one
		// run and stays false if the Platform.hasFileApi() check fails.
		if (!started) {
			Canvas splash = new Splash("\u00a9 Sample Studio. POWERED by Jdev");
			Display.getDisplay(this).setCurrent(splash);
			// Forces the splash to be painted before the blocking setup below.
			splash.serviceRepaints();
			pause(20);

			// app is only created when Platform.hasFileApi() holds; otherwise control reaches the fatal error at
			// the end.
			if (Platform.hasFileApi()) {
				app = new Application(this);
			}

			panelManager = new PanelManager(mainMenu());
			panels[0] = new FilePanel(panelManager, this);
			panels[1] = new FilePanel(panelManager, this);
			mainMenu().show(panelManager);
			panelManager.add(panels[0]);
			panelManager.add(panels[1]);

			if (Platform.hasFileApi()) {
				app.connectDrive(0);
				refreshSiteMenu();
				pause(100);

				// app.connectDrive(0) may already have shown the about box; in that case it stays on screen
				// instead of being covered by the main menu.
				if (!aboutShown) {
					Display.getDisplay(this).setCurrent(mainMenu());

				}

				started = true;

				return;
			}

		} else {
			return;
		}

		// With exitOnError set, OK on the fatal alert ends the MIDlet instead of running the
		// normal shutdown.
		exitOnError = true;
		showError("Thi\u00ea\u0301t bi\u0323 kh\u00f4ng h\u00f4\u0303 tr\u01a1\u0323 Qua\u0309n ly\u0301 File API JSR-75. Moby Explorer kh\u00f4ng th\u00ea\u0309 la\u0300m vi\u00ea\u0323c.\nThoa\u0301t..", true);
	}

	/**
	 This method is called when menu selection done,
	 Invokes appropriate methods
	 * @param i command index
	 * @param m menu id
	 */

	public void menuCommandAction(int i, int m) {
		int start;
		int end;

		// Editor menu ids and main menu ids are numbered separately and can coincide, so
		// editorActive decides which set is compared. Items that open a submenu, such as 4 and 6
		// here, have no case; their choices arrive under the submenu's own id.
		if (editorActive) {
			if (m == editorMenuId) {
				switch (i) {
					case 0:
						start = textEditor().screenStart();
						end = textEditor().textEnd();

						// the edited range is limited to what the input box can hold
						if (maxSize == 0) {
							// maxSize is still 0 before the first getInputText call, so it is read
							// once from the box here.
							maxSize = inputBox().setMaxSize(2500);
						}

						// Worked example: start 100, end 3000 and maxSize 2500 clip end to 2600,
						// so at most maxSize characters go to app.edit.
						if ((end - start) > maxSize) {
							end = start + maxSize;
						}

						app.edit(start, end);
						break;

					case 1:
						app.save(panelManager.current, false, false);
						break;

					case 2:
						app.save(panelManager.current, true, false);
						break;

					case 3:
						app.save(panelManager.current, true, true);
						break;

					case 5:
						editorMenu().toggleFullScreen();
						break;

					case 7:
						disposeTextEditor();
						break;
				}

				return;
			}	else if (m == findMenuId) {
				switch(i) {

					case 0:
						app.find(false,true);

						break;

					case 1:
						findNextPrevious(true);
						break;

					case 2:
						findNextPrevious(false);
						break;
				}
				return;
                    
			} else if (m == bgColorMenuId) {
				// Both color submenus are built from colorLabels, so i indexes colorValues
				// directly for either one.
				textEditor().setBackground(ElneNor.colorValues[i]);

				return;

			} else if (m == fgColorMenuId) {
				textEditor().setForeground(ElneNor.colorValues[i]);

				return;

			} else if (m == fontFaceMenuId) {
				try {
					// Each font submenu fills one position of the call and passes -1 in the other
					// two.
					textEditor().setFont(ElneNor.fontFaceValues[i], -1, -1);
					
				} catch (EditorException e) {
					showError(e.getMessage());
				}

				return;

			} else if (m == fontStyleMenuId) {
				try {
					textEditor().setFont(-1, ElneNor.fontStyleValues[i], -1);
					
				} catch (EditorException e) {
					showError(e.getMessage());
				}

				return;

			} else if (m == fontSizeMenuId) {
				try {
					textEditor().setFont(-1, -1, ElneNor.fontSizeValues[i]);
					
				} catch (EditorException e) {
					showError(e.getMessage());
				}

				return;
			}

		} else {
			if (m == mainMenuId) {
				switch (i) {
					case 6:
						showProperties();

						break;

					case 8:
						// The display is released before app.exit() runs, as on a fatal error.
						Display.getDisplay(this).setCurrent(null);
						app.exit();

						break;
				}

				return;

			} else if (m == connectMenuId) {
				switch (i) {
					case 0:
						app.connectDrive(panelManager.current);

						return;

					case 2:
						app.disconnect(panelManager.current);

						return;

				}

			} else if (m == fileMenuId) {
				FileEntry selected;

				switch (i) {
					case 0:
						app.enterParent(panelManager.current);

						return;

					case 1:
						deleteSelectedFiles();

						return;

					case 2:
						// Rename works on the single current entry; without one the command does
						// nothing.
						if ((selected = panels[panelManager.current].cursorEntry()) != null) {
							app.rename(selected, panelManager.current);

							return;
						}
						
						break;

					case 3:
						app.makeFolder(panelManager.current);
						return;

					case 4:
						app.refresh(panelManager.current);
						return;

				}

			}	else if (m == fileOpMenuId) {
				FileEntry[] files;

				switch (i) {
					case 0:

						// Copy and upload need a non-empty multi-selection; otherwise nothing
						// happens.
						if ((files = panels[panelManager.current].selection()) != null) {
							if (files.length != 0) {
								app.copy(files, panelManager.current);
							
								return;
							}
						}

						break;

					case 1:
						app.paste(panelManager.current);
						return;

					case 2:
						
						if ((files = panels[panelManager.current].selection()) != null) {
							if (files.length != 0) {
								app.upload(panelManager.current, files);
							
								return;
							}
						}

						break;

					case 3:
						app.setHome(panelManager.current);
						return;

					case 4:
						panels[panelManager.current].markAll(true);
						return;

					case 5:
						panels[panelManager.current].markAll(false);
						return;
				}

			} else if (m == passwordMenuId) {

				switch (i) {
					case 0:
						applyToSelection(true);
						return;

					case 1:
						applyToSelection(false);
						return;
				}

			} else if (m == archiveMenuId) {
				switch (i) {
					case 0:
						this.archiveFiles(true);
						return;

					case 1:
						this.archiveFiles(false);
						return;

				}
				
			} else if (m == editorSubMenuId) {
				switch (i) {
					case 0:
						this.openFile();
						
						return;

					case 2:
						loadEditorSettings();
						Display.getDisplay(this).setCurrent(editorSettingsForm());
						
						return;

				}
				
			} else if (m == settingsMenuId) {
				switch (i) {
					case 0:
						loadSettings();
						Display.getDisplay(this).setCurrent(settingsForm());
						
						return;

					case 1:
						app.register();
						return;

					case 2:
						app.help();
						return;

					case 3:
						app.about();
						return;

				}

			} else if (m == newFileMenuId) {
				app.newFile(ElneNor.newFileNames[i], panelManager.current);
				
				return;

			} else if (m == siteListMenuId) {

				loadSite(i);
				Display.getDisplay(this).setCurrent(connectForm());
			}
		}

	}

	/**
	 * Returns the custom encoding from the application properties,
	 * or the default encoding if no custom one is set.
	 */
	
	public String getEncodingProperty() {
		String s = null;

		// The custom attribute takes precedence over the default one; the result is null when
		// neither is defined.
		if ((s = super.getAppProperty("Moby-Encoding-Custom")) == null) {
			s = super.getAppProperty("MobyEncodingDefault");
		}

		return s;
	}

	/**
	 * Cancel current background operation. Called when main progress bar
	 * is clicked.
	 */
	public void progressBarCancel() {
		app.cancel(progressState());

	}

	/**
	 * Returns the progress view bound to the active menu.
	 * @return progress view
	 */

	private ProgressView progressState() {
		ProgressBar ps;

		// One ProgressView is reused. Each call rebinds it to the progress area of whichever menu is active,
		// so progress reports on the screen currently in use.
		if (editorActive) {
			ps = editorMenu().progressBar;

		} else {
			ps = mainMenu().progressBar;
		}

		if (progressView == null) {
			progressView = new ProgressView(ps);

		} else {
			progressView.bar = ps;
		}

		return progressView;
	}

	private void saveSiteFields() {
		int p;

		// Does nothing when no site was loaded, so saveSite and addSite depend on an earlier
		// loadSite.
		if (editedSite != null) {
			editedSite.name = nameField().getString();
			editedSite.host = hostField().getString();
			editedSite.user = userField().getString();
			editedSite.password = passwordField().getString();
			try{
				// An empty or non-numeric port, or one above 65535, leaves the site's previous
				// port in place.
				p = Integer.parseInt(portField().getString());

				if (p <= 0xFFFF) {
					editedSite.port = p;
				}

			} catch (NumberFormatException nfe) {
			}

			// Checkbox positions must match loadSite: secureChoice 0 to 3 map to passive, ftps, clearData and
			// dataToHost.
			editedSite.anonymous = anonymousChoice().isSelected(0);
			editedSite.passive = secureChoice().isSelected(0);
			editedSite.ftps = secureChoice().isSelected(1);
			editedSite.clearData = secureChoice().isSelected(2);
			editedSite.dataToHost = secureChoice().isSelected(3);

			editedSite.mode = siteFtpModeChoice().getSelectedIndex();		
		}
	}

	public void itemStateChanged(Item item) {
		boolean cb= (Platform.hasSecureConnection());

		
		if (item == secureChoice) {
			// Only a change of the FTPS checkbox at index 1, measured against the tracked
			// secureMode, counts; changes to the other checkboxes are ignored. Checkbox 3 is kept
			// equal to the FTPS flag.
			if ( secureChoice().isSelected(1)!= secureMode ) {
				secureMode = ! secureMode;
				secureChoice().setSelectedIndex(3, secureMode);
				// When Platform.hasSecureConnection() is true the connection mode moves as well: to 2 for FTPS, or back to
				// the default Settings.ftpMode when FTPS is off.
				if (secureMode && cb) {
					siteFtpModeChoice().setSelectedIndex(2, true);
				}
				else
					if (!secureMode && cb) {
						siteFtpModeChoice().setSelectedIndex(Settings.ftpMode, true);
					}
				// switch between the default FTP and implicit FTPS ports
				if ( secureMode && portField().getString().compareTo("21")==0 ) {
					// A port changed to anything other than 21 or 990 is left as it is.
					portField().setString("990");
				}
				else
					if ( !secureMode && portField().getString().compareTo("990")==0 ) {
						portField().setString("21");
					}
			}
		}
	}


	private void saveSite() {

		// editedSite is cleared after the save, so another site must be loaded through the site
		// list before the next save.
		saveSiteFields();
		app.connect(editedSite, panelManager.current);
		editedSite = null;
	}

	private void applySettings(boolean revert) {
		Settings s;
		boolean b;

		Display.getDisplay(this).setCurrent(mainMenu());

		if (!revert) {
			s = app.settings;

			// Orientation is reapplied to the menu only when the flag actually changes.
			if ((b = settingsChoice().isSelected(0)) != s.landscape) {
				s.landscape = b;

				mainMenu().setLandscape(b);
			}
			s.showHidden = settingsChoice().isSelected(1);
			s.passive = settingsChoice().isSelected(2);
			s.anonymousPassword = anonymousPassField().getString();
			// A static default: new sites take it in loadSite, and itemStateChanged falls back to
			// it when FTPS is turned off.
			Settings.ftpMode = ftpModeChoice().getSelectedIndex();

			try {
				// The field holds at most two digits (0 to 99), so the byte cast keeps the value.
				// A parse failure, such as an empty field, skips only this value and app.settingsChanged(s); the
				// assignments above are already in place.
				s.bufferKb = (byte) Integer.parseInt(bufferField().getString());
				app.settingsChanged(s);
				
			} catch (NumberFormatException nfe) {
				showError("S\u00f4\u0301 kh\u00f4ng \u0111c phe\u0301p");
			}
		}

		// Discarded on OK and Back alike, so the next open builds a fresh form and loadSettings
		// fills it again.
		bufferField = null;
		settingsChoice = null;
		anonymousPassField = null;
		advancedSettingsText = null;
		ftpModeChoice = null;
		settingsForm = null;
	}

	private void applyEditorSettings(boolean revert) {
		boolean nd;
		int size;
		String e;

		Display.getDisplay(this).setCurrent(mainMenu());
		if (!revert) {
			nd = editorModeChoice().isSelected(0);
			e = encodingChoice().getString(encodingChoice().getSelectedIndex());

			try {
				// On a parse failure, none of the editor settings are applied.
				size = Integer.parseInt(maxSizeField().getString());
				app.editorSettings(nd, e, size);
				
			} catch (NumberFormatException nfe) {
				showError("S\u00f4\u0301 kh\u00f4ng \u0111c phe\u0301p");
			}
		}

		// Needed for loadEditorSettings as well: encodingChoice is filled by append, so reusing it
		// would duplicate the entries.
		maxSizeField = null;
		encodingChoice = null;
		editorModeChoice = null;
		editorSettingsForm = null;
	}

	private void applyProperties(boolean revert) {
		if (!revert) {
			// attributes 0, 1 and 2 match the readable, writable and hidden choices
			if (propertiesFile.hasAttribute((byte) 2) != propertiesChoice().isSelected(2)) {
				// Only an attribute whose state differs is written back.
				propertiesFile.setAttribute((byte) 2, propertiesChoice().isSelected(2));
			}

			if (propertiesFile.hasAttribute((byte) 1) != propertiesChoice().isSelected(1)) {
				propertiesFile.setAttribute((byte) 1, propertiesChoice().isSelected(1));
			}

			if (propertiesFile.hasAttribute((byte) 0) != propertiesChoice().isSelected(0)) {
				propertiesFile.setAttribute((byte) 0, propertiesChoice().isSelected(0));
			}

			app.writeAttributes(propertiesFile, panelManager.current);
		}

		// The form and the file are dropped on both paths; showProperties sets them up again.
		propertiesChoice = null;
		propertiesText = null;
		propertiesForm = null;
		propertiesFile = null;

		Display.getDisplay(this).setCurrent(mainMenu());
	}

	private void archiveFiles(boolean compress) {
		FileEntry[] files;

		files = panels[panelManager.current].selection();

		// A null or empty selection is ignored, so app never receives an empty file list.
		if (files == null || files.length == 0) {
			return;
		}

		app.pack(compress, files, panelManager.current);
	}

	/**
	 * Opens the file selected in the current panel.
	 */
	
	public void openFile() {
		
		if (panels[panelManager.current].cursorEntry() == null) {
			return;
		}
		
		app.openFile(panels[panelManager.current].cursorEntry(), panelManager.current);
	}
	
	/**
	 * Activates text editor and sets the content to edit.
	 *
	 * @param text text to edit in editor
	 * @param title title of window
	 * @param hidden true, if only the title is set and the editor is not shown
	 * @throws EditorException if the text editor rejects the content
	 */
	public void showTextEditor(StringBuffer text, String title, boolean hidden) throws EditorException {
		textEditor().title = title;

		// With hidden set, only the title changes; the screen and editorActive stay as they are.
		if (!hidden) {
			textEditor().setText(text);

			// The editor is attached to its menu only on the first show; later calls while it is
			// active only replace the text.
			if (!editorActive) {
				editorMenu().show(textEditor());

				if (editorMenu().isFullScreen() != app.settings.editorFullScreen) {
					editorMenu().toggleFullScreen();
				}
			}
			
			editorActive = true;
			Display.getDisplay(this).setCurrent(editorMenu());

			pause(10);
			System.gc();
		}
		
	}

	/**
	 * Just invokes Thread.sleep() in try-catch block.
	 *
	 * @param time time to wait
	 */
	private void pause(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Called when text viewer is closed.
	 */

	public void closeTextEditor() {
		// Both objects are released. The next showTextEditor rebuilds them, and editorMenu() then
		// reassigns the editor menu ids.
		editorActive = false;
		Display.getDisplay(this).setCurrent(mainMenu());
		textEditor = null;
		editorMenu = null;
	}
	
	private void loadSite(int i) {
		// Index 0 is the new-connection entry from siteNames: a blank site that takes its defaults
		// from the stored settings and the static Settings.ftpMode.
		if (i == 0) {
			editedSite = new Site();
			editedSite.passive = app.settings.passive;
			editedSite.mode = Settings.ftpMode;
			
		} else {
			editedSite = app.settings.site(i - 1);
		}

		nameField().setString(editedSite.name);
		hostField().setString(editedSite.host);
		userField().setString(editedSite.user);
		passwordField().setString(editedSite.password);
		portField().setString(String.valueOf(editedSite.port));

		anonymousChoice().setSelectedIndex(0, editedSite.anonymous);
		nameField().setString(editedSite.name);
		secureChoice().setSelectedIndex(0, editedSite.passive);

		secureChoice().setSelectedIndex(1, editedSite.ftps);	

		// Tracks the loaded flag so that itemStateChanged compares against this site rather than
		// the one edited before.
		secureMode=editedSite.ftps;			

		secureChoice().setSelectedIndex(2, editedSite.clearData);
		secureChoice().setSelectedIndex(3, editedSite.dataToHost);
		// On an EXCLUSIVE group, selecting this index clears the others.
		siteFtpModeChoice().setSelectedIndex(editedSite.mode, true);		
	}

	private void addSite() {
		saveSiteFields();
		
		if (editedSite != null) {
			app.storeSite(editedSite, false);
		}
		
		refreshSiteMenu();
	}
	
	private void deleteSite() {
		if (editedSite != null) {
			app.storeSite(editedSite, true);	
		}

		refreshSiteMenu();
	}
	
	private String[] siteNames() {
		Settings s = app.settings;
		// Entry 0 is the new-connection item, so stored site k appears at index k + 1. For
		// example, three stored sites give an array of four. loadSite undoes this offset by
		// reading site i - 1.
		String[] results = new String[s.siteCount + 1];

		results[0] = "K\u00ea\u0301t n\u00f4\u0301i m\u01a1\u0301i";

		for (int i = 1; i <= s.siteCount; i++) {
			results[i] = s.site(i - 1).name;
		}

		return results;
	}

	private void refreshSiteMenu() {
		String[] names = siteNames();
		Menu siteList;

		// Uses the mainMenu field, not mainMenu(), so the main menu and connectSubMenu must
		// already exist; startApp builds them before the first call. Each call replaces the
		// previous list and its id.
		siteList = new Menu(names, mainMenu, this);
		connectSubMenu.setSubmenu(siteList, 1);
		
		siteListMenuId = siteList.id;
	}

	private void loadSettings() {
		Settings s = app.settings;

		settingsChoice().setSelectedIndex(0, s.landscape);
		settingsChoice().setSelectedIndex(1, s.showHidden);
		settingsChoice().setSelectedIndex(2, s.passive);
		anonymousPassField().setString(s.anonymousPassword);
		bufferField().setString(String.valueOf(s.bufferKb));
		ftpModeChoice().setSelectedIndex(Settings.ftpMode, true);
	}

	private void loadEditorSettings() {
		String[] poss = app.encodings();
		Settings s = app.settings;
		int index = 0;
		int selected = 0;
		
		// If no encoding matches the stored one, the first entry stays selected.
		for (int i = 0; i <= poss.length - 1; i++) {
			index = encodingChoice().append(poss[i], null);

			if (poss[i].equals(s.encoding)) {
				selected = index;
			}
		}

		encodingChoice().setSelectedIndex(selected, true);
		editorModeChoice().setSelectedIndex(0, s.editorLandscape);
		// Shown in Kb and truncated, so 51200 bytes shows as 50. The field takes at most three
		// digits.
		maxSizeField().setString(String.valueOf(app.settings.maxFileSize / 1024));
	}

	public void pauseApp() {
	}
	
	public void dispose() {
		notifyDestroyed();
	}
	
	/**
	 * Free all resources used by application and let us exit here.
	 */
	
	public void destroyApp(boolean unconditional) {
		if (app != null) {
			app.exit();
		}
	}
	
	/**
	 * Rebuilds the file list of a panel.
	 *
	 * @param panel panel index
	 * @param files files to show
	 * @param parentPath path of the listed directory
	 */

	public void refreshFileSystem(int panel, FileEntry[] files, String parentPath) {
		// panel must be 0 or 1.
		panels[panel].show(files, parentPath);
	}

	/**
	 * Changes directory in the given panel.
	 *
	 * @param name name of the target directory
	 * @param panel panel
	 */

	public void changeDir(String name, FilePanel panel) {
		// Any panel other than panels[0] is treated as panel 1.
		if (panel == panels[0]) {
			app.enter(0, name, false);
			
		} else {
			app.enter(1, name, false);
		}
	}

	/**
	 * Change directory to parent directory.
	 *
	 * @param panel panel
	 */

	public void cdParentDir(FilePanel panel) {
		if (panel == panels[0]) {
			app.enterParent(0);
			
		} else {
			app.enterParent(1);
		}
	}

	/**
	 * Deletes the files selected in the current panel.
	 */
	public final void deleteSelectedFiles() {
		FileEntry[] fs;

		fs = panels[panelManager.current].selection();

		if (fs == null || fs.length == 0) {
			return;
		}

		app.delete(fs, panelManager.current);
	}
	
	/**
	 * Show error alert with specified message and after
	 * OK is pressed returns to the main menu.
	 *
	 * @param text text of the message.
	 */
	
	public void showError(String text, boolean fatal) {
		fatalError = fatal;
		errorAlert().setString(text);

		Display.getDisplay(this).setCurrent(errorAlert());
	}

	public void showError(String text) {
		showError(text, false);
	}
	
	/**
	 * Shows information message with specified title. Returns to the main
	 * menu after OK is pressed.
	 *
	 * @param title title of window
	 * @param info text of info message.
	 */
	public void showInfo(String title, String info) {
		infoForm().setTitle(title);
		infoText().setText(info);
		Display.getDisplay(this).setCurrent(infoForm());
	}
	
	/**
	 * Returns either main menu progress view or
	 * text editor progress view.
	 *
	 * @param animate progress state
	 * @return progress view
	 */
	
	public ProgressView getProgressView(boolean animate) {
		ProgressView pv;

		pv = progressState();
		pv.show(animate);
		
		return pv;
	}

	// Formats a byte count with a unit, cut to the given number of decimal digits
	private String formatSize(long size, int digits) {
		String unit = null;
		double nsize = size;

		// Worked examples: 1536 bytes gives 1.5 Kb, and 1234567 gives 1.2056... cut to 1.20 Mb.
		// Digits are cut off, not rounded.
		if (size >= 1024 * 1000 * 1000) {
			unit = " Gb";
			nsize = (double) size / (1024 * 1000 * 1000);
		} else if (size >= 1024 * 1000) {
			unit = " Mb";
			nsize = (double) size / (1024 * 1000);
		} else if (size >= 1024) {
			unit = " Kb";
			nsize = (double) size / 1024;
		} else {
			unit = " Bytes";
		}

		String ss = null;

		// The identity comparison holds because unit is always one of these literals, which Java
		// interns; a computed unit string would take the first branch.
		if (unit != " Bytes" ) {
			ss = String.valueOf(nsize);
			int dot = ss.indexOf('.');

			// Keeps at most digits characters after the dot. A shorter fraction, such as 1.5 with
			// digits 2, is left as it is.
			if (dot != -1 && dot + digits + 1 < ss.length()) {
				ss = ss.substring(0, dot + digits + 1);
			}
			
		} else {
			ss = String.valueOf(size);
		}

		return ss + unit;
	}

	/**
	 * Stub implementation.
	 *
	 * @param panel panel
	 */	
	public void refreshFavorites(int panel) {
	}

	/**
	 * Shows properties for the selected file
	 */
	
	public void showProperties() {
		FileEntry f;
		StringBuffer sb;
		long freeSpace;

		if (panels[panelManager.current].cursorEntry() == null) {
			return;
		}

		// The object returned by app.properties for the selected entry supplies the details and is kept for
		// applyProperties.
		f = app.properties(panels[panelManager.current].cursorEntry(), panelManager.current);
		freeSpace = app.freeSpace(panelManager.current);
		propertiesFile = f;
		sb = new StringBuffer();  
		sb.append("T\u00ean:  ").append(f.name);
		sb.append("\nLoa\u0323i: ");
		
		if (f.isDirectory()) {
			sb.append("Th\u01b0 mu\u0323c");
			
		} else {
			sb.append("File");
		}

		sb.append("\nNga\u0300y tha\u0301ng n\u0103m: ").append(f.date);
		
		sb.append("\nC\u01a1\u0303: ").append(formatSize(f.size, 2));

		// A value of -1 leaves the free space line out.
		if (freeSpace != -1) {
			sb.append("\nB\u00f4\u0323 nh\u01a1\u0301 tr\u00f4\u0301ng: ").append(formatSize(freeSpace, 2));
		}
		
		// files with attribute 5 get a read-only summary instead of the editable form
		if (f.hasAttribute((byte) 5)) {
			
			
			// Owner, group and permission lines appear only when non-empty.
			if (f.owner.length() != 0) {
				sb.append("\nChu\u0309 s\u01a1\u0309 h\u01b0\u0303u: ").append(f.owner);
			}

			if (f.group.length() != 0) {
				sb.append("\nNho\u0301m: ").append(f.group);
			}

			if (f.permissions.length() != 0) {
				sb.append("\nCho phe\u0301p: ").append(f.permissions);
			}

			showInfo("Thu\u00f4\u0323c ti\u0301nh", sb.toString());

			return;
		}

		propertiesText().setText(sb.toString());
		propertiesChoice().setSelectedIndex(2, f.hasAttribute((byte) 2));
		propertiesChoice().setSelectedIndex(1, f.hasAttribute((byte) 1));
		propertiesChoice().setSelectedIndex(0, f.hasAttribute((byte) 0));
		Display.getDisplay(this).setCurrent(propertiesForm());
	}

	/**
	 * Shows "about" message.
	 *
	 * @param text text of the message.
	 */
	public void showAbout(String text) {
		aboutShown = true;
		showInfo("Th\u00f4ng tin", text);
	}

	private void closeAbout() {
		aboutShown = false;
		app.afterAbout();
	}

	public void showNagScreen(String text, long wait) {
		// OK is removed so the message cannot be dismissed while the calling thread sleeps for
		// wait milliseconds. It is restored for later info messages.
		infoForm().removeCommand(okCommand());
		showInfo("Ch\u01b0a \u0111\u01b0\u01a1\u0323c \u0110\u0103ng ky\u0301", text);
		pause(wait);
		infoForm().addCommand(okCommand());
		showEditorOrMain();
			
	}
	
	/**
	 * Sets or removes a password on all selected files.
	 * 
	 * @param permit  to apply or to unapply.
	 */
	private void applyToSelection(boolean permit) {
		FileEntry[] files;

		files = panels[panelManager.current].selection();

		// The same empty-selection rule applies as for archiving and deleting.
		if (files == null || files.length == 0) {
			return;
		}
		
		app.protect(permit, files, panelManager.current);
	}
	
	/**
	 * Shows proper alert to get one or two passwords and waits
	 * for response. Returns when password is entered or user
	 * pressed cancel button.
	 *
	 * @param prompt prompt to use.
	 * @param a array of Strings to be filled with results.
	 * @param two true, if the password is to be entered twice.
	 * @return true, if operation was cancelled, false otherwise.
	 */
	public boolean getPassword(String prompt, String[] a, boolean two) {
		TextField tf0 = null;

		passwordForm().setTitle(prompt);
		passwordInputField().setString("");
		
		if (two) {
			// The second field exists only on the two-entry path. Because the form is discarded at
			// the end of this method, the next call does not inherit it.
			tf0 = new TextField("Nh\u00e2\u0323p la\u0323i Pass", "", 120, TextField.PASSWORD);
			passwordForm().append(tf0);
			
		}
		
		Display.getDisplay(this).setCurrent(passwordForm());

		System.gc();

		waitForInput();
		showEditorOrMain();
		// Results are copied even when the user cancelled; the return value tells the caller
		// whether to use them. When two is set, a needs at least two slots.
		a[0] = passwordInputField().getString();
		
		if (two) {
			a[1] = tf0.getString();
		}

		passwordInputField = null;
		passwordForm = null;

		return cancelled;
	}

	/**
	 * Shows proper alert with specified prompt to get user confirmation.
	 * Waits until confirm or cancel command is pressed.
	 *
	 * @param prompt prompt to show.
	 * @return true, if user confirmed operation.
	 */
	public boolean confirm(String prompt) {
		confirmAlert().setString(prompt);

		Display.getDisplay(this).setCurrent(confirmAlert());
		waitForInput();
		showEditorOrMain();

		return confirmed;
	}
	
	/**
	 * Shows suitable text input box with specified parameters
	 * and waits for input. Returns when enter is pressed or cancel
	 * command is selected by user.
	 *
	 * @param prompt input prompt to use
	 * @param text initial text to display
	 * @param numeric true, if numeric constraint should be used.
	 * @return null if user canceled operation, text user entered otherwise
	 */
	public String getInputText(String prompt, String text, boolean numeric) {
		String ret;
		int constr;
		
		inputBox().setString("");

		constr = (numeric) ? TextField.NUMERIC : TextField.INITIAL_CAPS_SENTENCE;
		// A TextBox with different constraints is discarded and rebuilt instead of reused. The box
		// was cleared above, so the old text never has to fit the new constraint.
		if (inputBox().getConstraints() != constr) {
			inputBox = null;
			inputBox().setConstraints(constr);
		}
		inputBox().setTitle(prompt);
		// setMaxSize may grant fewer than 2500 characters. The granted size is kept in maxSize and
		// later limits the range handed to the edit command.
		maxSize = inputBox().setMaxSize(2500);
		inputBox().setString(text);

		Display.getDisplay(this).setCurrent(inputBox());		

		System.gc();
		waitForInput();
		showEditorOrMain();

		if (cancelled) {
			ret = null;
			
		} else {
			ret = inputBox().getString();
		}

		// The box is dropped after every call, so the next call starts from a fresh TextBox.
		inputBox = null;

		return ret;
	}

	/**
	 * Blocks the calling thread until commandAction calls wakeWaiter. Both sides lock the MIDlet and
	 * wakeWaiter clears waitThread, so no wake-up slips in before wait() and is lost. Commands
	 * reach commandAction on the UI event thread. Callers of confirm, getPassword and getInputText
	 * therefore have to run on another thread, or the wake-up is never delivered.
	 */
	private void waitForInput() {
		try {
			synchronized(this) {
				waitThread = Thread.currentThread();

				while (waitThread != null) {
					wait();
				}
			}
		} catch (InterruptedException ie) {
		}
	}

	private void wakeWaiter() {
		// The caller has already written confirmed or cancelled before this point, so the woken
		// thread reads the answer that belongs to this command. A second OK or Back finds no waiter.
		synchronized(this) {
			if (waitThread != null) {
				waitThread = null;
				notify();
			}
		}
	}
		
	private void showEditorOrMain() {
		if (editorActive) {
			Display.getDisplay(this).setCurrent(editorMenu());
			
		} else {
			Display.getDisplay(this).setCurrent(mainMenu());
		}
	}

	/**
	 * Closes the text editor through the application logic.
	 */
	
	public void disposeTextEditor() {
		// Closing goes through app.closeEditor with the menu's isFullScreen() value.
		app.closeEditor(editorMenu().isFullScreen());
	}
	
	public void findNextPrevious(boolean next) {
		app.find(true,next);
	}


	public void findText(String text, boolean again, boolean next) {
		textEditor().find(text, again, next);
	}
}
