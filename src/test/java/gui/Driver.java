package gui;

import static org.junit.Assert.fail;

import finance.Account;
import finance.AccountEntry;
import finance.AccountType;
import finance.Amount;
import finance.BalanceType;
import finance.Journal;
import finance.JournalEntry;
import finance.Ledger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Test helper: drives the program's windows from the test thread as a user would. Every
 * click runs later on the event thread, since it may open a modal dialog.
 */
final class Driver {
   static final File HOME = new File(System.getProperty("user.home"));

   /** Writes ~/.deap/properties.txt, then starts the program as java -jar does. */
   static void start(String properties) throws Exception {
      File folder = new File(HOME, ".deap");
      folder.mkdirs();
      try (FileOutputStream out = new FileOutputStream(new File(folder, "properties.txt"))) {
         out.write(properties.getBytes());
      }
      Main.main(new String[0]);
      waitFor(() -> Main.instance.isShowing());
   }

   /** @return a path in a new folder, for a database file the test makes */
   static File newFile(String name) throws Exception {
      File folder = File.createTempFile("files", "", new File("target"));
      folder.delete();
      folder.mkdirs();
      return new File(folder, name).getCanonicalFile();
   }

   static <T> T edt(Callable<T> task) throws Exception {
      FutureTask<T> future = new FutureTask<T>(task);
      if (SwingUtilities.isEventDispatchThread())
         future.run();
      else
         SwingUtilities.invokeAndWait(future);
      return future.get();
   }

   /** Waits until the event thread has handled everything before. */
   static void sync() throws Exception {
      edt(() -> null);
   }

