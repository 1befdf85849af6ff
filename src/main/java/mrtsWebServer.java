/*
 * Serves files from a configured document root using a minimal HTTP/1.0 exchange. It works either
 * as a listening server or as a client that dials out to a fixed hub host and answers requests
 * arriving on that outbound socket. The outer thread's run either loops on accept, starting one
 * mrtsConnectionThread per socket, or opens a single hub connection. Each handler thread reads the
 * request with readHttpRequest, answers it with sendFile, then closes the socket and, in client
 * mode after success, reconnects. Handlers share the outer object's config, listener, statistics
 * and atomic connection count. In client mode each response starts with one character, "1" or "0",
 * telling the hub whether the download counts against the user's remaining downloads.
 */
import dwg.utils.dwgDebug;
import dwg.utils.dwgExpiredException;
import dwg.utils.dwgFile;
import dwg.utils.dwgFileByteArrayIterator;
import dwg.utils.dwgNet;
import dwg.utils.dwgProgStats;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * Thread that owns either the listening socket or the outbound hub link. Construct it fully before
 * start, because server mode relies on the socket the constructor binds. Attach a listener with
 * setListener to receive status reports; every listener call is skipped while it is null.
 */
public class mrtsWebServer extends Thread {

    /**
     * Backlog passed to ServerSocket: at most this many accepted-but-not-yet-taken connections
     * queue before the system refuses new ones.
     */
    static final int maxConnectionsWaiting = 5;
    /**
     * Configuration read by the outer thread and by every handler thread, such as server versus
     * client mode, document root, version string and remaining client downloads.
     */
    private mrtsConfig cfg = null;
    /**
     * Only created when the config says server mode; it stays null in client mode, where run never
     * touches it.
     */
    private ServerSocket socketListening = null;
    /**
     * The latest outbound socket to the hub, replaced on each reconnect; the handler thread it is
     * given closes it.
     */
    private Socket socketServerConnection = null;
    /**
     * Status sink; null means no status reports, so each use is guarded by a null check.
     */
    private mrtsServerListener listener = null;
    /**
     * Open handler count. The accept loop increments it and handler threads decrement it at the
     * end of run; it is atomic because those threads finish concurrently.
     */
    private final AtomicInteger cConnections = new AtomicInteger();
    /**
     * Counts calls to establishClientModeConnection, successful or not, so that any failure after
     * the first call is reported as a reconnect error rather than an initial connect error.
     */
    private int cClientConnectionsComplete = 0;
    private mrtsServerComms mrtsServer = null;
    /**
     * Download statistics: checked against its maximum in the constructor and incremented after
     * each counted remote download.
     */
    private dwgProgStats progStats = null;
    /**
     * Set true when run begins and set false when a hub connection attempt fails; isRunning
     * exposes it.
     */
    private boolean bRunning = false;

    /**
     * An unregistered instance whose progStats has reached its maximum is refused with
     * dwgExpiredException, so no socket is opened in that case. Binding the port here rather than
     * in run means a port already in use surfaces as an IOException to the caller before the
     * thread starts.
     */
    public mrtsWebServer(mrtsConfig cfg, dwgProgStats progStats) throws IOException, dwgExpiredException {
        this.cfg = cfg;
        this.progStats = progStats;

        if (!this.cfg.isRegistrationConfirmed()) {
            dwgDebug.print("non registered product");
            if (this.progStats.hasReachedMax()) {
                throw new dwgExpiredException("Already downloaded 3 files - to download more, please register the product, see http://www.hub-service.example");
            } else {
                dwgDebug.print("not over limit");
            }
        } else {
            dwgDebug.print("registered product");
        }

        // In client mode no port is bound; run connects later through
        // establishClientModeConnection.
        if (this.cfg.isServer()) {
            dwgDebug.print("creating server socket");
            socketListening = new ServerSocket(this.cfg.getPort(), maxConnectionsWaiting);
        }
    }

    /**
     * True from the start of run until a hub connection attempt fails; in server mode nothing in
     * this class sets it back to false.
     */
    public boolean isRunning() {
        return bRunning;
    }

    /**
     * Handles one socket on its own thread. The constructor wires up the streams and, in client
     * mode, sends the login; run reads one request, answers it and closes everything. Being a
     * static nested class, it reaches outer state through the webServer reference.
     */
    public static class mrtsConnectionThread extends Thread {

        /**
         * The socket this handler owns; run closes it on every path that reaches the close blocks.
         */
        protected Socket skt;
        /**
         * Character reader for the request, decoding with the platform default charset before
         * readHttpRequest sees any character.
         */
        private InputStreamReader isr;
        private OutputStream os;
        /**
         * Text writer for headers and text bodies; it wraps the same os as dos, so it must be
         * flushed before binary data follows.
         */
        private OutputStreamWriter osw;
        /**
         * Binary stream over the same os, used for file blocks and encoded data between flushed
         * text writes.
         */
        private DataOutputStream dos;
        /**
         * First whitespace-delimited word of the request, such as GET; it is only logged.
         */
        private String strReqCommand;
        /**
         * Second word after URL-decoding and dot-dot stripping; "/" selects the directory listing.
         */
        private String strReqFile;
        private boolean bGotFileName;
        /**
         * Peer address as text, compared with this machine's own addresses to choose the
         * client-mode flag and to decide whether a download is counted.
         */
        private String strIpConnected;
        /**
         * Set when the first character on the connection is 0x01. Such requests are never counted
         * in progStats or against client downloads, and they get an extra banner on the directory
         * listing.
         */
        private boolean bLocalConnection;
        // need to access various outside class stuff
        private final mrtsWebServer webServer;


