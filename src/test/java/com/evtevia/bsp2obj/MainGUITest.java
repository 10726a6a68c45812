/*
 * Drives the real window on a one-triangle map written to a temporary home folder. The fields,
 * buttons and log area are found by walking the component tree, then the test checks input
 * toggling, a conversion started by clicking Convert, and the cache button. Window creation and
 * clicks go through invokeAndWait so they run on the event thread.
 */
package com.evtevia.bsp2obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.evtevia.MapBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display; without one it is skipped (.ci/run gives it a virtual one).
 */
class MainGUITest {

	/**
	 * Depth-first in the order components were added, so the fields come out in the window's path
	 * order.
	 */
	static <T> List<T> find(Container parent, Class<T> type, List<T> found) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) find((Container) c, type, found);
		}
		return found;
	}

	@Test
	void convertsTheMapTheFieldsNameAndShowsTheLog(@TempDir File dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// With user.home in the temp folder the cache file is written there, and none exists at
		// the start, so the cache button begins disabled.
		System.setProperty("user.home", dir.getPath());
		MapBuilder b = new MapBuilder();
		File map = b.polygon(b.texinfo(b.texture("brick/wall"), 0), 0, 0, 0, 64, 0, 0, 0, 64, 0)
				.write(new File(dir, "de_gui.bsp"));

		// A one-element array lets the lambda hand the window back.
		MainGUI[] gui = new MainGUI[1];
		SwingUtilities.invokeAndWait(() -> gui[0] = new MainGUI());
		List<JTextField> fields = find(gui[0].getContentPane(), JTextField.class, new ArrayList<>());
		List<JButton> buttons = find(gui[0].getContentPane(), JButton.class, new ArrayList<>());
		// Dropping buttons without text leaves Convert at index 0 and the cache button at 1.
		buttons.removeIf(button -> button.getText().isEmpty());
		JTextArea log = find(gui[0].getContentPane(), JTextArea.class, new ArrayList<>()).get(0);
		assertEquals(4, fields.size());
		assertFalse(buttons.get(1).isEnabled());

		gui[0].deactivateInputs();
		// An empty task waits until the queued disable has run.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(fields.get(0).isEnabled() || buttons.get(0).isEnabled());
		gui[0].activateInputs();

		SwingUtilities.invokeAndWait(() -> {
			// The same folder serves as output folder and both search paths.
			String[] paths = { map.getPath(), dir.getPath(), dir.getPath(), dir.getPath() };
			for (int i = 0; i < 4; i++) fields.get(i).setText(paths[i]);
			buttons.get(0).doClick();
		});
		File protocol = new File(dir, "bsp2xsi_de_gui.txt");
		// Polls for up to 100 times 100 ms, 10 seconds, until the protocol exists, Convert is
		// enabled again and the log shows "Have Fun"; on timeout it ends quietly and the
		// assertions below fail.
		for (int i = 0; i < 100 && !(protocol.isFile() && buttons.get(0).isEnabled() && log.getText().contains("Have Fun")); i++) {
			Thread.sleep(100);
		}
		assertTrue(new File(dir, "bsp2xsi_de_gui.obj").isFile());
		assertTrue(log.getText().contains(" DONE"));
		assertTrue(fields.get(0).isEnabled());

		// The conversion wrote the cache file, so reactivation enabled the cache button.
		assertTrue(buttons.get(1).isEnabled());
		SwingUtilities.invokeAndWait(() -> buttons.get(1).doClick());
		assertFalse(new File(dir, "BSP2XSI.cache").exists());
		assertFalse(buttons.get(1).isEnabled());
		SwingUtilities.invokeAndWait(gui[0]::dispose);
	}
}
