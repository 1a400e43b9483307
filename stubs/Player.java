// Stand-in for the player (/rsupport/lib64/rsplayer.jar) that RunShellAutoUp starts with RSPLAYER.
public class Player {
	public static void main(String args[])
	{
		System.out.println("player stand-in: started");
	}
}
