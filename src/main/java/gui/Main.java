/*
 * Runs the application's single main window. A static initializer builds the frame, and main
 * reopens the last database recorded in the properties file, then shows the frame on the event
 * thread. Menu actions go through MenuHandler to create, open or save a database file and to
 * switch the center panel between ledger, journal and account views. View components are cached
 * per model object in componentMap, which is cleared whenever a database is opened. Settings live
 * in a properties file under the user's home folder; they are loaded in the constructor and
 * written back when the frame is disposed.
 */
package gui;

import finance.Account;
import finance.FinancialDatabase;
import finance.Journal;
import finance.Ledger;

import gui.dialog.AboutDialog;
import gui.dialog.HelpDialog;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utility.Status;

public final class Main extends JFrame
{

	/**
	 * The one frame; other classes such as LedgerComponent reach it, and through getDB() the open
	 * database, via this field.
	 */
	public static final Main instance;

	static
	{
		/*
		 * Creates the single 'instance' of this class.
		 *
		 * Its constructor here is private.  By the time the Visiblizer
		 * sets it visible, it will have been created.
		 */
		JFrame.setDefaultLookAndFeelDecorated(true);
		// Built during class initialization, so the constructor and loadProperties have finished
		// before main reads the properties.
		instance = new Main();
	}

	/**
	 * Used to set visible the instance of this class from more than one place
	 * but in the same way.
	 * 
	 */
	private static class Visiblizer implements Runnable
	{

		/**
		 * Package-private constructor of this class.
		 *
		 */
		Visiblizer()
		{ }

		/**
		 * Part of the runnable interface required by invokeLater().
		 *
		 */
		public void run()
		{ Main.instance.setVisible(true); }

	}

	/**
	 * Reopens the file only if the recorded path still exists; otherwise the window appears with
	 * no database open.
	 */
	public static void main(final String[] args)
	{
		// Reopen the last used file if it still exists
		
		String open_filepath = instance.properties.getProperty("file.last");
		if(open_filepath != null)
		{
			File open_file = new File(open_filepath);
			if(open_file.exists())
				instance.openDatabase(open_file);
		}

		// Instance is made visible from event thread
		SwingUtilities.invokeLater(new Visiblizer());
	}

	/* Members - helpers, state, etc. */

	private class MenuHandler
	{
		/**
		 * Package-private constructor of this class.
		 *
		 */
		MenuHandler()
		{ }

		/**
		 * Refuses to overwrite. The name is checked as typed and again after ".fdb" is appended,
		 * so "books" checks books and then books.fdb. If createNew fails, nothing is opened and no
		 * message is shown here.
		 */
		public void menuFile_New_Handler(final ActionEvent eve)
		{
			/* Create a new database */

			// Get the filename
			fileChooser.setDialogTitle("Create");
			if(fileChooser.showDialog(Main.this, "Create") != JFileChooser.APPROVE_OPTION)
				return;

			File file = fileChooser.getSelectedFile();
			if(file.exists())
			{
				errorMessage("File already exists.", "File Error");
				return;
			}

			// Append the extension if not already given
			if(!file.getPath().endsWith(".fdb"))
			{
				file = new File(file.getPath() + ".fdb");
				if(file.exists())
				{
					errorMessage("File already exists.", "File Error");
					return;
				}
			}

			// Create the database file
			if(FinancialDatabase.createNew(file) != Status.OK)
				return;

			openDatabase(file);
		}

		/**
		 * No existence check is made here; a file that cannot be read is reported by openDatabase.
		 */
		public void menuFile_Open_Handler(final ActionEvent eve)
		{
			// File > New gives the chooser its own title
			fileChooser.setDialogTitle(null);
			if(fileChooser.showOpenDialog(Main.this) != JFileChooser.APPROVE_OPTION)
				return;

			File file = fileChooser.getSelectedFile();

			openDatabase(file);
		}

