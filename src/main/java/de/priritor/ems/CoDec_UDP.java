package de.priritor.ems;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packs a frame into a datagram and back: the session id (SESSION_ID_LENGTH bytes), a nonce (4),
 * a check (4) and the frame, disguised when a Disguiser is set. The check is an HMAC of the rest,
 * keyed by the credentials (or the encryption secret) when they are in use, else by the session
 * id alone. The same class serves both ends: each disguises with its tx and undoes with its rx.
 */
public class CoDec_UDP
{
	public static final int SESSION_ID_LENGTH = 8;
	public static final int OVERHEAD = SESSION_ID_LENGTH + 8 + Frame.HEADER_SIZE;

	private static final SecureRandom random = new SecureRandom();

	private final Disguiser rx;
	private final Disguiser tx;
	private byte[] sessionId = new byte[SESSION_ID_LENGTH];
	private volatile byte[] credentials;
	private volatile boolean lastAuthenticated;

	public CoDec_UDP(Disguiser rx, Disguiser tx)
	{
		this.rx = rx;
		this.tx = tx;
	}

	public void setSessionID(String id)
	{
		sessionId = id.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The session id that a datagram carries, or null when it is too short.
	 */
	public static String sessionIdOf(byte[] b, int length)
	{
		return length < OVERHEAD ? null : new String(b, 0, SESSION_ID_LENGTH, StandardCharsets.ISO_8859_1);
	}

	public void setCredentials(String user, String pass)
	{
		credentials = user == null ? null : (user + "\n" + pass).getBytes(StandardCharsets.UTF_8);
	}

	public void setEncryptionSecret(byte[] secret)
	{
		if (secret != null)
			credentials = secret;
	}

	/**
	 * True when the last frame that decoded carried the check of the credentials.
	 */
	public boolean lastAuthenticated()
	{
		return lastAuthenticated;
	}

	private int check(byte[] key, byte[] b, int length)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key == null ? sessionId : key, "HmacSHA256"));
			mac.update(b, 0, SESSION_ID_LENGTH + 4);
			mac.update(b, SESSION_ID_LENGTH + 8, length - SESSION_ID_LENGTH - 8);
			return Frame.getInt(mac.doFinal(), 0);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the datagram of f to b (which has room for OVERHEAD more bytes than the payload)
	 * and returns its length.
	 */
	public int Client_encode(byte[] b, Frame f)
	{
		System.arraycopy(sessionId, 0, b, 0, SESSION_ID_LENGTH);
		int nonce = random.nextInt();
		Frame.putInt(b, SESSION_ID_LENGTH, nonce);
		int n = f.encode(b, SESSION_ID_LENGTH + 8);
		int len = SESSION_ID_LENGTH + 8 + n;
		Frame.putInt(b, SESSION_ID_LENGTH + 4, check(credentials, b, len));
		if (tx != null)
			tx.hide(b, SESSION_ID_LENGTH + 8, n, nonce);
		return len;
	}

	/**
	 * The frame in the datagram b[0..length), or null when it is broken or its check fits neither
	 * the credentials nor the session id. Bytes after the frame are ignored.
	 */
	public Frame Client_decode(byte[] b, int length)
	{
		if (length < OVERHEAD)
			return null;
		int nonce = Frame.getInt(b, SESSION_ID_LENGTH);
		int start = SESSION_ID_LENGTH + 8;
		if (rx != null)
			rx.unhide(b, start, length - start, nonce);
		Frame f = Frame.decode(b, start, length - start);
		if (f == null)
			return null;
		int len = start + f.encodedLength();
		int got = Frame.getInt(b, SESSION_ID_LENGTH + 4);
		byte[] cred = credentials;
		lastAuthenticated = cred != null && got == check(cred, b, len);
		if (!lastAuthenticated && got != check(null, b, len))
			return null;
		return f;
	}
}
