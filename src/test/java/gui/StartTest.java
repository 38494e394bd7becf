/*
 * Creates a financial database file with an added "Vehicles" account type, then starts the GUI
 * with that file set as file.last. The test checks that the ledger shown lists Vehicles, that
 * exactly one LedgerComponent exists, and that a "Ledger:  General Ledger" title label is present.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import finance.FinancialDatabase;

import java.io.File;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Start with file.last in ~/.deap/properties.txt. */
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

      Driver.start("file.last=" + last + "\n");
   }

   @Test
   public void startOpensTheLastFileAndShowsItsLedger() throws Exception {
      assertTrue(Driver.ledger().contains("Vehicles"));
      // A count of one means startup opened a single ledger.
      assertEquals(1, Driver.all(Main.instance, LedgerComponent.class).size());
      boolean title = false;
      for (JLabel label : Driver.all(Main.instance, JLabel.class))
         title |= "Ledger:  General Ledger".equals(label.getText());
      assertTrue(title);
   }
}
