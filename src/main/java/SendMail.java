/*
 * Sends a plain-text alert email whose recipients depend on the alert severity, reading the
 * server, sender, subject, body and recipient list from a properties file. `init` must run first
 * because it sets the config file path. Each `sendMail` call then reloads the properties into
 * shared static fields and decrypts the stored server password. It then picks recipients from a
 * `|`-separated list of `trigger#address` entries and sends through an authenticated SMTP session.
 * Results are reported as the int codes `TRUE` (0) or `ERROR` (-1) rather than as exceptions.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMail
{
	private static String confDir = "conf";
	private static String settingsConfigFileName = "PmcConfGUI.properties";
	private static String confFilePath=null;
	public static String EMAIL_SERVER_NAME="EMAIL_SERVER_NAME";
	public static String EMAIL_SERVER_UID="EMAIL_SERVER_UID";
	public static String EMAIL_SERVER_PASSWORD="EMAIL_SERVER_AUTH";
	public static String EMAIL_SENDER_EMAIL_ID="EMAIL_SENDER_EMAIL_ID";
	public static String EMAIL_SUBJECT="EMAIL_SUBJECT";
	public static String EMAIL_BODY="EMAIL_BODY";
	public static String EMAIL_RCPT_TRG_MAP="EMAIL_RCPT_TRG";
	public static String EMAIL_RCPT_TRG_MAP_STR="EMAIL_RCPT_TRG_STR";
	
	public static String INFO = "Information";
	public static String WARN = "Warning";
	public static String CRT  = "Critical";
	
	public static String EMAIL_PROTOCOL_STRING = "mail.transport.protocol";
	public static String EMAIL_PROTOCOL_VALUE  = "smtp";
	
	public static String EMAIL_SMTP_HOST_STRING = "mail.smtp.host";
	public static String EMAIL_SMTP_AUTH_TYPE   = "mail.smtp.auth";
	
	public static String EMAIL_MESSAGE_TYPE = "text/plain";
	
	/**
	 * Return codes are inverted from the usual boolean sense: success is 0 and failure is -1.
	 */
	public static int TRUE = 0;
	public static int FALSE = 1;
	public static int ERROR = -1;
	
	/**
	 * These fields are shared by every call; `getConfig` resets and refills them on each send.
	 */
	public static String host = null;
	public static String uid = null;
	public static String pwd = null;
	public static String subject = null;
	public static String body = null;
	public static String toAddress = null;
	public static String fromAddress = null;

	/**
	 * Builds the config path from `java.home`: two directories up on Windows and three up
	 * elsewhere, then `conf/PmcConfGUI.properties`. Without this call `confFilePath` stays null,
	 * so opening the file throws and every send returns `ERROR`.
	 */
	public static int init ()
	{
		if ( System.getProperty("os.name").toUpperCase().contains("WINDOWS") )
		{
			confFilePath = System.getProperty("java.home")+File.separator+ ".."+File.separator+".."+File.separator+confDir+File.separator+settingsConfigFileName;
		}
		else
		{
			confFilePath = System.getProperty("java.home")+File.separator+ ".."+File.separator+".."+File.separator+".."+File.separator+confDir+File.separator+settingsConfigFileName;
		}
		
		return TRUE;
	}
	
	private static int getConfig ()
	{
		try {
			// Clears the previous call's values so that a failed load never leaves stale settings
			// behind.
			initConfig ();
			Properties  props = new Properties();
			try ( FileInputStream in = new FileInputStream(confFilePath) ) { props.load(in) ; }
			// A missing key makes `getProperty` return null and `trim` throw, so any absent
			// property turns the whole load into `ERROR`.
			host = props.getProperty(EMAIL_SERVER_NAME).trim();
			uid = props.getProperty(EMAIL_SERVER_UID).trim();
			pwd = getDecryptedPassword(props.getProperty(EMAIL_SERVER_PASSWORD).trim());
			fromAddress = props.getProperty(EMAIL_SENDER_EMAIL_ID).trim();
			subject = props.getProperty(EMAIL_SUBJECT).trim();
			body = props.getProperty(EMAIL_BODY).trim();
			toAddress = props.getProperty(EMAIL_RCPT_TRG_MAP_STR).trim();
		}
		catch ( Exception ex ) {
			return ERROR;
		}
		return TRUE;
	}
	
	/**
	 * Splits the stored value into a key part and a ciphertext part, then runs a `DES` decrypt of
	 * the MIME-Base64 ciphertext and reads the bytes as ISO-8859-1. Any failure is printed and
	 * yields null, which `sendMail` later rejects as `ERROR`.
	 */
	public static String getDecryptedPassword (String encryptedPwd) throws Exception{
		String decryptedPwd = null;
		try
		{
			String strToDecrypt = null;
			SecretKey key = null;
			
			strToDecrypt = getPasswordString(encryptedPwd);
			key = getKeyFromString(encryptedPwd);
			
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] encryptedBytes = Base64.getMimeDecoder().decode(strToDecrypt);
			byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
			decryptedPwd = new String(decryptedBytes, "ISO-8859-1");
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return decryptedPwd;
	}
	
	/**
	 * Expects four `_`-separated tokens: header length, key length, a packed string and ciphertext
	 * length, so the packed string cannot itself contain `_`. The ciphertext follows the header
	 * and key; for example, header 2, key 4 and length 6 take characters 6 to 11.
	 */
	public static String getPasswordString (String encryptedPwd) throws Exception{
		try
		{
			StringTokenizer strTkn = new StringTokenizer( encryptedPwd, "_");
			int hSize = Integer.parseInt(strTkn.nextToken());
			int kSize = Integer.parseInt(strTkn.nextToken());
			String extractedStr = strTkn.nextToken();
			
			String passwdSizeStr = strTkn.nextToken();
			int passwdSize = Integer.parseInt(passwdSizeStr);
		
			String orgStr = extractedStr.substring(hSize+kSize, hSize+kSize+passwdSize);
	
			return orgStr;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The same header and key lengths pick the key span; with header 2 and key 4 that is
	 * characters 2 to 5. The span is MIME-Base64 decoded and read back as a Java-serialized
	 * `SecretKey` object.
	 */
	public static SecretKey getKeyFromString (String encryptedPwd) throws Exception
	{
		try
		{
			StringTokenizer strTkn = new StringTokenizer( encryptedPwd, "_");
			int hSize = Integer.parseInt(strTkn.nextToken());
			int kSize = Integer.parseInt(strTkn.nextToken());
			String extractedStr = strTkn.nextToken();
			
			String keyObjStr = extractedStr.substring(hSize, hSize+kSize);
			byte[] keyBytes = Base64.getMimeDecoder().decode(keyObjStr);
			ByteArrayInputStream byteIns = new ByteArrayInputStream(keyBytes);
			ObjectInputStream objIns = new ObjectInputStream(byteIns);
			SecretKey key = (SecretKey)objIns.readObject();
			return key;
		}
		catch ( Exception ex  )
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * `severity` selects recipients: `Information` entries always receive mail, `Warning` entries
	 * receive it unless severity is 2, and `Critical` entries receive it only for severity 1.
	 */
	public static int sendMail (String msg, int severity)
	{
		try
		{
			/** Load Email properties **/
			if ( getConfig () != TRUE )
			{
				return ERROR;
			}
	
			/** Check if any recipient is configured **/
			if ( ( toAddress == null ) || (toAddress.equals("")))
			{
				/** No Recepients configured. No mail sent. Exiting **/
				return TRUE;
			}
	
			/** Check if Server Settings can be loaded **/
			if ((host == null)||(uid==null)||(pwd==null)||(fromAddress==null))	
			{
				/** Server settings not loaded. No mail sent. Exiting **/
				return ERROR;
			}
	
			/** Check for Subject and Body **/
			if ( subject == null )
			{
				subject = "";
			}
			if (  body == null )
			{
				body = "" ;
			}
			
			ArrayList<String> rcptList = new ArrayList<String> ();
	
			/** Create property objects **/
			Properties props = new Properties();
			props.put(EMAIL_PROTOCOL_STRING, EMAIL_PROTOCOL_VALUE);
			props.put(EMAIL_SMTP_HOST_STRING , host );
			// Forces SMTP authentication, so the session asks `UserAuthenticator` for the
			// credentials.
			props.put(EMAIL_SMTP_AUTH_TYPE, "true");
		
			/** Start Session**/
			Authenticator auth = new UserAuthenticator( uid, pwd ) ;
			Session session = Session.getInstance(props, auth );
		
			/** Update Message Header **/
			MimeMessage message = new MimeMessage ( session ) ;
			message.setFrom(new InternetAddress( fromAddress ));
		
			/** Select the RCPTs for this alarm **/
			StringTokenizer st = new StringTokenizer (toAddress,"|");
			// For example, with `Information#a@x|Critical#b@y`, severity 2 selects only `a@x`,
			// while severity 1 selects both. An entry whose trigger matches but has no `#address`
			// part throws and makes the call return `ERROR`; unknown triggers are skipped.
			while ( st.hasMoreTokens () )
			{
				StringTokenizer st2 = new StringTokenizer(st.nextToken(),"#");

				/** Check if information, warning or critical is present or not **/
				if ( st2.hasMoreTokens ())
				{
					String trigger = st2.nextToken();
					if ( trigger.equals(INFO) )
					{
						/** Add everything to recepient list **/
						rcptList.add(st2.nextToken());
					}
					else
					if ( trigger.equals(WARN) )
					{
						if ( severity != 2 )
						{
							rcptList.add(st2.nextToken());
						}
					}
					else 
					if ( trigger.equals(CRT) )
					{
						if ( severity == 1 )
						{
							rcptList.add(st2.nextToken());
						}
					}
				}
			}

			// Entries may exist yet none may match the severity; that also counts as success with
			// no mail sent.
			if ( rcptList.size() == 0 )
			{
				/** No recipients - exit **/
				return TRUE;
			}
	
			/** Set Recepient **/
			InternetAddress[] toAddressObjects = new InternetAddress[rcptList.size()];
			for ( int i = 0 ; i < rcptList.size(); i++ )
			{
				toAddressObjects[i] = new InternetAddress(rcptList.get(i));
			}
	
			/** Add recepients **/
			message.addRecipients(Message.RecipientType.TO, toAddressObjects);
		
			/** Set the content type to plain text **/
			message.setContent(message, EMAIL_MESSAGE_TYPE);
		
			/** Set the subject string **/
			message.setSubject(subject);
		
			/** Update the text of the mail **/
			String text = new StringBuilder ().append(body)
				.append("\n\nEVENT DETAILS:" )
		     	.append("\n--------------\n")
		     	.append(msg)
		     	.append("\n").toString();
			// The text is the configured body, then an `EVENT DETAILS` heading with a dashed
			// underline, then the caller's message.
			message.setText (text)  ;

			/** Send the Message **/
			Transport.send(message);
		}
		catch ( Exception ex )
		{
			return ERROR;
		}

		return TRUE;
	}
	
	private static void initConfig () {
		host = null;
		uid = null;
		pwd = null;
		subject = null;
		body = null;
		toAddress = null;
		fromAddress = null;
	}
	
	/**
	 * Hands the configured user id and decrypted password to JavaMail whenever the session needs
	 * to authenticate.
	 */
	static class UserAuthenticator extends Authenticator
	{
		String 	usrName	= null;
		String passWord = null;
	
		/**
		 * Constructor
		 */
		public UserAuthenticator ( String usr, String passwd)
		{
			usrName = usr;
			passWord = passwd;
		}
	
		public PasswordAuthentication getPasswordAuthentication()
		{
			return new PasswordAuthentication(usrName,passWord);
		}
	}
}
