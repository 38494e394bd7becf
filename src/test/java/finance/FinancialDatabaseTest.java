/*
 * Tests loading .fdb files with no window. Each test makes a file, appends raw bytes or records
 * changes to it through one database, and then reads it back with a fresh FinancialDatabase and
 * loadFile. A load that fails keeps whatever was read before the failure.
 */
package finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fileio.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import utility.Status;

/** Loading from a file, with no window. */
public class FinancialDatabaseTest {
   private static File newFile() throws Exception {
      // createTempFile makes the file, and it is deleted so that createNew, which refuses an
      // existing file, can write the header and the default types.
      File file = File.createTempFile("types", ".fdb", new File("target"));
      file.delete();
      assertEquals(Status.OK, FinancialDatabase.createNew(file));
      return file;
   }

   private static void append(File file, int... bytes) throws Exception {
      // Append mode puts the bytes after what createNew wrote, and write(int) keeps only the low
      // eight bits of each value.
      try (FileOutputStream out = new FileOutputStream(file, true)) {
         for (int b : bytes)
            out.write(b);
      }
   }

   private static List<String> types(FinancialDatabase db) {
      List<String> names = new ArrayList<String>();
      // Each type becomes "id name side", so a whole list compares with one assertEquals.
      for (AccountType type : db.getAccountTypes())
         names.add(type.getID() + " " + type.getName() + " " + type.getNormalBalance());
      return names;
   }

   /**
    * The types createNew writes, in AccountType.getList order.
    */
   private static final List<String> DEFAULTS = Arrays.asList("0 Asset DEBIT", "1 Liability CREDIT", "2 Equity CREDIT",
           "3 Income CREDIT", "4 Expense DEBIT");

   @Test
   public void aFileWithAWrongHeaderLoadsNothing() throws Exception {
      File file = File.createTempFile("header", ".fdb", new File("target"));
      // The file is not deleted first, so these bytes are its whole content and it has no header
      // from createNew.
      append(file, 'D', 'E', 'A', 'Q', 1);
      FinancialDatabase db = new FinancialDatabase(file);
      assertEquals(FileManager.BAD_FILE_TYPE, db.loadFile());
      assertEquals(0, db.getAccountTypes().size());
   }

   @Test
   public void aBrokenRecordStopsTheLoadAndKeepsTheRecordsBeforeIt() throws Exception {
      File file = newFile();
      // An account type record whose end marker is wrong, then a good one
      append(file, 0x01, 0, 0, 0, 6, 0, 0, 0, 9, 0, 'X', 0x04);
      // This database was never loaded, so its type list is empty. Savings is recorded after the
      // broken record, where the load never reaches it.
      new FinancialDatabase(file).parseAccountTypes("Savings:DEBIT");
      FinancialDatabase db = new FinancialDatabase(file);
      assertEquals(FileManager.FILE_CORRUPTED, db.loadFile());
      assertEquals(DEFAULTS, types(db));
   }

   @Test
   public void aRecordThatCannotBeConvertedStopsTheLoadAndLaterChangesAreStillRecorded() throws Exception {
      File file = newFile();
      // An account type record too short for its id
      append(file, 0x01, 0, 0, 0, 2, 0, 0, 0x02);
      FinancialDatabase db = new FinancialDatabase(file);
      // A record that cannot be converted gives Status.ERROR rather than FILE_CORRUPTED.
      assertEquals(Status.ERROR, db.loadFile());
      long length = file.length();
      db.parseAccountTypes("Savings:DEBIT");
      // The file manager keeps recording after a failed load, so the file grows.
      assertTrue(file.length() > length);
   }

   @Test
   public void customAccountTypesAreParsedOnceAndTheirDeletionIsReadBack() throws Exception {
      File file = newFile();
      FinancialDatabase db = new FinancialDatabase(file);
      assertEquals(Status.OK, db.loadFile());
      // Only Savings (5), Loans (6) and Cars (7) are added. "Bad" has one part, " :DEBIT" has an
      // empty name, SIDEWAYS is no side, and Asset and the second Savings already exist. Cars
      // takes 6 + 1.
      db.parseAccountTypes(" Savings:DEBIT , Loans:CREDIT,Bad, :DEBIT, Gold:SIDEWAYS, Asset:CREDIT, Savings:CREDIT,Cars:DEBIT");
      List<String> parsed = new ArrayList<String>(DEFAULTS);
      parsed.addAll(Arrays.asList("5 Savings DEBIT", "6 Loans CREDIT", "7 Cars DEBIT"));
      assertEquals(parsed, types(db));

      db = new FinancialDatabase(file);
      assertEquals(Status.OK, db.loadFile());
      // The reload holds the parsed types, so parsing the same names again adds nothing.
      db.parseAccountTypes("Savings:DEBIT, Loans:CREDIT");
      assertEquals(parsed, types(db));

      db.removeAccountType(db.getAccountType("Loans"));
      // The deletion record is read back and replayed, so Loans is gone while Cars keeps id 7.
      db = new FinancialDatabase(file);
      assertEquals(Status.OK, db.loadFile());
      parsed.remove("6 Loans CREDIT");
      assertEquals(parsed, types(db));
   }

   @Test
   public void anEntryMadeAfterLoadingNeverTakesALoadedId() {
      // The 16 bytes hold id 1000, date 0 and an empty description, and leave nothing for amounts.
      // Reading them raises the next id to 1001.
      JournalEntry loaded = JournalEntry.convertFromBytes(ByteBuffer.allocate(16).putInt(1000).putLong(0).putInt(0).array());
      assertTrue(new JournalEntry(null, new Date(), "").id > loaded.id);
   }
}
