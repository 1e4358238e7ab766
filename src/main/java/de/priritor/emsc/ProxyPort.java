package de.priritor.emsc;

import de.priritor.ByteBuffer;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.PushbackSocket;
import de.priritor.ems.Connection;
import de.priritor.ems.Stream;
import de.priritor.ems.Streams;
import de.priritor.utils.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local proxy port: accepted connections are forwarded as streams over
 * the connection.<br>
 * <br>
 * Provide optional local authentication feature implementation.
 */
public class ProxyPort extends ClientPort
{
  /**
   * Local authentication is tried only when this flag is set and a LOCALAUTH list is configured.
   */
  final static boolean IMPLEMENT_LOCAL_AUTHENTICATION = true;
  final static int PUSHBACK_BUFFER_SIZE = 16384;

  public ProxyPort(Connection sc, int localport) throws IOException
  {
    super(sc, localport, "", 3128);
  }

  @Override
  protected void _client_create_stream(Socket s)
  {
    try
    {
      if (IMPLEMENT_LOCAL_AUTHENTICATION)
      {
        Config c = (Config)sc.getConfig();
        List<String> lal = c.get(Config.LOCALAUTH);
        if (lal != null && !lal.isEmpty())
        {
          // With LOCALAUTH_LOCAL set every client must authenticate; otherwise only clients whose
          // address is not local do.
          if (c.get(Config.LOCALAUTH_LOCAL, false) || !sc.isLocalIPAddress(((InetSocketAddress)s.getRemoteSocketAddress()).getAddress().getHostAddress()))
          {
            PushbackSocket ps = PushbackSocket.createFromSocket(s, PUSHBACK_BUFFER_SIZE);
            boolean authenticated = authenticateAgainstList(ps, lal);
            if (!authenticated)
            {
              Log.getLog().info("Refused connection on local port " + localport + " from " + remotehost + " port " + remoteport + ", authentication failed");
              s.close();
              return;
            }
            // Hand on the pushback socket, not the raw one, so the stream first reads the request
            // head put back by authenticateAgainstList, minus the Proxy-Authorization line.
            s = ps;
          }
        }
      }

      Stream ss = Streams.createStream(s, remotehost, remoteport, sc);
      ss.start();
    }
    catch (IOException e)
    {
      Log.getLog().error("Could not create stream from local port " + localport + " to " + remotehost + " remoteport " + remoteport + ", dropping connection.");
      e.printStackTrace();
      try
      {
        s.close();
      }
      catch (IOException e1)
      {

      }
    }
  }

  // ------------------------------ Local Authentication methods

