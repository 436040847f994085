/*
 * Shows a Swing panel for browsing directories through an OSFileBrowser and choosing a file or
 * folder in a modal open or save dialog. The constructor reads the separator, home path and root
 * drives from the browser, then builds the file list, the directory combo and the top panel. The
 * show methods place the panel in a JDialog and return one of the option constants. Navigation
 * controls set m_currentDirectory and then call updateDialog, which rebuilds the combo model and
 * relists the directory through the current filter. checkSelection resolves a typed name, and
 * approveSelection closes the dialog and notifies the ActionListeners.
 */
package com.torrofen.utils;

import com.torrofen.uipref.OSPrefManager;
import com.torrofen.uipref.OSWindowRectangle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

/**
 * The unchecked cast is the one in initializeList, where the list's default renderer is widened to
 * ListCellRenderer<Object>.
 */
@SuppressWarnings("unchecked")
public class OSFileChooser extends JPanel
{
	/**
	 * Each of these holder classes has a private constructor, so its public constants are the only
	 * instances, and the code compares them with == rather than equals.
	 */
	public static final class OSFileChooserDialogType {private OSFileChooserDialogType(){};}
	public static final OSFileChooserDialogType NullDialog = new OSFileChooserDialogType();
	public static final OSFileChooserDialogType OpenDialog = new OSFileChooserDialogType();
	public static final OSFileChooserDialogType SaveDialog = new OSFileChooserDialogType();

	public static final class OSFileChooserOption {private OSFileChooserOption(){};}
	public static final OSFileChooserOption CancelOption = new OSFileChooserOption();
	public static final OSFileChooserOption ApproveOption = new OSFileChooserOption();
	public static final OSFileChooserOption ErrorOption = new OSFileChooserOption();
	
	public static final class OSFileChooserSelectionMode {private OSFileChooserSelectionMode(){};}
	public static final OSFileChooserSelectionMode FilesOnly = new OSFileChooserSelectionMode();
	public static final OSFileChooserSelectionMode DirectoriesOnly = new OSFileChooserSelectionMode();
	public static final OSFileChooserSelectionMode FilesAndDirectories = new OSFileChooserSelectionMode();
	
	public static final class OSFileChooserExistingMode {private OSFileChooserExistingMode(){};}
	public static final OSFileChooserExistingMode NotExisting = new OSFileChooserExistingMode();
	public static final OSFileChooserExistingMode FileExisting = new OSFileChooserExistingMode();
	public static final OSFileChooserExistingMode DirectoryExisting = new OSFileChooserExistingMode();
	
	public static final class OSFileChooserType {private OSFileChooserType(){};}
	public static final OSFileChooserType ErrorType = new OSFileChooserType();
	public static final OSFileChooserType FileType = new OSFileChooserType();
	public static final OSFileChooserType DirectoryType = new OSFileChooserType();

	public static final class OSFileChooserPathElement {private OSFileChooserPathElement(){};}
	public static final OSFileChooserPathElement RootElement = new OSFileChooserPathElement();
	public static final OSFileChooserPathElement LeafElement = new OSFileChooserPathElement();
	
	/**
	 * The source of home path, separator, root drives and directory listings; every listing goes
	 * through readDirectory on it.
	 */
	private OSFileBrowser m_browser;
	
	private ResourceManager m_rm;
	/**
	 * Built in initializeComboBox and rebuilt by updateDialog on every directory change, so the
	 * combo always shows the path to m_currentDirectory.
	 */
	private DirectoryComboBoxModel m_dirComboBoxModel;
	
	private JList<OSFileList.OSFileListElement> m_list = null;
	private ListSelectionModel m_selectionModel;
	private ListCellRenderer<Object> m_cellRenderer;
	/**
	 * Left unassigned; the directory combo gets its own DirectoryComboBoxRenderer.
	 */
	private ListCellRenderer<Object> m_comboRenderer;
	private JTextField m_filenameField;
	private JComboBox<DirectoryItem> m_dirComboBox;
	private JComboBox<OSFileFilter> m_filterComboBox;

	private String m_dialogTitle;
	private String m_approveButtonText;
	private JDialog m_dialog;
	private OSFileChooserDialogType m_dialogType;
	/**
	 * Starts as ErrorOption, becomes CancelOption in reset and setFileFilter, and ApproveOption in
	 * approveSelection; showDialog returns whatever it holds once the modal dialog closes.
	 */
	private OSFileChooserOption m_returnValue;
	private OSFileChooserSelectionMode m_fileSelectionMode;
	private boolean m_useAcceptAllFileFilter;
	/**
	 * Cleared only when listing the directory fails inside setFileFilter, after which both show
	 * methods return ErrorOption without opening a dialog.
	 */
	private boolean m_buildFlag;
	/**
	 * True while DirectoryComboBoxModel.buildModel refills the combo, so the combo's action
	 * listener ignores the events that the refill itself raises.
	 */
	private boolean m_lock;
	/**
	 * The combo index chosen by the last buildModel, which initializeComboBox uses to select the
	 * first item shown.
	 */
	private int m_selectedIndex;
	private OSFileFilter m_fileFilter;
	private Vector<OSFileFilter> m_filters;

	/**
	 * Each entry ends with the separator after the constructor normalizes it, which isRoot and the
	 * prefix tests in checkSelection and buildModel rely on.
	 */
	private String[] m_rootDrives;
	private String m_homeDirectory;
	private String m_currentDirectory;
	private String m_fileSeparator;
	/**
	 * The list element that getFullPath appends to the current directory; a single click sets it
	 * directly, while setSelectedFile also fires a property change.
	 */
	private OSFileList.OSFileListElement m_selectedFile;
	private OSFileList.OSFileListElement m_selectedFiles[];
	
	private EventListenerList m_listenerList;

	private Icon m_fileIcon;
	private Icon m_dirIcon;
	private Icon m_hardDriveIcon;
	
	private JButton m_okButton;
	private JButton m_cancelButton;
	private JButton m_upButton;
	private JButton m_homeButton;
	
	public static final String CANCEL_SELECTION = "CancelSelection";
	public static final String APPROVE_SELECTION = "ApproveSelection";
	
	public static final String DIRECTORY_CHANGED_PROPERTY = "directoryChanged";
	public static final String SELECTED_FILE_CHANGED_PROPERTY = "SelectedFileChangedProperty";
	public static final String SELECTED_FILES_CHANGED_PROPERTY = "SelectedFilesChangedProperty";
	public static final String CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY = "choosableFileFilterChanged";
	public static final String APPROVE_BUTTON_TEXT_CHANGED_PROPERTY = "ApproveButtonTextChangedProperty";
	private static final String ACCEPT_ALL_FILE_FILTER_USED_CHANGED_PROPERTY = "AcceptAllFileFilterUsedChanged";
	public static final String FILE_FILTER_CHANGED_PROPERTY = "fileFilterChanged";
	public static final String FILE_SELECTION_MODE_CHANGED_PROPERTY = "fileSelectionModeChanged";
	public static final String DIALOG_TITLE_CHANGED_PROPERTY = "DialogTitleChangedProperty";
	public static final String DIALOG_TYPE_CHANGED_PROPERTY = "DialogTypeChangedProperty";
	
