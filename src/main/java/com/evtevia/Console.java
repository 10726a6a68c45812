package com.evtevia;

import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Prints each message to standard output, into the protocol file while one is set, and into the
 * window's log area while the window is open.
 */
public class Console {

	private static PrintWriter protocol = null;
	private static JTextArea logArea = null;

	public static void setLogArea(JTextArea area) {
		logArea = area;
	}

	/**
	 * Creates or overwrites the file; a file that cannot be created leaves no protocol set.
	 */
	public static synchronized void setProtocolFile(String filename) {
		closeProtocolFile();
		try {
			protocol = new PrintWriter(new FileWriter(filename));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void closeProtocolFile() {
		if (protocol == null) return;
		protocol.flush();
		protocol.close();
		protocol = null;
	}

	public static synchronized void print(String x) {
		System.out.print(x);
		if (protocol != null) protocol.print(x);
		final JTextArea area = logArea;
		if (area != null) SwingUtilities.invokeLater(() -> area.append(x));
	}

	public static void println(String x) {
		print(x + System.lineSeparator());
	}
}