		/**
		 * Uses the same two-step existence check as New. On success the new path becomes
		 * file.last, so the next start reopens the saved copy.
		 */
		public void menuFile_SaveAs_Handler(final ActionEvent eve)
		{
			// Get the filename
			fileChooser.setDialogTitle(null);
			if(fileChooser.showSaveDialog(Main.this) != JFileChooser.APPROVE_OPTION)
				return;

			// Verify the filename
			File file = fileChooser.getSelectedFile();
			if(file.exists())
			{
				errorMessage("File already exists.", "File Error");
				return;
			}

			// Append the extension if not already given
			if(!file.getPath().endsWith(".fdb"))
			{
				file = new File(file.getPath() + ".fdb");
				if(file.exists())
				{
					errorMessage("File already exists.", "File Error");
					return;
				}
			}

			// Attempt to save with a new name; with no database open there is nothing to save
			if(DB == null || DB.saveFileAs(file) != Status.OK)
			{
				errorMessage("Error saving file.", "File Error");
				return;
			}

			// If the canonical path cannot be resolved, file.last keeps its previous value.
			try
			{ properties.setProperty("file.last", file.getCanonicalPath()); }
			catch(final Exception e) { }
		}

		/**
		 * dispose() is overridden to save properties, so exiting from the menu writes them just as
		 * closing the window does.
		 */
		public void menuFile_Exit_Handler(final ActionEvent eve)
		{
			setVisible(false);
			dispose();
		}

		/**
		 * Both view handlers do nothing until a database has been opened.
		 */
		public void menuView_Ledger_Handler(final ActionEvent eve)
		{
			if(DB != null)
				displayLedger(DB.getLedger());
		}

		public void menuView_Journal_Handler(final ActionEvent eve)
		{
			if(DB != null)
				displayJournal(DB.getJournal());
		}

		public void menuHelp_Index_Handler(final ActionEvent eve)
		{
			HelpDialog.showIndex();
		}

		public void menuHelp_Contents_Handler(final ActionEvent eve)
		{
			HelpDialog.showContents();
		}

		public void menuHelp_About_Handler(final ActionEvent eve)
		{
			AboutDialog.showDialog();
		}

	}

	/**
	 * Returns null until the first openDatabase call; LedgerComponent's delete handler uses it to
	 * change the open database.
	 */
	public static FinancialDatabase getDB()
	{ return instance.DB; }

	// Permanent Variables
	private final File          propertiesFile = new File(propertiesFilePath());
	/**
	 * Holds file.last, the canonical path of the last opened or saved database, and account_types,
	 * which is passed to parseAccountTypes on each open.
	 */
	private final Properties    properties     = new Properties();
	/**
	 * Field initializers run before the constructor body, so this exists when constructMenu binds
	 * menu items to it.
	 */
	private final MenuHandler   menuHandler    = new MenuHandler();
	private final JFileChooser  fileChooser    = new JFileChooser();

	// Graphical Components
	private JPanel panelTopLeft  = new JPanel(new FlowLayout(FlowLayout.LEFT  ));
	private JPanel panelTopRight = new JPanel(new FlowLayout(FlowLayout.RIGHT ));
	/**
	 * A 1x1 grid, so the single view component placed in it fills the whole center area.
	 */
	private JPanel panelCenter   = new JPanel(new GridLayout(1, 1)             );

	// Labels - To display ledger title, account name, etc.
	private JLabel labelMain = new JLabel("", JLabel.LEFT);

	// Variables for state
	private Map<Object, JComponent> componentMap = new Hashtable<Object, JComponent>();
	/**
	 * Null until a file is opened. The cache above it maps ledger, journal and account objects to
	 * their components, so returning to a view reuses the same component.
	 */
	private FinancialDatabase       DB           = null;

	/**
	 * Private constructor; the only instance is created in the static
	 * initializer.
	 *
	 */
	private Main()
	{
		super("Double Entry Accounting Program - Personal Edition");

		// Closing the window disposes it, which runs the overridden dispose() and so saves
		// properties.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(500, 400);
		setIconImage(new ImageIcon(Main.class.getResource("icon.png")).getImage());

		// Construct menu
		constructMenu();

		// Construct the frame
		constructFrame();

		// File Chooser Initialization
		constructFileChooser();

		// Load properties
		loadProperties();
	}

	/**
	 * Each ActionHandler string must match a MenuHandler method name.
	 */
	private void constructMenu()
	{
		JMenuBar  menuBar = new JMenuBar();
		JMenu     menu    = null;
		JMenuItem item    = null;

		setJMenuBar(menuBar);

		// File Menu

		menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menu);

