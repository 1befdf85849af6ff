/*
 * Runs a Swing desktop window that lets a phone download ringtones from a directory on this
 * computer, either by serving them directly or by working through the product site in client mode.
 * main reads the command-line flags, loads the static shared config (prompting for setup when
 * needed) and then builds the panel. The constructor lays out every label up front, logs in
 * through mrtsServerComms, picks an advert by registration state and a stored count, and starts
 * mrtsWebServer with this panel registered as its listener. Afterwards the web server's status
 * callbacks and the sample download's error and warning callbacks update the status line or open
 * framed message windows. Menu and button actions do their work on newly started threads.
 */
import dwg.adverts.dwgAdvertException;
import dwg.adverts.dwgAdvertPanel;
import dwg.swingx.dwgBgImagePanel;
import dwg.swingx.dwgHrefJLabel;
import dwg.swingx.dwgImageButton;
import dwg.swingx.dwgImageIcon;
import dwg.swingx.dwgSwingx;
import dwg.swingx.dwgTransparentPanel;
import dwg.utils.dwgDebug;
import dwg.utils.dwgDownloadFileList;
import dwg.utils.dwgDownloadFileListListener;
import dwg.utils.dwgExpiredException;
import dwg.utils.dwgPopupBrowser;
import dwg.utils.dwgProgStats;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class MyRingToneServer
  extends JPanel
  implements mrtsServerListener, dwgDownloadFileListListener{

  /**
   * The level is set in main, and the file handler is attached only when that level is not OFF.
   */
  private static Logger logger;
  /**
   * Log file handler, created in main only on the branch where the logger level is not OFF.
   */
  private static FileHandler fh;

  private Vector vFiles = new Vector();

  private String strDebug = "";

  /**
   * Static top-level window that main fills with one panel, then packs and centres on the screen.
   */
  private static JFrame ProgramFrame = new JFrame("MyRingToneServer");

  private dwgBgImagePanel    pDesktop = null;
  private dwgTransparentPanel   pMain = null;
  private dwgTransparentPanel   pButtons = null;
  private dwgAdvertPanel     pAdvert = null;
  /**
   * Main status line. It is overwritten by login failure, advert failure and web server failure,
   * and later by the mrtsServerListener callbacks.
   */
  private JLabel             lblStatus = null;
  /**
   * Second status line, kept hidden unless the advert panel cannot be created.
   */
  private JLabel             lblStatus_2 = null;
  /**
   * Exists only in server mode and stays null in client mode, which is why the hide block checks
   * it for null.
   */
  private dwgHrefJLabel      lblStatus_LAN = null;
  private JLabel             lblTopSpacer = null;
  private JLabel             lblStatus_TONES = null;
  private JLabel             lblStatus_DIR   = null;
  private JLabel             lblStatus_THEN  = null;
  private JLabel             lblStatus_PHONE = null;
  /**
   * Link label under the phone instructions, made visible only when the server is not expired.
   */
  private dwgHrefJLabel      lblStatus_WEB = null;
  /**
   * Server mode only; shown when mrtsServer reports an external address.
   */
  private dwgHrefJLabel      lblStatus_WAN = null;
  private JLabel             lblLanBanner = null;
  private JLabel             lblBottomSpacer = null;
  private JLabel             lblWanBanner = null;

  /**
   * All three buttons are always created, but each is added to pButtons only when its conditions
   * in the constructor hold.
   */
  private dwgImageButton btnTest = null;
  private dwgImageButton btnRegister = null;
  private dwgImageButton btnDownload = null;

  /**
   * Stays null until construction succeeds. A null value, or boolServer false, removes the
   * Download button and the ringtone instructions.
   */
  private mrtsWebServer      webServer = null;
  /**
   * Static and set by main before the constructor runs. The constructor, menu actions, help
   * dialogs and status callbacks all read it, so the panel cannot be built without it.
   */
  private static mrtsConfig globalConfig = null;
  /**
   * Created after the labels exist, so login failure text can go straight into lblStatus. It is
   * also used for the external address and the link push to the phone.
   */
  private mrtsServerComms    mrtsServer = null;
  /**
   * Persistent counter with a separate file per mode. Its count picks between the registered and
   * unregistered advert.
   */
  private dwgProgStats       progStats = null;

  /**
   * Inside the anonymous Runnable, this refers to the Runnable, so the panel is kept here to pass
   * as the download listener.
   */
  private MyRingToneServer mrtsObject = null; //required for download files event

  /**
   * Address the phone should visit. It stays null when no branch sets it; the What to do help
   * substitutes wording for null, and it is opened in the browser after samples download.
   */
  private String strUrlForPhone = null;
  /**
   * The Test button opens this address, or the bare test page when it is null.
   */
  private String strUrlForTest = null;

  /**
   * Builds the whole window, then logs in and starts the web server, which makes construction slow
   * and network-bound. Labels are added first and shown or hidden afterwards, depending on mode,
   * login result, expiry and advert outcome, so the layout order never changes.
   */
  public MyRingToneServer() {
    // Cleared when the web server throws during setup; together with webServer it decides whether
    // Test and Download are offered.
    boolean boolServer = true;
    mrtsObject = this;

    // Image paths below are resolved relative to this class, so this must precede the image panels
    // and icons.
    dwgSwingx.setResourceClass(getClass());
    pDesktop           = new dwgBgImagePanel("images/background.gif");
    pMain              = new dwgTransparentPanel();
    pButtons           = new dwgTransparentPanel();

    btnTest = new dwgImageButton("images/test_button.gif", "Test MyRingToneServer from your computer");
    btnRegister = new dwgImageButton("images/register_button.gif", "Register MyRingToneServer");
    btnDownload = new dwgImageButton("images/download_samples_button.gif", "Download sample ringtones");

    dwgImageIcon frontImage = new dwgImageIcon("images/front_screen_image.gif", "");
    dwgImageIcon lineImage  = new dwgImageIcon("images/bottom_banner.gif",      "");

    setLayout(new BorderLayout());
    pDesktop.setLayout(new BorderLayout());
    this.add(pDesktop, BorderLayout.CENTER);

    pButtons.setLayout(new BoxLayout(pButtons, BoxLayout.Y_AXIS));

    // create menu
    JMenuBar menuBar = new JMenuBar();

    JMenu menuFile = menuBar.add(new JMenu("File"));
    menuFile.add(new JMenuItem("Settings")).
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Opens the settings editor non-modally straight from the event thread.
          globalConfig.enterDetails(mrtsConfig.NON_MODAL); //settings
        }
      });
    menuFile.add(new JMenuItem("Send link to phone")).
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Runs off the event dispatch thread so enterPhoneDetails and the push, which can throw
          // IOException, don't hold up the menu.
          new Thread(new Runnable() {
            public void run() {
              if(!globalConfig.isPhoneSetup()) {
                globalConfig.enterPhoneDetails();
              }
              try {
                // Checked again after the prompt so that nothing is pushed if the phone details
                // were still not filled in.
                if(globalConfig.isPhoneSetup()) {
                  mrtsServer.sendWapPush();
                }
              } catch(mrtsWapPushException | IOException ex) {
                // Push failures are reported in a framed window; the error label is left with its
                // default alignment.
                JLabel[] lblArray = new JLabel[1];
                lblArray[0] = new JLabel(ex.toString());
                showFramedLabels("Error", lblArray);
              }
            }
          }).start();
        }
      });
    menuFile.add(new JMenuItem("Exit")).
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          MyRingToneServer.exit(0);
        }
      });
    menuFile.setOpaque(false);

    JMenu menuHelp = menuBar.add(new JMenu("Help"));
    menuHelp.add(new JMenuItem("What to do")).
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          showHelpWhatToDo();
        }
      });
    menuHelp.add(new JMenuItem("About")).
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          showHelpAbout();
        }
      });
    menuHelp.setOpaque(false);

    menuBar.setOpaque(false);

    pDesktop.add(menuBar, BorderLayout.NORTH);

    // setup labels
    Border border;
    // Border nests a 5-pixel outer gap, then a lowered bevel, then 10 pixels of bottom padding
    // inside the bevel.
    border = new EmptyBorder(5, 5, 5, 5);
    border = new CompoundBorder(border, new BevelBorder(BevelBorder.LOWERED));
    pMain.setLayout(new BoxLayout(pMain, BoxLayout.Y_AXIS));
    pMain.setBorder(new CompoundBorder(border,
                                       new EmptyBorder(0, 0, 10, 0)));
    pDesktop.add(pMain, BorderLayout.CENTER);

    JLabel lblImage = new JLabel(frontImage);
    lblImage.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblImage);

    JLabel lblSpacer = new JLabel(" ");
    lblSpacer.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblSpacer);

    JLabel lblLine0 = new JLabel(lineImage);
    lblLine0.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblLine0);

    lblStatus = new JLabel("Status: setting up");
    lblStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblStatus);

    lblStatus_2 = new JLabel("");
    lblStatus_2.setAlignmentX(Component.CENTER_ALIGNMENT);
    lblStatus_2.setVisible(false);
    pMain.add(lblStatus_2);

    // Local and external address rows exist only in server mode; client mode has no address for
    // the phone to reach directly.
    if(globalConfig.isServer()) {

      lblLanBanner = new JLabel(lineImage);
      lblLanBanner.setAlignmentX(Component.CENTER_ALIGNMENT);
      lblLanBanner.setVisible(false);
      pMain.add(lblLanBanner);

      lblStatus_LAN = new dwgHrefJLabel("", null);
      lblStatus_LAN.setVisible(false);
      InetAddress addr = null;
      try {

        addr = InetAddress.getLocalHost();
        if(addr != null) {
          StringBuffer strIP = new StringBuffer(addr.toString());
          int intPosition = strIP.lastIndexOf("/");
          if(intPosition >= 0) {
            strIP.delete(0,intPosition + 1);
          }
          lblStatus_LAN.setUrl(new URL("http://" +
                                        strIP.toString() + ":" +
                                        globalConfig.getPort()));
          lblStatus_LAN.setText("Local address: http://" +
                                strIP.toString() + ":" +
                                globalConfig.getPort());
          lblStatus_LAN.setVisible(true);
          lblLanBanner.setVisible(true);
        }
      } catch(UnknownHostException uhe) {
      } catch(MalformedURLException mue) {
      }
      lblStatus_LAN.setAlignmentX(Component.CENTER_ALIGNMENT);
      pMain.add(lblStatus_LAN);

      lblWanBanner = new JLabel(lineImage);
      lblWanBanner.setAlignmentX(Component.CENTER_ALIGNMENT);
      lblWanBanner.setVisible(false);
      pMain.add(lblWanBanner);

      lblStatus_WAN = new dwgHrefJLabel("", null);
      lblStatus_WAN.setVisible(false);
      lblStatus_WAN.setAlignmentX(Component.CENTER_ALIGNMENT);
      pMain.add(lblStatus_WAN);

    }

    // Divider above the ringtone instructions, shown only in the not-expired branches.
    JLabel lblLine3 = new JLabel(lineImage);
    lblLine3.setAlignmentX(Component.CENTER_ALIGNMENT);
    lblLine3.setVisible(false);
    pMain.add(lblLine3);

    lblTopSpacer = new JLabel(" ");
    pMain.add(lblTopSpacer);

    lblStatus_TONES = new JLabel("Copy (or save) your ringtones to the following directory:");
    lblStatus_TONES.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblStatus_TONES);

    // Ringtones are served from the configured document root, so that folder is the one shown to
    // the user.
    lblStatus_DIR = new JLabel(globalConfig.getDocumentRoot());
    lblStatus_DIR.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblStatus_DIR);

    lblStatus_THEN = new JLabel("then");
    lblStatus_THEN.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblStatus_THEN);

    lblStatus_PHONE = new JLabel("Use the web browser on your phone and go to:");
    lblStatus_PHONE.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblStatus_PHONE);

    lblStatus_WEB = new dwgHrefJLabel("", null);
    lblStatus_WEB.setVisible(false);
    lblStatus_WEB.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblStatus_WEB);

    lblBottomSpacer = new JLabel(" ");
    pMain.add(lblBottomSpacer);

    JLabel lblLine2 = new JLabel(lineImage);
    lblLine2.setAlignmentX(Component.CENTER_ALIGNMENT);
    pMain.add(lblLine2);

    // create server object
    mrtsServer = new mrtsServerComms(globalConfig);
    // login may report failure by returning false rather than throwing. The second flag tells
    // these cases apart, so the later branch only writes getLastException when nothing was thrown.
    boolean boolLoginSuccessful = true;
    // stays true when login() returned without throwing
    boolean boolLoginNoException = true;
    try {
      boolLoginSuccessful = mrtsServer.login();
    } catch(mrtsLoginException mle) {
      lblStatus.setText("Server setup failed: " + mle);
      boolLoginSuccessful = false;
      boolLoginNoException = false;
    }
    dwgDebug.print("checking registration");
    // check if registered
    if(globalConfig.isServer()) {
      // Server and client modes keep separate counter files, so each mode has its own count.
      progStats = new dwgProgStats("mrtsinfo.txt");
    } else {
      progStats = new dwgProgStats("mrtscinfo.txt");
    }
    // Limit passed to the counter; only the count it reports is compared below.
    progStats.setMaxCount(3);

    try {
      dwgDebug.print("rc=" + globalConfig.isRegistrationConfirmed() + " psc=" +progStats.getCount()+" s="+globalConfig.isServer());
      // The unregistered advert is chosen only when registration is unconfirmed and the count is
      // zero or less. For example, unconfirmed with count 2 gives "MyRingToneServer", and count 0
      // in server mode gives "MyRingToneServerUnreg".
      if(!globalConfig.isRegistrationConfirmed() &&
         progStats.getCount() <= 0) {
        // get advert from web
        if(globalConfig.isServer()) {
          pAdvert = new dwgAdvertPanel(400, 36, "MyRingToneServerUnreg");
        } else {
          pAdvert = new dwgAdvertPanel(400, 36, "MyRingToneServerUnregClient");
        }
      } else {
        // get advert from web
        pAdvert = new dwgAdvertPanel(400, 36, "MyRingToneServer");
      }
    } catch(dwgAdvertException ae) {
      //no internet connection
      pAdvert = null;
      lblStatus.setText("Internet connection required to connect to product-site.example.");
      lblStatus_2.setText("Connect to the internet and restart this program.");
      lblStatus_2.setVisible(true);
    }

    // Everything from here on, including starting the web server, depends on the advert having
    // loaded.
    if(pAdvert != null) {

      pMain.add(pButtons);

      pAdvert.setVisible(true);
      pAdvert.setOpaque(false);
      pDesktop.add(pAdvert, BorderLayout.SOUTH);

      if(boolLoginSuccessful) {

        //start server and wait for connections (fork)
        if(globalConfig.isServer()) {
          // When not expired, the link's text shows the user's page while clicking it opens the
          // test page for this user id.
          if(!mrtsServer.isExpired()) {
            try {
              lblStatus_WEB.setUrl(new URL("http://" +
                                           "www.product-site.example/cgi-bin/mrtsTest.cgi?u=" +
                                           globalConfig.getUserId()));
            } catch(MalformedURLException mue) {}

            strUrlForPhone =
                "http://" + "www.product-site.example/users/" + globalConfig.getUserId();

            lblStatus_WEB.setText(strUrlForPhone);
            lblStatus_WEB.setVisible(true);

            lblLine3.setVisible(true);

          }
          // strUrlForTest is set in server mode only when an external address is known. The phone
          // URL falls back to address:port only when the expired check left it null.
          String strAddress = mrtsServer.getWanIpAddress();
          if(strAddress != null) {
            try {
              strUrlForTest = "http://www.product-site.example/cgi-bin/mrtsTest.cgi?u=" +
                                         globalConfig.getUserId();
              lblStatus_WAN.setUrl(new URL(strUrlForTest));
            } catch(MalformedURLException mue) {
            }
            if(strUrlForPhone == null) {
              strUrlForPhone = "http://" + strAddress + ":" +
                                                          globalConfig.getPort();
            }
            lblStatus_WAN.setText("External IP address: http://" + strAddress + ":" +
                                  globalConfig.getPort());
            lblStatus_WAN.setVisible(true);
            lblWanBanner.setVisible(true);
          }
          try {
            // The listener and server comms are attached before start(), so the running server has
            // both from its first request.
            webServer = new mrtsWebServer(globalConfig, progStats);
            webServer.setListener(this);
            webServer.setServerComms(mrtsServer);
            webServer.start();
          } catch (IOException ioe) {
            boolServer = false;
            lblStatus.setText("Error: Failed to setup as a server: " + ioe);
          } catch (dwgExpiredException dee) {
            boolServer = false;
            lblStatus.setText("Error: Failed to setup as a server: " + dee);
          }
        } else {

          // In client mode the phone and test addresses are the same client page on the product
          // site.
          if(!mrtsServer.isExpired()) {
            strUrlForPhone =
                "http://" + "www.product-site.example/clients/" + globalConfig.getUserId();
            strUrlForTest = strUrlForPhone;

            try {
              lblStatus_WEB.setUrl(new URL(strUrlForPhone));
            } catch(MalformedURLException mue) {}

            lblStatus_WEB.setText(strUrlForPhone);
            lblStatus_WEB.setVisible(true);

            lblLine3.setVisible(true);
          }
          try {
            webServer = new mrtsWebServer(globalConfig, progStats);
            webServer.setListener(this);
            webServer.setServerComms(mrtsServer);
            webServer.start();
          } catch (IOException ioe) {
            boolServer = false;
            lblStatus.setText("Error: Failed to connect to product-site.example: " + ioe);
          } catch (dwgExpiredException dee) {
            boolServer = false;
            lblStatus.setText("Error: Failed to setup: " + dee);
          }
        }

        // Test and Register are offered only while registration is unconfirmed, and Test also
        // needs a running web server.
        if(!globalConfig.isRegistrationConfirmed()) {

          if(webServer != null && boolServer) {
            btnTest.setToolTipText("Test MyRingToneServer from your computer");
            btnTest.setAlignmentX(Component.CENTER_ALIGNMENT);
            btnTest.setAlignmentY(Component.CENTER_ALIGNMENT);
            btnTest.setMnemonic('T');
            btnTest.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                new Thread(new Runnable() {
                  public void run() {
                    try {
                      // Null here means no user-specific test page was set, e.g. server mode
                      // without an external address; the generic test page is opened instead.
                      if(strUrlForTest == null) {
                        dwgPopupBrowser.displayUrl(
                            new URL("http://www.product-site.example/cgi-bin/mrtsTest.cgi"));
                      } else {
                        dwgPopupBrowser.displayUrl(
                            new URL(strUrlForTest));
                      }
                      dwgDebug.print("test page popped");
                    } catch (MalformedURLException mue) {
                      dwgDebug.print("test page popping error:" + mue);
                      JLabel[] lblArray = new JLabel[1];
                      lblArray[0] = new JLabel("Error connecting via the button.");
                      int intCount = lblArray.length;
                      // Error labels are centred here because showFramedLabels leaves alignment to
                      // the caller.
                      for(int i = 0; i < intCount; i++) {
                        lblArray[i].setAlignmentX(Component.CENTER_ALIGNMENT);
                      }
                      showFramedLabels("Error", lblArray);
                    }
                  }
                }).start();
              }
            });
            pButtons.add(btnTest);
          }

          btnRegister.setToolTipText("Register MyRingToneServer");
          btnRegister.setAlignmentX(Component.CENTER_ALIGNMENT);
          btnRegister.setAlignmentY(Component.CENTER_ALIGNMENT);
          btnRegister.setMnemonic('R');
          btnRegister.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              new Thread(new Runnable() {
                public void run() {
                  try {
                    dwgPopupBrowser.displayUrl(
                        new URL("http://www.product-site.example/registration.html"));
                    dwgDebug.print("registration page popped");
                  } catch (MalformedURLException mue) {
                    dwgDebug.print("registration page popping error:"+mue);
                    // The fallback message gives the homepage so the user can register without the
                    // popup browser.
                    JLabel[] lblArray = new JLabel[3];
                    lblArray[0] = new JLabel("Error connecting via the button.");
                    lblArray[1] = new JLabel("please go to our homepage and follow the " +
                                             "registration link");
                    lblArray[2] = new JLabel("http://www.product-site.example");
                    int intCount = lblArray.length;
                    for(int i = 0; i < intCount; i++) {
                      lblArray[i].setAlignmentX(Component.CENTER_ALIGNMENT);
                    }
                    showFramedLabels("Error", lblArray);
                  }
                }
              }).start();
            }
          });
          pButtons.add(btnRegister);
        }

        dwgDebug.print("WEBSERVER="+":"+webServer+":");
        dwgDebug.print("SERVER UP="+":"+boolServer+":");
        // Download is offered only with a running server; otherwise the instructions and addresses
        // are hidden, leaving the status lines, buttons and advert.
        if(webServer != null && boolServer) {
          btnDownload.setToolTipText("Download Sample incoming text message ringtones from samples-site.example to MyRingToneServer");
          btnDownload.setAlignmentX(Component.CENTER_ALIGNMENT);
          btnDownload.setAlignmentY(Component.CENTER_ALIGNMENT);
          btnDownload.setMnemonic('S');
          btnDownload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              new Thread(new Runnable() {
                public void run() {
                    JLabel[] lblArray = new JLabel[1];
                    lblArray[0] = new JLabel("Downloading sample incoming text message ringtones from samples-site.example to here...");
                    // The progress window is returned so that it can be disposed once the download
                    // finishes.
                    JFrame frame = showFramedLabels("Downloading", lblArray);

                  // The progress frame is closed once this constructor returns. Errors and
                  // warnings reach this panel through the listener methods at the end of the
                  // class.
                  dwgDownloadFileList dfl = new dwgDownloadFileList(
                      "http://www.samples-site.example/cgi-bin/mrtsDownloadSamples.cgi",
                        globalConfig.getDocumentRoot(),
                        mrtsObject);

                  // After the progress window closes, the phone's address is opened so the user
                  // sees the downloaded files; a bad URL is ignored.
                  frame.dispose();
                  try {
                    dwgPopupBrowser.displayUrl(new URL(strUrlForPhone));
                  } catch(MalformedURLException mue) {
                  }
                }
              }).start();

            }
          });
          pButtons.add(btnDownload);
        } else {

          //remove all but panel advert
          if(lblStatus_LAN != null) {
            lblStatus_LAN.setVisible(false);
          }
          if(lblLanBanner != null) {
            lblLanBanner.setVisible(false);
          }
          if(lblTopSpacer != null) {
            lblTopSpacer.setVisible(false);
          }
          if(lblStatus_TONES != null) {
            lblStatus_TONES.setVisible(false);
          }
          if(lblStatus_DIR != null) {
            lblStatus_DIR.setVisible(false);
          }
          if(lblStatus_THEN != null) {
            lblStatus_THEN.setVisible(false);
          }
          if(lblStatus_PHONE != null) {
            lblStatus_PHONE.setVisible(false);
          }
          if(lblStatus_WAN != null) {
            lblStatus_WAN.setVisible(false);
          }
          if(lblWanBanner != null) {
            lblWanBanner.setVisible(false);
          }
          if(lblStatus_WEB != null) {
            lblStatus_WEB.setVisible(false);
          }
          if(lblBottomSpacer != null) {
            lblBottomSpacer.setVisible(false);
          }
          if(lblLine2 != null) {
            lblLine2.setVisible(false);
          }
        }
      } else {
        // Login failed: the local address row exists in server mode, is hidden, and no web server
        // is started.
        if(globalConfig.isServer()) {
          lblStatus_LAN.setVisible(false);
          lblLanBanner.setVisible(false);
        }
        // If login threw, its catch already wrote the failure, so this is skipped to keep that
        // message.
        if(boolLoginNoException) {
          lblStatus.setText("Server setup failed: " + mrtsServer.getLastException());
        }
      }
    }
  }

  /**
   * Puts the document root and the phone address into the instructions, using placeholder wording
   * when no address has been set yet.
   */
  private void showHelpWhatToDo() {
      String strTmpUrlForPhone;
      if(strUrlForPhone == null) {
        strTmpUrlForPhone = "the one displayed on MyRingToneServer screen";
      } else {
        strTmpUrlForPhone = strUrlForPhone;
      }

    final String strMessage = "MyRingToneServer - " +
        "Allow your phone to download your ringtones from your computer:\n\n" +
        "Copy (or save) your ringtones into:\n " +
        globalConfig.getDocumentRoot() + "\n" +
        "\n" +
        "Once that's done, grab your phone and point it's web browser to\n" +
        " " + strTmpUrlForPhone + "\n" +
        " and download the ringtones FROM your computer.\n" +
        "\n" +
        "This is typically done by running the browser and then pressing\n" +
        " menu button and selecting either 'Go To' or 'Go To Url'.\n" +
        "  - which one appears on the menu depends on the make of your phone,\n" +
        "     but the two terms mean the same thing.\n" +
        "";

    // The dialog is shown from a new thread so the menu handler returns at once.
    new Thread(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(null,
                                      strMessage,
                                      "What to do",
                                      JOptionPane.INFORMATION_MESSAGE);
      }
    }).start();
  }

  /**
   * The version shown comes from the config; the dialog opens on its own thread like the help
   * dialog.
   */
  private void showHelpAbout() {

    final String strMessage = "MyRingToneServer - " +
        "Allow your phone to download your ringtones:\n" +
        " v " + globalConfig.getMrtsVersion() +
        " from product-site.example\n" +
        "\n" +
        "See product-site.example for:\n" +
        " Registration info\n" +
        " Product support\n" +
        " Other top tips and updates";

    new Thread(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(null,
                                      strMessage,
                                      "About",
                                      JOptionPane.INFORMATION_MESSAGE);
      }
    }).start();
  }

  /**
   * Single exit point used by the Exit menu, window closing and log file failure.
   */
  private static void exit(int code) {
    System.exit(code);
  }

  /**
   * Parses flags, loads or creates the config, and opens the window only when a config file is
   * loaded.
   */
  public static void main(String args[]) {
    // dwgSwingx loads image resources from this class, so it is set before any panel is built.
    dwgSwingx.setResourceClass(MyRingToneServer.class);

    boolean boolConfigMenu = false;
    File   fileWorkingDirectory = null;
    // Arguments are scanned from last to first, so with repeated -D the first one wins, e.g. "-D/a
    // -D/b" uses /a. A bare "-D" is ignored, and unknown flags are skipped.
    for(int i = args.length; i > 0; i--) {

      if(args[i-1].equals("-dwgdebug")) {
        dwgDebug.turnOn();
      } else if(args[i-1].equals("-setup")) {
        boolConfigMenu = true;
      } else if(args[i-1].startsWith("-D")) {
        if(args[i-1].length() > 2) {
          fileWorkingDirectory = new File(args[i-1].substring(2));
        }
      }
    }
    if(fileWorkingDirectory == null) {
      // Without -D the config is looked for in the user's home directory.
      fileWorkingDirectory = new File(System.getProperty("user.home"));
    }

    logger = Logger.getLogger("dwg.MyRingToneServer");
    // Level is forced to OFF, so the file handler branch below does not run and fine() messages
    // are dropped.
    logger.setLevel(Level.OFF);
    if(logger.getLevel() != Level.OFF) {
      try {
        fh = new FileHandler("MyRingToneServer.log");
      } catch (Exception exc) {
        exc.printStackTrace();
        MyRingToneServer.exit(1);
      }
      logger.addHandler(fh);
    }
    logger.fine("started");

    globalConfig = new mrtsConfig(fileWorkingDirectory);

    // The modal setup editor runs when no config file was loaded or -setup was given; it must
    // finish before the panel reads globalConfig.
    if(!globalConfig.isFileLoaded() ||
       boolConfigMenu ) {
      globalConfig.enterDetails(mrtsConfig.MODAL); //setup
    }

    // If setup still produced no loaded file, main returns without creating any window.
    if(globalConfig.isFileLoaded()) {
      dwgDebug.print("USER  :" + globalConfig.getUserId() + ":");
      dwgDebug.print("ROOT  :" + globalConfig.getDocumentRoot() + ":");
      dwgDebug.print("PORT  :" + globalConfig.getPort() + ":");
      // The registration key is masked rather than printed to the debug output.
      dwgDebug.print("REGKEY:" + "****" + ":");
      dwgDebug.print("FWDLCK:" + globalConfig.getForwardLock() + ":");
      dwgDebug.print("MODE  :" + globalConfig.getServerMode() + ":");
      MyRingToneServer mypanel = new MyRingToneServer();

      ProgramFrame.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          MyRingToneServer.exit(0);
        }
      });

      ProgramFrame.getContentPane().add("Center", mypanel);
      ProgramFrame.pack();
      ProgramFrame.setVisible(true);
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      // Centres the frame, e.g. a 1280-pixel-wide screen and a 400-pixel frame give x = 640 - 200
      // = 440.
      ProgramFrame.setLocation(dim.width/2-ProgramFrame.getWidth()/2,
                       dim.height/2-ProgramFrame.getHeight()/2);
    }

  }

  //implements mrtsServerListener
  public void serverStatusWaiting() {
    // The waiting text differs by mode because only server mode listens on a local port.
    if(globalConfig.isServer()) {
      lblStatus.setText("Status: online, waiting on port " + globalConfig.getPort());
    } else {
      lblStatus.setText("Status: online, waiting in client mode");
    }
  }

  //implements mrtsServerListener
  public void serverStatusConnected() {
    lblStatus.setText("Status: connected");
  }

  //implements mrtsServerListener
  public void serverStatusConnectionLost() {
    lblStatus.setText("Status: Connection Lost");
  }

  //implements mrtsServerListener
  public void serverStatusErrorRestartRequired() {
    lblStatus.setText("Status: Error (restart required)");
  }

  //implements mrtsServerListener
  public void serverStatusFileDownloaded() {
  }

  //implements mrtsServerListener
  public void serverStatusShowError(String strMsg) {
    // Delegates with no exception, so only the message line is shown.
    serverStatusShowError(strMsg, null);
  }

  //implements mrtsServerListener
  public void serverStatusShowError(String strMsg, Exception exc) {
    // Every error, including those relayed from the sample download, marks the status as needing a
    // restart.
    serverStatusErrorRestartRequired();

    // Each call opens a new window that nothing here closes; the user dismisses it.
    JFrame frameErrorMessage = new JFrame("MyRingToneServer ERROR");

    dwgBgImagePanel bgPanel = new dwgBgImagePanel("images/background.gif");

    Border     border;
    frameErrorMessage.getContentPane().setLayout(new BorderLayout());
    bgPanel.setLayout(new BoxLayout(bgPanel, BoxLayout.Y_AXIS));
    frameErrorMessage.getContentPane().add(bgPanel, BorderLayout.CENTER);

    border = new EmptyBorder(5, 5, 5, 5);
    border = new CompoundBorder(border, new BevelBorder(BevelBorder.LOWERED));
    bgPanel.setBorder(new CompoundBorder(border,
                                       new EmptyBorder(10,
                                                       10,
                                                       10,
                                                       10)));
    bgPanel.add(new JLabel(" "));
    JLabel lblError = new JLabel(strMsg);
    lblError.setAlignmentX(Component.CENTER_ALIGNMENT);
    bgPanel.add(lblError);
    bgPanel.add(new JLabel(" "));
    // The exception text gets its own centred line and spacer only when one was supplied.
    if(exc != null) {
      JLabel lblException = new JLabel(exc.toString());
      lblException.setAlignmentX(Component.CENTER_ALIGNMENT);
      bgPanel.add(lblException);
      bgPanel.add(new JLabel(" "));
    }

    frameErrorMessage.pack();
    frameErrorMessage.setVisible(true);
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    frameErrorMessage.setLocation(dim.width/2-frameErrorMessage.getWidth()/2,
                     dim.height/2-frameErrorMessage.getHeight()/2);
  }

  //implements mrtsServerListener
  public void serverStatusShowWarning(String strMsg) {

    // Same framed layout as the error window, but the status line is left as it was and there is
    // no exception line.
    JFrame frameWarningMessage = new JFrame("MyRingToneServer WARNING");

    dwgBgImagePanel bgPanel = new dwgBgImagePanel("images/background.gif");

    Border     border;
    frameWarningMessage.getContentPane().setLayout(new BorderLayout());
    bgPanel.setLayout(new BoxLayout(bgPanel, BoxLayout.Y_AXIS));
    frameWarningMessage.getContentPane().add(bgPanel, BorderLayout.CENTER);

    border = new EmptyBorder(5, 5, 5, 5);
    border = new CompoundBorder(border, new BevelBorder(BevelBorder.LOWERED));
    bgPanel.setBorder(new CompoundBorder(border,
                                       new EmptyBorder(10,
                                                       10,
                                                       10,
                                                       10)));
    bgPanel.add(new JLabel(" "));
    JLabel lblError = new JLabel(strMsg);
    lblError.setAlignmentX(Component.CENTER_ALIGNMENT);
    bgPanel.add(lblError);
    bgPanel.add(new JLabel(" "));

    frameWarningMessage.pack();
    frameWarningMessage.setVisible(true);
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    frameWarningMessage.setLocation(dim.width/2-frameWarningMessage.getWidth()/2,
                     dim.height/2-frameWarningMessage.getHeight()/2);
  }

  /**
   * Stacks the given labels in order between blank spacer labels in a centred window, and returns
   * the frame so callers such as the download action can dispose it. Label alignment is left to
   * the caller.
   */
  public JFrame showFramedLabels(String strTitle, JLabel[] lblArray) {

    JFrame frameMessage = new JFrame(strTitle);

    dwgBgImagePanel bgPanel = new dwgBgImagePanel("images/background.gif");

    Border     border;
    frameMessage.getContentPane().setLayout(new BorderLayout());
    bgPanel.setLayout(new BoxLayout(bgPanel, BoxLayout.Y_AXIS));
    frameMessage.getContentPane().add(bgPanel, BorderLayout.CENTER);

    border = new EmptyBorder(5, 5, 5, 5);
    border = new CompoundBorder(border, new BevelBorder(BevelBorder.LOWERED));
    bgPanel.setBorder(new CompoundBorder(border,
                                       new EmptyBorder(10,
                                                       10,
                                                       10,
                                                       10)));
    bgPanel.add(new JLabel(" "));

    int intCount = lblArray.length;
    for(int i = 0; i < intCount; i++) {
      bgPanel.add(lblArray[i]);
    }
    bgPanel.add(new JLabel(" "));

    frameMessage.pack();
    frameMessage.setVisible(true);
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    frameMessage.setLocation(dim.width/2-frameMessage.getWidth()/2,
                     dim.height/2-frameMessage.getHeight()/2);

    return frameMessage;
  }

  //implements dwgDownloadFileListListener
  public void dwgDownloadFileListFatalError(String strMsg) {
    // Fatal and ordinary download errors both open the same error window and set the
    // restart-required status.
    serverStatusShowError(strMsg);
  }

  //implements dwgDownloadFileListListener
  public void dwgDownloadFileListError(String strMsg) {
    serverStatusShowError(strMsg);
  }

  //implements dwgDownloadFileListListener
  public void dwgDownloadFileListWarning(String strMsg) {
    // Download warnings open a warning window without changing the status line.
    serverStatusShowWarning(strMsg);
  }

}