        /**
         * Builds the reader and writers before run starts, so a socket whose streams cannot be
         * obtained throws IOException here and the caller never starts the thread.
         */
        public mrtsConnectionThread(mrtsWebServer server, Socket skt) throws IOException {
            // need to access stuff
            this.webServer = server;
            // Connection values
            this.skt = null;
            this.isr = null;
            this.os = null;
            this.osw = null;
            this.dos = null;
            this.strReqCommand = null;
            this.strReqFile = null;
            this.bGotFileName = false;
            this.strIpConnected = null;
            this.bLocalConnection = false;

            this.skt = skt;

            this.isr = new InputStreamReader(this.skt.getInputStream());
            this.os = this.skt.getOutputStream();
            this.osw = new OutputStreamWriter(this.os);
            this.dos = new DataOutputStream(this.os);

            // Kept as text so it can be compared by string equality with dwgNet's own-address
            // strings later.
            this.strIpConnected = dwgNet.getIpAddressAsString(this.skt.getInetAddress());

            // In client mode the hub expects a login as soon as the connection opens, before any
            // request arrives.
            if (server.cfg.isClient()) {
                // The leading number is the length of the tag-wrapped id: "<LOGIN>" and "</LOGIN>"
                // add 15 characters, so user id "abc" gives "18 <LOGIN>abc</LOGIN>".
                String strToSend = (server.cfg.getUserId().length() + 15) + " " + "<LOGIN>" + server.cfg.getUserId() + "</LOGIN>";
                dwgDebug.print("sending connection string :" + strToSend + ":");
                this.osw.write(strToSend, 0, strToSend.length());
                this.osw.flush();
            }
            dwgDebug.print(this.strIpConnected + " connected");
        }

        /**
         * Handles the request in three stages: read, check the client-mode allowance and send,
         * then close. ok records whether any stage failed. A failed read or send is answered with
         * a 500 page, and any failure also stops the client-mode reconnect at the end.
         */
        public void run() {
            // requestRead stays false when the stream ended before the request words were complete
            // or the read threw; that selects the quiet close path below.
            boolean requestRead = false;
            boolean ok = true;
            dwgDebug.print("client handler started");
            try {
                // accept requests
                requestRead = readHttpRequest();
            } catch (IOException e) {
                // ok false skips request handling and, in client mode, the later reconnect.
                ok = false;
                System.err.println("Failure reading request: " + e);
                if (webServer.listener != null) {
                    webServer.listener.serverStatusShowError("failed reading request", e);
                }

                try {
                    // The client-mode flag goes before the error page so the hub reads "0", not
                    // charged, ahead of the HTTP text.
                    if (!webServer.cfg.isServer()) {
                        osw.write("0", 0, 1);
                    }

                    // The Content-Length adds the exception text's length to a fixed count, so
                    // changing the fixed body text means changing that count too.
                    String strSend = "HTTP/1.0 500 OK\n" +
                            "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                            "Content-type: text/html\n" +
                            "Content-Length: " + (116 + e.toString().length()) + "\n\n" +
                            "<HTML>\n" +
                            "<HEAD>\n" +
                            "<title>MyRingToneServer Server error</title>\n" +
                            "</HEAD>\n\n" +
                            "<BODY>failed reading request<BR>" + e.toString() + "</BODY>\n" +
                            "</HTML>\n";

                    dwgDebug.print("sendFile() sending:" + strSend + ":");
                    osw.write(strSend, 0, strSend.length());
                    osw.flush();

                } catch (IOException ee) {
                    if (webServer.listener != null) {
                        webServer.listener.serverStatusShowError("failed reporting read request failure", ee);
                    }
                }
            }

            // no point handling the file request if for some reason we didn't get one
            if (requestRead && ok) {
                boolean bAllowed = true;

                // if we're in client mode then we MUST have downloads left
                if (!webServer.cfg.isServer()) {
                    // A zero or negative remaining count refuses the request. Nothing is written
                    // to the socket; the refusal is reported only on stderr and to the listener,
                    // and ok turns false, so no reconnect follows.
                    if (webServer.cfg.getClientModeDownloadsRemaining() <= 0) {
                        // just reject this request now
                        bAllowed = ok = false;
                        System.err.println("User id " + webServer.cfg.getUserId() + " has run out of client mode downloads, please purchase more downloads from hub-service.example or switch to server mode");
                        if (webServer.listener != null) {
                            webServer.listener.serverStatusShowError("User id " + webServer.cfg.getUserId() + " has run out of client mode downloads, please purchase more downloads from hub-service.example or switch to server mode");
                        }
                    }
                }

                if (bAllowed) {
                    // An IOException from sendFile, wherever in it the exception arose, is
                    // answered with a 500 page on the same socket, flagged "0" in client mode.
                    try {
                        // send file
                        sendFile();
                    } catch (IOException e) {
                        ok = false;
                        System.err.println("Failure sending file " + strReqFile + " : " + e);
                        if (webServer.listener != null) {
                            webServer.listener.serverStatusShowError("failure sending file " + strReqFile, e);
                        }

                        try {
                            if (!webServer.cfg.isServer()) {
                                osw.write("0", 0, 1);
                            }

                            String strSend = "HTTP/1.0 500 OK\n" +
                                    "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                    "Content-type: text/html\n" +
                                    "Content-Length: " + (118 + e.toString().length()) + "\n\n" +
                                    "<HTML>\n" +
                                    "<HEAD>\n" +
                                    "<title>MyRingToneServer Server error</title>\n" +
                                    "</HEAD>\n\n" +
                                    "<BODY>failure sending response<BR>" + e.toString() + "</BODY>\n" +
                                    "</HTML>\n";

                            dwgDebug.print("sendFile() sending:" + strSend + ":");
                            osw.write(strSend, 0, strSend.length());
                            osw.flush();

                        } catch (IOException ee) {
                            if (webServer.listener != null) {
                                webServer.listener.serverStatusShowError("failed reporting send failure", ee);
                            }
                        }
                    }
                }
            }

            // Decremented on every path, including a failed read. When the count returns to zero
            // with no failure, the listener is told the server is waiting again.
            if (webServer.cConnections.decrementAndGet() == 0) {
                dwgDebug.print("back to waiting state");
                if (ok) {
                    if (webServer.listener != null) {
                        // back to nothing looking for requests...
                        webServer.listener.serverStatusWaiting();
                    }
                }
            }

            // A request that was read is closed in full. In client mode after success, a new hub
            // connection follows at once, since each hub socket serves one request and is then
            // closed.
            if (requestRead) {
                // Close connections
                try {
                    dwgDebug.print("closing connection after handling request");
                    this.isr.close();
                    this.osw.close();
                    this.dos.close();
                    this.os.close();
                    // An exception from any close in this sequence skips the remaining closes and
                    // the reconnect, and it is reported to the listener.
                    this.skt.close();

                    // Do new connect stuff for client mode AS QUICK AS POSSIBLE AFTER DISCONNECT
                    if (!webServer.cfg.isServer()) {
                        if (ok) {
                            // Runs on this handler thread, so the next hub handler is started by
                            // the one now finishing.
                            webServer.establishClientModeConnection();
                        }
                    }
                } catch (IOException e) {
                    System.err.println("Failure closing connection after sending file: " + e);
                    if (webServer.listener != null) {
                        webServer.listener.serverStatusShowError("Failure closing connection after sending file", e);
                    }
                }

            } else {

                // oops connection lost for some reason
                try {
                    // Close errors are ignored because the peer is already gone; this path
                    // attempts no reconnect, even in client mode.
                    dwgDebug.print("closing connection after other end died");
                    this.isr.close();
                    this.osw.close();
                    this.dos.close();
                    this.os.close();
                    this.skt.close();
                } catch (IOException ioOK) {
                    // if we failed we failed, let's proceed as normal as possible anyway...
                }
            }
        }

