/*
 * Tests SendMail against an in-process GreenMail SMTP server. Each case loads the shipped
 * conf/PmcConfGUI.properties and may change one setting. It then runs SendMail.init on a temporary
 * copy of that file, sends an event, and checks which test mailboxes received it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class SendMailTest
{
	/**
	 * reachedRecipients walks this array in order, so the lists it is compared with must keep the
	 * same order.
	 */
	private static final String[] RECIPIENTS = { "info@localhost", "warn@localhost", "crit@localhost" };

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
		.withConfiguration(new GreenMailConfiguration().withUser("backend@localhost", "backend", "sample-pass"));

	private static Properties shippedConfig () throws Exception
	{
		Properties props = new Properties();
		// The relative path resolves against the working directory, so tests must run from the
		// project root.
		try ( FileInputStream in = new FileInputStream("conf/PmcConfGUI.properties") )
		{
			props.load(in);
		}
		return props;
	}

	/** Writes the settings three folders above a fake java.home, which stays set only around init() **/
	private void initWith ( Properties props ) throws Exception
	{
		// This creates folder/a/b/c, and the conf folder made next is folder/conf, three levels
		// above it.
		File javaHome = folder.newFolder("a", "b", "c");
		try ( FileOutputStream out = new FileOutputStream(new File(folder.newFolder("conf"), "PmcConfGUI.properties")) )
		{
			props.store(out, null);
		}
		String realJavaHome = System.getProperty("java.home");
		System.setProperty("java.home", javaHome.getPath());
		try
		{
			SendMail.init();
		}
		finally
		{
			// Restored even if init throws, so later code sees the real java.home again.
			System.setProperty("java.home", realJavaHome);
		}
	}

	private List<String> reachedRecipients () throws Exception
	{
		List<String> reached = new ArrayList<String>();
		for ( String rcpt : RECIPIENTS )
		{
			GreenMailUser user = greenMail.getUserManager().getUserByEmail(rcpt);
			// A recipient with no GreenMail account has received nothing, so a null user counts as
			// not reached.
			if ( user != null && greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount() > 0 )
			{
				reached.add(rcpt);
			}
		}
		return reached;
	}

	@Test
	public void decryptsTheShippedPassword () throws Exception
	{
		assertEquals("sample-pass", SendMail.getDecryptedPassword(shippedConfig().getProperty(SendMail.EMAIL_SERVER_PASSWORD)));
	}

	@Test
	public void sendsEachSeverityToItsRecipients () throws Exception
	{
		initWith(shippedConfig());

		// With the shipped settings, severity 1 is expected to reach all three recipients, 2 only
		// info, and 3 info and warn.
		SendMail.sendMail("disk full", 1);
		assertEquals(Arrays.asList(RECIPIENTS), reachedRecipients());
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("Back end event", mail.getSubject());
		assertEquals("backend@localhost", mail.getFrom()[0].toString());
		String text = GreenMailUtil.getBody(mail);
		assertTrue(text, text.contains("The back end reports an event.\r\n\r\nEVENT DETAILS:\r\n--------------\r\ndisk full"));

		// Emptying the mailboxes makes each check see only the latest send.
		greenMail.purgeEmailFromAllMailboxes();
		SendMail.sendMail("job done", 2);
		assertEquals(Arrays.asList("info@localhost"), reachedRecipients());

		greenMail.purgeEmailFromAllMailboxes();
		SendMail.sendMail("queue slow", 3);
		assertEquals(Arrays.asList("info@localhost", "warn@localhost"), reachedRecipients());
	}

	@Test
	public void sendsNothingWithoutRecipients () throws Exception
	{
		Properties props = shippedConfig();
		// An empty recipient map means no severity has a recipient, so nothing may be sent.
		props.setProperty(SendMail.EMAIL_RCPT_TRG_MAP_STR, "");
		initWith(props);

		SendMail.sendMail("disk full", 1);
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void reportsAnErrorWhenThePasswordCannotBeDecrypted () throws Exception
	{
		Properties props = shippedConfig();
		// Plain text stands where an encrypted value is expected, so decryption fails and sendMail
		// must return ERROR without mailing.
		props.setProperty(SendMail.EMAIL_SERVER_PASSWORD, "sample-pass");
		initWith(props);

		assertEquals(SendMail.ERROR, SendMail.sendMail("disk full", 1));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
