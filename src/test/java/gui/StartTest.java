package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import finance.BalanceType;
import finance.FinancialDatabase;

import java.io.File;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Start with file.last and account_types in ~/.deap/properties.txt. */
public class StartTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   static File last;

   @BeforeClass
   public static void startWithLastFile() throws Exception {
      // The last file holds a type of its own, so the ledger shows which file is open
      last = Driver.newFile("last.fdb");
      FinancialDatabase.createNew(last);
      FinancialDatabase db = new FinancialDatabase(last);
      db.loadFile();
      db.parseAccountTypes("Vehicles:DEBIT");

      Driver.start("file.last=" + last + "\naccount_types=Savings:DEBIT, Loans:CREDIT\n");
   }

   @Test
   public void startOpensTheLastFileAndShowsItsLedger() throws Exception {
      assertTrue(Driver.ledger().contains("Vehicles"));
      assertEquals(1, Driver.all(Main.instance, LedgerComponent.class).size());
      boolean title = false;
      for (JLabel label : Driver.all(Main.instance, JLabel.class))
         title |= "Ledger:  General Ledger".equals(label.getText());
      assertTrue(title);
   }

   @Test
   public void customAccountTypesAreAddedOnceAndOffered() throws Exception {
      Driver.open(last);
      Driver.open(last);
      assertEquals(Arrays.asList("Asset", "Liability", "Equity", "Income", "Expense", "Vehicles", "Savings", "Loans"),
              Driver.ledger());
      assertEquals(BalanceType.CREDIT, Main.getDB().getAccountType("Loans").getNormalBalance());

      Driver.select("Savings");
      Driver.press(Main.instance, "Add Account");
      JComboBox<?> types = (JComboBox<?>)Driver.after(Driver.window("Add Account"), "Type:");
      assertEquals("Savings", Driver.edt(() -> types.getSelectedItem()));
      Driver.press(Driver.window("Add Account"), "Cancel");

      // An unused custom type can be deleted
      Driver.sync();
      Driver.press(Main.instance, "Delete Account Type");
      Driver.answer("Confirm Delete", "Yes");
      assertEquals(Arrays.asList("Asset", "Liability", "Equity", "Income", "Expense", "Vehicles", "Loans"),
              Driver.ledger());
   }
}