	private static final long serialVersionUID = 1L; 
	private static String ResourceBundleName = "com.torrofen.utils.properties.Utils";
	
	/**
	 * Pixels of indent per combo level, used by IndentIcon.
	 */
	static final int SPACE = 10;

	private static final String CONTENTPANE_NAME = "chooserPane";
	/**
	 * The options file that savePreferences writes the panel's bounds to.
	 */
	private static final String PREF_FILENAME = "FileChooser.osoption";
	
	/**
	 * The order matters: root drives and the current directory must be set before
	 * initializeComboBox, because buildModel reads both, and m_list must exist before the first
	 * filter is added, because setFileFilter lists the directory into it.
	 */
	public OSFileChooser(OSFileBrowser browser)
	{
	  m_browser = browser;
	  m_rm = new ResourceManager(ResourceBundleName);
 	  m_listenerList = new EventListenerList();
		
		m_fileSeparator = String.valueOf(m_browser.getSeparatorChar());
  	m_currentDirectory = m_browser.getHomePath();
		m_homeDirectory = m_currentDirectory;
	  m_rootDrives = m_browser.getRootDrives();
	  
	  // Only the first drive is checked, and when it lacks a trailing separator every drive's last
	  // character is replaced by the separator; with a separator of "\", "C:/" becomes "C:\".
	  if(m_rootDrives.length > 0)
	  {
	  	if(!m_rootDrives[0].endsWith(m_fileSeparator))
	  	{
	  		for(int i=0; i<m_rootDrives.length; i++)
		  	{
		  		int sLen = m_rootDrives[i].length();
		  		
		  		m_rootDrives[i] = m_rootDrives[i].substring(0, sLen-1)+m_fileSeparator;
		  	}
	  	}
	  }
	  
	  m_dialogTitle = null;
	  // An empty text makes the first setApproveButtonText call differ from the current text, so
	  // that call builds the OK button and the bottom panel.
	  m_approveButtonText = "";
	  m_dialog = null;
	  m_dialogType = NullDialog;
	  m_returnValue = ErrorOption;
	  m_fileSelectionMode = FilesOnly;
	  m_useAcceptAllFileFilter = true;
	  m_buildFlag = true;
	  m_lock = false;
	  m_fileFilter = null;
	  m_filters = new Vector<OSFileFilter>(5);

		m_list = new JList<OSFileList.OSFileListElement>();
		m_list.setVisibleRowCount(8);
	  m_filterComboBox = new JComboBox<OSFileFilter>();
	  m_dirComboBox = new JComboBox<DirectoryItem>();
	  
	  m_dirComboBox.setMaximumRowCount(8);
		m_dirIcon = UIManager.getIcon("FileView.directoryIcon");
		m_fileIcon = UIManager.getIcon("FileView.fileIcon");
		m_hardDriveIcon = UIManager.getIcon("FileView.hardDriveIcon");

		// Adding the accept-all filter also selects it, which lists the home directory; if that
		// listing fails, m_buildFlag is cleared here.
		if(isAcceptAllFileFilterUsed())
		  addChoosableFileFilter(getAcceptAllFileFilter());

  	// create buttons
	  m_cancelButton = new JButton(m_rm.getString("CANCEL"));
	  m_homeButton = new JButton(UIManager.getIcon("FileChooser.homeFolderIcon"));
	  m_upButton = new JButton(UIManager.getIcon("FileChooser.upFolderIcon"));
	  
	  // The name field gets its action listener in createBottomPanel, once the first bottom panel
	  // is built.
	  m_filenameField = new JTextField(25);
	  m_filenameField.setEditable(true);
	  
		initializeList();
	  initializeComboBox();
	  
	  // An empty element, so getFullPath and the renderer have a non-null selection before the
	  // user picks anything.
	  m_selectedFile = new OSFileList.OSFileListElement();
	  m_selectionModel = m_list.getSelectionModel();
		m_selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
	  JScrollPane scrollPane = new JScrollPane(m_list);
	  setLayout(new BorderLayout());
	  add(scrollPane, BorderLayout.CENTER);
	  add(createTopPanel(), BorderLayout.NORTH);
	  
	  // read preferences
    OSPrefManager manager = OSPrefManager.getDefault();
	  // Restores the panel size stored by savePreferences; with nothing stored, a 480 by 300
	  // default is used.
	  OSWindowRectangle rect = manager.getRectangle(CONTENTPANE_NAME);
	  
	  setPreferredSize(rect == null ? new Dimension(480,300) : rect.getSize());
	}
	
  // PUBLIC METHODS
	public OSFileChooserDialogType getDialogType()
	{
	  return m_dialogType;
	}
	
	/**
	 * Open and save types also replace the approve text, which rebuilds the OK button and the
	 * bottom panel; setting the same type again does nothing and fires no event.
	 */
	public void setDialogType(OSFileChooserDialogType dialogType)
	{
	  if(m_dialogType == dialogType)
	  	return;
	  
	  OSFileChooserDialogType oldDialogType = m_dialogType;
	  m_dialogType = dialogType;
	  
	  if(m_dialogType == OpenDialog)
		setApproveButtonText(m_rm.getString("OPEN"));
	  else if(m_dialogType == SaveDialog)
		setApproveButtonText(m_rm.getString("SAVE"));
		
	  firePropertyChange(DIALOG_TYPE_CHANGED_PROPERTY, oldDialogType, m_dialogType);
	}
	
	public String getDialogTitle()
	{
	  return m_dialogTitle;
	}

	/**
	 * A dialog that is already open gets the new title at once; otherwise showDialog uses it when
	 * it builds the next JDialog.
	 */
	public void setDialogTitle(String dialogTitle)
	{
	  String oldDialogTitle = m_dialogTitle;
	  m_dialogTitle = dialogTitle;
	  
	  if(m_dialog != null)
	    m_dialog.setTitle(m_dialogTitle);
  	  
	  firePropertyChange(DIALOG_TITLE_CHANGED_PROPERTY, oldDialogTitle, m_dialogTitle);
	}
  
	// Sets the selected file
	public OSFileChooserOption showOpenDialog(Component parent, String path)
	{
	  // Splits the path at its last separator: with separator "/", "/home/u/a.txt" sets the
	  // directory to "/home/u" and the field to "a.txt". A path without a separator only fills the
	  // field, and a path ending in a separator leaves the field empty.
	  int lastEnd = path.lastIndexOf(m_fileSeparator);
  	  if(lastEnd >= 0)
  	  {
  	  	m_currentDirectory = path.substring(0, lastEnd);
  	  	// A file in a root keeps the root's separator: "/a.txt" gives "/", not "".
  	  	if(isRoot(path.substring(0, lastEnd+1)) == RootElement)
  	  	  m_currentDirectory = path.substring(0, lastEnd+1);
  	  	int start = lastEnd + 1;
  	  	
  	  	if(start < path.length())
	  	  path = path.substring(start);
	  	else
	  	  path = "";
  	  }
  	  
  	  m_filenameField.setText(path);
  	  
  	  return showOpenDialog(parent);
	}
	
