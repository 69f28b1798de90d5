/** Does a back end's part: sends the event in args[0] with the severity in args[1]. **/
public class SendEvent
{
	public static void main ( String[] args )
	{
		// Settings are loaded before sending; args[1] must parse as an integer.
		SendMail.init();
		SendMail.sendMail(args[0], Integer.parseInt(args[1]));
	}
}
