package common;

import java.io.File;

/**
 * Paths and command lines of the program installed under /rsupport.
 * RunShellAutoUp also defines a second copy of this class from the installed jar's bytes,
 * so it refers to no other class of the project.
 */
public class Common {
	private static final String m_root = "/rsupport";

	public static String getLogFlagPath()
	{
		return m_root + "/logflag";
	}

	public static String getUpdaterCmdLine()
	{
		return m_root + "/bin/updater";
	}

	public static String getAgentCmdLine(String args)
	{
		return m_root + "/bin/agent " + args;
	}

	public static String getPlayerJavaRun()
	{
		return System.getProperty("java.home") + "/bin/java -jar " + m_root + "/lib64/rsplayer.jar";
	}

	public static boolean isReRun()
	{
		return new File(m_root + "/rerun").exists();
	}

	public static void removeReRun()
	{
		new File(m_root + "/rerun").delete();
	}
}