	public OSFileChooserOption showOpenDialog(Component parent)
	{
    // A failed first listing leaves the chooser unusable, so no dialog opens.
    if(!m_buildFlag)
	 	return ErrorOption;
	  
	  setDialogType(OpenDialog);
	  
	  // The automatic title of an earlier save dialog is replaced too.
	  if(m_dialogTitle == null || m_dialogTitle.equals(m_rm.getString("SAVE")))
		setDialogTitle(m_rm.getString("OPEN"));
	    
	  return showDialog(parent, m_rm.getString("OPEN"));
	}
	
	// Sets the selected file
	public OSFileChooserOption showSaveDialog(Component parent, String path)
	{
	  // Same split as in showOpenDialog: the directory part becomes the current directory and the
	  // rest becomes the proposed name.
	  int lastEnd = path.lastIndexOf(m_fileSeparator);
  	  if(lastEnd >= 0)
  	  {
  	  	m_currentDirectory = path.substring(0, lastEnd);
  	  	// A file in a root keeps the root's separator: "/a.txt" gives "/", not "".
  	  	if(isRoot(path.substring(0, lastEnd+1)) == RootElement)
  	  	  m_currentDirectory = path.substring(0, lastEnd+1);
  	  	int start = lastEnd + 1;
  	  	
  	  	if(start < path.length())
	  	  path = path.substring(start);
	  	else
	  	  path = "";
  	  }

	  m_filenameField.setText(path);
	  
	  return showSaveDialog(parent);
	}
	
	public OSFileChooserOption showSaveDialog(Component parent)
	{
    if(!m_buildFlag)
	  return ErrorOption;
	  
	  setDialogType(SaveDialog);
	  	  
	  // A title that is null or left by an earlier open dialog becomes the save title, while a
	  // title set by the caller is kept.
	  if(m_dialogTitle == null || m_dialogTitle.equals(m_rm.getString("OPEN")))
		setDialogTitle(m_rm.getString("SAVE"));
	   
	  return showDialog(parent, m_rm.getString("SAVE"));
	}
	
	public OSFileList.OSFileListElement getSelectedFile()
	{
	  return m_selectedFile;
	}
	
	public void setSelectedFile(OSFileList.OSFileListElement file)
	{
	  OSFileList.OSFileListElement oldFile = m_selectedFile;
	    
	  m_selectedFile = file;
	    
	  firePropertyChange(SELECTED_FILE_CHANGED_PROPERTY, oldFile, m_selectedFile);
	}

	/**
	 * Gives an empty array when nothing was set, so callers need no null check; otherwise it
	 * returns the stored array itself.
	 */
	public OSFileList.OSFileListElement[] getSelectedFiles()
	{
	  if(m_selectedFiles == null)
	  	return new OSFileList.OSFileListElement[0];
	  else
	  	return m_selectedFiles;
	}
	
	public void setSelectedFiles(OSFileList.OSFileListElement[] files)
	{
	  OSFileList.OSFileListElement oldFiles[] = m_selectedFiles;
	  
	  m_selectedFiles = files;
	    
	  firePropertyChange(SELECTED_FILES_CHANGED_PROPERTY, oldFiles, m_selectedFiles);
	}
	
	public String getCurrentDirectory()
	{
	  return m_currentDirectory;
	}

	/**
	 * Joins the current directory and the selected name, adding a separator only when the
	 * directory lacks one: "/home/u" with "a.txt" gives "/home/u/a.txt", and "/" with "a.txt"
	 * gives "/a.txt". A selection with no name, or directory-only mode, gives the directory alone.
	 */
	public String getFullPath()
	{
		String path = m_currentDirectory;
		
		if(m_selectedFile.name == null)
			return path;
		
		if(m_fileSelectionMode == OSFileChooser.DirectoriesOnly)
		  return path;
		else
		{
			if(m_currentDirectory.endsWith(m_fileSeparator))
		    path += m_selectedFile.name;
			else
		    path += m_fileSeparator + m_selectedFile.name;
		}
		
		return path;
	}

	/**
	 * Copies the filters into a new array, so the old and new values in the property change events
	 * are separate arrays.
	 */
	public OSFileFilter[] getChoosableFileFilters()
	{
	  OSFileFilter filterArr[] = new OSFileFilter[m_filters.size()];
	  
	  m_filters.copyInto(filterArr);
	    
	  return filterArr;
	}

	/**
	 * setFileFilter runs even when the filter is null or already present, so adding always selects
	 * the given filter and relists the directory.
	 */
	public void addChoosableFileFilter(OSFileFilter filter)
	{
	  if(filter != null && !m_filters.contains(filter))
	  {
	  	OSFileFilter oldFilterArr[] = getChoosableFileFilters();
	    
	  	m_filters.addElement(filter);
	  	m_filterComboBox.addItem(filter);

	  	firePropertyChange(CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY, oldFilterArr, getChoosableFileFilters());
	  }
	  
	  setFileFilter(filter);
	}
	
	/**
	 * A filter that is currently selected is cleared first, which relists the directory unfiltered
	 * before the filter leaves the combo.
	 */
	public boolean removeChoosableFileFilter(OSFileFilter filter)
	{
	  if(m_filters.contains(filter))
	  {
	  	if(getFileFilter() == filter)
		  setFileFilter(null);
	  
	  	OSFileFilter oldFilterArr[] = getChoosableFileFilters();
	    
	  	m_filters.removeElement(filter);
	  	m_filterComboBox.removeItem(filter);
	  
	  	firePropertyChange(CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY, oldFilterArr, getChoosableFileFilters());
	  
	  	return true;
	  }
	  else
	  	return false;
	}
	
	/**
	 * Clears the selection, empties both the vector and the combo, then re-adds the accept-all
	 * filter if it is in use, which also selects it.
	 */
	public void resetChoosableFileFilters()
	{
	  OSFileFilter filterArr[] = getChoosableFileFilters();
	    
	  setFileFilter(null);
	  m_filters.removeAllElements();
	  m_filterComboBox.removeAllItems();
	    
	  if(isAcceptAllFileFilterUsed())
	    addChoosableFileFilter(getAcceptAllFileFilter());
	    
	  firePropertyChange(CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY, filterArr, getChoosableFileFilters());
	}

	public OSFileChooserSelectionMode getFileSelectionMode()
	{
	  return m_fileSelectionMode;
	}
	
	public void setFileSelectionMode(OSFileChooserSelectionMode mode)
	{
	  if(m_fileSelectionMode == mode)
	    return;
	    
	  OSFileChooserSelectionMode oldMode = m_fileSelectionMode;
	  m_fileSelectionMode = mode;
	    
	  firePropertyChange(FILE_SELECTION_MODE_CHANGED_PROPERTY, oldMode, m_fileSelectionMode);
	}
	
	/**
	 * Both tests are true in FilesAndDirectories mode, so code that checks files first handles
	 * that mode as a file mode.
	 */
	public boolean isFileSelectionModeEnabled()
	{
	  return m_fileSelectionMode == FilesOnly || m_fileSelectionMode == FilesAndDirectories;
	}

	public boolean isDirectorySelectionModeEnabled()
	{
	  return m_fileSelectionMode == DirectoriesOnly || m_fileSelectionMode == FilesAndDirectories;
	}

