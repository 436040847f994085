package com.torrofen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
		m_home = m_root.resolve("top").resolve("home");
		Files.createDirectories(m_home.resolve("sub"));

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
		click("A.java", 2);
		assertSame(OSFileChooser.ApproveOption, result());
		assertEquals(m_home.resolve("A.java").toString(), m_chooser.getFullPath());

		show(() -> m_chooser.showOpenDialog(null));
		type("nope");
		assertEquals("Cannot find " + m_home.resolve("nope") + "!", dismissError());
		assertTrue(onEdt(m_chooser::isShowing));
		assertNull(m_result);

		// A missing name in another folder lists that folder, and the chooser is then in it.
		type("sub" + File.separator + "nope");
		dismissError();
		click("inner.txt", 2);
		assertEquals(m_home.resolve("sub").resolve("inner.txt").toString(), m_chooser.getFullPath());
	}

	@Test
	void saveAddsTheFilterExtensionButNotUnderAcceptAll() throws Exception
	{
		act(() -> m_chooser.addChoosableFileFilter(new OSFileFilter("txt", "Text")));
		show(() -> m_chooser.showSaveDialog(null));
		type("report");
		assertSame(OSFileChooser.ApproveOption, result());
		assertEquals(m_home.resolve("report.txt").toString(), m_chooser.getFullPath());

		act(() -> filterCombo().setSelectedIndex(0));
		show(() -> m_chooser.showSaveDialog(null));
		type("data");
		assertSame(OSFileChooser.ApproveOption, result());
		assertEquals(m_home.resolve("data").toString(), m_chooser.getFullPath());

		// Removing the current filter leaves none, and a save then adds no extension.
		act(() -> m_chooser.removeChoosableFileFilter(m_chooser.getFileFilter()));
		show(() -> m_chooser.showSaveDialog(null));
		type("plain");
		assertSame(OSFileChooser.ApproveOption, result());
		assertEquals(m_home.resolve("plain").toString(), m_chooser.getFullPath());
	}

	@Test
	void cancelAndApproveReachTheListeners() throws Exception
	{
		List<String> heard = new ArrayList<String>();
		act(() ->
		{
			m_chooser.addActionListener(e -> heard.add(e.getActionCommand()));
			m_chooser.addPropertyChangeListener(OSFileChooser.SELECTED_FILE_CHANGED_PROPERTY, e -> heard.add(e.getPropertyName()));
		});

		show(() -> m_chooser.showOpenDialog(null));
		press("Cancel");
		assertSame(OSFileChooser.CancelOption, result());

		show(() -> m_chooser.showOpenDialog(null));
		type("B.class");
		assertSame(OSFileChooser.ApproveOption, result());

		// The save dialog's panel replaces the open dialog's, and Cancel is heard once.
		show(() -> m_chooser.showSaveDialog(null));
		assertTrue(onEdt(() -> all(m_chooser, JButton.class).stream().noneMatch(b -> "Open".equals(b.getText()))));
		press("Cancel");
		assertEquals(List.of(OSFileChooser.CANCEL_SELECTION, OSFileChooser.SELECTED_FILE_CHANGED_PROPERTY,
			OSFileChooser.APPROVE_SELECTION, OSFileChooser.CANCEL_SELECTION), onEdt(() -> heard));
	}

	@Test
	void browseMovesThroughTheListButtonsComboAndTypedFolders() throws Exception
	{
		List<String> home = List.of("A.java", "B.class", "notes.txt", "sub");
		show(() -> m_chooser.showOpenDialog(null));

		click("sub", 2);
		assertEquals(List.of("inner.txt"), onEdt(this::listed));
		press("FileChooser.upFolderIcon");
		assertEquals(home, onEdt(this::listed));
		press("FileChooser.upFolderIcon");
		assertEquals(List.of("home"), onEdt(this::listed));
		press("FileChooser.homeFolderIcon");
		assertEquals(home, onEdt(this::listed));

		// The items end "top", "home": pick "top". The combo gives the folder with a trailing
		// separator, and Up must still go to its parent.
		act(() -> dirCombo().setSelectedIndex(dirCombo().getItemCount() - 2));
		assertEquals(List.of("home"), onEdt(this::listed));
		press("FileChooser.upFolderIcon");
		assertEquals(List.of("top"), onEdt(this::listed));

		type("top");
		assertEquals(List.of("home"), onEdt(this::listed));
	}

	@Test
	void filtersNarrowTheListAndChangeWithTheCombo() throws Exception
	{
		OSFileFilter java = new OSFileFilter("java", "Java");
		OSFileFilter text = new OSFileFilter("txt", "Text");
		act(() ->
		{
			m_chooser.addChoosableFileFilter(java);
			m_chooser.addChoosableFileFilter(text);
		});
		show(() -> m_chooser.showOpenDialog(null));
		assertEquals(List.of("notes.txt", "sub"), onEdt(this::listed));

		act(() -> filterCombo().setSelectedItem(java));
		assertEquals(List.of("A.java", "sub"), onEdt(this::listed));

		act(() -> m_chooser.removeChoosableFileFilter(java));
		assertFilters(m_chooser.getAcceptAllFileFilter(), text);

		act(m_chooser::resetChoosableFileFilters);
		assertFilters(m_chooser.getAcceptAllFileFilter());
	}

	@Test
	void directoryModeListsFoldersAndApprovesATypedFolder() throws Exception
	{
		act(() -> m_chooser.setFileSelectionMode(OSFileChooser.DirectoriesOnly));
		show(() -> m_chooser.showOpenDialog(null));
		assertEquals(List.of("sub"), onEdt(this::listed));

		type("sub");
		assertSame(OSFileChooser.ApproveOption, result());
		assertEquals(m_home.resolve("sub").toString(), m_chooser.getFullPath());

		// A press in the empty list of "sub", then a typed folder.
		show(() -> m_chooser.showOpenDialog(null));
		click("sub", 2);
		click("", 1);
		type(m_home.toString());
		assertEquals(m_home.toString(), m_chooser.getFullPath());

		// A file clicked once, then a typed folder: the folder alone is chosen.
		act(() -> m_chooser.setFileSelectionMode(OSFileChooser.FilesAndDirectories));
		show(() -> m_chooser.showOpenDialog(null));
		click("A.java", 1);
		type("sub");
		assertEquals(m_home.resolve("sub").toString(), m_chooser.getFullPath());
	}

	@Test
	void presetPathOpensInItsFolderWithItsName() throws Exception
	{
		show(() -> m_chooser.showSaveDialog(null, m_home.resolve("sub") + File.separator + "x.txt"));
		assertEquals(List.of("inner.txt"), onEdt(this::listed));
		assertEquals("x.txt", onEdt(() -> field().getText()));
	}

	@Test
	void panelSizeIsSavedByOkAndCancelForTheNextChooser() throws Exception
	{
		show(() -> m_chooser.showOpenDialog(null));
		resizeDialog(700, 500);
		press("Open");
		assertEquals(onEdt(m_chooser::getSize), savedSize());

		resizeDialog(640, 420);
		press("Cancel");
		assertSame(OSFileChooser.CancelOption, result());
		assertEquals(onEdt(m_chooser::getSize), savedSize());
		assertEquals(savedSize(), onEdt(() -> new OSFileChooser(new LocalOSFileBrowser()).getPreferredSize()));
	}

	@Test
	void unlistableFolderFallsBackHomeAndUnlistableHomeIsAnError() throws Exception
	{
		Path missing = m_home.resolve("missing");
		show(() -> m_chooser.showOpenDialog(null, missing + File.separator + "x.txt"));
		assertEquals("Cannot find " + missing + "!", dismissError());
		await(m_chooser::isShowing);
		assertEquals(List.of("A.java", "B.class", "notes.txt", "sub"), onEdt(this::listed));
		press("Cancel");

		System.setProperty("user.home", missing.toString());
		show(() -> new OSFileChooser(new LocalOSFileBrowser()).showOpenDialog(null));
		assertEquals("Cannot find " + missing + "!", dismissError());
		assertSame(OSFileChooser.ErrorOption, result());
		assertNull(onEdt(() -> shown(OSFileChooser.class)));
	}

	@Test
	void localBrowserListsNamesAndTypesAndRefusesAMissingPath() throws Exception
	{
		LocalOSFileBrowser browser = new LocalOSFileBrowser();
		Map<String, Object> types = new TreeMap<String, Object>();

		for(OSFileList.OSFileListElement element : browser.readDirectory(m_home.toString()).contents)
			types.put(element.name, element.type);

		assertEquals(Map.of("A.java", OSFileList.FileType, "B.class", OSFileList.FileType,
			"notes.txt", OSFileList.FileType, "sub", OSFileList.DirectoryType), types);

		String missing = m_home.resolve("missing").toString();
		assertEquals(missing, assertThrows(DirectoryNotFoundException.class, () -> browser.readDirectory(missing)).getMessage());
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

	// Presses on a listed name, or on the list's corner for a name that isn't listed.
	private void click(String name, int count) throws Exception
	{
		act(() ->
		{
			JList<?> list = all(m_chooser, JList.class).get(0);
			int index = listed().indexOf(name);
			Rectangle cell = (index < 0) ? new Rectangle() : list.getCellBounds(index, index);

			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, cell.x + 1, cell.y + 1, count, false, MouseEvent.BUTTON1));
		});
	}

	private JComboBox<?> dirCombo()
	{
		return all(m_chooser, JComboBox.class).get(0);
	}

	private JComboBox<?> filterCombo()
	{
		return all(m_chooser, JComboBox.class).get(1);
	}

	// The choosable filters and the filter combo must both hold exactly these.
	private void assertFilters(OSFileFilter... filters) throws Exception
	{
		assertEquals(List.of(filters), onEdt(() -> List.of(m_chooser.getChoosableFileFilters())));
		assertEquals(List.of(filters), onEdt(() ->
		{
			List<Object> items = new ArrayList<Object>();
			for(int i=0; i<filterCombo().getItemCount(); i++)
				items.add(filterCombo().getItemAt(i));
			return items;
		}));
	}

	private void resizeDialog(int width, int height) throws Exception
	{
		act(() ->
		{
			Window dialog = SwingUtilities.getWindowAncestor(m_chooser);
			dialog.setSize(width, height);
			dialog.validate();
		});
	}

	// The panel size in the file that OK and Cancel write to the working directory.
	private static Dimension savedSize() throws Exception
	{
		Properties options = new Properties();

		try(Reader in = Files.newBufferedReader(Path.of("FileChooser.osoption")))
		{
			options.load(in);
		}

		String bounds[] = options.getProperty("chooserPane").split(",");
		return new Dimension(Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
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
