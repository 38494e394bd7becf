/*
 * Drives the File and Help menus of one program instance started with no file. Tests run in name
 * order, so the test named before... runs ahead of every test that opens a database; the tests
 * named a... sort earlier but open none. The errors helper captures standard error around a task
 * to check what menu actions and a failing handler print. The other tests create, open and save
 * database files through Driver's file chooser and dialog answers, and follow the help pages by
 * reading their links.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import finance.Account;
import finance.AccountEntry;
import finance.Amount;
import finance.Journal;
import finance.JournalEntry;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/** The File and Help menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   @BeforeClass
   public static void startWithNoFile() throws Exception {
      Driver.start("");
   }

   /** Its name puts it before the tests that open a database. */
   @Test
   public void beforeADatabaseIsOpenedViewShowsNothingAndSaveAsReportsAnError() throws Exception {
      // With no database open, the View commands must print nothing to standard error and add
      // neither view.
      String errors = errors(() -> {
         Driver.menu("View", "General Ledger");
         Driver.menu("View", "General Journal");
         // This empty call through the event thread returns after the queued menu actions have
         // run, so anything they print lands while standard error is still captured.
         return Driver.edt(() -> null);
      });
      assertEquals("", errors);
      assertEquals(0, Driver.all(Main.instance, LedgerComponent.class).size() + Driver.all(Main.instance, JournalComponent.class).size());

      Driver.menu("File", "Save As");
      Driver.choose(Driver.newFile("copy.fdb"));
      // Save As with no database open reports an error instead of writing the copy.
      assertEquals("Error saving file.", Driver.answer("File Error", "OK"));
   }

   @Test
   public void aFailingHandlerIsReported() throws Exception {
      Object failing = new Object() {
         // The handler is given this method by its name, fail. The exception must reach standard
         // error: if actionPerformed let it through, errors would rethrow it and the test would
         // fail.
         public void fail(ActionEvent eve) {
            throw new IllegalStateException();
         }
      };
      assertTrue(errors(() -> {
         new ActionHandler(failing, "fail").actionPerformed(null);
         return null;
      }).contains("IllegalStateException"));
   }

   /** @return what the task printed to standard error */
   private static String errors(Callable<?> task) throws Exception {
      PrintStream err = System.err;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The capture stream flushes on each println. finally restores the old stream even when the
      // task throws, so later output is not lost.
      System.setErr(new PrintStream(out, true));
      try {
         task.call();
      } finally {
         System.setErr(err);
      }
      return out.toString();
   }

   @Test
   public void newCreatesAnFdbFileWithTheDefaultTypesAndOpensIt() throws Exception {
      File books = Driver.newFile("books");
      Driver.menu("File", "New");
      Driver.choose(books);
      // The .fdb extension is added to the chosen name, and the new database holds the five
      // default types.
      assertTrue(new File(books.getPath() + ".fdb").exists());
      assertEquals(Arrays.asList("Asset", "Liability", "Equity", "Income", "Expense"), Driver.ledger());

      Driver.menu("File", "New");
      // Choosing books again names the existing books.fdb, so New is refused.
      Driver.choose(books);
      assertEquals("File already exists.", Driver.answer("File Error", "OK"));
   }

   @Test
   public void openReadsBackAccountsEntriesEditsAndDeletions() throws Exception {
      File file = Driver.newDatabase();
      Driver.account("Cash", "Asset", "01 Jan 2026", "100");
      Driver.account("Loan", "Liability", "01 Jan 2026", "0");
      Account spare = Driver.account("Spare", "Expense", "01 Jan 2026", "0");
      JournalEntry borrowed = Driver.entry("05 Jan 2026", "Borrowed", "Cash", "Loan", "50");
      JournalEntry wrong = Driver.entry("06 Jan 2026", "Wrong", "Loan", "Cash", "5");
      Driver.edt(() -> {
         Account cash = Main.getDB().getAccountByName("Cash");
         // Cash becomes Bank, number 101, and is added again with the new values. Spare and the
         // Wrong entry are removed, so Borrowed is the only entry left.
         cash.update("Bank", "101", cash.getType(), cash.getReferenceDate(), cash.getReferenceBalance(), "");
         Main.getDB().addAccount(cash);
         Main.getDB().removeAccount(spare);
         Main.getDB().getJournal().remove(wrong);
         return null;
      });
      // The entry is edited: an entry with its id and a new amount replaces it
      Driver.edt(() -> {
         Journal journal = Main.getDB().getJournal();
         JournalEntry edited = journal.newEntry(borrowed, borrowed.getDate(), "Borrowed");
         for (AccountEntry amount : borrowed.getAmounts())
            edited.add(new AccountEntry(amount.getAccount(), new Amount("60", amount.getAmount().getType())));
         journal.addOrUpdate(edited);
         return null;
      });
      // With Borrowed raised to 60, Bank is 100 + 60 = 160.00 and Loan is 60.00.
      List<String> ledger = Arrays.asList("Asset", "  101  [Bank]  Balance: 160.00", "Liability",
              "  Loan  [Balance: 60.00]", "Equity", "Income", "Expense");
      assertEquals(ledger, Driver.ledger());

      Driver.open(file);
      assertEquals(ledger, Driver.ledger());
      // Only the edited Borrowed entry is read back.
      assertEquals(1, Main.getDB().getJournal().getDataModel().getRowCount());

      File other = Driver.newFile("other.txt");
      // An empty file is not a database, so opening it reports a load error.
      new FileOutputStream(other).close();
      Driver.open(other);
      assertEquals("Error loading file.", Driver.answer("File Error", "OK"));
   }

   @Test
   public void saveAsWritesEverythingToTheNewFileAndGoesOnUsingIt() throws Exception {
      Driver.newDatabase();
      Driver.account("Cash", "Asset", "01 Jan 2026", "0");
      Driver.account("Sales", "Income", "01 Jan 2026", "0");
      Driver.entry("05 Jan 2026", "Sold", "Cash", "Sales", "40");

      File copy = Driver.newFile("copy");
      Driver.menu("File", "Save As");
      Driver.choose(copy);
      // After Save As, the program goes on with copy.fdb. The account After is added there, and
      // Main.main, reopening file.last, still lists it.
      assertTrue(new File(copy.getPath() + ".fdb").exists());
      Driver.account("After", "Asset", "01 Jan 2026", "0");

      // Main.main opens file.last again
      Main.main(new String[0]);
      assertEquals(Arrays.asList("Asset", "  After  [Balance: 0.00]", "  Cash  [Balance: 40.00]", "Liability",
              "Equity", "Income", "  Sales  [Balance: 40.00]", "Expense"), Driver.ledger());

      Driver.menu("File", "Save As");
      Driver.choose(copy);
      // A second Save As to the same name finds copy.fdb and is refused.
      assertEquals("File already exists.", Driver.answer("File Error", "OK"));
   }

   @Test
   public void helpShowsTheIndexAndContentsAndFollowsLinks() throws Exception {
      Driver.menu("Help", "Index");
      JEditorPane pane = Driver.all(Driver.window("Help for Double Entry Accounting Program"), JEditorPane.class).get(0);
      List<String> links = links(pane, "index.html", HTML.Attribute.HREF);
      // The first link of the index page leads to the contents page.
      assertEquals("contents.html", links.get(0));

      Driver.press(pane.getTopLevelAncestor(), "Contents");
      List<String> anchors = links(pane, "contents.html", HTML.Attribute.NAME);
      // Every other index link has the form contents.html#name and must match an anchor of that
      // name on the contents page.
      for (String link : links.subList(1, links.size()))
         assertTrue(link, anchors.contains(link.replace("contents.html#", "")));

      Driver.press(pane.getTopLevelAncestor(), "Index");
      links(pane, "index.html", HTML.Attribute.HREF);
      Driver.edt(() -> {
         // Activating the second index link must load its page in the same pane, which links then
         // waits for.
         pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL(pane.getPage(), links.get(1))));
         return null;
      });
      links(pane, links.get(1), HTML.Attribute.NAME);
   }

   /** Waits for the page, then lists the attribute of its links. */
   private static List<String> links(JEditorPane pane, String page, HTML.Attribute attribute) throws Exception {
      // A page can finish loading after it is requested, so both its address and the first link in
      // its document are awaited before the iterator is read. Links without the requested
      // attribute are skipped.
      Driver.waitFor(() -> pane.getPage().toString().endsWith("/manual/" + page)
              && ((HTMLDocument)pane.getDocument()).getIterator(HTML.Tag.A).isValid());
      return Driver.edt(() -> {
         List<String> values = new ArrayList<String>();
         for (HTMLDocument.Iterator i = ((HTMLDocument)pane.getDocument()).getIterator(HTML.Tag.A); i.isValid(); i.next())
            if (i.getAttributes().getAttribute(attribute) != null)
               values.add(i.getAttributes().getAttribute(attribute).toString());
         return values;
      });
   }

   @Test
   public void aboutShowsTheProgramAndOkClosesIt() throws Exception {
      Driver.menu("Help", "About");
      // The first label of the About window carries the program's name.
      JLabel title = Driver.all(Driver.window("About"), JLabel.class).get(0);
      assertEquals("Double Entry Accounting Program", title.getText());
      Driver.press(Driver.window("About"), "OK");
      // The test passes only once OK has closed the window and the label stops showing.
      Driver.waitFor(() -> !title.isShowing());
   }
}