	/**
	 * Builds a new instance on each call, so whether contains and removeElement find an earlier
	 * one depends on how OSFileFilter defines equality.
	 */
	public OSFileFilter getAcceptAllFileFilter()
	{
	  return new OSAcceptAllFileFilter();
	}

	public OSFileFilter getFileFilter()
	{
	  return m_fileFilter;
	}

	/**
	 * Relisting the directory makes the filter take effect at once. The return value is reset to
	 * CancelOption, and the first listing failure clears m_buildFlag and reports the directory
	 * once; later failures here stay silent.
	 */
	public void setFileFilter(OSFileFilter filter)
	{
	  OSFileFilter oldFilter = m_fileFilter;
	  m_fileFilter = filter;
	  m_filterComboBox.setSelectedItem(m_fileFilter);
	  m_returnValue = CancelOption;
	  
	  try
	  {
	    buildList();
	  }
	  catch(DirectoryNotFoundException e)
	  {
	  	if(m_buildFlag)
	  	{
		  m_buildFlag = false;
		  postError(m_currentDirectory);
	  	}
	  }
	  
	  firePropertyChange(FILE_FILTER_CHANGED_PROPERTY, oldFilter, m_fileFilter);
	}
	
	public String getFilenameFieldText()
	{
		return m_filenameField.getText();
	}
	
	/**
	 * Without a filter every element is accepted.
	 */
	public boolean accept(OSFileList.OSFileListElement file)
	{
		boolean accepted = true;
		
	  if(m_fileFilter != null)
	    accepted = m_fileFilter.accept(file);
	    
	  return accepted;
	}
	
	/**
	 * Hiding the modal dialog makes the show call in showDialog return, and the listeners are
	 * notified after that.
	 */
	public void approveSelection()
	{
	  m_returnValue = ApproveOption;
	    
	  if(m_dialog != null)
	    m_dialog.setVisible(false);
	    
	  fireActionPerformed(APPROVE_SELECTION);
	}
	
	public void cancelSelection()
	{
	  m_returnValue = CancelOption;
	    
	  if(m_dialog != null)
	    m_dialog.setVisible(false);
	    
	  fireActionPerformed(CANCEL_SELECTION);
	}
	
	public void addActionListener(ActionListener listener)
	{
	  m_listenerList.add(ActionListener.class, listener);
	}
	
	public void removeActionListener(ActionListener listener)
	{
	  m_listenerList.remove(ActionListener.class, listener);
	}

	/**
	 * EventListenerList stores pairs of listener class and listener, so the loop steps by two from
	 * the last pair, and one ActionEvent, built only when an ActionListener exists, is shared by
	 * all of them.
	 */
	public void fireActionPerformed(String command)
	{
		// Guaranteed to return a non-null array
		Object[] listeners = m_listenerList.getListenerList();
		ActionEvent actionEvent = null;
		
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for(int i=listeners.length-2; i>=0; i-=2)
		{
	    if(listeners[i]==ActionListener.class)
	    {
	    	if(actionEvent == null)
	    		actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
					
	    	((ActionListener)listeners[i+1]).actionPerformed(actionEvent);
	    }
		}
	}
	
  // PRIVATE METHODS
	private OSFileChooserPathElement isRoot(String dir)
	{
		// The comparison ignores case, so "c:\" matches the drive "C:\"; a root without its
		// trailing separator, such as "C:", does not match.
		for(String rootDrive : m_rootDrives)
		{
	  	if(dir.equalsIgnoreCase(rootDrive))
	    	return RootElement;
		}
		
		return LeafElement;
	}
	
	private void buildList() throws DirectoryNotFoundException
	{
	  buildList(m_currentDirectory);
	}
	
	/**
	 * Throws before touching the list when the directory cannot be read, so a failed listing
	 * leaves the previous contents shown.
	 */
	private void buildList(String pathName) throws DirectoryNotFoundException
	{
	  OSFileList.OSFileListElement files[] = m_browser.readDirectory(pathName).contents;
	  
	  int numFiles = files.length;
	  int numAccepted = 0;
	  
	  // The first pass only counts accepted entries so that the result array can be sized exactly;
	  // the second pass fills it in the same order.
	  for(int i=0; i<numFiles; i++)
	  {
	  	if(accept(files[i]))
			numAccepted++;
	  }
	  
	  int index = 0;
	  OSFileList.OSFileListElement acceptedFiles[] = new OSFileList.OSFileListElement[numAccepted];
	  
	  for(int i=0; i<numFiles; i++)
	  {
	  	if(accept(files[i]))
	    {
	    	acceptedFiles[index] = files[i]; 
	    	index++;
	    }
	  }
	  
	  // Sorting uses the natural ordering of the list elements.
	  Arrays.sort(acceptedFiles);
	  
	  m_list.setListData(acceptedFiles);
	  m_list.revalidate();
	}
	
	private void updateDialog()
	{
	  updateDialog("");
	}
	
	/**
	 * Sets the name field, refills the directory combo and relists. If the current directory fails
	 * to list, it reports it and falls back to the home directory; if that fails too, the return
	 * value becomes ErrorOption.
	 */
	private void updateDialog(String filename)
	{
	  m_filenameField.setText(filename);
	  
	  m_dirComboBoxModel.buildModel();
	  
	  try
	  {
	    buildList();
	  }
	  catch (DirectoryNotFoundException e)
	  {
	  	postError(m_currentDirectory);
	  	
	  	// The combo must be rebuilt again for the home directory, or it would still show the
	  	// failed path.
	  	m_currentDirectory = m_homeDirectory;
	    m_dirComboBoxModel.buildModel();
	    
	    try
	    {
	      buildList();
	    }
	    catch(DirectoryNotFoundException exception)
	    {
	    	m_returnValue = ErrorOption;
	      
	    	postError(exception.getMessage());
	    }
	  }
	}
	