		item = new JMenuItem("New");
		item.setMnemonic(KeyEvent.VK_N);
		item.addActionListener(new ActionHandler(menuHandler, "menuFile_New_Handler"));
		menu.add(item);

		item = new JMenuItem("Open");
		item.setMnemonic(KeyEvent.VK_O);
		item.addActionListener(new ActionHandler(menuHandler, "menuFile_Open_Handler"));
		menu.add(item);

		item = new JMenuItem("Save As");
		item.setMnemonic(KeyEvent.VK_A);
		item.addActionListener(new ActionHandler(menuHandler, "menuFile_SaveAs_Handler"));
		menu.add(item);

		menu.addSeparator();

		item = new JMenuItem("Exit");
		item.setMnemonic(KeyEvent.VK_X);
		item.addActionListener(new ActionHandler(menuHandler, "menuFile_Exit_Handler"));
		menu.add(item);

		// View Menu

		menu = new JMenu("View");
		menu.setMnemonic(KeyEvent.VK_V);
		menuBar.add(menu);

		item = new JMenuItem("General Ledger");
		item.setMnemonic(KeyEvent.VK_L);
		item.addActionListener(new ActionHandler(menuHandler, "menuView_Ledger_Handler"));
		menu.add(item);

		item = new JMenuItem("General Journal");
		item.setMnemonic(KeyEvent.VK_J);
		item.addActionListener(new ActionHandler(menuHandler, "menuView_Journal_Handler"));
		menu.add(item);

		// Help Menu

		menu = new JMenu("Help");
		menu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(menu);

		item = new JMenuItem("Index");
		item.setMnemonic(KeyEvent.VK_I);
		item.addActionListener(new ActionHandler(menuHandler, "menuHelp_Index_Handler"));
		menu.add(item);

		item = new JMenuItem("Contents");
		item.setMnemonic(KeyEvent.VK_C);
		item.addActionListener(new ActionHandler(menuHandler, "menuHelp_Contents_Handler"));
		menu.add(item);

		menu.addSeparator();

