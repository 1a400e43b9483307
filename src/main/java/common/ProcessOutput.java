package common;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Copies each line a child prints, on its standard output and (through a second thread) its
 * standard error, to System.out, or appended to the file redirect names when it is not empty.
 */
public class ProcessOutput extends Thread {
	private InputStream m_in;
	private String m_redirect;
	private ProcessOutput m_error;

	public ProcessOutput(Process p, String redirect)
	{
		this(p.getInputStream(), redirect);
		m_error = new ProcessOutput(p.getErrorStream(), redirect);
	}

	private ProcessOutput(InputStream in, String redirect)
	{
		m_in = in;
		m_redirect = redirect;
	}

	public void run()
	{
		if (m_error != null) m_error.start();
		try {
			OutputStream out = System.out;
			if (m_redirect != null && m_redirect.length() > 0) out = new FileOutputStream(m_redirect, true);
			BufferedReader br = new BufferedReader(new InputStreamReader(m_in));
			String line;
			// Each line goes out in one write, so the two threads' lines do not mix.
			while ((line = br.readLine()) != null) out.write((line + "\n").getBytes());
			if (out != System.out) out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