        /**
         * Reads just enough of the request to find the path: one marker character, then the first
         * two whitespace-separated words, capped at 128 characters. It returns false only when the
         * stream ends first; then strReqFile stays null and the listener is told the connection
         * was lost. Example: the marker followed by "GET /my%20tone.mid HTTP/1.0" yields command
         * "GET" and file "/my tone.mid".
         */
        public boolean readHttpRequest() throws IOException {
            boolean bOK = true;

            // iC counts whitespace characters seen. cRead counts every character read after the
            // marker, whitespace included, so the 128 cap covers both words and the gap between
            // them.
            int iT, iC = 0, cRead = 0;
            // read the first byte - if this is ONE then it's a local connection
            iT = this.isr.read();
            // The first character is consumed here whether or not it is 0x01, and it never becomes
            // part of the command.
            if (iT == 0x01) {
                dwgDebug.print("LOCAL " + iT + " CONNECTION");
                this.bLocalConnection = true; // DOWNLOADS ARE FREE FOR LOCAL CONNECTIONS
            } else {
                dwgDebug.print("REMOTE " + iT + " CONNECTION");
            }

            // read the first two words of the request, at most 128 characters
            StringBuffer sb = new StringBuffer();
            while (cRead < 128) {
                iT = this.isr.read();
                dwgDebug.print("RCVD:" + iT);
                if (iT != -1) {
                    char cT = (char) iT;
                    // Any whitespace, including CR or LF, ends a word; a leading whitespace
                    // character ends an empty first word.
                    if (Character.isWhitespace(cT)) {
                        iC++;
                        if (iC == 1) {
                            // end of first word
                            this.strReqCommand = sb.toString();
                            // Clearing the buffer means that after the loop sb holds only the
                            // second word. If no whitespace arrives within 128 characters, it
                            // holds the partial first word instead, and strReqCommand stays null.
                            sb.delete(0, sb.length()); // empty it to be reused for the next word
                        } else {
                            // The second whitespace ends reading; the rest of the request line and
                            // any headers are left unread on the stream.
                            break; // only do first two words
                        }
                    } else {
                        sb.append(cT);
                    }
                    cRead++;
                } else {
                    // A -1 before the second word means the peer closed; bOK false makes run take
                    // the quiet close path.
                    dwgDebug.print("End of stream reached, only ever happen if something goes wrong");
                    if (webServer.listener != null) {
                        webServer.listener.serverStatusConnectionLost();
                        webServer.listener.serverStatusShowError("Connection to hub-service.example lost");
                    }
                    bOK = false;
                    break;
                }
            }

            if (bOK) {
                // When no path characters were collected, for example when two whitespace
                // characters follow the command directly, the request becomes the directory
                // listing.
                if (sb.length() > 0) {
                    // decode the filename to handle spaces etc.
                    // don't know if JVM supports UTF-8 so catch the exception
                    String strNotEncoded = sb.toString();
                    try {
                        // Decoding turns "%20" and "+" into spaces, which matches the URLEncoder
                        // form used for links in the listing.
                        this.strReqFile = URLDecoder.decode(strNotEncoded, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        dwgDebug.print("UTF-8 encoding not supported...");
                        // Falls back to the raw word, with its escapes still in place.
                        this.strReqFile = strNotEncoded;
                    }

                    this.bGotFileName = true;

                    if (this.strReqCommand != null) {
                        dwgDebug.print("readHttpRequest() received:" + this.strReqCommand + ":" + this.strReqFile + ": and successfully got the filename");
                    } else {
                        dwgDebug.print("readHttpRequest() received file request:" + this.strReqFile + ": and successfully got the filename");
                    }

                    // examine the filename for .. because people could use this to access the hard disk
                    // strip every occurrence out
                    boolean bSomethingDone = false;
                    // The start value of 1 only makes the loop body run once. Each pass removes
                    // the first "../" found, or failing that the first "..\", and the loop repeats
                    // until neither remains. Example: "a/../../b" becomes "a/../b" and then "a/b".
                    // A removal that joins characters into a new match is caught on the next pass.
                    int iIndexOfDots = 1;
                    StringBuffer sbTemp = new StringBuffer(this.strReqFile);
                    while (iIndexOfDots >= 0) {
                        iIndexOfDots = sbTemp.indexOf("../");
                        if (iIndexOfDots < 0) {
                            iIndexOfDots = sbTemp.indexOf("..\\");
                        }

                        if (iIndexOfDots >= 0) {
                            // Three characters go: the two dots and the following slash or
                            // backslash.
                            sbTemp.replace(iIndexOfDots, iIndexOfDots + 3, "");
                            bSomethingDone = true;
                        }
                    }
                    if (bSomethingDone) {
                        // nothing left but the directory
                        this.strReqFile = sbTemp.length() > 0 ? sbTemp.toString() : "/";
                        dwgDebug.print("readHttpRequest() modified file request to be " + this.strReqFile);
                    }
                } else {
                    // always ...
                    this.strReqFile = "/";
                    dwgDebug.print("readHttpRequest() received no file request, they want the directory");
                }
            }

            return bOK;
        }

        /**
         * Compares canonical paths, which resolve "." and ".." and, on most systems, symbolic
         * links, so the test applies to where f really is. Adding the separator before the prefix
         * test stops a sibling with a longer name from passing: base "/tones" accepts
         * "/tones/a.mid" but rejects "/tones2/a.mid". The base directory itself also passes.
         */
        private static boolean isWithinDirectory(File dir, File f) throws IOException {
            String strBase = dir.getCanonicalPath();
            String strPath = f.getCanonicalPath();
            String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
            return strPath.equals(strBase) || strPath.startsWith(strPrefix);
        }

        /**
         * Builds and writes the whole response for strReqFile. It first makes sure the document
         * root is a directory, creating it with a readme page when absent. It then lists the root
         * for "/" or serves one file, choosing among error pages, size-limit pages, text, raw
         * binary or wrapped encoded delivery. In client mode each branch writes the "0" or "1"
         * flag before the HTTP text. Only delivered remote downloads increment progStats and use
         * up a client-mode download.
         */
        private void sendFile() throws IOException {
            // make doc root exist and path neat
            StringBuffer sbDocRoot = new StringBuffer(webServer.cfg.getDocumentRoot());
            // Backslashes become forward slashes so later joins with "/" stay consistent:
            // "C:\tones" becomes "C:/tones". Replacing one character with one keeps the length, so
            // substring(i, i + 1) stays in range.
            for (int i = 0; i < sbDocRoot.length(); i++) {
                if (sbDocRoot.substring(i, i + 1).equals("\\")) {
                    sbDocRoot.replace(i, i + 1, "/");
                }
            }
            // bOK ends true only when the root is, or has just become, a directory.
            // bDocRootExistsAsFile separates the "is a file" page from the "could not be created"
            // page.
            boolean bOK = false;
            boolean bDocRootExistsAsFile = false;
            File fDocRootDir = new File(sbDocRoot.toString());

            // An existing root that is a regular file is left untouched; it only selects the "is a
            // file" page below.
            if (fDocRootDir.exists()) {
                if (fDocRootDir.isDirectory()) {
                    bOK = true;
                } else {
                    bDocRootExistsAsFile = true;
                }
            } else {
                try {
                    // need to create it including parents incase we're more than one directory in
                    dwgDebug.print("sendFile() making docroot at :" + sbDocRoot + ":");
                    // mkdirs also builds any absent parent directories; a false return leaves bOK
                    // false.
                    bOK = fDocRootDir.mkdirs();

                    if (bOK) {
                        // make a suitable .html file for new MyRingToneServers
                        dwgDebug.print("sendFile() making readme.html");
                        // A newly created root gets a readme page so the first listing shows
                        // instructions. An IOException while writing it propagates out of
                        // sendFile, and run answers with a 500 page.
                        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(sbDocRoot + "/readme.html")));

                        pw.println("<HTML>");
                        pw.println("<HEAD>");
                        pw.println("<TITLE>MyRingToneServer readme page</TITLE>");
                        pw.println("</HEAD>");
                        pw.println("<BODY>");
                        pw.println("<CENTER>Welcome to MyRingToneServer</CENTER>");
                        pw.println("<BR>");
                        pw.println("Copy the files you want to make available via MyRingToneServer to " + sbDocRoot + "<BR>");
                        pw.println("<BR>");
                        pw.println("When you no longer wish them to be available via MyRingToneServer, remove them from " + sbDocRoot + "<BR>");
                        pw.println("<BR>");
                        pw.println("P.S. Files are only available while MyRingToneServer is running on your computer.<BR>");
                        pw.println("<BR>");
                        pw.println("<BR>");
                        pw.println("To stop this file being shown to your phone, remove readme.html from " + sbDocRoot + "<BR>");
                        pw.println("</BODY>");
                        pw.println("</HTML>");
                        pw.flush();
                        pw.close();

                    } else {
                        // Reached when mkdirs returned false; a SecurityException takes the catch
                        // below instead, and both end on the "could not be created" page.
                        dwgDebug.print("sendFile() The \"Files from Directory\" (" + sbDocRoot.toString() + ") could not be created");
                        if (webServer.listener != null) {
                            webServer.listener.serverStatusShowError("The \"Files from Directory\" from your settings screen does not exist and could not be created", new FileNotFoundException(sbDocRoot.toString()));
                        }
                    }
                } catch (SecurityException e) {
                    dwgDebug.print("sendFile() Failure setting up \"Files from Directory\"" + e);
                    if (webServer.listener != null) {
                        webServer.listener.serverStatusShowError("Failure setting up \"Files from Directory\"", e);
                    }
                }
            }

