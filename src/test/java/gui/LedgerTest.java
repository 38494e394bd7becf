/*
 * Exercises the General Ledger tree, its account and account type buttons, the account dialog and
 * the register that a double click opens. The program is started once with one custom account
 * type, Savings, on the debit side, and Savings is listed after the five default types. Each test
 * creates its own database, builds accounts and journal entries, and reads back ledger lines,
 * dialog fields or account entries. Several tests reopen the file to check that the state was
 * saved.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import finance.Account;
import finance.AccountEntry;
import finance.Amount;
import finance.BalanceType;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The General Ledger view, its account buttons and dialog, and the account register. */
public class LedgerTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   @BeforeClass
   public static void startWithACustomType() throws Exception {
      Driver.start("account_types=Savings:DEBIT\n");
   }

   @Test
   public void ledgerShowsAccountsByNameWithBalancesInParenthesesAgainstTheNormalSide() throws Exception {
      Driver.newDatabase();
      Driver.account("Zed", "Asset", "01 Jan 2026", "0");
      Driver.account("Cash", "Asset", "01 Jan 2026", "100");
      Driver.account("Card", "Liability", "01 Jan 2026", "0");
      // Cash starts at 100 and is credited 30, leaving 70.00. Card, a liability, is debited 30,
      // which is against its normal side, so it shows as (30.00). Cash is listed before Zed,
      // although it was added later, because accounts sort by name.
      Driver.entry("05 Jan 2026", "Paid", "Card", "Cash", "30");

      // Switching to the journal and back must leave exactly one ledger component in the window.
      Driver.menu("View", "General Journal");
      Driver.menu("View", "General Ledger");
      Driver.sync();
      assertEquals(1, Driver.all(Main.instance, LedgerComponent.class).size());
      assertEquals(Arrays.asList("Asset", "  Cash  [Balance: 70.00]", "  Zed  [Balance: 0.00]", "Liability",
              "  Card  [Balance: (30.00)]", "Equity", "Income", "Expense", "Savings"), Driver.ledger());
   }

   @Test
   public void addAccountPresetsTheTypeAndRecordsTheAccount() throws Exception {
      File file = Driver.newDatabase();
      Driver.press(Main.instance, "Add Account");
      // Right after the database is created, the dialog presets Asset. Once Liability is selected
      // in the tree, it presets Liability.
      assertEquals("Asset", selectedType(Driver.window("Add Account")));
      Driver.press(Driver.window("Add Account"), "Cancel");

      Driver.select("Liability");
      Driver.press(Main.instance, "Add Account");
      Window dialog = Driver.window("Add Account");
      assertEquals("Liability", selectedType(dialog));
      Driver.type(dialog, "Name:", "Loan");
      Driver.type(dialog, "Number:", "200");
      // A reference balance of -25 for a liability lies against its normal side and shows as
      // (25.00). An account with a number is listed as the number followed by its name in
      // brackets.
      Driver.type(dialog, "Reference Balance:", "-25");
      Driver.press(dialog, "OK");
      Driver.waitFor(() -> !dialog.isShowing());

      List<String> ledger = Arrays.asList("Asset", "Liability", "  200  [Loan]  Balance: (25.00)", "Equity", "Income",
              "Expense", "Savings");
      assertEquals(ledger, Driver.ledger());
      Driver.open(file);
      assertEquals(ledger, Driver.ledger());
   }

   @Test
   public void accountDialogReportsEachBadValue() throws Exception {
      Driver.newDatabase();
      Driver.edt(() -> {
         // Cash, with number 1, is added straight to the database, so the name and number typed
         // below are already taken.
         Main.getDB().addAccount(new Account("Cash", "1", Main.getDB().getAccountType("Asset"),
                 Constants.dateShort.parse("01 Jan 2026"), new Amount("0", BalanceType.DEBIT), ""));
         return null;
      });
      Driver.press(Main.instance, "Add Account");
      Window dialog = Driver.window("Add Account");
      // With nothing typed, only the missing name is reported.
      Driver.press(dialog, "OK");
      assertEquals("Account name must be specified.", Driver.answer("Validation Error", "OK"));

      Driver.type(dialog, "Name:", "Cash");
      Driver.type(dialog, "Number:", "1");
      Driver.type(dialog, "Reference Date:", "someday");
      // 1.005 has a third decimal and is refused. All four problems come back in one message, one
      // per line.
      Driver.type(dialog, "Reference Balance:", "1.005");
      Driver.press(dialog, "OK");
      assertEquals("Account name already in use.\nAccount number already in use.\nInvalid date/time format.\n"
              + "Invalid amount format.", Driver.answer("Validation Error", "OK"));
      Driver.press(dialog, "Cancel");
      Driver.waitFor(() -> !dialog.isShowing());
      // Cancel leaves only the Cash account that was added directly.
      assertEquals(1, Main.getDB().getAccountNames().size());
   }

   @Test
   public void editAccountChangesItsValuesAndRecomputesBalances() throws Exception {
      File file = Driver.newDatabase();
      Driver.account("Cash", "Asset", "10 Jan 2026", "100");
      Driver.account("Capital", "Equity", "01 Jan 2026", "0");
      Driver.entry("15 Jan 2026", "After", "Cash", "Capital", "10");
      // Entries are posted out of date order. In date order, Cash is debited 5 on 01 Jan, credited
      // 30 on 05 Jan and debited 10 on 15 Jan. The 05 Jan balance is the reference 100, so working
      // back gives 100 + 30 = 130 for 01 Jan, and working forward gives 100 + 10 = 110 for 15 Jan.
      Driver.entry("01 Jan 2026", "Early", "Cash", "Capital", "5");
      Driver.entry("05 Jan 2026", "Before", "Capital", "Cash", "30");
      // The latest entry before the reference date holds the reference balance
      assertEquals(Arrays.asList("130.00 DEBIT", "100.00 DEBIT", "110.00 DEBIT"), balances("Cash"));

      Driver.select("Cash");
      Driver.press(Main.instance, "Edit Account");
      Window dialog = Driver.window("Edit Account");
      // The dialog shows the stored reference balance, 100.00.
      assertEquals("100.00", ((JTextComponent)Driver.after(dialog, "Reference Balance:")).getText());
      Driver.type(dialog, "Name:", "Till");
      Driver.type(dialog, "Reference Balance:", "-50");
      Driver.press(dialog, "OK");
      Driver.waitFor(() -> !dialog.isShowing());

      // With the reference now -50, 05 Jan holds 50 CREDIT. 01 Jan is -50 + 30 = -20, shown as 20
      // CREDIT, and 15 Jan is -50 + 10 = -40, shown as 40 CREDIT. The tree shows that last balance
      // in parentheses, because it is against the asset's normal side.
      List<String> balances = Arrays.asList("20.00 CREDIT", "50.00 CREDIT", "40.00 CREDIT");
      assertEquals(balances, balances("Till"));
      assertEquals("Till  [Balance: (40.00)]", Driver.node("Till").toString());
      Driver.open(file);
      assertEquals(balances, balances("Till"));
      assertEquals("Till  [Balance: (40.00)]", Driver.node("Till").toString());
   }

   /** @return the balance after each entry of the account, in date order */
   private static List<String> balances(String account) throws Exception {
      return Driver.edt(() -> {
         List<String> balances = new ArrayList<String>();
         // Each entry gives its balance text and the balance's side, e.g. 130.00 DEBIT.
         for (AccountEntry entry : Main.getDB().getAccountByName(account).getEntries())
            balances.add(entry.getBalanceString() + " " + entry.getBalance().getType());
         return balances;
      });
   }

   @Test
   public void customAccountTypesAreAddedOnceToEveryDatabaseAndOffered() throws Exception {
      File file = Driver.newDatabase();
      // Opening the same file twice must still list Savings only once.
      Driver.open(file);
      Driver.open(file);
      assertEquals(Arrays.asList("Asset", "Liability", "Equity", "Income", "Expense", "Savings"), Driver.ledger());

      Driver.select("Savings");
      Driver.press(Main.instance, "Add Account");
      assertEquals("Savings", selectedType(Driver.window("Add Account")));
      Driver.press(Driver.window("Add Account"), "Cancel");
   }

   @Test
   public void deleteRemovesAnUnusedAccountOrCustomType() throws Exception {
      File file = Driver.newDatabase();
      Driver.account("Spare", "Asset", "01 Jan 2026", "0");
      Driver.account("Used", "Asset", "01 Jan 2026", "0");
      Driver.account("Capital", "Equity", "01 Jan 2026", "0");
      Driver.entry("05 Jan 2026", "Start", "Used", "Capital", "1");

      for (String name : Arrays.asList("Used", "Asset")) {
         Driver.select(name);
         // Delete Account stays disabled both for Used, which has an entry, and for the type node
         // Asset.
         assertFalse(Driver.edt(() -> Driver.button(Main.instance, "Delete Account").isEnabled()));
      }
      Driver.select("Spare");
      Driver.press(Main.instance, "Delete Account");
      // Spare has no entries and Savings has no accounts, so both are deleted once the deletion is
      // confirmed.
      Driver.answer("Confirm Delete", "Yes");
      Driver.select("Savings");
      Driver.press(Main.instance, "Delete Account Type");
      Driver.answer("Confirm Delete", "Yes");
      assertEquals(Arrays.asList("Asset", "  Used  [Balance: 1.00]", "Liability", "Equity", "  Capital  [Balance: 1.00]",
              "Income", "Expense"), Driver.ledger());

      // Savings comes back from the properties, Spare stays deleted
      Driver.open(file);
      assertEquals(Arrays.asList("Asset", "  Used  [Balance: 1.00]", "Liability", "Equity", "  Capital  [Balance: 1.00]",
              "Income", "Expense", "Savings"), Driver.ledger());
   }

   @Test
   public void doubleClickOnAnAccountShowsItsRegister() throws Exception {
      Driver.newDatabase();
      Driver.account("Cash", "Asset", "01 Jan 2026", "100");
      Driver.account("Loan", "Liability", "01 Jan 2026", "0");
      Driver.entry("06 Jan 2026", "Repaid", "Loan", "Cash", "20");
      Driver.entry("05 Jan 2026", "Borrowed", "Cash", "Loan", "50");

      // The parent type node is expanded first so that the Cash row has bounds to click. The press
      // carries a click count of 2, making it a double click.
      TreePath path = new TreePath(Driver.node("Cash").getPath());
      Driver.edt(() -> {
         JTree tree = Driver.all(Main.instance, JTree.class).get(0);
         tree.expandPath(path.getParentPath());
         Rectangle row = tree.getPathBounds(path);
         tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                 InputEvent.BUTTON1_DOWN_MASK, row.x + 5, row.y + 5, 2, false, MouseEvent.BUTTON1));
         return null;
      });
      // The register is read from the first AccountComponent in the main window after the double
      // click.
      JTable table = Driver.edt(() -> Driver.all(Main.instance, AccountComponent.class).get(0).table);
      // Rows follow date order, although Repaid was posted first. From the reference of 100,
      // Borrowed debits 50, giving 150.00, and then Repaid credits 20, giving 130.00. The unused
      // amount column stays empty.
      assertEquals(Arrays.asList("05 Jan 2026", "Borrowed", "50.00", "", "150.00"), row(table, 0));
      assertEquals(Arrays.asList("06 Jan 2026", "Repaid", "", "20.00", "130.00"), row(table, 1));
   }

   /** @return the texts the register shows in a row */
   private static List<String> row(JTable table, int row) throws Exception {
      return Driver.edt(() -> {
         List<String> texts = new ArrayList<String>();
         for (int col = 0; col < table.getColumnCount(); ++col)
            texts.add(((JLabel)table.prepareRenderer(table.getCellRenderer(row, col), row, col)).getText());
         return texts;
      });
   }

   private static Object selectedType(Window dialog) throws Exception {
      // The type combo box is the component after the Type: label, and its selection is read on
      // the event thread.
      return Driver.edt(() -> ((JComboBox<?>)Driver.after(dialog, "Type:")).getSelectedItem());
   }
}