  boolean authenticateAgainstList(PushbackSocket s, List<String> lal) throws IOException
  {
    byte[] buffer = new byte[PUSHBACK_BUFFER_SIZE];
    int pos = 0;
    InputStream is = s.getInputStream();
    LineSplitter ls;
    while (true)
    {
      // The buffer accumulates across reads; its size equals the pushback capacity, so everything
      // read can be put back; a head that fills it without ending is refused.
      int n = is.read(buffer, pos, PUSHBACK_BUFFER_SIZE - pos);
      if (n <= 0)
      {
        return false;
      }

      pos += n;

      ls = new LineSplitter(buffer, pos);
      // Keep reading until a blank line ends the request head; endpos stays 0 until then.
      if (ls.lines == null || ls.lines.isEmpty() || ls.endpos <= 0)
      {
        continue;
      }

      // We have at least a request line and a newline.
      // We have to have the proxy-authorization header
      // before the final newline, or we reply 407.

      String pah = findHeader(ls.lines, "proxy-authorization:");
      if (pah == null)
      {
        reply(s, 407, "Proxy-Authenticate: Basic realm=\"Your Freedom\"", "Proxy authentication required", "Authentication required.");
        return false;
      }

      String[] x = Misc.StringSplitWhitespace(pah, 3);
      // Expects three whitespace-separated tokens: header name, scheme and credentials; the scheme
      // is matched case-insensitively.
      if (x.length < 3 || !"basic".equals(x[1].toLowerCase()))
      {
        reply(s, 407, "Proxy-Authenticate: Basic realm=\"Your Freedom\"", "Proxy authentication required", "Basic authentication required.");
        return false;
      }

      byte[] upb = MyBase64.base64ToByteArray(x[2]);
      String ups = new String(upb, Charsets.ISO_8859_1);
      // Split at the first colon only, so a password may contain colons: "user:a:b" gives user
      // "user" and password "a:b".
      String[]up=Misc.StringSplit(ups,':',2);
      if(up.length<2)
      {
        reply(s, 407, "Proxy-Authenticate: Basic realm=\"Your Freedom\"", "Proxy authentication required", "Basic authentication with username and password required.");
        return false;
      }

      // A malformed encoded word throws UnsupportedEncodingException, an IOException, so the
      // caller drops the connection instead of replying 407.
      String username=MIMEPart3Decoder.decode(up[0]);
      String password=MIMEPart3Decoder.decode(up[1]);
      String username_tab_password = username + "\t" + password;

      // LOCALAUTH entries are username, tab, password, compared exactly after MIME decoding.
      if (!lal.contains(username_tab_password))
      {
        reply(s, 407, "Proxy-Authenticate: Basic realm=\"Your Freedom\"", "Proxy authentication required", "Authentication not valid.");
        return false;
      }

      // reinsert stuff into socket pushback buffer.
      // skip the proxy-authorization header (if any).


      if (ls.endpos < pos)
      {
        // The bytes after the blank line go back before the buffer is reused below, since the head
        // is rewritten into it from offset 0. Tail first and head second, so that with the latest
        // pushback read first the head comes out ahead of the tail.
        s.pushback(buffer, ls.endpos, pos - ls.endpos);
      }
      pos = 0;
      for (String line : ls.lines)
      {
        if (line.toLowerCase().startsWith("proxy-authorization:"))
        {
          continue;
        }
        // Lines keep their own newlines and ISO-8859-1 maps each char back to one byte, so the
        // head is reproduced byte for byte apart from the dropped header. It never exceeds what
        // was read, so it fits the buffer.
        byte[] b = line.getBytes(Charsets.ISO_8859_1);
        System.arraycopy(b, 0, buffer, pos, b.length);
        pos += b.length;
      }
      s.pushback(buffer, 0, pos);
      return true;
    }
  }

  static boolean hasOnlyCRLF(String line)
  {
    if ("\r\n".equals(line))
    {
      return true;
    }
    if ("\n".equals(line))
    {
      return true;
    }
    return false;
  }

  String findHeader(List<String> lines, String header)
  {
    for (String line : lines)
    {
      if (line.toLowerCase().startsWith(header))
      {
        return line;
      }
    }
    return null;
  }

  /**
   * Sends a complete HTTP/1.0 response: status line, content type, length, the optional extra
   * header and a blank line, then the explanation wrapped in a small HTML page.
   */
  void reply(Socket s, int code, String header, String message, String explanation) throws IOException
  {
    if (explanation != null)
    {
      StringBuilder sb = new StringBuilder(1024);

      sb.append("<html><head><title>").append(message).append("</title></head>\r\n");
      sb.append("<body>\r\n");
      sb.append("<h1>").append(message).append("</h1>\r\n");
      sb.append("<p>").append(explanation).append("</p>\r\n");
      sb.append("</body>\r\n");
      explanation = sb.toString();
    }
    OutputStream os = s.getOutputStream();
    PrintWriter pw = new PrintWriter(os);
    pw.println("HTTP/1.0 " + code + " " + message);
    pw.println("Content-Type: text/html");
    pw.println("Content-Length: " + (explanation != null ? explanation.length() : 0));
    if (header != null)
    {
      pw.println(header);
    }
    pw.println();
    pw.print(explanation);
    pw.flush();

  }

  // ------------------------------ LineSplitter class

  static class LineSplitter
  {
    /**
     * Splits buffer[0..size) at LF bytes into lines that keep their terminator. endpos is the
     * offset just past the first line made only of "\r\n" or "\n", or 0 if none yet; a trailing
     * partial line is not kept. Example: "GET / HTTP/1.0\r\n\r\nX" with size 19 gives two lines
     * and endpos 18.
     */
    final List<String> lines = new ArrayList<String>(15);
    final int endpos;

