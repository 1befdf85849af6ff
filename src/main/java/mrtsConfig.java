/*
 * Holds the ring-tone server's settings. It loads them from a file in a given directory that has
 * one tagged setting per line, and writes them back only when a save has been flagged. The
 * constructor first passes every setting through its setter with an empty value so each gets a
 * default, then overrides them from any recognised tag in the file. Two nested Swing frames edit
 * the settings: their listeners write straight into the shared mrtsConfig instance, flag a save,
 * and on OK or window close call saveFileIfNeeded. enterDetails and enterPhoneDetails park a
 * thread on the frame's monitor until that finish, so the waiting thread resumes only after the
 * values have been updated.
 */
import dwg.swingx.dwgBgImagePanel;
import dwg.swingx.dwgHrefJLabel;
import dwg.swingx.dwgImageButton;
import dwg.swingx.dwgNumericTextField;
import dwg.swingx.dwgTransparentPanel;
import dwg.utils.dwgDebug;
import dwg.utils.dwgHttp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class mrtsConfig
{
	/**
	 * Display modes for enterDetails: MODAL blocks the calling thread until the frame finishes,
	 * and any other value runs the frame from a separate thread and returns at once.
	 */
	static final int MODAL=1;
	static final int NON_MODAL=2;
	
	

	static final String strVersion="1.9";
	
	
	private String strUserId;
	private String strDocumentRoot;
	private String strRegKey;
	/**
	 * Held as an int; setPort parses it and falls back to 21080 on a blank string.
	 */
	private int port;
	private String strServerMode; //SERVER or CLIENT

	String strForwardLock; //on or off
	String strDrmEncoding;

	private String strCountry;
	private String strPhoneNumber;

	
	
	/**
	 * Name of the settings file, resolved against dir both when reading in the constructor and
	 * when writing in saveFileIfNeeded.
	 */
	private final String strFileName = "myringtoneserver.cfg";
	private File dir = null;

	/**
	 * Column width given to every text field in both frames.
	 */
	final int GUI_FIELD_LENGTH=35;

	/**
	 * Set by setConfigNowSetup once the file has been read through without an IO error, or once
	 * the settings frame's OK has accepted the mandatory fields; that frame's OK closes it only
	 * while this is true.
	 */
	boolean bLoaded=false;
	/**
	 * Set by setSaveNeeded and cleared only after a successful write, so a failed save is retried
	 * on the next call.
	 */
	private boolean bSaveNeeded=false;

	/**
	 * Set only through setRegistrationConfirmed and never written to the file, so each new
	 * instance starts unconfirmed; both frames show the registration notice while it is false.
	 */
	private boolean bRegKeyConfirmed=false;
	
	/**
	 * In-memory counter that starts at 20 for every instance; it is not part of the saved file,
	 * and the methods below put no lower bound on it.
	 */
	private int cClientModeDownloadsRemaining=20;
		
	private mrtsPhoneGui guiPhone=null;
	
	
	public mrtsConfig( final File startingDir )
	{
		// Kept for saveFileIfNeeded, which writes back into the same directory.
		dir = startingDir;
		String strLine=null;
		boolean bFirstLine=true;

		dwgDebug.print("Reading config file");

		if (!bLoaded)
		{
			//initialize all config variables
			setUserId("");
			// Together with the setUserId call above, these calls fill every field before the file
			// is read, because each setter maps blank to a default: a generated user id, a
			// MyRingToneServerFiles folder, port 21080, forward lock off, binary encoding, and
			// CLIENT mode, since setServerMode turns anything but SERVER into CLIENT.
			setDocumentRoot("");
			setRegKey("");
			setPort("21080");
			setForwardLock("");
			setServerMode("");
			
			setCountry("");
			setPhoneNumber("");
			setDrmEncoding("");

			//load existing set of config variables
			// read previous savings
			try ( BufferedReader in = new BufferedReader( new FileReader (new File(startingDir, strFileName) ) ) )
			{
				// If the file does not exist, the FileReader constructor throws
				// FileNotFoundException, which is ignored: the defaults stay, bLoaded stays false
				// and the mode stays CLIENT.
				while( null != (strLine = in.readLine()))  //read data
				{
					if (bFirstLine)
					{
						// Any file with at least one line starts from SERVER. A file without a
						// mode tag therefore yields SERVER, while a missing or empty file yields
						// CLIENT.
						setServerMode("SERVER");		//set to server by default
						bFirstLine=false;
					}
					
					// Lines are not trimmed, so only a line that starts with '<' and ends with '>'
					// is considered, and a line with an unrecognised tag is skipped.
					if (strLine.startsWith("<") && strLine.endsWith(">"))
					{
						// The substring bounds are the lengths of the opening and closing tags:
						// for <userid>bob</userid>, length 20, substring(8, 11) gives bob. An
						// empty pair such as <port></port> yields an empty string and so the
						// setter's default. A port value that is not a number makes
						// Integer.parseInt throw NumberFormatException, which the IOException
						// handler does not catch.
						if (strLine.startsWith("<userid>") && strLine.endsWith("</userid>"))
							setUserId(strLine.substring(8,strLine.length()-9));
						else
							if (strLine.startsWith("<docroot>") && strLine.endsWith("</docroot>"))
								setDocumentRoot(strLine.substring(9,strLine.length()-10));
							else
								if (strLine.startsWith("<regkey>") && strLine.endsWith("</regkey>"))
									setRegKey(strLine.substring(8,strLine.length()-9));
								else
									if (strLine.startsWith("<port>") && strLine.endsWith("</port>"))
										setPort(strLine.substring(6,strLine.length()-7));
									else
										if (strLine.startsWith("<fwdlock>") && strLine.endsWith("</fwdlock>"))
											setForwardLock(strLine.substring(9,strLine.length()-10));
										else
											if (strLine.startsWith("<drmenc>") && strLine.endsWith("</drmenc>"))
												setDrmEncoding(strLine.substring(8,strLine.length()-9));
											else
												if (strLine.startsWith("<mode>") && strLine.endsWith("</mode>"))
													setServerMode(strLine.substring(6,strLine.length()-7));
												else
													if (strLine.startsWith("<country>") && strLine.endsWith("</country>"))
														setCountry(strLine.substring(9,strLine.length()-10));
													else
														if (strLine.startsWith("<telno>") && strLine.endsWith("</telno>"))
															setPhoneNumber(strLine.substring(7,strLine.length()-8));

					}
				}
				// Reached only when the whole file was read without an IO error; an existing but
				// empty file still counts as loaded, with the mode left at CLIENT.
				setConfigNowSetup();
			}
			catch (FileNotFoundException fnfe){}
			catch(IOException ioe)
			{
				System.err.println(new StringBuffer().
							   append("IO error reading MyRingToneServer config details from ").
								append(strFileName).
								append(" in ").
								append(startingDir).
	                       		toString());
			}

			
		}
		else
			System.err.println("MyRingToneServer config already loaded, not reloading");

	}

	/*
	Bring up the gui so that the local user can enter their settings
	*/
	public void enterDetails(final int DisplayMode)
	{
		// MODAL: the calling thread builds the frame, whose constructor shows it, starts a second
		// thread that also waits in waitForOkButton, and then waits itself. DoneWithGui interrupts
		// that second thread; it wakes, sees bFinished and calls notifyAll, which releases the
		// calling thread too.
		if (DisplayMode==MODAL)
		{
			dwgDebug.print("popping up the edit screen");
			
			mrtsConfigGui gui = new mrtsConfigGui(this, DisplayMode);
			Thread guiThread = new Thread(gui);
			// DoneWithGui interrupts whatever thread is set here, which is how the waiting threads
			// are woken.
			gui.setOwner(guiThread);
			guiThread.start();
			//wait until the ok button is pressed
			gui.waitForOkButton();
			// Disposed only after the wait ends, by which time the OK handler has already updated
			// this object.
			gui.dispose();
		}
		else
		{
			dwgDebug.print("starting new thread for the edit screen");
			
			// Non-modal: the same wait sequence runs on its own thread with the edit-mode hints
			// shown. This method returns immediately, so callers cannot assume the settings are
			// updated yet.
			Thread enterDetailsThread = new Thread(new Runnable()
			{
				public void run()
				{
					mrtsConfigGui gui = new mrtsConfigGui(mrtsConfig.this, DisplayMode);
					Thread guiThread = new Thread(gui);
					gui.setOwner(guiThread);
					gui.setEditMode();
					guiThread.start();
					//wait until the ok button is pressed
					gui.waitForOkButton();
					gui.dispose();
				}
			});
			enterDetailsThread.start();
			
		}
	}
	
	
	/**
	 * Always blocks the calling thread, in the same way as the MODAL path of enterDetails, until
	 * the phone frame's OK or close.
	 */
	public void enterPhoneDetails()
	{
		mrtsPhoneGui gui = new mrtsPhoneGui(this, MODAL);
		Thread guiThread = new Thread(gui);
		gui.setOwner(guiThread);
		gui.setEditMode();
		guiThread.start();
		//wait until the ok button is pressed
		gui.waitForOkButton();
		gui.dispose();
	}
	
	
	public void saveFileIfNeeded()
	{
		// Writes nothing unless setSaveNeeded has been called since the last successful write.
		if (bSaveNeeded) //only save if needed
		{
			try
			{
				//save the config file
				PrintWriter out = new PrintWriter( new BufferedWriter(
								new FileWriter( new File(dir, strFileName)) ) );
							
				out.println(new StringBuffer().
							   append("<userid>").
								append(strUserId).
								append("</userid>").
	                       		toString());
				out.println(new StringBuffer().
							   append("<docroot>").
								append(strDocumentRoot).
								append("</docroot>").
	                       		toString());
				out.println(new StringBuffer().
							   append("<regkey>").
								append(strRegKey).
								append("</regkey>").
	                       		toString());
				// port is an int, so its decimal form is written, e.g. <port>21080</port>.
				out.println(new StringBuffer().
							   append("<port>").
								append(port).
								append("</port>").
	                       		toString());
				out.println(new StringBuffer().
							   append("<fwdlock>").
								append(strForwardLock).
								append("</fwdlock>").
	                       		toString());
				out.println(new StringBuffer().
							   append("<drmenc>").
								append(strDrmEncoding).
								append("</drmenc>").
	                       		toString());
				out.println(new StringBuffer().
							   append("<mode>").
								append(strServerMode).
								append("</mode>").
	                       		toString());
				out.println(new StringBuffer().
							   append("<country>").
								append(strCountry).
								append("</country>").
	                       		toString());
				out.println(new StringBuffer().
							   append("<telno>").
								append(strPhoneNumber).
								append("</telno>").
	                       		toString());

				out.flush();
				out.close();

				// Cleared only after the writes succeed; on an IOException the flag stays set and
				// the next call tries again.
				bSaveNeeded=false;
			}
			catch(IOException ioe)
			{
				System.err.println(new StringBuffer().
							   append("IO error saving MyRingToneServer config details to ").
								append(strFileName).
								append(" in ").
								append(dir).
	                       		toString());
			}
		}

	}


	public String getMrtsVersion()
	{
		return strVersion;
	}

	public int getClientModeDownloadsRemaining()
	{
		dwgDebug.print(new StringBuffer().
			append("GET client mode left :").
			append(cClientModeDownloadsRemaining).
			append(":").
			toString());
		return cClientModeDownloadsRemaining;
	}
	
	/**
	 * No check against zero: starting from 20, twenty-one calls leave -1, so callers must test
	 * getClientModeDownloadsRemaining themselves.
	 */
	public void decrementClientModeDownloadsRemaining()
	{
		cClientModeDownloadsRemaining--;
		dwgDebug.print(new StringBuffer().
			append("DECR client mode left :").
			append(cClientModeDownloadsRemaining).
			append(":").
			toString());
	}
	
	public void setClientModeDownloadsRemaining(int nLeft)
	{
		cClientModeDownloadsRemaining=nLeft;
		dwgDebug.print(new StringBuffer().
			append("SET client mode left :").
			append(cClientModeDownloadsRemaining).
			append(":").
			toString());
	}
	

	/**
	 * setServerMode stores only SERVER or CLIENT and runs in the constructor before any read, so
	 * exactly one of isServer and isClient is true.
	 */
	public boolean isServer()
	{
		if (strServerMode.equals("SERVER"))
			return true;
		else
			return false;
	}

	public boolean isClient()
	{
		if (strServerMode.equals("CLIENT"))
			return true;
		else
			return false;
	}
	
	public boolean isFileLoaded()
	{
		return bLoaded;
	}
	
	public boolean isRegistrationConfirmed()
	{
		return bRegKeyConfirmed;
	}
	
	public void setRegistrationConfirmed()
	{
		bRegKeyConfirmed = true;
	}

	/**
	 * Called after the file is read and when the settings frame's OK accepts its fields.
	 */
	final void setConfigNowSetup()
	{
		bLoaded = true;
	}

	/**
	 * Makes the next saveFileIfNeeded write the file; the frames call it from their OK handlers.
	 */
	final void setSaveNeeded()
	{
		bSaveNeeded=true;
	}

	/**
	 * The setters trim their input, so a country or number made only of spaces leaves this false.
	 */
	public boolean isPhoneSetup()
	{
		if (strCountry.length()>0 && strPhoneNumber.length()>0)
			return true;
		else
			return false;
	}

	public String getUserId()
	{
		return strUserId;
	}
	public String getDocumentRoot()
	{
		return strDocumentRoot;
	}
	public String getRegKey()
	{
		return strRegKey;
	}
	public int getPort()
	{
		return port;
	}
	public String getServerMode()
	{
		return strServerMode;
	}
	public String getForwardLock()
	{
		return strForwardLock;
	}
	public String getDrmEncoding()
	{
		return strDrmEncoding;
	}
	
	public String getCountry()
	{
		return strCountry;
	}
	public String getPhoneNumber()
	{
		return strPhoneNumber;
	}

	/**
	 * A blank value generates an id made of user, the length of the OS account name, and the
	 * current time in milliseconds: for account ann at time 12345 that is user312345. Any other
	 * value is trimmed. The settings frame's intro hint relies on generated ids starting with
	 * user.
	 */
	final void setUserId(String strSetting)
	{
		//keep this unique by appending some stuff to it
		int nUserNameLength=System.getProperty("user.name").length();
		long nTimeNow=new Date().getTime();


		strUserId = strSetting.trim().equals("") ? new StringBuffer().
										  append("user").
										  append(nUserNameLength).
										  append(nTimeNow).
										  toString()
								: strSetting.trim();
	}
	/**
	 * A blank value picks a MyRingToneServerFiles folder, under the home directory normally or at
	 * a drive or file-system root when the home directory is hidden. A non-blank value is only
	 * trimmed, whichever branch runs.
	 */
	final void setDocumentRoot(String strSetting)
	{
		String strHomeDir=System.getProperty("user.home");

		// a hidden home directory falls back to a folder at the root
		// of its drive (or of the file system if no drive is known)
		if (new File(strHomeDir).isHidden() )
		{
			dwgDebug.print("home directory is hidden");
			// A colon at index 1 marks a drive-letter path: for C:\Users\ann, substring(0,2) gives
			// C:, so the folder becomes C:\MyRingToneServerFiles with a backslash separator.
			if ( strHomeDir.indexOf(":")==1 )
			{
				dwgDebug.print("drive known");
				// use [drive]:\MyRingToneServerFiles
				strSetting = strSetting.trim().equals("") ? new StringBuffer().
											append(strHomeDir.substring(0,2)).
											append(System.getProperty("file.separator")).
											append("MyRingToneServerFiles").
											toString()
									: strSetting.trim();
                                    
				strDocumentRoot=strSetting;
			}
			else
			{
				dwgDebug.print("drive unknown");
				// use \MyRingToneServerFiles
				strSetting = strSetting.trim().equals("") ? new StringBuffer().
											append(System.getProperty("file.separator")).
											append("MyRingToneServerFiles").
											toString()
									: strSetting.trim();
                                    
				strDocumentRoot=strSetting;
			}
			
		}
		else
		{
			dwgDebug.print("home directory NOT hidden");
			strSetting = strSetting.trim().equals("") ? new StringBuffer().
										append(strHomeDir).
										append(System.getProperty("file.separator")).
										append("MyRingToneServerFiles").
										toString()
								: strSetting.trim();
                                
			strDocumentRoot=strSetting;
		}
	}
	final void setRegKey(String strSetting)
	{
		strRegKey =  strSetting.trim().equals("")?"": strSetting.trim();
	}
	final void setPort(String strSetting)
	{
		// Blank means 21080; anything else goes through Integer.parseInt, so " 8080 " becomes 8080
		// and a non-numeric value throws NumberFormatException to the caller.
		port = strSetting.trim().equals("") ? 21080 : Integer.parseInt(strSetting.trim());
	}
	final void setForwardLock(String strSetting)
	{
		// Blank becomes off; the frame's listeners store on or off, and any other non-blank text
		// is kept as it is.
		strForwardLock = strSetting.trim().equals("") ? "off" : strSetting.trim();
	}
	final void setDrmEncoding(String strSetting)
	{
		// Blank becomes binary, the same encoding the frame's binary button sets.
		strDrmEncoding = strSetting.trim().equals("") ? "binary" : strSetting.trim();
	}
	final void setServerMode(String strSetting)
	{
		// Only an exact SERVER after trimming selects server mode; blank, lower-case or any other
		// text becomes CLIENT.
		strServerMode = strSetting.trim().equals("SERVER") ? "SERVER" : "CLIENT";
	}
	final void setCountry(String strSetting)
	{
		strCountry = strSetting.trim().equals("")?"": strSetting.trim();
	}
	final void setPhoneNumber(String strSetting)
	{
		strPhoneNumber = strSetting.trim().equals("")?"": strSetting.trim();
	}



	/**
	 * Settings frame that edits the mrtsConfig it is given. The radio buttons and the Browse
	 * button change that object at once, while the text fields and the client-mode box are copied
	 * over only by OK. The frame is also the monitor that the waiting threads block on in
	 * waitForOkButton.
	 */
	static class mrtsConfigGui extends JFrame implements Runnable
	{
		final mrtsConfig settings;
	    /**
	     * Set by DoneWithGui; waitForOkButton loops until it is true, so an interrupt alone does
	     * not end the wait.
	     */
	    private boolean bFinished;
		/**
		 * Thread that DoneWithGui interrupts to wake the waiters.
		 */
		private Thread Owner;

		JTextField txtUserId;
		JTextField txtDocumentRoot;
		JTextField txtRegKey;
		dwgNumericTextField txtPort;
		
		private boolean bRegKeyChanged=false;
		/**
		 * Registration key as it was when the frame opened, compared with the field on OK to
		 * decide whether to flag a save.
		 */
		String strOrigRegKey=null;

		
		private boolean bDrmChanged=false;
		private JCheckBox chkForwardLock;
		
		
		/**
		 * Forward lock and encoding as they were when the frame opened, captured after the radio
		 * buttons are initialised.
		 */
		String strOrigForwardLock;
		String strOrigDrmEncoding;
		
		JCheckBox chkClientMode;

		// hint labels, shown in edit mode
		private JLabel lblUserIdInfo;
		private JLabel lblDocumentRootInfo;
		private JLabel lblRegKeyInfo;
		private JLabel lblPortInfo;
		private JLabel lblForwardLockInfo;
		private JLabel lblClientModeInfo;
		private JLabel lblRestartRequiredInfo;

		public mrtsConfigGui (final mrtsConfig settings, final int DisplayMode)
		{
			this.settings = settings;
			bRegKeyChanged=false;
			strOrigRegKey=null;
			
			bDrmChanged=false;
			strOrigForwardLock=null;
			strOrigDrmEncoding=null;
			
			bFinished=false;
			Owner = null;
			
			
			// closing the window counts as finishing with it
			addWindowListener(new WindowAdapter()
			{
				// Closing the window runs the same finish path as OK without applying the text
				// fields, so the file is saved only if a save was already flagged.
				public void windowClosing(WindowEvent e)
				{
					DoneWithGui();
				}
			});

			setTitle("MyRingToneServer settings");
			getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
			dwgDebug.print("About to create desktop panel");
			//create a panel to display the desktop wallpaper as the background for our contents
			dwgBgImagePanel panel = new dwgBgImagePanel("images/background.gif");
			getContentPane().add(panel);
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			
			dwgDebug.print("About to create unregistered explanation panel");
			dwgTransparentPanel pnlStart = new dwgTransparentPanel();
			pnlStart.setLayout(new BoxLayout(pnlStart, BoxLayout.Y_AXIS));
			pnlStart.setAlignmentX(Component.CENTER_ALIGNMENT);
								
			JLabel lblTemp=new JLabel(" ");
			pnlStart.add(lblTemp);
			lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
			
			// The notice shows until setRegistrationConfirmed has been called on the settings.
			if( !settings.isRegistrationConfirmed() )
			{
				lblTemp=new JLabel("Registered versions of MyRingToneServer saves these details.");
				lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);
				pnlStart.add(lblTemp);
			}
			
			lblTemp=new JLabel("Fields marked with an asterisk are not optional.",SwingConstants.CENTER);
			lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
			pnlStart.add(lblTemp);
			
            
			lblRestartRequiredInfo=new JLabel("Fields marked as (restart required) require you to exit and restart MyRingToneServer to use the new settings.");
			lblRestartRequiredInfo.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			// only show if needed
			lblRestartRequiredInfo.setVisible(false);
			pnlStart.add(lblRestartRequiredInfo);
			
			//spacer line
			lblTemp=new JLabel(" ");
			lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
			pnlStart.add(lblTemp);
			
			// Shown only in MODAL mode, and only while the id still has the user prefix that
			// setUserId generates.
			if (DisplayMode==MODAL && settings.strUserId.startsWith("user"))
			{	lblTemp=new JLabel("Pick a User ID that is easy to type on your phone and replace the (unique) ugly long one below");
				lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
				pnlStart.add(lblTemp);
				
				//spacer line
				lblTemp=new JLabel(" ");
				lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
				pnlStart.add(lblTemp);
			}	

			panel.add(pnlStart);

			
			dwgDebug.print("About to create fields panel");
			//now the fields panel
			dwgTransparentPanel pnlFields = new dwgTransparentPanel();
			// With makeCompactGrid below, components fill the grid row by row, three per row, so
			// each field adds exactly a label, an editor and a hint or button.
			pnlFields.setLayout(new SpringLayout());

			pnlFields.add(new JLabel("User Id: * "));
			txtUserId = new JTextField(settings.getUserId(),settings.GUI_FIELD_LENGTH);
			pnlFields.add(txtUserId);
			lblUserIdInfo=new JLabel("(restart required)");
			lblUserIdInfo.setVisible(false);
			pnlFields.add(lblUserIdInfo);

			pnlFields.add(new JLabel("Ringtone Directory: * "));
			txtDocumentRoot = new JTextField(settings.getDocumentRoot(),settings.GUI_FIELD_LENGTH);
			pnlFields.add(txtDocumentRoot);
			dwgImageButton btnDocumentRoot = new dwgImageButton("images/browse_button.gif", "Browse Directories");
			btnDocumentRoot.addActionListener(
				new ActionListener ()
				{
					public void actionPerformed( ActionEvent event)
					{
						Container parent = getParent();

						// The chooser opens at the current document root and offers directories
						// only.
						final JFileChooser fc = new JFileChooser(settings.getDocumentRoot());
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

						// Cancel or error leaves the directory unchanged.
						if (fc.showOpenDialog(parent)==JFileChooser.APPROVE_OPTION)
						{
							// Written to the settings at once and shown in the field; OK later
							// applies the field text again.
							settings.setDocumentRoot(fc.getSelectedFile().getAbsolutePath());
							txtDocumentRoot.setText(settings.getDocumentRoot());
						}
					}
				}
			);
			btnDocumentRoot.setAlignmentX(Component.LEFT_ALIGNMENT);
			pnlFields.add(btnDocumentRoot);


			pnlFields.add(new JLabel("port: * "));
			txtPort = new dwgNumericTextField(String.valueOf(settings.getPort()),settings.GUI_FIELD_LENGTH);
			pnlFields.add(txtPort);
			lblPortInfo=new JLabel("(restart required)");
			lblPortInfo.setVisible(false);			
			pnlFields.add(lblPortInfo);
			
			pnlFields.add(new JLabel("Registration Key: "));
			txtRegKey = new JTextField(settings.getRegKey(),settings.GUI_FIELD_LENGTH);
			pnlFields.add(txtRegKey);
			//keep copy of orignial key
			strOrigRegKey=settings.getRegKey();
			lblRegKeyInfo=new JLabel("(restart required)");
			lblRegKeyInfo.setVisible(false);			
			pnlFields.add(lblRegKeyInfo);

			pnlFields.add(new JLabel("DRM Forward Lock: "));
			JRadioButton rbtnForwardLockOff=new JRadioButton("off");
			JRadioButton rbtnForwardLockOn8bit=new JRadioButton("8bit");
			JRadioButton rbtnForwardLockOnBinary=new JRadioButton("binary");
			JRadioButton rbtnForwardLockOn7bit=new JRadioButton("7bit");
			rbtnForwardLockOff.setOpaque(false);
			rbtnForwardLockOn8bit.setOpaque(false);
			rbtnForwardLockOnBinary.setOpaque(false);
			rbtnForwardLockOn7bit.setOpaque(false);
			ButtonGroup bgrpForwardLockOnMethods = new ButtonGroup();
			bgrpForwardLockOnMethods.add(rbtnForwardLockOff);
			bgrpForwardLockOnMethods.add(rbtnForwardLockOn8bit);
			bgrpForwardLockOnMethods.add(rbtnForwardLockOnBinary);
			bgrpForwardLockOnMethods.add(rbtnForwardLockOn7bit);
			
			// Each button writes to the settings as soon as it is clicked, before OK, so closing
			// the window keeps the choice; off leaves the stored encoding unchanged.
			rbtnForwardLockOff.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						settings.setForwardLock("off");
					}
				}
			);
			rbtnForwardLockOn8bit.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						settings.setForwardLock("on");
						settings.setDrmEncoding("8bit");
					}
				}
			);
			
			rbtnForwardLockOnBinary.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						settings.setForwardLock("on");
						settings.setDrmEncoding("binary");
					}
				}
			);

			rbtnForwardLockOn7bit.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						settings.setForwardLock("on");
						settings.setDrmEncoding("7bit");
					}
				}
			);

			// on with 8bit, binary or 7bit selects that button. on with any other encoding, or any
			// value other than on, selects off without changing the stored values.
			if (settings.getForwardLock().equals("on"))
			{
				if (settings.getDrmEncoding().equals("8bit"))
				{
					rbtnForwardLockOn8bit.setSelected(true);
				}
				else
				{
					if (settings.getDrmEncoding().equals("binary"))
					{
						rbtnForwardLockOnBinary.setSelected(true);
					}
					else
					{
						if (settings.getDrmEncoding().equals("7bit"))
						{
							rbtnForwardLockOn7bit.setSelected(true);
						}
						else
						{
							rbtnForwardLockOff.setSelected(true);
						}
					}
					
				}	
			}
			else
			{
				rbtnForwardLockOff.setSelected(true);
			}
			
			//keep orignials to see what changed
			strOrigForwardLock=settings.strForwardLock;
			strOrigDrmEncoding=settings.strDrmEncoding;
			
			dwgTransparentPanel forwardLockPanel=new dwgTransparentPanel();
			forwardLockPanel.setLayout(new BoxLayout(forwardLockPanel, BoxLayout.X_AXIS));
			forwardLockPanel.add(rbtnForwardLockOff);
			forwardLockPanel.add(rbtnForwardLockOn8bit);
			forwardLockPanel.add(rbtnForwardLockOnBinary);
			forwardLockPanel.add(rbtnForwardLockOn7bit);
			pnlFields.add(forwardLockPanel);
			
			// help link to a URL for the web browser, plain label if the URL is malformed
			try
			{
				lblForwardLockInfo = new dwgHrefJLabel("tell me more",
							new URL("http://www.vendor.example/support/drm_forward_lock.html") );
			}
			catch (MalformedURLException mue)
			{
				lblForwardLockInfo = new dwgHrefJLabel("see site for details", null);
            }
			// Unlike the other hints, this one is visible in both modes.
			lblForwardLockInfo.setVisible(true);
			pnlFields.add(lblForwardLockInfo);


			pnlFields.add(new JLabel("Use client mode: "));
			// The box starts ticked only in client mode; its state is applied only on OK, ticked
			// as CLIENT and unticked as SERVER.
			if (settings.isClient())
			{
				chkClientMode = new JCheckBox("No extra setup required for client mode",true);
			}
			else
			{
				chkClientMode = new JCheckBox("No extra setup required for client mode",false);
			}
			chkClientMode.setOpaque(false);
			pnlFields.add(chkClientMode);

			// help link to a URL for the web browser, plain label if the URL is malformed
			try
			{
				lblClientModeInfo = new dwgHrefJLabel("(restart required - tell me more)",
							new URL("http://www.vendor.example/support/client_or_server_mode.html") );
			}
			catch (MalformedURLException mue)
			{
				lblClientModeInfo = new dwgHrefJLabel("(restart required - see site for details)", null);
            }
			lblClientModeInfo.setVisible(false);
			pnlFields.add(lblClientModeInfo);
			

			// 6 rows by 3 columns must match the 18 components added above; a new field needs
			// three components and a higher row count.
			SpringUtilities.makeCompactGrid(pnlFields,
							6, 3,        //rows, cols
							5, 5,        //initX, initY
							5, 5);        //xPad, yPad
			
			panel.add(pnlFields);


			dwgImageButton btnOk = new dwgImageButton("images/ok_button.gif","Accept these settings");
			btnOk.addActionListener(
				new ActionListener ()
				{
					public void actionPerformed( ActionEvent event)
					{
						dwgDebug.print("OK pressed");

						// is the data they gave minimum required?
						if (txtUserId.getText().length()>0 &&
						    txtDocumentRoot.getText().length()>0 &&
						    txtPort.getText().length()>0 )
						{
							//update the settings object
							dwgDebug.print("mandatory fields contain something");
							// Text is applied only when user id, directory and port are all
							// non-empty. The setters trim it, so a user id of only spaces is
							// replaced by a newly generated one.
							settings.setUserId(txtUserId.getText());
							settings.setDocumentRoot(txtDocumentRoot.getText());
							settings.setRegKey(txtRegKey.getText());
							settings.setPort(txtPort.getText());
							
							if (chkClientMode.isSelected())
								settings.setServerMode("CLIENT");
							else
								settings.setServerMode("SERVER");

							//mark the configuration as complete
							settings.setConfigNowSetup();
							
							//are we in trial mode, if so don't save these yet
							if	(!strOrigRegKey.equals(txtRegKey.getText()) ||
								(!txtRegKey.getText().equals("")) ||
								(
									(!txtRegKey.getText().equals("")) &&
									( (!strOrigForwardLock.equals(settings.strForwardLock)) ||
									  (!strOrigDrmEncoding.equals(settings.strDrmEncoding)) )
								)
								)
							{
								// Net effect of the condition above: a save is flagged when the
								// key field is non-empty or differs from the key at opening. With
								// the key empty both before and after, the accepted settings stay
								// in memory and nothing is written.
								settings.setSaveNeeded();
							}
						}

						//notify the owner
						if (settings.bLoaded)
						{
							// If the fields were incomplete but the settings were already loaded,
							// the frame still closes without applying them; if they were never
							// loaded, it stays open until all three are filled.
							DoneWithGui();
						}

					}
				}
			);
			btnOk.setAlignmentX(Component.CENTER_ALIGNMENT);
			panel.add(btnOk);

			lblTemp=new JLabel(" ");
			panel.add(lblTemp);

			//final touches and display to the world
			pack();
			this.setVisible(true);

			//center on the screen
			Dimension d = (Toolkit.getDefaultToolkit()).getScreenSize();
			// Centers the frame after it is shown: on a 1920x1080 screen, a 600x400 frame goes to
			// 660, 340.
			this.setLocation(d.width/2 - this.getWidth()/2,
					       d.height/2 - this.getHeight()/2);
		}

		/**
		Marks the gui finished, saves the settings if needed
		and interrupts the owner thread.
		*/
		final void DoneWithGui()
		{
			// Set before the owner is interrupted, so the woken thread finds its loop condition
			// met.
			bFinished=true;


			if (Owner==null)
				dwgDebug.print(new StringBuffer().
							append("about to interrupt owner: ").
							append(Owner ).
							toString());
			else
				dwgDebug.print(new StringBuffer().
							append("about to interrupt owner: ").
							append(Owner.getName() ).
							toString());


			// Runs on the thread that triggered the finish, before any waiter is woken, so the
			// file is written before a blocked caller resumes.
			settings.saveFileIfNeeded();
			// The owner is interrupted unconditionally, so setOwner must have been called before
			// the frame can finish.
			Owner.interrupt();
		}
		
		public void setOwner(Thread ownerObject)
		{
			Owner = ownerObject;
		}
		
		/**
		 * Reveals the restart hints, which the constructor hides; enterDetails calls it only on
		 * its non-modal path.
		 */
		public void setEditMode()
		{
			//show the extra hints in edit mode
			lblUserIdInfo.setVisible(true);
			lblRegKeyInfo.setVisible(true);
			lblPortInfo.setVisible(true);
			lblForwardLockInfo.setVisible(true);
			lblClientModeInfo.setVisible(true);
			lblRestartRequiredInfo.setVisible(true);
		}

		/**
		 * Body of the owner thread: it waits on this frame's monitor until DoneWithGui interrupts
		 * it.
		 */
		public void run()
		{
			waitForOkButton();
		}

		/**
		 * Several threads may wait here on the same monitor. Only the owner is interrupted: it
		 * leaves the loop once bFinished is true, and its notifyAll releases the others, which
		 * then see bFinished and return. An interrupt that arrives before bFinished is set just
		 * loops back into wait.
		 */
		public synchronized void waitForOkButton()
		{
			while(!bFinished)
			{
				try
				{
					dwgDebug.print("waitForOkButton() waiting");
					wait();
				}
				catch (InterruptedException e){}
			}

			dwgDebug.print("waitForOkButton() finished waiting");
			notifyAll();	
		}
	}
	
	
	
	
	
	/**
	 * Phone frame that collects a country, chosen from a list fetched over HTTP, and a phone
	 * number, using the same owner-thread and wait protocol as the settings frame.
	 */
	static class mrtsPhoneGui extends JFrame implements Runnable
	{

		
		final mrtsConfig settings;
	    private boolean bFinished;
		private Thread Owner;


		JComboBox lstCountry;
		JTextField txtPhoneNumber;
		

		private JLabel lblCountryInfo;
		private JLabel lblPhoneNumberInfo;
		private JLabel lblRestartRequiredInfo;

		public mrtsPhoneGui (final mrtsConfig settings, final int DisplayMode)
		{
			this.settings = settings;
			bFinished=false;
			Owner = null;
			
						
			// closing the window counts as finishing with it
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					DoneWithGui();
				}
			});

			// Filled with whatever items the page yields, or with USA alone when the page lacks
			// the countries marker or the fetch throws.
			ArrayList listCountries = new ArrayList();
			
			try
			{

				// get them live from the web server

				dwgHttp http = new dwgHttp("http://www.vendor.example/cgi-bin/mrtsGetSmsCountries.cgi");

				int nStart = -1;
				int nEnd = -1;
				
				String strOutput = http.getUrl();

				
				// Items are the text between each <LI> and the next </LI> after the countries
				// marker. For countries<LI>UK</LI><LI>USA</LI>, the loop adds UK, restarts the
				// search at the first </LI>, adds USA, then finds no further <LI> and ends. A <LI>
				// with no closing tag sets nEnd to -1 and stops.
				if ((nStart = strOutput.indexOf("countries")) >= 0)
				{
					nEnd = nStart;
					while (nEnd >= 0)
					{
						nStart = nEnd;

						if  ((nStart=strOutput.indexOf("<LI>", nStart)) >=0)
						{
							nEnd = strOutput.indexOf("</LI>", nStart);
							// trim off <LI>
							if (nEnd >= nStart)
								listCountries.add(strOutput.substring(nStart + "<LI>".length(), nEnd));
						}
						else
						{
							// no more entries
							nEnd = nStart;
						}
					}
				}
				else
				{
					listCountries.add("USA");
				}
			}
			catch (Exception exp)
			{
				listCountries.add("USA");
			}
			
			setTitle("MyRingToneServer Phone settings");
			
			getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
			dwgDebug.print("About to create desktop panel");
			//create a panel to display the desktop wallpaper as the background for our contents
			dwgBgImagePanel panel = new dwgBgImagePanel("images/background.gif");
			getContentPane().add(panel);
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			dwgDebug.print("About to create unregistered explanation panel");
			dwgTransparentPanel pnlStart = new dwgTransparentPanel();
			pnlStart.setLayout(new BoxLayout(pnlStart, BoxLayout.Y_AXIS));
			pnlStart.setAlignmentX(Component.CENTER_ALIGNMENT);
								
			JLabel lblTemp=new JLabel(" ");
			pnlStart.add(lblTemp);
			lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
			
			if( !settings.isRegistrationConfirmed() )
			{
				lblTemp=new JLabel("Registered versions of MyRingToneServer saves these details.");
				lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);
				pnlStart.add(lblTemp);
			}
			
			lblTemp=new JLabel("Fields marked with an asterisk are not optional.",SwingConstants.CENTER);
			lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
			pnlStart.add(lblTemp);
			
            			
			//spacer line
			lblTemp=new JLabel(" ");
			lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
			pnlStart.add(lblTemp);
			
			lblTemp=new JLabel("If your country is not in the list, then we don't yet support it");
			lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
			pnlStart.add(lblTemp);
			
			lblTemp=new JLabel("please email us support@vendor.example");
			lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
			pnlStart.add(lblTemp);
			
			
			//spacer line
			lblTemp=new JLabel(" ");
			lblTemp.setAlignmentX(Component.CENTER_ALIGNMENT);  
			pnlStart.add(lblTemp);
			
			panel.add(pnlStart);

			
			dwgDebug.print("About to create fields panel");
			//now the fields panel
			dwgTransparentPanel pnlFields = new dwgTransparentPanel();
			pnlFields.setLayout(new SpringLayout());

			
			pnlFields.add(new JLabel("Country: * "));
			
			// If the page had the marker but no items, the combo box is empty and getSelectedIndex
			// is -1, so OK cannot accept and only closing the window ends the frame.
			lstCountry = new JComboBox(listCountries.toArray());

			// Selects the last list entry equal to the stored country; with no match, the combo
			// box keeps its default first entry.
			if (!settings.strCountry.equals(""))
			{
				for ( int i=0 ; i<listCountries.size(); i++)
				{
					if ( settings.strCountry.equals(listCountries.get(i)) ) 
					{
						lstCountry.setSelectedIndex(i);
					}
				}				
			}

			pnlFields.add(lstCountry);
			lblCountryInfo=new JLabel(" ");
			lblCountryInfo.setVisible(false);
			pnlFields.add(lblCountryInfo);

			pnlFields.add(new JLabel("Phone Number: * "));
			txtPhoneNumber = new JTextField(settings.getPhoneNumber(),settings.GUI_FIELD_LENGTH);
			pnlFields.add(txtPhoneNumber);

			lblPhoneNumberInfo=new JLabel(" ");
			lblPhoneNumberInfo.setVisible(false);			
			pnlFields.add(lblPhoneNumberInfo);
			

			// 2 rows by 3 columns matches the six components added above.
			SpringUtilities.makeCompactGrid(pnlFields,
							2, 3,        //rows, cols
							5, 5,        //initX, initY
							5, 5);        //xPad, yPad
			
			panel.add(pnlFields);


			dwgImageButton btnOk = new dwgImageButton("images/ok_button.gif","Accept these settings");
			btnOk.addActionListener(
				new ActionListener ()
				{
					public void actionPerformed( ActionEvent event)
					{
						dwgDebug.print("OK pressed");

						// is the data they gave minimum required?
						if (lstCountry.getSelectedIndex()>=0 &&
						    txtPhoneNumber.getText().length()>0 )
						{
							//update the settings object
							dwgDebug.print("mandatory fields contain something");
							
							// The cast holds because the list was filled with strings; the setters
							// trim both values.
							settings.setCountry((String)lstCountry.getSelectedItem());
							settings.setPhoneNumber(txtPhoneNumber.getText());
							
							// Unlike the settings frame, accepted phone details always flag a
							// save, whatever the registration state.
							settings.setSaveNeeded();
						}

						//notify the owner
						if (settings.isPhoneSetup())
						{
							// A phone number of only spaces passes the length check but trims to
							// empty, so isPhoneSetup stays false and the frame stays open,
							// although a save is already flagged.
							DoneWithGui();
						}

					}
				}
			);
			btnOk.setAlignmentX(Component.CENTER_ALIGNMENT);
			panel.add(btnOk);

			lblTemp=new JLabel(" ");
			panel.add(lblTemp);

			//final touches and display to the world
			pack();
			this.setVisible(true);

			//center on the screen
			Dimension d = (Toolkit.getDefaultToolkit()).getScreenSize();
			this.setLocation(d.width/2 - this.getWidth()/2,
					       d.height/2 - this.getHeight()/2);
		}

		/**
		Marks the gui finished, saves the settings if needed
		and interrupts the owner thread.
		*/
		final void DoneWithGui()
		{
			// Same finish sequence as the settings frame: mark finished, save if flagged, then
			// wake the owner.
			bFinished=true;


			if (Owner==null)
				dwgDebug.print(new StringBuffer().
							append("about to interrupt owner: ").
							append(Owner ).
							toString());
			else
				dwgDebug.print(new StringBuffer().
							append("about to interrupt owner: ").
							append(Owner.getName() ).
							toString());


			settings.saveFileIfNeeded();
			Owner.interrupt();
		}
		
		public void setOwner(Thread ownerObject)
		{
			Owner = ownerObject;
		}
		

		/**
		 * Both hint labels contain a single space, so edit mode adds no visible text here.
		 */
		public void setEditMode()
		{
			//show the extra hints in edit mode
			lblCountryInfo.setVisible(true);
			lblPhoneNumberInfo.setVisible(true);
			
		}



		public void run()
		{
			waitForOkButton();
		}

		/**
		 * Same wait protocol as the settings frame's waitForOkButton.
		 */
		public synchronized void waitForOkButton()
		{
			while(!bFinished)
			{
				try
				{
					dwgDebug.print("waitForOkButton() waiting");
					wait();
				}
				catch (InterruptedException e){}
			}

			dwgDebug.print("waitForOkButton() finished waiting");
			notifyAll();	
		}
	}	
}
