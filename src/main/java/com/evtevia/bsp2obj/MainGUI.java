/*
 * Builds the converter window and hands its log area to Console, so every message printed during a
 * run is appended there as well. The Convert button starts a TheRunner with the text of the four
 * path fields and the window itself, and the cache button deletes the filename cache.
 * deactivateInputs and activateInputs only queue the change on the Swing event thread, so they can
 * be called from another thread. The cache button is enabled only while a cache file exists; this
 * is checked at construction, after each delete and on each reactivation.
 */
package com.evtevia.bsp2obj;

import com.evtevia.Console;
import com.evtevia.lib.filesystem.CacheFilenames;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The converter's window: four paths, a Convert button, the cache button and the log of the run.
 */
public class MainGUI extends JFrame {

	private JTextField bspField = new JTextField(40);
	private JTextField outField = new JTextField(40);
	private JTextField tgaField = new JTextField(40);
	private JTextField gcfField = new JTextField(40);
	private JButton convertButton = new JButton("Convert");
	private JButton cacheButton = new JButton("Delete filename cache");
	private JTextArea logArea = new JTextArea(25, 80);

	public MainGUI() {
		super("BSP2XSI Converter");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel paths = new JPanel(new GridLayout(4, 2));
		paths.add(new JLabel("BSP map file or folder of maps"));
		paths.add(bspField);
		paths.add(new JLabel("Output folder"));
		paths.add(outField);
		paths.add(new JLabel("TGA search path"));
		paths.add(tgaField);
		paths.add(new JLabel("GCF search path"));
		paths.add(gcfField);

		JPanel buttons = new JPanel();
		buttons.add(convertButton);
		buttons.add(cacheButton);

		logArea.setEditable(false);
		Console.setLogArea(logArea);

		// The field text is read when the button is clicked, not when the window is built; passing
		// this gives the runner the window whose inputs it switches off and on.
		convertButton.addActionListener(e -> new TheRunner(bspField.getText(), outField.getText(),
				tgaField.getText(), gcfField.getText(), this).start());
		cacheButton.addActionListener(e -> {
			CacheFilenames.trashCacheFile();
			// Re-checking after the delete keeps the button enabled only if a cache file still
			// exists.
			cacheButton.setEnabled(CacheFilenames.isCacheFile());
		});
		// With no cache file yet, for example on a first start, the button starts out disabled.
		cacheButton.setEnabled(CacheFilenames.isCacheFile());

		getContentPane().add(paths, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	public void deactivateInputs() {
		// The change happens later on the event thread, not before this returns, so a caller that
		// needs to see it must wait for the event queue.
		SwingUtilities.invokeLater(() -> setInputsEnabled(false));
	}

	public void activateInputs() {
		SwingUtilities.invokeLater(() -> setInputsEnabled(true));
	}

	private void setInputsEnabled(boolean enabled) {
		bspField.setEnabled(enabled);
		outField.setEnabled(enabled);
		tgaField.setEnabled(enabled);
		gcfField.setEnabled(enabled);
		convertButton.setEnabled(enabled);
		// Reactivating after a run that wrote the cache file enables this button; without a cache
		// file it stays off even when enabled is true.
		cacheButton.setEnabled(enabled && CacheFilenames.isCacheFile());
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new MainGUI().setVisible(true));
	}
}