            // Both pages below carry hard-coded Content-Length values, so editing either body text
            // means updating its number.
            if (!bOK) {
                if (bDocRootExistsAsFile) {

                    if (!webServer.cfg.isServer()) {
                        this.osw.write("0", 0, 1);
                    }

                    String strSend = "HTTP/1.0 404 OK\n" +
                            "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                            "Content-type: text/html\n" +
                            "Content-Length: 158\n\n" +
                            "<HTML>\n" +
                            "<HEAD>\n" +
                            "<title>No Files</title>\n" +
                            "</HEAD>\n\n" +
                            "<BODY>The \"Files from Directory\" from the settings screen exists but is a file not a directory.</BODY>\n" +
                            "</HTML>\n";
                    dwgDebug.print("sendFile() sending:" + strSend + ":");
                    this.osw.write(strSend, 0, strSend.length());
                    this.osw.flush();

                } else {
                    if (!webServer.cfg.isServer()) {
                        this.osw.write("0", 0, 1);
                    }
                    String strSend = "HTTP/1.0 404 OK\n" +
                            "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                            "Content-type: text/html\n" +
                            "Content-Length: 161\n\n" +
                            "<HTML>\n" +
                            "<HEAD>\n" +
                            "<title>No Files</title>\n" +
                            "</HEAD>\n\n" +
                            "<BODY>The \"Files from Directory\" from the settings screen does not exist and could not be created.</BODY>\n" +
                            "</HTML>\n";
                    dwgDebug.print("sendFile() sending:" + strSend + ":");
                    this.osw.write(strSend, 0, strSend.length());
                    this.osw.flush();
                }
            } else {
                // doc root exists and is all good

                if (this.strReqFile.equals("/")) {
                    // request for /
                    // ... send a list of files...

                    StringBuffer sb = new StringBuffer("<HTML>\n" +
                            "<HEAD>\n" +
                            "<title>MyRingToneServer</title>\n" +
                            "</HEAD>\n\n" +
                            "<BODY>\n");

                    // listFiles returns null when the directory cannot be read, and that case is
                    // reported differently from an empty directory. Subdirectories are listed
                    // along with files.
                    File[] files = fDocRootDir.listFiles();

                    int cFiles = 0;
                    if (files != null) {
                        cFiles = files.length;
                    }

                    if (cFiles <= 0) {
                        if (files != null) {
                            sb.append("No Files to download");
                        } else {
                            sb.append("The \"Files from Directory\" from the settings screen exists but is not readable.");
                        }
                    } else {
                        // The banner only appears for connections that sent the 0x01 marker.
                        if (bLocalConnection) {
                            sb.append("<TABLE BORDER=0><TR><TD ALIGN=CENTER><B><FONT COLOR=#FF0000 SIZE=+1>This is the screen that will show on your phone<BR>(without this top section)<BR>when you use the browser on your phone.</FONT></B></TD><TR></TABLE><HR>");
                        }

                        // show them who they're talking to!!!
                        sb.append("MyRingToneServer:<BR>");
                    }

                    // With cFiles at 0 the loop does nothing, which covers both the null and the
                    // empty case.
                    for (int i = 0; i < cFiles; i++) {
                        String strNotEncoded = files[i].getName();
                        String str;
                        try {
                            // The encoded name goes in the href and the raw name in the link text.
                            // A space encodes as "+", which readHttpRequest decodes back, so "my
                            // tone.mid" links as "my+tone.mid" and resolves to the same file.
                            str = URLEncoder.encode(strNotEncoded, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            dwgDebug.print("UTF-8 encoding not supported...");
                            str = strNotEncoded;
                        }
                        sb.append("<A HREF=\"" + str + "\">" + strNotEncoded + "</A><BR>\n");
                    }

                    sb.append("<BR><HR>For help making your own ringtones see, <A HREF=\"http://www.audio-help.example/guide.html\">audio-help.example</A>.</BODY>\n</HTML>\n");

                    // The listing itself is free in client mode: its flag is always "0".
                    if (!webServer.cfg.isServer()) {
                        this.osw.write("0", 0, 1);
                    }

                    // Content-Length counts bytes from getBytes in the platform default charset,
                    // the same charset the OutputStreamWriter uses, so it matches what is sent
                    // even for non-ASCII names.
                    String strSend = "HTTP/1.0 200 OK\n" +
                            "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                            "Content-type: text/html\n" +
                            "Content-Length: " + sb.toString().getBytes().length + "\n\n" + sb.toString();

                    dwgDebug.print("sendFile() sending:" + strSend + ":");

                    this.osw.write(strSend, 0, strSend.length());
                    this.osw.flush();

                } else {
                    // request for a file
                    // ... send the file...

                    // add docroot to this request
                    StringBuffer sbReqFile = new StringBuffer(this.strReqFile);

                    // don't let them do http://192.168.0.4:5678//Documentsandsettings etc. etc.
                    if (sbReqFile.substring(0, 1).equals("/") &&
                            sbDocRoot.substring(sbDocRoot.length() - 1).equals("/")) {
                        // Prevents a doubled slash when joining. Root "C:/tones/" plus "/a.mid"
                        // gives "C:/tones/a.mid", and root "C:/tones" keeps the slash and gives
                        // the same path. strReqFile is not empty on this branch, so substring(0,
                        // 1) is in range.
                        sbReqFile.deleteCharAt(0);
                    }

                    // The joined string is the path tried on disk: root "C:/tones" and request
                    // "/sub/a.mid" give "C:/tones/sub/a.mid".
                    sbReqFile.insert(0, sbDocRoot.toString());

                    dwgDebug.print("sendFile() searching for:" + sbReqFile + ":");
                    File f = new File(sbReqFile.toString());
                    // dwgFile supplies the extension used to choose the content type, plus the
                    // readers for text and encoded delivery.
                    dwgFile fi = new dwgFile(f);
                    int cFileLength = 0;
                    boolean bCanRead = false;

                    // A file counts as readable only if it exists and its canonical path lies
                    // within the document root. A path that leads outside the root, through a link
                    // or otherwise, gets the same 404 as a file that does not exist.
                    if (f != null) {
                        // if this comes out as false then we must not be allowed to read it
                        bCanRead = f.exists() && isWithinDirectory(fDocRootDir, f);
                        dwgDebug.print("sendFile() file handle created (exists flag set to " + bCanRead);
                        if (bCanRead) {
                            // The length is cast to int for the empty and size-limit checks below;
                            // the raw binary header takes f.length() directly instead.
                            cFileLength = (int) f.length();
                        }
                        dwgDebug.print("sendFile() file length of :" + cFileLength + ":");
                    } else {
                        f = null;
                        dwgDebug.print("sendFile() file handle creation failure");
                    }

                    // Branch order matters: not found, then empty, then the unregistered 150 KB
                    // limit, then the registered 512 KB limit, then delivery. The 512 KB test only
                    // checks client mode because unregistered clients were already stopped at 150
                    // KB.
                    if (!bCanRead) {

                        if (!webServer.cfg.isServer()) {
                            this.osw.write("0", 0, 1);
                        }
                        String strBody = "<HTML>\n" +
                                "<HEAD>\n" +
                                "<title>404 Not found</title>\n" +
                                "</HEAD>\n\n" +
                                "<BODY>The requested document does not exist." +
                                "<BR>" +
                                "<BR>" +
                                "This error message is sometimes also shown when the filename has strange characters in it (e.g. &amp; and &quot; characters, others too)" +
                                "<BR>" +
                                "If you suspect this is the case, rename the file to not contain these special characters.</BODY>\n" +
                                "</HTML>\n";

                        // These pages compute Content-Length from strBody.length(), which equals
                        // the byte count only while the body stays ASCII.
                        String strSend = "HTTP/1.0 404 OK\n" +
                                "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                "Content-type: text/html\n" +
                                "Content-Length: " + strBody.length() + "\n\n" +
                                strBody;

                        dwgDebug.print("sendFile() sending:" + strSend + ":");

                        this.osw.write(strSend, 0, strSend.length());
                        this.osw.flush();

                    } else if (cFileLength == 0) {

                        // A zero-byte file gets a 404, and so does one whose length cannot be
                        // read, since File.length returns 0 in that case.
                        if (!webServer.cfg.isServer()) {
                            this.osw.write("0", 0, 1);
                        }

                        String strBody = "<HTML>\n" +
                                "<HEAD>\n" +
                                "<title>File found but empty or unreadable</title>\n" +
                                "</HEAD>\n\n" +
                                "<BODY>The requested document exists but was not readable by MyRingToneServer (or was empty).</BODY>\n" +
                                "</HTML>\n";

                        String strSend = "HTTP/1.0 404 OK\n" +
                                "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                "Content-type: text/html\n" +
                                "Content-Length: " + strBody.length() + "\n\n" +
                                strBody;

                        dwgDebug.print("sendFile() sending:" + strSend + ":");

                        this.osw.write(strSend, 0, strSend.length());
                        this.osw.flush();

                    } else if (cFileLength >= 150 * 1024 &&
                            !webServer.cfg.isServer() &&
                            !webServer.cfg.isRegistrationConfirmed()) {

                        // if client and not registered and file is over 150kb tell them to get lost
                        this.osw.write("0", 0, 1);

                        // 150 * 1024 is 153,600 bytes, the figure quoted on the page, and a file
                        // of exactly that size is already refused. The page goes out with status
                        // 200 and flag "0", so nothing is charged.
                        String strBody = "<HTML>\n" +
                                "<HEAD>\n" +
                                "<title>File too large for client mode</title>\n" +
                                "</HEAD>\n\n" +
                                "<BODY>The requested document exists but is " + cFileLength + " bytes in size" +
                                "<BR>" +
                                "Which is over the 153,600 byte limit (150kb) for unregistered versions of MyRingToneServer in client mode." +
                                "<BR><BR>" +
                                "Use a smaller file to test, or reconfigure your ringtone server to use server mode." +
                                "<BR><BR>" +
                                "Registered versions of MyRingToneServer can work with up to 512kb size files in client mode." +
                                "<BR><BR>" +
                                "Some phones, however, will not allow large files to be used as ringtones." +
                                "<BR>" +
                                "Reducing the quality of a file is a great way to make a file much smaller." +
                                "<BR>" +
                                "Human hearing cannot easily tell the difference between a good quality (large) file and a medium quality (smallish) file." +
                                "<BR>" +
                                "You can spot the difference when you use a very low quality (very small) file though." +
                                "<BR><BR>" +
                                "For help making your own ringtones see, <A HREF=\"http://www.audio-help.example/guide.html\">audio-help.example</A>." +
                                "</BODY>\n" +
                                "</HTML>\n";

                        String strSend = "HTTP/1.0 200 OK\n" +
                                "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                "Content-type: text/html\n" +
                                "Content-Length: " + strBody.length() + "\n\n" +
                                strBody;

                        dwgDebug.print("sendFile() sending:" + strSend + ":");

                        this.osw.write(strSend, 0, strSend.length());
                        this.osw.flush();

                    } else if (cFileLength >= 512 * 1024 && !webServer.cfg.isServer()) {

                        // if client and they're registered but it's over 512kb then tell them to get lost...
                        // if they're not a registered version then they won't get this far on account of test
                        // for lower values directly above
                        this.osw.write("0", 0, 1);

                        // 512 * 1024 is 524,288 bytes. This limit applies to registered clients;
                        // server mode has no size limit.
                        String strBody = "<HTML>\n" +
                                "<HEAD>\n" +
                                "<title>File too large for client mode</title>\n" +
                                "</HEAD>\n\n" +
                                "<BODY>The requested document exists but is " + cFileLength + " bytes in size" +
                                "<BR>" +
                                "Which is over the 524,288 byte limit (512kb) for registered versions of MyRingToneServer in client mode" +
                                "<BR><BR>" +
                                "Use a smaller file, or reconfigure your ringtone server to use server mode." +
                                "<BR><BR>" +
                                "Registered versions of MyRingToneServer can work with up to 512kb size files in client mode." +
                                "<BR><BR>" +
                                "Some phones, however, will not allow large files to be used as ringtones." +
                                "<BR>" +
                                "Reducing the quality of a file is a great way to make a file much smaller." +
                                "<BR>" +
                                "Human hearing cannot easily tell the difference between a good quality (large) file and a medium quality (smallish) file." +
                                "<BR>" +
                                "You can spot the difference when you use a very low quality (very small) file though." +
                                "<BR><BR>" +
                                "For help making your own ringtones see, <A HREF=\"http://www.audio-help.example/guide.html\">audio-help.example</A>." +
                                "</BODY>\n" +
                                "</HTML>\n";

                        String strSend = "HTTP/1.0 200 OK\n" +
                                "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                "Content-type: text/html\n" +
                                "Content-Length: " + strBody.length() + "\n\n" +
                                strBody;

                        dwgDebug.print("sendFile() sending:" + strSend + ":");

                        this.osw.write(strSend, 0, strSend.length());
                        this.osw.flush();

                    } else {

                        dwgDebug.print("sendFile() file exists and is not empty");

                        // The content type comes from mrtsContentTypes by file extension. Types
                        // starting with "text" are sent as a decoded string, and all other types
                        // as bytes.
                        byte abData[] = null;
                        String strContentTypeHead;

                        // get the content
                        String strContentType = mrtsContentTypes.getType(fi.getFileExtension());

                        // work out if we can handle it as a string or need to binary it up
                        if (strContentType.startsWith("text")) {
                            /* handle as a string */

                            // set the outgoing content type
                            strContentTypeHead = "Content-type: " + strContentType;

                            // A null from readAsString is treated as unreadable and answered with
                            // a 404 page flagged "0".
                            String strData = fi.readAsString();

                            if (strData != null) {

                                // send the headers

                                if (!webServer.cfg.isServer()) {
                                    // remote connection
                                    if (!this.strIpConnected.equals(dwgNet.getMyIpAddress()) &&
                                            !this.strIpConnected.equals(dwgNet.getLocalHostIpAddress())) {
                                        // Always charge for remote connection
                                        this.osw.write("1", 0, 1);
                                    } else {
                                        // Never charge for local connection
                                        this.osw.write("0", 0, 1);
                                    }
                                }

                                // Content-Length uses the string's default-charset byte count,
                                // which matches the writer's encoding.
                                String strSend = "HTTP/1.0 200 OK\n" +
                                        "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                        strContentTypeHead + "\n" +
                                        "Content-Length: " + strData.getBytes().length + "\n\n" +
                                        strData;

                                // send the data
                                dwgDebug.print("sendFile() sending " + strSend.length() + " byte response of:" + strSend + ":");

                                // Header and text body go out as one write and one flush.
                                this.osw.write(strSend, 0, strSend.length());
                                this.osw.flush();

                                // A download is counted only when the peer address differs from
                                // both of this machine's addresses and the 0x01 marker was absent.
                                if (!this.strIpConnected.equals(dwgNet.getMyIpAddress()) &&
                                        !this.strIpConnected.equals(dwgNet.getLocalHostIpAddress()) &&
                                        !this.bLocalConnection) {
                                    webServer.progStats.increment(); // a version of this program installed and working!

                                    // if they're in client mode make them pay...
                                    if (!webServer.cfg.isServer()) {
                                        // Only client mode uses up a download; server mode just
                                        // records the statistic.
                                        webServer.cfg.decrementClientModeDownloadsRemaining();
                                    }
                                }


                            } else {
                                // report not readable...
                                if (!webServer.cfg.isServer()) {
                                    // always free for failure...
                                    this.osw.write("0", 0, 1);
                                }

                                // Fixed Content-Length again, tied to this exact body text.
                                String strSend = "HTTP/1.0 404 OK\n" +
                                        "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                        "Content-type: text/html\n" +
                                        "Content-Length: 145\n\n" +
                                        "<HTML>\n" +
                                        "<HEAD>\n" +
                                        "<title>404 Not found</title>\n" +
                                        "</HEAD>\n\n" +
                                        "<BODY>The requested document exists but was not readable by MyRingToneServer.</BODY>\n" +
                                        "</HTML>\n";

                                // send the data
                                dwgDebug.print("sendFile() sending " + strSend.length() + " byte response of:" + strSend + ":");

                                this.osw.write(strSend, 0, strSend.length());
                                this.osw.flush();

                            }

                        } else {
                            /* handle as binary */

                            if (webServer.cfg.getForwardLock().equals("off")) {
                                /* Forward Lock Turned off */

                                if (!webServer.cfg.isServer()) {
                                    // remote connection
                                    if (this.strIpConnected.equals(dwgNet.getMyIpAddress()) ||
                                            this.strIpConnected.equals(dwgNet.getLocalHostIpAddress()) ||
                                            sbReqFile.toString().endsWith("/favicon.ico")) {
                                        // Never charge for local connection or the Firefox icon
                                        this.osw.write("0", 0, 1);
                                    } else {
                                        // Always charge for remote connection
                                        this.osw.write("1", 0, 1);
                                    }
                                }

                                // Accept-Ranges is added only on this raw binary path.
                                strContentTypeHead = "Accept-Ranges: bytes\n" + "Content-type: " + strContentType;

                                // Content-Length here is the exact file size from f.length(), not
                                // the int cFileLength.
                                String strHead = "HTTP/1.0 200 OK\n" +
                                        "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                        strContentTypeHead + "\n" +
                                        "Content-Length: " + f.length() + "\n\n";

                                // send the headers
                                dwgDebug.print("sendFile() sending " + strHead.length() + " byte response of" + strHead +
                                        ": PLUS " + f.length() + " bytes of BINARY DATA");

                                // The header travels through the buffered text writer and must be
                                // flushed before the first binary block; otherwise the header
                                // could reach the socket after the data.
                                this.osw.write(strHead, 0, strHead.length());
                                this.osw.flush();

                                // now send the raw data
                                dwgFileByteArrayIterator dfbai = new dwgFileByteArrayIterator(f, 1024 * 4); // 4kb blocks
                                // Blocks of up to 4 KB are written in the order nextRead returns
                                // them, each flushed straight away; a null ends the loop.
                                abData = dfbai.nextRead();
                                while (abData != null) {
                                    // write a block
                                    this.dos.write(abData, 0, abData.length);
                                    this.dos.flush();
                                    abData = dfbai.nextRead();
                                }

                                // The favicon exclusion matches the flag written above, so on this
                                // path a browser fetching its icon neither uses up a download nor
                                // adds to the statistics.
                                if (!this.strIpConnected.equals(dwgNet.getMyIpAddress()) &&
                                        !this.strIpConnected.equals(dwgNet.getLocalHostIpAddress()) &&
                                        !this.bLocalConnection &&
                                        !sbReqFile.toString().endsWith("/favicon.ico")) {
                                    webServer.progStats.increment(); // a version of this program installed and working!

                                    // if they're in client mode make them pay...
                                    if (!webServer.cfg.isServer()) {
                                        webServer.cfg.decrementClientModeDownloadsRemaining();
                                    }
                                }


                            } else {
                                /* Forward Lock Turned on (Sent in wrapper) */

                                try {
                                    // Wrapped delivery reads the whole file into memory and
                                    // MIME-encodes it into a byte buffer with the encoding name
                                    // from getDrmEncoding. The result is then sent between the
                                    // wrapper's start text and end text. An encoding name
                                    // MimeUtility.encode does not support raises
                                    // MessagingException, which is handled below.
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    OutputStream encodeStream = MimeUtility.encode(os, webServer.cfg.getDrmEncoding());

                                    // encode
                                    abData = fi.readAsByteArray();
                                    encodeStream.write(abData, 0, abData.length);
                                    encodeStream.flush();
                                    abData = os.toByteArray();
                                    encodeStream.close();

                                    // The flag is written only after encoding has been done, so an
                                    // encoding failure is flagged "0" by the catch block instead.
                                    if (!webServer.cfg.isServer()) {
                                        // remote connection
                                        if (this.strIpConnected.equals(dwgNet.getMyIpAddress()) ||
                                                this.strIpConnected.equals(dwgNet.getLocalHostIpAddress()) ||
                                                sbReqFile.toString().endsWith("/favicon.ico")) {
                                            // Never charge for local connection or the Firefox icon
                                            this.osw.write("0", 0, 1);
                                        } else {
                                            // Always charge for remote connection
                                            this.osw.write("1", 0, 1);
                                        }
                                    }

                                    // mrtsDrmWrapper supplies three pieces: the header lines, the
                                    // start text written straight after them, and the end text
                                    // written after the encoded data.
                                    mrtsDrmWrapper drm = new mrtsDrmWrapper(fi, webServer.cfg);
                                    String strEnd = drm.getEnd();
                                    String strHead = "HTTP/1.0 200 OK\n" +
                                            "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                            drm.getHeader() + "\n" +
                                            drm.getStart();

                                    // send the headers
                                    dwgDebug.print("sendFile() sending:" + strHead + ": PLUS " + abData.length + " bytes of BINARY DATA PLUS " + strEnd.length() + " bytes of footer data " + strEnd);

                                    // Order on the wire: status line, wrapper header and start
                                    // through the text writer, encoded bytes through the data
                                    // stream, then the end text through the text writer, with a
                                    // flush before each switch.
                                    this.osw.write(strHead, 0, strHead.length());
                                    this.osw.flush();

                                    // now send the raw data
                                    this.dos.write(abData, 0, abData.length);
                                    this.dos.flush();

                                    // now send the signature block
                                    this.osw.write(strEnd, 0, strEnd.length());
                                    this.osw.flush();

                                    // Counting follows the same rules as the raw path: remote
                                    // address, no 0x01 marker, and not the favicon.
                                    if (!this.strIpConnected.equals(dwgNet.getMyIpAddress()) &&
                                            !this.strIpConnected.equals(dwgNet.getLocalHostIpAddress()) &&
                                            !this.bLocalConnection &&
                                            !sbReqFile.toString().endsWith("/favicon.ico")) {
                                        webServer.progStats.increment(); // a version of this program installed and working!

                                        // if they're in client mode make them pay...
                                        if (!webServer.cfg.isServer()) {
                                            webServer.cfg.decrementClientModeDownloadsRemaining();
                                        }
                                    }
                                } catch (MessagingException e) {
                                    // An unsupported or failing encoding is answered with a 500
                                    // page naming the configured encoding, flagged "0".
                                    if (!webServer.cfg.isServer()) {
                                        // remote connection
                                        this.osw.write("0", 0, 1);
                                    }

                                    String strBody = "<HTML>\n" +
                                            "<HEAD>\n" +
                                            "<title>Encoding error</title>\n" +
                                            "</HEAD>\n\n" +
                                            "<BODY>The requested document exists but the encoding by MyRingToneServer into " + webServer.cfg.getDrmEncoding() + " mode failed: " + e.toString() + "</BODY>\n" +
                                            "</HTML>\n";
                                    // Like the other computed pages, this one takes Content-Length
                                    // from the body's character length.
                                    String strSend = "HTTP/1.0 500 OK\n" +
                                            "Server: MyRingToneServer/" + webServer.cfg.getMrtsVersion() + "\n" +
                                            "Content-type: text/html\n" +
                                            "Content-Length: " + strBody.length() + "\n\n" +
                                            strBody;

                                    dwgDebug.print("sendFile() sending:" + strSend + ":");

                                    this.osw.write(strSend, 0, strSend.length());
                                    this.osw.flush();
                                }

                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Opens one outbound socket to a fixed hub host and port and hands it to a new handler thread,
     * whose constructor sends the login. run calls it once, and each handler calls it again after
     * a successful request. On failure bRunning turns false and this method does not retry.
     */
    private void establishClientModeConnection() {
        dwgDebug.print("creating server connection");
        try {
            dwgDebug.print("trying to create connection to hub-service.example");
            // Both the host name and the port are fixed here rather than read from the config.
            socketServerConnection = new Socket(InetAddress.getByName("hub-service.example"), 21099);
            dwgDebug.print("socket created, creating handler thread");
            mrtsConnectionThread ct = new mrtsConnectionThread(this, socketServerConnection);
            dwgDebug.print("handler thread created, starting");
            if (listener != null) {
                // The listener is told "waiting" before the handler starts, so this status is set
                // before the handler can report anything else.
                listener.serverStatusWaiting(); // back to nothing looking for requests...
            }
            ct.start();
        } catch (IOException e) {
            bRunning = false; // stopped
            // Since the counter below also grows after failures, a failed first attempt makes any
            // later failure report as a reconnect.
            if (cClientConnectionsComplete > 0) {
                // already been connected, this must be a reconnect
                System.err.println("Error re-connecting to hub-service.example: " + e);
                if (listener != null) {
                    listener.serverStatusShowError("Error re-connecting to hub-service.example", e);
                }
            } else {
                // first connection
                System.err.println("Error connecting to hub-service.example: " + e);
                if (listener != null) {
                    listener.serverStatusShowError("Error connecting to hub-service.example", e);
                }
            }
        }
        // Incremented after success and failure alike.
        cClientConnectionsComplete++;
    }

    /**
     * Server mode loops forever on accept, starting one handler per connection. Client mode makes
     * one hub connection and returns, leaving later connections to the handler threads. bRunning
     * is set true in both modes before any connection exists.
     */
    public void run() {
        if (this.cfg.isServer()) {
            boolean bOK = true;
            Socket s = null;
            bRunning = true;

            // if server listen for connections
            while (true) {
                dwgDebug.print("Waiting for connections...");
                bOK = true;

                try {
                    if (listener != null) {
                        listener.serverStatusWaiting(); // back to nothing looking for requests...
                    }
                    // Blocks until a client connects; socketListening was bound in the constructor
                    // because the config says server mode.
                    s = socketListening.accept();
                } catch (IOException e) {
                    dwgDebug.print("failed to setup connection");
                    if (listener != null) {
                        listener.serverStatusShowError("failed to start server", e);
                    }
                    // A failed accept is reported as a start failure, and the loop goes back to
                    // waiting.
                    bOK = false;
                }

                if (bOK) {
                    // Counted before the handler starts, so a handler that finishes quickly cannot
                    // decrement first.
                    cConnections.incrementAndGet();

                    if (listener != null) {
                        listener.serverStatusConnected();
                    }

                    dwgDebug.print("got a connection, creating handler");

                    try {
                        // The handler constructor opens the socket streams; if it throws, the
                        // error is reported and no thread starts for this socket.
                        new mrtsConnectionThread(this, s).start();
                    } catch (IOException e) {
                        System.err.println("raw socket setup successful but we failed to link into it");
                        if (listener != null) {
                            listener.serverStatusShowError("failed to create request handler", e);
                        }
                    }
                }
            }

        } else {
            // connect to server, wait for requests
            bRunning = true;
            // Runs on this thread and returns after starting the first handler, so in client mode
            // this thread ends here.
            establishClientModeConnection();
        }
    }

    /**
     * Swaps in a new server-comms object and returns the previous one, which may be null.
     */
    public mrtsServerComms setServerComms(mrtsServerComms s) {
        mrtsServerComms tmp = mrtsServer;
        mrtsServer = s;
        return tmp;
    }

    /**
     * Same swap for the listener. Handlers read the field each time they report, so the change
     * takes effect on their next status call.
     */
    public mrtsServerListener setListener(mrtsServerListener listener) {
        mrtsServerListener l = this.listener;
        this.listener = listener;
        return l;
    }
}