	/**
	 * Resolves a typed or clicked name. A name that lists as a directory either moves there or, in
	 * directory mode, is approved. Otherwise, in file mode, it is split into directory and file
	 * name, and the parent is listed to see whether the name exists.
	 */
	private void checkSelection(String file)
	{
  	// A trailing separator is dropped except on a root: "/home/u/" becomes "/home/u", while "/"
  	// stays "/".
  	if(file.endsWith(m_fileSeparator) && (isRoot(file) != RootElement) )
      file = file.substring(0,file.lastIndexOf(m_fileSeparator));
  
  	boolean absolute = false;

  	// A name that starts with a root drive, case ignored, is taken as absolute; anything else is
  	// relative to the current directory, so "docs" in "/home/u" becomes "/home/u/docs".
  	for(int i=0; i<m_rootDrives.length; i++)
  	{
  		if(file.regionMatches(true, 0, m_rootDrives[i], 0, m_rootDrives[i].length()))
  		{
	  		absolute = true;
	      break;
  		}
  	}
  
  	if(!absolute)
  	{
  	  if(m_currentDirectory.endsWith(m_fileSeparator))
	    file = m_currentDirectory+file;
  	  else
	    file = m_currentDirectory+m_fileSeparator+file;
  	}
    
  	try
  	{
      // Reading the name as a directory is the test for whether it is one; a
      // DirectoryNotFoundException sends it to the file handling below.
      m_browser.readDirectory(file);
      m_currentDirectory = file;
        
      if(isDirectorySelectionModeEnabled())
      {
		// The typed folder itself is chosen, so no earlier selection is added to its path.
		setSelectedFile(new OSFileList.OSFileListElement());
		approveSelection();
      }
      else
		updateDialog(m_filenameField.getText());
  	}
  	catch(DirectoryNotFoundException e)
  	{
      if(isFileSelectionModeEnabled())
      {
		// With "/home/u/notes.txt" the name is "notes.txt" and the directory "/home/u/"; the
		// trailing separator is removed below unless the directory is a root.
		int lastEnd = file.lastIndexOf(m_fileSeparator);
		
		String filename = file.substring(lastEnd+1);
		String directory = file.substring(0, lastEnd+1);
	
		if(isRoot(directory) != RootElement)
	  	directory = directory.substring(0, lastEnd);

	  	try
	  	{
	    	// Lists the parent into m_list first, because isFileExisting searches the list model
	    	// and not the file system.
	    	buildList(directory);
        	    
	    	// In an open dialog a missing name is only reported, while a save dialog accepts it as
	    	// a new file.
	    	if(isFileExisting(filename) == NotExisting)
	    	{
	        	if(m_dialogType == OpenDialog)
	        	{
	        		// The list shows that directory now, so the chooser moves there with it.
	        		m_currentDirectory = directory;
	        		m_dirComboBoxModel.buildModel();
		    		postError(directory+m_fileSeparator+filename);
	        	}
	        	else if(m_dialogType == SaveDialog)
	        	{
	        		// The new element is built here and never comes from the listing, since the
	        		// name does not exist yet.
	        		OSFileList.OSFileListElement newFile = new OSFileList.OSFileListElement();
	        		
		    		if(isFileSelectionModeEnabled())
		    		{
		    			newFile.type = OSFileList.FileType;
		    			
			    		// A save name gets the filter's extension if it lacks one: "report" with
			    		// extension "txt" becomes "report.txt". The accept-all filter, or no
			    		// filter after the current one was removed, adds nothing.
			    		String extension = (m_fileFilter == null) ? null : m_fileFilter.getExtension();
	    			
			    		if(extension != null)
				    	if(!filename.endsWith("."+extension))
				    			filename += "."+extension;
	    			}
	        		else if(isDirectorySelectionModeEnabled())
	        			newFile.type = OSFileList.DirectoryType;
	        			
	        		newFile.name = filename;
	        		
	        		setSelectedFile(newFile);
	        		
		      		// Set before approveSelection, so ActionListeners get the full path.
		      		m_currentDirectory = directory;
	        	    approveSelection();
	        	}
	    	
	    	}
	    	else
	    	{
	      		// An existing entry was already stored as the selection by isFileExisting, so only
	      		// the directory is updated before approving.
	      		m_currentDirectory = directory;
	        	approveSelection();
	    	}	
	  	}
	  	catch(DirectoryNotFoundException exception)
	  	{
	      	// Reached when the parent directory cannot be listed either.
	      	postError(directory);
	  	}
	      }
	      else
			postError(file);
  	}
	}
	
	/**
	 * Scans the current list model and, on a match, stores a fresh element with that name and type
	 * as the selected file. In file mode a file must match by name; a directory matches by name,
	 * or any directory matches when the name itself is a root.
	 */
	private OSFileChooserExistingMode isFileExisting(String file)
	{
  	ListModel<OSFileList.OSFileListElement> model = m_list.getModel();
    
  	for(int i=0; i<model.getSize(); i++)
  	{
      	OSFileList.OSFileListElement item = model.getElementAt(i);
      
      	// In directory-only mode file entries are skipped, so only directories can match.
      	if(isFileSelectionModeEnabled() && (item.type == OSFileList.FileType) )
      	{
	  		if(item.name.equals(file))
	  		{
	      		OSFileList.OSFileListElement newFile = new OSFileList.OSFileListElement();
	      
	      		newFile.name = file;
	      		newFile.type = OSFileList.FileType;
	      		
	      		setSelectedFile(newFile);
	      		
	      		return FileExisting;
	  		}
      	}
      	else if(item.type == OSFileList.DirectoryType)
      	{
	  		// When the name is a root, the first directory entry met ends the scan as a match.
	  		if( (isRoot(file) == RootElement) || (item.name.equals(file)) )
	  		{
	      		OSFileList.OSFileListElement newDir = new OSFileList.OSFileListElement();
	      
	      		newDir.name = file;
	      		newDir.type = OSFileList.DirectoryType;
	      		
	      		setSelectedFile(newDir);
	      		
	      		return DirectoryExisting;
	  		}
      	}
  	}
  	
  	return NotExisting;
	}
	
	/**
	 * Wraps the list's default renderer so that entries show their name with a file or folder
	 * icon, and adds the mouse handling for selecting and descending.
	 */
	private void initializeList()
	{	
	  // The default renderer is kept in a field because the replacement delegates to it for colors
	  // and focus before changing text and icon.
	  m_cellRenderer = (ListCellRenderer<Object>) m_list.getCellRenderer();

	  DefaultListCellRenderer renderer = new DefaultListCellRenderer()
	  {
        private static final long serialVersionUID = 1L;

        @Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
		  Component component = m_cellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		  if(component instanceof JLabel)
		  {
		    JLabel renderer = (JLabel)component;
		    
		    OSFileList.OSFileListElement item  = (OSFileList.OSFileListElement)value;
		    
		    renderer.setText(item.name);

		    // Any type other than a file gets the folder icon.
		    if(item.type == OSFileList.FileType)
		  	renderer.setIcon(m_fileIcon);
		    else
		  	renderer.setIcon(m_dirIcon);
		  }
		  
		  return component;
		}
	  };
	  
	  m_list.setCellRenderer(renderer);
	  
