/*
 * Starts helper processes and waits for each one. It first reads an optional log file path from
 * the file at Common.getLogFlagPath(), keeping it only if its parent directory is writable or can
 * be created, and hands it to each ProcessOutput. With RSPLAYER as the first argument it runs the
 * player command once. Otherwise it runs the updater and, only on exit code 0, runs the agent,
 * repeating both while Common.isReRun() reports true. The agent command line comes from a freshly
 * defined copy of common.Common read from the jar, falling back to the already loaded Common when
 * that fails.
 */
import common.Common;
import common.ProcessOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class RunShellAutoUp {
	private static Process m_process;
	private static boolean m_isCanFinish = false;

	/**
	 * True only for an existing regular file, so a directory at the path gives false.
	 */
	public static boolean __isFileExist(String local)
	{
		File f = new File(local);

		if (f.exists() && f.isFile()) return true;

		return false;
	}

	static String m_osVersion = "";

	public static void main (String args[]) throws java.io.IOException {
		String redirect = "";
		File f = new File(Common.getLogFlagPath());
		if (f.exists()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
				// Only the first line counts; an empty file yields null, and null or an empty line
				// skips the directory checks.
				redirect = br.readLine();
				if(redirect != null && redirect.length() > 0){
					File logfile = new File(redirect);
					File logfileDir = logfile.getParentFile();
					// A bare file name has no parent directory, so it is kept without any write
					// check.
					if(logfileDir != null){
						if(logfileDir.exists()){
							if(!logfileDir.canWrite()){
								System.out.println("Logfile path : "+redirect+" cannot write.");
								redirect = "";
							}
						}else{
							if(!logfileDir.mkdirs()){
								System.out.println("Logfile path : "+redirect+" failed to mkdir");
								redirect = "";
							}
						}
					}
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(args != null && args.length > 0 && "RSPLAYER".equals(args[0])) {
			String cmd = Common.getPlayerJavaRun();
			System.out.println(cmd);
			try {
				Process p = Runtime.getRuntime().exec(cmd);
				new ProcessOutput(p, redirect).start();
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else {
			boolean rerun = false;
			do {
				rerun = false ;
				String cmd = Common.getUpdaterCmdLine();
				System.out.println ("RunShellAutoUp : " + cmd);
				// Stays 0 when waitFor is interrupted, so the agent still runs in that case.
				int exitValue = 0;
				try{
					Process p = Runtime.getRuntime().exec (cmd);
					new ProcessOutput(p,redirect).start();
					p.waitFor();
					exitValue = p.exitValue();
				}catch(InterruptedException e){
					e.printStackTrace();
				}

				if ( exitValue == 0){
					String agentCmd = Common.getAgentCmdLine("");
					// A class defined by a new loader from the jar's bytes is separate from the
					// Common already loaded here; if any reflective step fails, agentCmd keeps the
					// value computed just above.
					Class clazz = getCommonClass();
					if (clazz != null) {
						try {
							Object inst = clazz.newInstance();
							Method m = clazz.getMethod("getAgentCmdLine", String.class);
							agentCmd = (String) m.invoke(inst, "");
							System.out.println("Agent cmd using reflection: " + agentCmd);
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}

					try {
						Process p = Runtime.getRuntime().exec( agentCmd);
						new ProcessOutput(p, redirect).start();
						p.waitFor();
						// Checked only after the agent has exited; the flag is removed before
						// looping so the next pass starts clear.
						if (Common.isReRun()) {
							rerun = true;
							Common.removeReRun();
						}
					} catch ( InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (rerun);
		}

	}

	/**
	 * Load the Common class from the jar file with a custom class loader
	 * @return class, or null if it could not be loaded
	 */
	private static Class getCommonClass() {
		// Closing the jar also closes the entry's stream.
		try (JarFile jarFile = new JarFile("/rsupport/lib64/runShellAutoUp.jar")) {
			final ZipEntry entry = jarFile.getEntry("common/Common.class");
			long size = entry.getSize();
			// The 1 MiB cap keeps the int cast and the buffer size bounded.
			if (size <= 1024 * 1024) {
				byte[] data = new byte[(int)size];

				InputStream is = jarFile.getInputStream(entry);
				// A compressed entry can come back in several reads.
				int nRead = 0;
				// Stops once the buffer is full or read returns 0 or -1 at end of stream.
				for (int n; nRead < data.length && (n = is.read(data, nRead, data.length - nRead)) > 0; ) nRead += n;

				System.out.println("FileSize=" + size + ", Loaded size=" + nRead);

				// Each call creates a new loader, so common.Common can be defined again under the
				// same name without clashing with the copy already loaded.
				CustomClassLoader classLoader = new CustomClassLoader(CustomClassLoader.class.getClassLoader());
				return classLoader.loadClass(data, "common.Common");
			} else {
				System.out.println("Class size too large: " + size + "bytes");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Custom classloader
	 */
	private static class CustomClassLoader extends ClassLoader {
		public CustomClassLoader(ClassLoader parent) {
			super(parent);
		}

		public Class loadClass(byte[] data, String className) {
			// Defines the class directly from the bytes without asking the parent first; classes
			// it refers to are resolved through this loader, which delegates to the parent.
			return defineClass(className, data, 0, data.length);
		}
	}

}
