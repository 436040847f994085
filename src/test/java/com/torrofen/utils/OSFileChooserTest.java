package com.torrofen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chooser's jobs through its real dialog on the local disk. Dialogs are shown as events and
 * worked through their own components on the event thread; every window is disposed after a test.
 */
@Timeout(30)
class OSFileChooserTest
{
	@TempDir
	Path m_root;
	private Path m_home;
	private OSFileChooser m_chooser;
	private volatile OSFileChooser.OSFileChooserOption m_result;

	@BeforeAll
	static void loadFonts()
	{
		// The first text measured writes a font cache under user.home: keep it out of the test homes.
		new JLabel("x").getPreferredSize();
	}

	@BeforeEach
	void makeHome() throws Exception
	{
		m_home = Files.createDirectories(m_root.resolve("top").resolve("home").resolve("sub"));
		m_home = m_home.getParent();

		for(String name : new String[] {"A.java", "B.class", "notes.txt", "sub/inner.txt"})
			Files.createFile(m_home.resolve(name));

		System.setProperty("user.home", m_home.toString());
		m_chooser = onEdt(() -> new OSFileChooser(new LocalOSFileBrowser()));
	}

	@AfterEach
	void closeWindows() throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			for(Window window : Window.getWindows())
				window.dispose();
		});
	}

	@Test
	void openApprovesAnExistingFileAndRefusesAMissingOne() throws Exception
	{
		show(() -> m_chooser.showOpenDialog(null));
		act(() -> field().setText("B.class"));
		press("Open");

		assertSame(OSFileChooser.ApproveOption, result());
		assertEquals("B.class", m_chooser.getSelectedFile().name);
		assertSame(OSFileList.FileType, m_chooser.getSelectedFile().type);
		assertEquals(m_home.resolve("B.class").toString(), m_chooser.getFullPath());

		show(() -> m_chooser.showOpenDialog(null));
		doubleClick("A.java");
		assertSame(OSFileChooser.ApproveOption, result());
		assertEquals(m_home.resolve("A.java").toString(), m_chooser.getFullPath());

		show(() -> m_chooser.showOpenDialog(null));
		type("nope");
		assertEquals("Cannot find " + m_home.resolve("nope") + "!", dismissError());
		assertTrue(onEdt(m_chooser::isShowing));
		assertNull(m_result);
	}

	@Test
	void demoPrintsTheOpenedFileAndEnds() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));

		try
		{
			// main runs off the event thread, as the launcher runs it.
			Thread demo = new Thread(() -> OSFileChooser.main(new String[0]));
			demo.start();
			await(() -> shown(OSFileChooser.class) != null);
			m_chooser = onEdt(() -> shown(OSFileChooser.class));
			Window frame = onEdt(() -> SwingUtilities.getWindowAncestor(m_chooser).getOwner());

			type("B.class");
			demo.join();
			assertEquals("select file = [" + m_home.resolve("B.class") + "]", printed.toString().trim());
			assertFalse(onEdt(frame::isDisplayable));
		}
		finally
		{
			System.setOut(out);
		}
	}

	// Shows a dialog as an event; the result is kept when the dialog closes.
	private void show(Supplier<OSFileChooser.OSFileChooserOption> dialog) throws Exception
	{
		m_result = null;
		act(() -> m_result = dialog.get());
	}

	// Runs an action as an event and waits until it has ended or opened a modal dialog, whose own
	// event loop then runs the empty event that follows.
	private static void act(Runnable action) throws Exception
	{
		SwingUtilities.invokeLater(action);
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static <T> T onEdt(Supplier<T> query) throws Exception
	{
		List<T> answer = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> answer.add(query.get()));
		return answer.get(0);
	}

	// Polls on the event thread; the class timeout ends a wait that never comes true.
	private static void await(BooleanSupplier condition) throws Exception
	{
		while(!onEdt(condition::getAsBoolean))
			Thread.sleep(50);
	}

	private OSFileChooser.OSFileChooserOption result() throws Exception
	{
		await(() -> m_result != null);
		return m_result;
	}

	private void type(String text) throws Exception
	{
		act(() ->
		{
			field().setText(text);
			field().postActionEvent();
		});
	}

	// A button by its text, or by the key of its look-and-feel icon.
	private void press(String label) throws Exception
	{
		Icon icon = UIManager.getIcon(label);

		act(() -> all(m_chooser, JButton.class).stream()
			.filter(b -> label.equals(b.getText()) || (icon != null && icon == b.getIcon()))
			.findFirst().get().doClick());
	}

	private void doubleClick(String name) throws Exception
	{
		act(() ->
		{
			JList<?> list = all(m_chooser, JList.class).get(0);
			Rectangle cell = list.getCellBounds(listed().indexOf(name), listed().indexOf(name));

			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1));
		});
	}

	private JTextField field()
	{
		return all(m_chooser, JTextField.class).get(0);
	}

	private List<String> listed()
	{
		ListModel<?> model = all(m_chooser, JList.class).get(0).getModel();
		List<String> names = new ArrayList<String>();

		for(int i=0; i<model.getSize(); i++)
			names.add(((OSFileList.OSFileListElement)model.getElementAt(i)).name);

		return names;
	}

	// Waits for the error box of postError, closes it and returns its message.
	private static String dismissError() throws Exception
	{
		await(() -> shown(JOptionPane.class) != null);

		return onEdt(() ->
		{
			JOptionPane pane = shown(JOptionPane.class);
			pane.setValue(JOptionPane.OK_OPTION);
			return pane.getMessage().toString();
		});
	}

	// The first component of a type in a window that is showing, or null.
	private static <T> T shown(Class<T> type)
	{
		for(Window window : Window.getWindows())
		{
			if(window.isShowing() && !all(window, type).isEmpty())
				return all(window, type).get(0);
		}

		return null;
	}

	private static <T> List<T> all(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();

		for(Component child : container.getComponents())
		{
			if(type.isInstance(child))
				found.add(type.cast(child));

			if(child instanceof Container)
				found.addAll(all((Container)child, type));
		}

		return found;
	}
}
