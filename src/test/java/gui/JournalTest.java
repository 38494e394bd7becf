/*
 * Drives the General Journal through the running main window. The program is started once with no
 * file. Before every test, a fresh database is created holding the asset Cash and the liability
 * Loan, and its file is stored. Each test posts, edits or deletes entries, through Driver.entry or
 * the entry dialog, and reads back what the table renders. assertBalancesAlsoAfterOpening reopens
 * the stored file to check that the change was saved.
 */
package gui;

import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The General Journal view, its entry buttons and the journal entry dialog. */
public class JournalTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   /**
    * The database file of the current test, set before each test so that it can be reopened.
    */
   File file;

   @BeforeClass
   public static void startWithNoFile() throws Exception {
      Driver.start("");
   }

   @Before
   public void newDatabaseWithTwoAccounts() throws Exception {
      file = Driver.newDatabase();
      Driver.account("Cash", "Asset", "01 Jan 2026", "0");
      Driver.account("Loan", "Liability", "01 Jan 2026", "0");
   }

   @Test
   public void journalListsEntriesByDateWithDebitsThenIndentedCredits() throws Exception {
      // The later-dated entry is posted first, yet the table lists by date, so First (05 Jan) is
      // row 0 and Second is row 1. Each cell stacks three lines. The date column has the date and
      // then blanks. The description column has the debited account indented one space, the
      // credited account six and the description three. The amount goes on the debit line in
      // column 2 and on the credit line in column 3.
      Driver.entry("06 Jan 2026", "Second", "Loan", "Cash", "20");
      Driver.entry("05 Jan 2026", "First", "Cash", "Loan", "50");
      JTable table = journal();
      assertEquals(Arrays.asList("05 Jan 2026", " ", " "), cell(table, 0, 0));
      assertEquals(Arrays.asList(" Cash", "      Loan", "   First"), cell(table, 0, 1));
      assertEquals(Arrays.asList("50.00", " ", " "), cell(table, 0, 2));
      assertEquals(Arrays.asList(" ", "50.00", " "), cell(table, 0, 3));
      assertEquals(Arrays.asList(" Loan", "      Cash", "   Second"), cell(table, 1, 1));
   }

   @Test
   public void addEntryPostsABalancedEntryAndRecordsIt() throws Exception {
      JTable table = journal();
      // Listening starts before the dialog opens, so the list holds only the events that the
      // posting fires.
      List<Integer> changes = changes(table);
      Driver.press(Main.instance, "Add Entry");
      Window dialog = Driver.window("Add Journal Entry");
      Driver.type(dialog, "Date", "05 Jan 2026");
      Driver.type(dialog, "Description", "Borrowed");
      rows(dialog, "Debits", "Cash", "50");
      // A blank row is shown below the filled one
      JTable debits = (JTable)((JScrollPane)Driver.after(dialog, "Debits")).getViewport().getView();
      Driver.waitFor(() -> debits.getHeight() == 2 * debits.getRowHeight());
      rows(dialog, "Credits", "Loan", "50");
      Driver.press(dialog, "OK");
      Driver.waitFor(() -> !dialog.isShowing());

      // The view that is already open receives exactly one INSERT event for the new entry, so it
      // follows the change without being reopened.
      assertEquals(Arrays.asList(TableModelEvent.INSERT), changes);
      assertEquals(Arrays.asList(" Cash", "      Loan", "   Borrowed"), cell(table, 0, 1));
      assertBalancesAlsoAfterOpening("50.00");
   }

   @Test
   public void entryDialogReportsEachProblem() throws Exception {
      journal();
      Driver.press(Main.instance, "Add Entry");
      Window dialog = Driver.window("Add Journal Entry");
      // someday fails to parse and no rows are filled, so both problems come back in one message,
      // one per line.
      Driver.type(dialog, "Date", "someday");
      Driver.press(dialog, "OK");
      assertEquals("Invalid date/time format.\nNo valid entries.", Driver.answer("Validation Error", "OK"));

      Driver.type(dialog, "Date", "05 Jan 2026");
      // Debits of 50 against credits of 40 fail the balance check.
      rows(dialog, "Debits", "Cash", "50");
      rows(dialog, "Credits", "Loan", "40");
      Driver.press(dialog, "OK");
      assertEquals("Debits must equal credits.", Driver.answer("Validation Error", "OK"));

      // This overwrites credit row 0, so Cash is on both sides at 50. The amounts now balance, and
      // the repeated account is the only problem left.
      rows(dialog, "Credits", "Cash", "50");
      Driver.press(dialog, "OK");
      assertEquals("Account \"Cash\" occurs more than once.", Driver.answer("Validation Error", "OK"));
      Driver.press(dialog, "Cancel");
      Driver.waitFor(() -> !dialog.isShowing());
      // Cancel after the failed attempts leaves the journal with no rows.
      assertEquals(0, Main.getDB().getJournal().getDataModel().getRowCount());
   }

   @Test
   public void editEntryReplacesItAndCorrectsTheBalances() throws Exception {
      Driver.entry("05 Jan 2026", "Borrowed", "Cash", "Loan", "50");
      JTable table = journal();
      Driver.edt(() -> {
         // Edit Entry acts on the selected row, so row 0, the only entry, is selected first.
         table.setRowSelectionInterval(0, 0);
         return null;
      });
      Driver.press(Main.instance, "Edit Entry");
      Window dialog = Driver.window("Edit Journal Entry");
      Driver.type(dialog, "Description", "Borrowed more");
      // Both sides change from 50 to 80, so the entry stays balanced and Cash and Loan must each
      // show 80.00.
      rows(dialog, "Debits", "Cash", "80");
      rows(dialog, "Credits", "Loan", "80");
      Driver.press(dialog, "OK");
      Driver.waitFor(() -> !dialog.isShowing());

      assertEquals(Arrays.asList(" Cash", "      Loan", "   Borrowed more"), cell(table, 0, 1));
      assertBalancesAlsoAfterOpening("80.00");

      // A double click on a row opens the same dialog
      JTable reopened = journal();
      Rectangle cell = Driver.edt(() -> reopened.getCellRect(0, 1, false));
      // The press carries a click count of 2 on the description cell. It is queued with
      // invokeLater rather than run through Driver.edt, so the test thread does not wait for the
      // dispatch to finish before looking for the dialog the click opens.
      SwingUtilities.invokeLater(() -> reopened.dispatchEvent(new MouseEvent(reopened, MouseEvent.MOUSE_PRESSED,
              System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1)));
      Driver.press(Driver.window("Edit Journal Entry"), "Cancel");
   }

   @Test
   public void deleteEntryTakesItOutOfTheJournalAndTheAccounts() throws Exception {
      Driver.entry("05 Jan 2026", "Borrowed", "Cash", "Loan", "50");
      // Both entries share a date. Borrowed, posted first, is row 0, so it is the entry selected
      // and deleted, and Kept remains with 5.
      Driver.entry("05 Jan 2026", "Kept", "Cash", "Loan", "5");
      JTable table = journal();
      Driver.edt(() -> {
         table.setRowSelectionInterval(0, 0);
         return null;
      });
      List<Integer> changes = changes(table);
      Driver.press(Main.instance, "Delete Entry");
      Driver.answer("Confirm Delete", "Yes");

      // The open view receives one DELETE event and nothing else.
      assertEquals(Arrays.asList(TableModelEvent.DELETE), changes);
      assertEquals(Arrays.asList(" Cash", "      Loan", "   Kept"), cell(table, 0, 1));
      assertBalancesAlsoAfterOpening("5.00");
   }

   /**
    * Checks that Cash and Loan both have the balance, and the journal one entry, also after the
    * file is opened again.
    */
   private void assertBalancesAlsoAfterOpening(String balance) throws Exception {
      // Both accounts start at 0 and keep one entry that debits Cash and credits Loan, so each
      // shows that entry's amount on its normal side, without parentheses. The empty types are
      // listed too.
      List<String> ledger = Arrays.asList("Asset", "  Cash  [Balance: " + balance + "]", "Liability",
              "  Loan  [Balance: " + balance + "]", "Equity", "Income", "Expense");
      assertEquals(ledger, Driver.ledger());
      // Reopening the saved file checks that the change was written to disk and not only held in
      // memory.
      Driver.open(file);
      assertEquals(ledger, Driver.ledger());
      assertEquals(1, Main.getDB().getJournal().getDataModel().getRowCount());
   }

   /** Shows the journal through View > General Journal. @return its table */
   private static JTable journal() throws Exception {
      Driver.menu("View", "General Journal");
      // The view can appear after the menu action returns, so the component is awaited before its
      // table is read on the event thread.
      Driver.waitFor(() -> !Driver.all(Main.instance, JournalComponent.class).isEmpty());
      return Driver.edt(() -> Driver.all(Main.instance, JournalComponent.class).get(0).table);
   }

   /** @return the types of the table's model events from now on, so that an open view follows */
   private static List<Integer> changes(JTable table) throws Exception {
      List<Integer> changes = new ArrayList<Integer>();
      Driver.edt(() -> {
         // The listener records only the type of each later model event. It is added on the event
         // thread, where the model fires.
         table.getModel().addTableModelListener(e -> changes.add(e.getType()));
         return null;
      });
      return changes;
   }

   /** Fills rows of the debits or credits table from account and amount pairs. */
   private static void rows(Window dialog, String label, String... accountsAndAmounts) throws Exception {
      JTable table = (JTable)((JScrollPane)Driver.after(dialog, label)).getViewport().getView();
      Driver.edt(() -> {
         // Values come in pairs of account and amount, and pair i/2 fills row i/2. For example,
         // Cash, 50, Bank, 20 fills row 0 with Cash and 50, and row 1 with Bank and 20.
         for (int i = 0; i < accountsAndAmounts.length; i += 2) {
            table.setValueAt(accountsAndAmounts[i], i / 2, 0);
            table.setValueAt(accountsAndAmounts[i + 1], i / 2, 1);
         }
         return null;
      });
   }

   /** @return the lines the journal shows in a cell */
   private static List<String> cell(JTable table, int row, int col) throws Exception {
      return Driver.edt(() -> {
         List<String> lines = new ArrayList<String>();
         // A journal cell renders as a container of labels, one per line, and their texts are
         // collected in order.
         for (JLabel label : Driver.all((Container)table.prepareRenderer(table.getCellRenderer(row, col), row, col), JLabel.class))
            lines.add(label.getText());
         return lines;
      });
   }
}
