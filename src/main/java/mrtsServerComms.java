/*
 * Talks over HTTP to the login and WAP push CGI scripts, using settings from the mrtsConfig passed
 * in. login() sends user id, key, port and mode, then scans the returned HTML for fixed marker
 * strings. From them it sets the logged-in flag, WAN IP address, expiry flag and client download
 * count, and writes some of these back into the config. sendWapPush() asks the server to send to
 * the configured country and phone number, then shows the returned page in a popup browser through
 * a temporary file. Network errors in login() are stored in lastException, not thrown.
 */
import dwg.utils.dwgDebug;
import dwg.utils.dwgHttp;
import dwg.utils.dwgPopupBrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;

public class mrtsServerComms
{
  /**
   * Holds the value login() last returned.
   */
  private boolean   bLoggedIn = false;
  private boolean   bExpiredRegistration = false;
  private mrtsConfig cfg = null;
  private String     strWanIpAddress = null;
  /**
   * Network exception from the last login() call; it is cleared when the server answers with
   * success.
   */
  private Exception lastException = null;

  public mrtsServerComms(mrtsConfig cfg)
  {
    this.cfg = cfg;
  }

  public boolean login() throws mrtsLoginException
  {
    boolean     bRetVal = true;

    try
    {
      String cmd;

      // The two requests differ only in the m parameter.
      if(cfg.isServer())
      {
        cmd = "http://www.mediaportal.example/cgi-bin/mrtsLogin.cgi?u=" + cfg.getUserId() + "&k=" + cfg.getRegKey() + "&p=" + cfg.getPort() + "&m=server";
      }
      else
      {
        cmd = "http://www.mediaportal.example/cgi-bin/mrtsLogin.cgi?u=" + cfg.getUserId() + "&k=" + cfg.getRegKey() + "&p=" + cfg.getPort() + "&m=client";
      }
      dwgHttp fw = new dwgHttp(cmd);
      String str = fw.getUrl();

      // indexOf must be above 0, so a marker at the very start of the page does not count.
      // Matching "uccess" accepts both "Success" and "success".
      if(str.indexOf("uccess") > 0)
      {
        // We logged in, was it a first login?
        if(str.indexOf("Registration Confirmed") > 0)
        {
          cfg.setRegistrationConfirmed();
        } // we are confirming a registration

        int nPos = str.indexOf("WAN IP Address: <B>");

        if(nPos > 0)
        {
          // The search for the closing tag starts at nPos, so an earlier "</B>" in the page is not
          // picked up.
          int nEnd = str.indexOf("</B>", nPos);

          if(nEnd > 0)
          {
            // skip past the 19-character label
            strWanIpAddress = str.substring(nPos + 19, nEnd);
          }
        }

        // Expiry ends login only in client mode; a server carries on with bExpiredRegistration
        // set.
        if(str.indexOf("Registered user status has expired") > 0)
        {
          bExpiredRegistration = true;
          if(!cfg.isServer()) throw new mrtsLoginException("User id " + cfg.getUserId() + " has run out of client mode downloads, please purchase more downloads from mediaportal.example or switch to server mode");
        } // expired
        else
        {
          if(!cfg.isServer())
          {
            nPos = str.indexOf("client downloads remaining:");
            // With no count line in the page the client is given 3 downloads. A count that is not
            // a number makes parseInt throw NumberFormatException, which is not caught here.
            if(nPos > 0)
            {
              // the count follows the 27-character label and ends at the next tag
              int remaining = Integer.parseInt(str.substring(nPos+27, str.indexOf("<", nPos+27)));
              cfg.setClientModeDownloadsRemaining(remaining);
            }
            else cfg.setClientModeDownloadsRemaining(3);
          }
        }

        // Drops any error kept from an earlier attempt.
        lastException = null;
      }
      else
      {
        bRetVal = false;

        // An empty registration key means a new registration, so a failure is reported as the user
        // id being taken.
        if(cfg.getRegKey().equals(""))
        {
          throw new mrtsLoginException("Registered user already exists with user id of " + cfg.getUserId());
        }

        throw new mrtsLoginException("Invalid registration key");
      }
    }
    catch(MalformedURLException mue)
    {
      lastException = mue;
    } // Bad address
    catch(ProtocolException pre)
    {
      lastException = pre;
    } // HTTP protocol error
    catch(IOException ioe)
    {
      lastException = ioe;
    } // Server fail

    bLoggedIn = bRetVal;
    return(bRetVal);
  }

  /**
   * Only MalformedURLException is turned into mrtsWapPushException. Other IO and protocol errors
   * reach the caller, and every normal exit returns true.
   */
  public boolean  sendWapPush()
  throws mrtsWapPushException,
  MalformedURLException,
  ProtocolException,
  IOException
  {
    boolean bRetVal = true;

    try
    {
      dwgDebug.print("sendWapPush() started");
      String strRequest= null;

      // Country and phone number are URL-encoded as UTF-8.
      if(cfg.isServer())
      {
        strRequest = "http://www.mediaportal.example/cgi-bin/mrtsSendWapPush.cgi?u=" + cfg.getUserId() + "&k=" + cfg.getRegKey() + "&m=server" + "&c=" + URLEncoder.encode(cfg.getCountry(), "UTF-8") + "&n=" + URLEncoder.encode(cfg.getPhoneNumber(), "UTF-8");
      }
      else
      {
        strRequest = "http://www.mediaportal.example/cgi-bin/mrtsSendWapPush.cgi?u=" + cfg.getUserId() + "&k=" + cfg.getRegKey() + "&m=client" + "&c=" + URLEncoder.encode(cfg.getCountry(),"UTF-8") + "&n=" + URLEncoder.encode(cfg.getPhoneNumber(), "UTF-8");
      }

      // log only the address, the query carries the registration key
      dwgDebug.print("strRequest=:" + strRequest.substring(0, strRequest.indexOf('?')) + ":");
      dwgHttp fw = new dwgHttp(strRequest);
      dwgDebug.print("about to call getUrl()");
      String strHtml = fw.getUrl();
      dwgDebug.print("strHtml=:" + strHtml + ":");
      // The reply is written to a temporary file so the popup browser can open it by path.
      File tempF = File.createTempFile("mrtswp", ".html");

      if(tempF == null)
      {
        dwgDebug.print("TEMP FILE NULL");
        throw new mrtsWapPushException("SMS Request sent, but we failed to determine the result of the send");
      }
      else
      {
        dwgDebug.print("FILENAME :" + tempF.getAbsolutePath() + ":");
        // getBytes uses the platform default charset.
        byte b[] = strHtml.getBytes();
        FileOutputStream fos = new FileOutputStream(tempF);
        try
        {
          fos.write(b);
          fos.close();
          dwgPopupBrowser.displayPage(tempF.getAbsolutePath());
        }
        catch(IOException ioe)
        {
          // The SMS request has already been sent here, so only the display of its result is
          // reported as failed.
          fos.close();
          throw new mrtsWapPushException("SMS Request sent, but we failed to display the results of the send");
        }
      }
    }
    catch(MalformedURLException mue)
    {
      dwgDebug.print("Failed to send to phone:" + mue);
      throw new mrtsWapPushException("Failed to send to phone");
    }

    return(bRetVal);
  }

  /**
   * These accessors only read state set by login() and never contact the server.
   */
  public boolean isLoggedIn(){return(bLoggedIn);}
  public Exception getLastException(){return(lastException);}
  public String getWanIpAddress(){return(strWanIpAddress);}
  public boolean isExpired(){return(bExpiredRegistration);}
} // mrtsServerComms class