   static void waitFor(BooleanSupplier condition) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (!edt(() -> condition.getAsBoolean())) {
         if (System.currentTimeMillis() > end)
            fail("timed out");
         Thread.sleep(20);
      }
   }

   static void click(AbstractButton button) {
      SwingUtilities.invokeLater(() -> button.doClick());
   }

   /** Clicks an item of the main window's menu bar, e.g. menu("File", "New"). */
   static void menu(String menu, String item) throws Exception {
      click(edt(() -> {
         for (int i = 0; i < Main.instance.getJMenuBar().getMenuCount(); ++i) {
            JMenu bar = Main.instance.getJMenuBar().getMenu(i);
            if (bar.getText().equals(menu))
               return button(bar.getPopupMenu(), item);
         }
         return null;
      }));
   }

   /** Clicks the button with the text in a window. */
   static void press(Container container, String text) throws Exception {
      click(edt(() -> button(container, text)));
   }

   static AbstractButton button(Container container, String text) {
      for (AbstractButton button : all(container, AbstractButton.class))
         if (text.equals(button.getText()))
            return button;
      throw new AssertionError("no button " + text);
   }

   /** @return the showing window with the title */
   static Window window(String title) throws Exception {
      Window[] found = new Window[1];
      waitFor(() -> {
         for (Window window : Window.getWindows())
            if (window.isShowing() && (title.equals(window instanceof Dialog ? ((Dialog)window).getTitle() : ((Frame)window).getTitle())))
               found[0] = window;
         return found[0] != null;
      });
      return found[0];
   }

   /** Picks a file in the showing file chooser and approves it. */
   static void choose(File file) throws Exception {
      JFileChooser[] chooser = new JFileChooser[1];
      waitFor(() -> {
         for (Window window : Window.getWindows())
            if (window.isShowing() && !all(window, JFileChooser.class).isEmpty())
               chooser[0] = all(window, JFileChooser.class).get(0);
         return chooser[0] != null;
      });
      edt(() -> {
         chooser[0].setSelectedFile(file);
         chooser[0].approveSelection();
         return null;
      });
      sync();
   }

   /** Answers the message box with the title by its button. @return the message */
   static String answer(String title, String button) throws Exception {
      Window box = window(title);
      String message = edt(() -> all(box, JOptionPane.class).get(0).getMessage().toString());
      press(box, button);
      waitFor(() -> !box.isShowing());
      return message;
   }

   /** @return the component that follows the label with the text in a dialog */
   static Component after(Window dialog, String label) throws Exception {
      return edt(() -> {
         Container pane = ((RootPaneContainer)dialog).getContentPane();
         for (int i = 0; i < pane.getComponentCount() - 1; ++i)
            if (pane.getComponent(i) instanceof JLabel && label.equals(((JLabel)pane.getComponent(i)).getText()))
               return pane.getComponent(i + 1);
         throw new AssertionError("no label " + label);
      });
   }

   /** Types text into the field that follows the label in a dialog. */
   static void type(Window dialog, String label, String text) throws Exception {
      JTextComponent field = (JTextComponent)after(dialog, label);
      edt(() -> {
         field.setText(text);
         return null;
      });
   }

   static <T> List<T> all(Container container, Class<T> type) {
      List<T> found = new ArrayList<T>();
      for (Component component : container.getComponents()) {
         if (type.isInstance(component))
            found.add(type.cast(component));
         if (component instanceof Container)
            found.addAll(all((Container)component, type));
      }
      return found;
   }

   /** @return the ledger tree's labels: each type, and each account indented under it */
   static List<String> ledger() throws Exception {
      return edt(() -> {
         List<String> labels = new ArrayList<String>();
         TreeNode root = (TreeNode)Main.getDB().getLedger().getDataModel().getRoot();
         for (int i = 0; i < root.getChildCount(); ++i) {
            labels.add(root.getChildAt(i).toString());
            for (int j = 0; j < root.getChildAt(i).getChildCount(); ++j)
               labels.add("  " + root.getChildAt(i).getChildAt(j));
         }
         return labels;
      });
   }

   /** @return the ledger tree's node of an account type, or of an account, by name */
   static DefaultMutableTreeNode node(String name) throws Exception {
      return edt(() -> {
         Enumeration<?> nodes = ((DefaultMutableTreeNode)Main.getDB().getLedger().getDataModel().getRoot()).breadthFirstEnumeration();
         while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
            if (name.equals(node instanceof Ledger.AccountNode ? ((Ledger.AccountNode)node).getData().getName() : node.toString()))
               return node;
         }
         throw new AssertionError("no node " + name);
      });
   }

   /** Opens a database file through File > Open. */
   static void open(File file) throws Exception {
      menu("File", "Open");
      choose(file);
   }

   /** Creates and opens a new database through File > New. @return its file */
   static File newDatabase() throws Exception {
      File file = newFile("test.fdb");
      menu("File", "New");
      choose(file);
      return file;
   }

   /** Adds an account through the database, as the account dialog does. */
   static Account account(String name, String type, String refDate, String refBalance) throws Exception {
      return edt(() -> {
         AccountType accountType = Main.getDB().getAccountType(type);
         Account account = new Account(name, "", accountType, Constants.dateShort.parse(refDate),
                 new Amount(refBalance, accountType.getNormalBalance()), "");
         Main.getDB().addAccount(account);
         return account;
      });
   }

   /** Posts an entry debiting one account and crediting another, as the entry dialog does. */
   static JournalEntry entry(String date, String description, String debit, String credit, String amount) throws Exception {
      return edt(() -> {
         Journal journal = Main.getDB().getJournal();
         JournalEntry entry = journal.newEntry(Constants.dateShort.parse(date), description);
         entry.add(new AccountEntry(Main.getDB().getAccountByName(debit), new Amount(amount, BalanceType.DEBIT)));
         entry.add(new AccountEntry(Main.getDB().getAccountByName(credit), new Amount(amount, BalanceType.CREDIT)));
         journal.addOrUpdate(entry);
         return entry;
      });
   }

   /** Selects the ledger tree node of an account type, or of an account, by name. */
   static void select(String name) throws Exception {
      TreePath path = new TreePath(node(name).getPath());
      edt(() -> {
         all(Main.instance, JTree.class).get(0).setSelectionPath(path);
         return null;
      });
   }
}