		item = new JMenuItem("About");
		item.setMnemonic(KeyEvent.VK_A);
		item.addActionListener(new ActionHandler(menuHandler, "menuHelp_About_Handler"));
		menu.add(item);
	}

	/**
	 * The two top panels share the first row, the left one ending at RELATIVE and the right one
	 * ending the row. The center panel then spans two columns and all remaining rows, and its
	 * weighty of 1 gives it all the extra height.
	 */
	private void constructFrame()
	{
		this.setLayout(new GridBagLayout());

		GridBagConstraints con = new GridBagConstraints();

		// Top Panels

		con.gridwidth = GridBagConstraints.RELATIVE;
		con.weightx   = 1.0D;
		con.fill      = GridBagConstraints.BOTH;
		con.anchor    = GridBagConstraints.NORTHWEST;
		this.add(panelTopLeft, con);
		con.gridwidth = GridBagConstraints.REMAINDER;
		con.weightx   = 1.0D;
		con.anchor    = GridBagConstraints.NORTHEAST;
		this.add(panelTopRight, con);

		// Center Panel

		con.gridwidth  = 2;
		con.gridheight = GridBagConstraints.REMAINDER;
		con.weightx    = 1.0D;
		con.weighty    = 1.0D;
		con.fill       = GridBagConstraints.BOTH;
		con.anchor     = GridBagConstraints.CENTER;
		this.add(panelCenter, con);

		// Label Creation & Addition

		labelMain.setFont(labelMain.getFont().deriveFont(labelMain.getFont().getSize2D() + 2.0F));

		panelTopLeft.add(labelMain);
	}

	private void constructFileChooser()
	{
		fileChooser.addChoosableFileFilter(new BasicFileFilter("Financial Database Files", ".fdb"));
	}

	/**
	 * DB is replaced even when loading fails. The component map is cleared after the new DB is
	 * set, so views built for the previous database are not reused, and displayLedger then builds
	 * a fresh LedgerComponent.
	 */
	private void openDatabase(final File file)
	{
		// Set the cursor to the "wait" cursor
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Read in the file; what was read before a failure stays loaded
		DB = new FinancialDatabase(file);
		if(DB.loadFile() != Status.OK)
			errorMessage("Error loading file.", "File Error");

		// Remember the file
		try
		{ properties.setProperty("file.last", file.getCanonicalPath()); }
		catch(Exception e) { }

		// Load Custom Account Types
		String list = properties.getProperty("account_types");
		// Custom account types come from the properties file, not from the database file, and are
		// applied after loading on every open.
		if(list != null)
			DB.parseAccountTypes(list);

		// Clear components map
		componentMap.clear();

		// Show the general ledger
		displayLedger(DB.getLedger());

		// Set the cursor to the default
		this.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Looks up the cached component for this ledger, or builds and caches one, then empties the
	 * center panel and label before adding it; displayJournal and displayAccount follow the same
	 * steps.
	 */
	public void displayLedger(final Ledger ledger)
	{
		if(ledger == null)
			return;

		JComponent ledgerComp = componentMap.get(ledger);
		if(ledgerComp == null)
		{
			ledgerComp = new LedgerComponent(ledger);
			componentMap.put(ledger, ledgerComp);
		}

		// Must come before add: the center panel is meant to hold one view, and this also blanks
		// the label before the new title is set.
		displayNothing();
		panelCenter.add(ledgerComp);
		labelMain.setText("Ledger:  General Ledger");
		this.repaint();
	}

	public void displayJournal(final Journal journal)
	{
		if(journal == null)
			return;

		JComponent journalComp = componentMap.get(journal);
		if(journalComp == null)
		{
			journalComp = new JournalComponent(journal);
			componentMap.put(journal, journalComp);
		}

		displayNothing();
		panelCenter.add(journalComp);
		labelMain.setText("Journal:  " + journal.getName());
		this.repaint();
	}

	public void displayAccount(final Account account)
	{
		if(account == null)
			return;

		JComponent accountComp = componentMap.get(account);
		if(accountComp == null)
		{
			accountComp = new AccountComponent(account);
			componentMap.put(account, accountComp);
		}

		displayNothing();
		panelCenter.add(accountComp);
		labelMain.setText("Account:  " + account.getName());
		this.repaint();
	}

	private void displayNothing()
	{
		panelCenter.removeAll();
		labelMain.setText("");
	}

	/**
	 * A null title falls back to "Error"; the dialog is modal and placed over this frame.
	 */
	private void errorMessage(final String message, String title)
	{
		if(title == null)
			title = "Error";

		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Any failure, such as no properties file on first run, is ignored and leaves the properties
	 * empty; errors from closing are ignored too.
	 */
	private void loadProperties()
	{
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(new FileInputStream(propertiesFile));
			properties.load(is);
		}
		catch(Exception e) { }

		try
		{ is.close(); }
		catch(Exception e) { }
	}

	/**
	 * Writes all properties back to the file; a write failure is printed to standard output and
	 * otherwise ignored.
	 */
	private void saveProperties()
	{
		OutputStream os = null;
		try
		{
			os = new BufferedOutputStream(new FileOutputStream(propertiesFile));
			properties.store(os, null);
		}
		catch(Exception e) { System.out.println(e); }

		try
		{ os.close(); }
		catch(Exception e) { }
	}

	/**
	 * Runs during field initialization, before the constructor body. Creates the .deap folder
	 * under the user's home if it is absent and returns the canonical path of properties.txt in
	 * it; if that path cannot be resolved, a path built by string concatenation is used.
	 */
	private String propertiesFilePath()
	{
		File folder = new File(System.getProperty("user.home"), ".deap");
		if(!folder.exists())
			folder.mkdir();

		File properties = new File(folder, "properties.txt");

		String path;
		try
		{ path = properties.getCanonicalPath(); }
		catch(Exception e)
		{ path = System.getProperty("user.home") + File.separator + ".deap" + File.separator + "properties"; }

		return path;
	}

	/**
	 * Reached from both the Exit menu item and the window's close button; properties are saved
	 * after the window is released.
	 */
	@Override
	public void dispose()
	{
		super.dispose();

		// Save properties
		saveProperties();
	}

}