	  m_list.addMouseListener( new MouseAdapter()
	  {

        @Override
		public void mousePressed(MouseEvent e)
		{
		  // Single clicks assign m_selectedFile directly with no property change event.
		  // setSelectedFile runs only on a double click.
		  // A press that selects nothing, as in an empty list, keeps the last selection.
	      if(m_list.getSelectedValue() == null)
	      	return; 
	      
		  // A mouse press reaches the list after its own selection handling, so getSelectedValue
		  // already holds the element under the pointer.
		  m_selectedFile = m_list.getSelectedValue();
	    	
	      if(m_selectedFile.type == OSFileList.FileType)
	      {
	        if(isFileSelectionModeEnabled())
	        {
	          m_filenameField.setText(m_selectedFile.name);
	          
	          if(e.getClickCount() == 2)
	          {
	            setSelectedFile(m_selectedFile);
	            approveSelection();
	          }
	        }
	      }
	      else if(m_selectedFile.type == OSFileList.DirectoryType)
	      {
			// In FilesOnly mode a double click on a folder only navigates; in the other modes it
			// also selects the folder.
			if(m_fileSelectionMode == FilesOnly)
	        {
			  if(e.getClickCount() == 2)
			  {
				// Both root and trailing-separator cases append the name directly, so "/" and
				// "usr" give "/usr", and "/home" and "u" give "/home/u".
				if(isRoot(m_currentDirectory) == RootElement)
				  m_currentDirectory = m_currentDirectory+m_selectedFile.name;
				else if(m_currentDirectory.endsWith(m_fileSeparator))
				  m_currentDirectory = m_currentDirectory+m_selectedFile.name;
				else
				  m_currentDirectory = m_currentDirectory+m_fileSeparator+m_selectedFile.name;
			    
				updateDialog(m_filenameField.getText());
			  }
			}
			else if(isDirectorySelectionModeEnabled())
			{
			  if(e.getClickCount() == 2)
			  {
				setSelectedFile(m_selectedFile);	
				if(m_currentDirectory.endsWith(m_fileSeparator))
				  m_currentDirectory = m_currentDirectory+m_selectedFile.name;
				else
				  m_currentDirectory = m_currentDirectory+m_fileSeparator+m_selectedFile.name;
			    
				// The field is cleared here, unlike in the FilesOnly branch, which keeps the typed
				// name.
				updateDialog();
			  }
			  else if(e.getClickCount() == 1)
			    m_filenameField.setText(m_selectedFile.name);
			}
          }
		}
	  });
	}
	
	/**
	 * The model is built before the combo selects m_selectedIndex, because buildModel is what sets
	 * that index.
	 */
	private void initializeComboBox()
	{
	  m_dirComboBoxModel = new DirectoryComboBoxModel();
	    
	  m_dirComboBox.setModel(m_dirComboBoxModel);
	  m_dirComboBox.setSelectedIndex(m_selectedIndex);
	  
	  m_dirComboBox.addActionListener( new ActionListener()
	  {
        @Override
		public void actionPerformed(ActionEvent e)
		{
		  // Events raised while buildModel refills the model are ignored, which keeps this handler
		  // from calling updateDialog, and so buildModel, again in the middle of a refill.
		  if(m_lock == true)
		    return;

		  int selectedIndex = m_dirComboBox.getSelectedIndex();

		  if(selectedIndex < 0)
		    return;

		  String dir = "";

		  // Walks back from the chosen item to the nearest root and joins the names. With items
		  // "/", "home", "u" and "u" chosen: "u/", then "home/u/", then "/home/u/". The trailing
		  // separator stays.
		  for(int i=selectedIndex; i>=0; i--)
		  {
		    DirectoryItem item = m_dirComboBox.getItemAt(i);
		    String path = item.getName();

		    if(isRoot(path) == RootElement)
		    {
		      dir = path+dir;
		      break;
		    }
		    else
		      dir = path+m_fileSeparator+dir;
		  }

		  m_currentDirectory = dir;
		  updateDialog(m_filenameField.getText());
		}
	  } );

	  m_dirComboBox.setRenderer(new DirectoryComboBoxRenderer());
	}
	
	/**
	 * The panel is placed in a new modal JDialog owned by the parent or its Frame ancestor.
	 * Resetting the return value to CancelOption means that closing the window from its frame is
	 * reported as a cancel.
	 */
	public OSFileChooserOption showDialog(Component parent, String approveButtonText)
	{
    Frame frame;
	  
	  if(parent instanceof Frame)
      frame = (Frame)parent;
    else
      frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
    
	  m_dialog = new JDialog(frame, m_dialogTitle, true);
	  m_dialog.getContentPane().add(this);
	    
	  // Passing the same text as before does nothing, so the bottom panel is rebuilt only when the
	  // text changes.
	  if(approveButtonText != null)
	  	setApproveButtonText(approveButtonText);

	  // The default button is set after the text, because setApproveButtonText replaces m_okButton
	  // with a new button.
	  m_dialog.getRootPane().setDefaultButton(m_okButton);
	  
	  reset();
	  // Lists the current directory and rebuilds the combo before the dialog is packed, so pack
	  // sizes it with its contents.
	  updateDialog(m_filenameField.getText());
	    
      m_dialog.pack();
      m_dialog.setLocationRelativeTo(parent);
      // For a modal dialog this call blocks until approveSelection or cancelSelection hides it, or
      // the user closes the window.
      m_dialog.show();
      // The next call makes a new dialog, so this one is released once it is closed.
      m_dialog.dispose();
	    
	  return m_returnValue;
	}

	/**
	 * The container must already use a GridBagLayout, since its layout is cast to one. Every cell
	 * fills its area and has a 3-pixel inset on each side.
	 */
	static void makeComponent( Container container, Object component, int x, int y, int width, int height, double weightx, double weighty )
	{
	  GridBagLayout gridbag = (GridBagLayout)container.getLayout();
	  GridBagConstraints gbc = new GridBagConstraints();
	    
	    gbc.fill = GridBagConstraints.BOTH;     // fill in B/W, E/W, N/S or whole cell
	    gbc.gridx = x;
	    gbc.gridy = y;
	    gbc.gridwidth = width;
	    gbc.gridheight = height;
	    gbc.weightx = weightx;
	    gbc.weighty = weighty;
	    gbc.insets.left = 3;
	    gbc.insets.right = 3;
	    gbc.insets.top = 3;
	    gbc.insets.bottom = 3;
	    
	    container.add((Component)component);
	    // The constraints can be set after adding, because GridBagLayout reads them at layout
	    // time.
	    gridbag.setConstraints((Component)component, gbc);
	  }
	  
	  /**
	   * Lays out the directory label, the directory combo across two columns with all the extra
	   * width, and the up and home buttons in one row.
	   */
	  private JPanel createTopPanel()
	  {
		JPanel topPanel = new JPanel(new GridBagLayout());
		makeComponent(topPanel, new JLabel(m_rm.getString("DIRECTORY_LABEL")), 0, 0 ,1 ,1 , 0.0, 0.0);
		makeComponent(topPanel, m_dirComboBox, 1, 0 ,2 ,1 , 1.0, 0.0);
		makeComponent(topPanel, m_upButton, 3, 0 ,1 ,1 , 0.0, 0.0);
		makeComponent(topPanel, m_homeButton, 4, 0 ,1 ,1 , 0.0, 0.0);
	    
	    m_upButton.addActionListener( new ActionListener()
	    {
            @Override
			public void actionPerformed(ActionEvent e)
			{
		  	  // Drops the last path component. "/home/u" becomes "/home", and so does the combo's
		  	  // "/home/u/": the search starts before a trailing separator. When the result is empty
		  	  // ("/home" gives "") or a drive such as "C:", the separator is added back to form
		  	  // the root.
		  	  if(isRoot(m_currentDirectory) == RootElement)
		  	    return;
	        	    
		  	  // Starting at length minus 2 skips a trailing separator, so that separator is never
		  	  // taken as the one to cut at.
		  	  int toIndex = m_currentDirectory.lastIndexOf(m_fileSeparator, m_currentDirectory.length()-2);
	        	    
		  	  m_currentDirectory = m_currentDirectory.substring(0, toIndex);

			  if(m_currentDirectory.endsWith(":") || 
					  (m_currentDirectory.length() == 0))
		  	    m_currentDirectory += m_fileSeparator;
		  	    
		  	  updateDialog(m_filenameField.getText());
			}
	    });
	    
	    m_homeButton.addActionListener( new ActionListener()
	    {
            @Override
			public void actionPerformed(ActionEvent e)
			{
		  	  // Always returns to the home path read at construction, however far the user has
		  	  // navigated.
		  	  m_currentDirectory = m_homeDirectory;
		  	  updateDialog(m_filenameField.getText());
			}
	    });
	    
	    return topPanel;
	  }
	  
	  /**
	   * Builds a new bottom panel around the current m_okButton. It has the name row, a filter row
	   * in all modes except DirectoriesOnly, and the cancel button.
	   */
	  private JPanel createBottomPanel()
	  {
		JPanel bottomPanel = new JPanel(new GridBagLayout());
			
		JLabel l = new JLabel();
	    
		// The label is chosen from the mode at build time, so changing the mode later does not
		// relabel an existing panel.
		if(m_fileSelectionMode == DirectoriesOnly)
		  l.setText(m_rm.getString("PATH_LABEL"));
	    else
		  l.setText(m_rm.getString("FILE_LABEL"));

		makeComponent(bottomPanel, l, 0, 0, 1, 1, 0.0, 0.0);
		makeComponent(bottomPanel, m_filenameField, 1, 0, 2, 1,  0.0, 0.0);
		makeComponent(bottomPanel, m_okButton, 3, 0, 1, 1,  0.0, 0.0);
	    
		if(m_fileSelectionMode != OSFileChooser.DirectoriesOnly)
		{
		  makeComponent(bottomPanel, new JLabel(m_rm.getString("FILTER_LABEL")), 0, 1, 1, 1, 0.0, 0.0);
		  makeComponent(bottomPanel, m_filterComboBox, 1, 1, 2, 1, 0.0, 0.0);
		}
	    
		makeComponent(bottomPanel, m_cancelButton, 3, 1, 1, 1, 0.0, 0.0);
	    
		// The name field, the filter combo and the cancel button outlive each bottom panel, so
		// only the first panel gives them their listeners.
		boolean firstPanel = (m_cancelButton.getActionListeners().length == 0);

		if(firstPanel)
		{
			m_filenameField.addActionListener( new ActionListener()
			{
	            @Override
				public void actionPerformed(ActionEvent e)
				{
					// The action command of a JTextField with no command set is its text, so Enter
					// passes the text as typed; unlike the OK button, it is not trimmed and an
					// empty text is not skipped.
					checkSelection(e.getActionCommand());
				}
			});
	    
			m_filterComboBox.addActionListener( new ActionListener()
			{
	            @Override
				public void actionPerformed(ActionEvent e)
				{
			  	 	setFileFilter((OSFileFilter)m_filterComboBox.getSelectedItem());
				}
			});
		}
	    
		// The OK button is new for each panel, so it always needs its own listener.
		m_okButton.addActionListener( new ActionListener()
		{
            @Override
			public void actionPerformed(ActionEvent e)
			{
				// The panel size is saved before the name is checked, so an empty name still
				// records it.
				savePreferences();
				
				String file = m_filenameField.getText().trim();

		  	    if( file.equals(""))
		      	  return;
		  
		  	 	checkSelection(file);	    
			}
		});
	    
	    if(firstPanel)
	    {
		    m_cancelButton.addActionListener( new ActionListener()
		    {
	            @Override
				public void actionPerformed(ActionEvent e)
				{
					savePreferences();
			  	    cancelSelection();
				}
		    });
	    }
	    
	    return bottomPanel;
	  }
	  
	  private String getApproveButtonText()
	  {
		  return m_approveButtonText;
	  }

	  /**
	   * Changing the text replaces the OK button, removes the panel in the south position and
	   * builds a new bottom panel around the new button.
	   */
	  private void setApproveButtonText(String approveButtonText)
	  {
	    if(m_approveButtonText.equals(approveButtonText))
	  	  return;
	  
	  	String oldText = m_approveButtonText;
	    
	  	m_approveButtonText = approveButtonText;
	    
	  	m_okButton = new JButton(m_approveButtonText);
	  
	  	// The previous panel must go, or it stays drawn over the new one.
	  	Component oldPanel = ((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.SOUTH);
	  	if(oldPanel != null)
	  	  remove(oldPanel);
	  	
	  	add(createBottomPanel(), BorderLayout.SOUTH);
	    
	  	firePropertyChange(APPROVE_BUTTON_TEXT_CHANGED_PROPERTY, oldText, approveButtonText);
	  }

	  private boolean isAcceptAllFileFilterUsed()
	  {
	    return m_useAcceptAllFileFilter;
	  }
	    
	  /**
	   * When enabled, the filter is removed and added again, so it ends up as the last choosable
	   * filter and the selected one.
	   */
	  private void setAcceptAllFileFilterUsed(boolean use)
	  {
	    boolean old = m_useAcceptAllFileFilter;
	    	
	    m_useAcceptAllFileFilter = use;
	    	
	    if(!m_useAcceptAllFileFilter)
	      removeChoosableFileFilter(getAcceptAllFileFilter());
	    else
	    {
	  		removeChoosableFileFilter(getAcceptAllFileFilter());
	  	    addChoosableFileFilter(getAcceptAllFileFilter());
	    }
	    	
	    firePropertyChange(ACCEPT_ALL_FILE_FILTER_USED_CHANGED_PROPERTY, old, m_useAcceptAllFileFilter);
	  }
	    
	  private void reset()
	  {
	    m_returnValue = CancelOption ;
	  }
	  
	  /**
	   * A null parent lets JOptionPane choose a default frame; the message reads the resource's
	   * path error text, a space, the given value and an exclamation mark.
	   */
	  private void postError(String message)
	  {
        JOptionPane.showMessageDialog(null, m_rm.getString("PATH_ERROR_MSG")+" "+message+"!", m_rm.getString("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
	  }
	  
	  /////////////
	  /// Class OSAcceptAllFileFilter.
	  /////////////
	  protected class OSAcceptAllFileFilter extends OSFileFilter
	  {
        public OSAcceptAllFileFilter()
		{
		  // The empty string is what the superclass receives, while getExtension below returns
		  // null, so a save dialog adds no extension under this filter.
		  super("", m_rm.getString("ACCEPT_ALL_FILE_FILTER"));
	    }
	    
        @Override
		public boolean accept(OSFileList.OSFileListElement file)
	    {
		  // Hides files in directory-only mode, and accepts every other entry.
		  if((m_fileSelectionMode == OSFileChooser.DirectoriesOnly) && (file.type == OSFileList.FileType))
			return false;
		  else
			return true;
	    }
	    
        @Override
		public String getExtension()
	    {
		  return null;
	    }

        @Override
		public String toString()
	    {
		  return m_rm.getString("ACCEPT_ALL_FILE_FILTER"); 
	    }
	  }
	  
	  /////////////
	  /// Class DirectoryItem.
	  /////////////
	  private class DirectoryItem
	  {
	    /**
	     * The depth below the root, which the combo renderer turns into an indent of level times
	     * SPACE pixels.
	     */
	    private final int level;
	    private final String name;
	    
	    public DirectoryItem()
	    {
	      level = 0;
	      name = "";
	    }
	    
	    public DirectoryItem(int level, String name)
	    {
	      this.level = level;
	      this.name = name;
	    }
	    
	    public int getLevel()
	    {
	      return level;
	    }
	    
	    public String getName()
	    {
	      return name;
	    }
	  }
	  
	  /////////////
	  /// Class DirectoryComboBoxModel.
	  /////////////
	  private class DirectoryComboBoxModel extends DefaultComboBoxModel<DirectoryItem>
	  {
        private static final long serialVersionUID = 1L;

		public DirectoryComboBoxModel()
	    {
	      buildModel(); 
	    }
	    
	    /**
	     * Refills the combo from m_currentDirectory. Drives that do not contain it appear as
	     * single top-level items; the matching drive is expanded into one item per path component,
	     * and the item for the deepest component is selected.
	     */
	    protected void buildModel()
	    {
	      DirectoryItem item = null;
	      
	      removeAllElements();
	      
	      m_lock = true;
	      
	 	  int selectIndex = 0;
	 
	      for(int i=0; i<m_rootDrives.length; i++)
	      {
	      	// Only the drive that prefixes the current directory, case ignored, gets expanded.
	      	if(m_currentDirectory.regionMatches(true, 0, m_rootDrives[i], 0, m_rootDrives[i].length()))
	      	{
		    	int depth = 0; 
		 	  	String dir = null;
		 	  
		    	// Tokenizing on the separator drops empty parts, so "/home/u" gives "home" and "u"
		    	// and "D:\work" gives "D:" and "work".
		    	StringTokenizer st = new StringTokenizer(m_currentDirectory, m_fileSeparator);
		    	
		 	  	// A "/" root yields no token of its own, so it is added as an item first and the
		 	  	// index skips one more item: one root and "/home/u" give index 0 + 2 = 2, the "u"
		 	  	// item.
		 	  	if(m_rootDrives[i].startsWith("/"))
		 	  	{
		 	  		item = new DirectoryItem(depth++, m_rootDrives[i]);
		 	  		addElement(item);
	 	    	
		 	  		selectIndex = i + st.countTokens(); 
		 	  	}
		 	  	else
		 	  	{
		 	  		// A drive root comes back as its first token, so the index is one less: drives
		 	  		// "C:\" and "D:\" with "D:\work" give 1 + 2 - 1 = 2, which is "work" after the
		 	  		// items "C:\" and "D:\".
		 	  		selectIndex = i + st.countTokens() - 1; 
		 	  	}

		 	  	try
		 	  	{
		 	  		while(st.hasMoreTokens())
	 	    		{
		 	  			dir = st.nextToken();
		 	  			
		 	  			// A token that begins the drive's root, such as "D:" for "D:\", gets the
		 	  			// separator back so that isRoot treats the item as a root.
		 	  			if(m_rootDrives[i].regionMatches(true, 0, dir, 0, dir.length()))
		   					item = new DirectoryItem(depth++, dir+m_fileSeparator);
		 	  			else
		   					item = new DirectoryItem(depth++, dir);
	 	     
		 	  			addElement(item);
		 	  		}
		 	  	}
		 	  	catch(NoSuchElementException e)
		 	  	{
		 	  		return;
		 	  	}
	      	}
	      	else
	      	{
	      		item = new DirectoryItem(0, m_rootDrives[i]);
	 	  		addElement(item);
	      	}
	      }
	 	  
	 	  setSelectedItem(getElementAt(selectIndex));
	 	  
	      m_lock = false;
	      	 	  
          // The index is stored for initializeComboBox, which selects the same item when the combo
          // is first set up.
          m_selectedIndex = getIndexOf(getSelectedItem());
	    }
	  }
	  
	  /////////////
	  /// Class DirectoryComboBoxRenderer.
	  /////////////
	  private class DirectoryComboBoxRenderer extends JLabel implements ListCellRenderer<Object>
	  {
        private static final long serialVersionUID = 1L;

		/**
		 * One indent icon is shared by every cell, since each call sets its icon and depth before
		 * it is used.
		 */
		IndentIcon ii = new IndentIcon();
	    
        @Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			if(value == null)
			{
			  setText("");
			  return this;
			}
			
			DirectoryItem item = (DirectoryItem)value;
			String dir = item.getName();
			setText(dir);
			        
			int level = 0;
			// An index of -1 means the closed combo's own display, which draws no indent.
			if(index != -1)
			  level = item.getLevel();
			  	    
			// Only a top-level root gets the drive icon; every other item gets the folder icon.
			if((level==0) && (isRoot(dir) == RootElement))
			  ii.icon = m_hardDriveIcon;
			else
			  ii.icon = m_dirIcon;
			  
			ii.depth = level;
			setIcon(ii);
			setOpaque(true);
			        
			if(isSelected)
			  setBackground(new Color(153, 153, 210));
			else
			  setBackground(Color.lightGray);
			        
			return this;
		}
	  }
	  
	  /////////////
	  /// Class IndentIcon.
	  /////////////
	  private class IndentIcon implements Icon 
	  {
		Icon icon = null;
	    int depth = 0;
	    
        @Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
		  // Drawing is shifted right by depth times SPACE, so depth 2 starts 20 pixels in.
		  icon.paintIcon(c, g, x + depth * SPACE, y);
		}
	    
        @Override
		public int getIconWidth()
		{
		  // The width includes the indent, so the label puts its text after the shifted icon.
		  return icon.getIconWidth() + depth * SPACE;
		}
	    
        @Override
		public int getIconHeight()
		{
		  return icon.getIconHeight();
		}
	  }
	  /**
	   * Stores the panel's current bounds under the same name that the constructor reads its
	   * preferred size from. The options are written right away, and a write failure is printed
	   * without stopping the dialog.
	   */
	  private void savePreferences()
	  {
	    OSPrefManager prefMgr = OSPrefManager.getDefault();

	    OSWindowRectangle rect = new OSWindowRectangle();
	    rect.setBounds(getBounds());

	    prefMgr.addRectangle(CONTENTPANE_NAME, rect);
	    
	    try 
	    {
	      prefMgr.getStream(PREF_FILENAME).writeOptions();
	    } 
	    catch (IOException e) 
	    {
	      System.out.println(e.getLocalizedMessage());
	      e.printStackTrace();
	    }
	  }  

	  public static void main(String args[])
	  {
	  	JFrame frame = new JFrame();
	 	OSFileFilter javaFileFilter = new OSFileFilter("java", "Java Files (*.java)");
	 	OSFileFilter classFileFilter = new OSFileFilter("class", "Java Classes (*.class)");
	 	// The filters are added after construction, and each addition selects that filter, so the
	 	// class-file filter is selected when the dialog opens.
	 	OSFileChooser fc = new OSFileChooser(new LocalOSFileBrowser());
	  	fc.addChoosableFileFilter(javaFileFilter);
	 	fc.addChoosableFileFilter(classFileFilter);
	 	fc.setDialogTitle("Select...");
	  
	  	OSFileChooserOption option = fc.showOpenDialog(frame);
	 	// The frame owns the dialog: disposing both lets AWT, and so the program, end.
	 	frame.dispose();
	 	fc.getSelectedFile();
	 
	  	// The path is printed only for an approval; a cancel or an error prints nothing.
	  	if(option == OSFileChooser.ApproveOption)
	    	System.out.println("select file = [" + fc.getFullPath() + "]");
	  }
}