    LineSplitter(byte[] buffer, int size)
    {
      int pos = 0;
      int epos = 0;
      String line;

      FIRST: while (pos < size)
      {
        int i = pos;
        line = null;

        SECOND: while (i < size)
        {
          if (buffer[i] != 0xA)
          {
            i++;
            continue SECOND;
          }

          // The line is buffer[pos..i-1] plus the newline.
          // Increment "i" to make it a "real" End-Of-Line index,
          // then make it a String and add it to the lines.

          i++;
          line = new String(buffer, pos, i - pos, Charsets.ISO_8859_1);
          lines.add(line);
          pos = i;

          break SECOND;
        }

        // incomplete last line, wait for more data
        if (line == null)
        {
          break FIRST;
        }

        if (line != null && hasOnlyCRLF(line))
        {
          epos = pos;
          break FIRST;
        }

      }

      endpos = epos;
    }

  }
  // ------------------------------ Decoder class for MIME decoding

  static class MIMEPart3Decoder
  {
    // The "p" pattern describes the decoding regexp that is checked first
    // since if we're lucky there is nothing to do. The pattern provides
    // g1..g5 with the following meaning:
    // g1 - contents before encoded token
    // g2 - character set name
    // g3 - transfer encoding type
    // g4 - encoded token
    // g5 - data after token, possibly to be processed.

    static Pattern p = Pattern.compile("(.*?)=\\?([^\\?]*)\\?([^\\?]*)\\?([^\\?]*)\\?=(.*)");

    /**
     * Expands RFC 2047 encoded words "=?charset?encoding?text?=". Text before the first word is
     * kept, the word is deciphered and the rest is decoded recursively, so several words are
     * handled: "a=?ISO-8859-1?Q?b=41?=c" becomes "abAc". Input without an encoded word comes back
     * unchanged.
     */
    static String decode(String input) throws UnsupportedEncodingException
    {
      Matcher m = MIMEPart3Decoder.p.matcher(input);
      if (m.matches())
      {
        // g1 = before token
        // g2 = character set
        // g3 = encoding type
        // g4 = token
        // g5 = after token (possibly more tokens...)
        String g1 = m.group(1);
        String g2 = m.group(2);
        String g3 = m.group(3);
        String g4 = m.group(4);
        String g5 = m.group(5);

        String xg4 = decipher(g2, g3, g4);
        input = g1 + xg4 + decode(g5);
      }
      return input;
    }

    // Decipher an encoded input, given the character set.

    static String decipher(String charsetName, String encodingType, String encodedData) throws UnsupportedEncodingException
    {
      byte[] data;
      encodingType = encodingType.toLowerCase();

      if ("q".equals(encodingType))
      {
        data = MIMEPart3Decoder.decodeQuotedPrintable(encodedData);
      }
      else if ("b".equals(encodingType))
      {
        data = MIMEPart3Decoder.decodeBase64(encodedData);
      }
      else
      {
        throw new UnsupportedEncodingException("MIME encoding type " + encodingType + " not supported");
      }
      // An unknown charset name makes this throw UnsupportedEncodingException.
      return new String(data, charsetName);
    }

    // Return byte array of decoded encodedData, given it is
    // base64 encoded.

    static byte[] decodeBase64(String b64) throws UnsupportedEncodingException
    {
      try
      {
        return MyBase64.base64ToByteArray(b64);
      }
      catch (IllegalArgumentException e)
      {
        throw new UnsupportedEncodingException("MIME base64 encoding is syntactically wrong");
      }
    }

    // Return byte array of decoded encodedData, given it is
    // quoted-printable encoded.

    static byte[] decodeQuotedPrintable(String encodedData) throws UnsupportedEncodingException
    {
      int l = encodedData.length();
      ByteBuffer bb = new ByteBuffer(l);

      try
      {
        for (int i = 0; i < l; i++)
        {
          char c = encodedData.charAt(i);

          // Only chars 1 to 0x7F are accepted; "=" needs two hex digits after it, so "=4" at the
          // end is rejected as too short.
          if (c >= 1 && c <= 0x7f)
          {
            if (c != '=')
            {
              bb.append((byte)c);
              continue;
            }
            else
            {
              if (i + 2 >= l)
              {
                throw new UnsupportedEncodingException("MIME quoted-printable element too short");
              }
              char c1 = encodedData.charAt(++i);
              char c2 = encodedData.charAt(++i);

              bb.append((byte)Misc.hex2byte("" + c1 + c2));
              continue;
            }
          }
          throw new UnsupportedEncodingException("MIME quoted-printable encoding contains non-ASCII character");
        }
      }
      catch (IllegalArgumentException e)
      {
        throw new UnsupportedEncodingException("MIME quoted-printable quotation element contains bad hex character");
      }
      return bb.getBytes();
    }
  }
}
