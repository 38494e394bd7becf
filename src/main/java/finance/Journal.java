package finance;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Journal is the general journal of a database: its journal entries, ordered by date,
 * each posted to the accounts of its amounts.
 */
public final class Journal {

   /**
    * Table model over the journal entries. Every column of a row returns the JournalEntry
    * itself.
    */
   static final class DataModel extends AbstractTableModel {
      /** Column labels, in display order */
      private static final String[] COLUMN_NAMES = { "Date", "Description", "Debit", "Credit" };

      /** The referenced Journal */
      Journal journal = null;

      /** List of journal entries, updated before every rows inserted or deleted event. */
      ArrayList<JournalEntry> list = null;

      DataModel(Journal journal) {
         this.journal = journal;
         updateList();
      }

      /** Updates array to poll the journal */
      private void updateList() {
         list = new ArrayList<JournalEntry>(journal.entries);
      }

      public int getRowCount() {
         return list.size();
      }

      public int getColumnCount() {
         return COLUMN_NAMES.length;
      }

      public Object getValueAt(int row, int col) {
         // If index out of bounds, return static value.
         if (col < 0 || col >= COLUMN_NAMES.length || row < 0 || row >= getRowCount())
            return null;
         return list.get(row);
      }

      @Override
      public String getColumnName(int column) {
         return COLUMN_NAMES[column];
      }
   }


   /** The database this journal belongs to */
   private FinancialDatabase DB = null;

   /** Journal entries, ordered by JournalEntry.COMP_DATE */
   TreeSet<JournalEntry> entries = new TreeSet<JournalEntry>(JournalEntry.COMP_DATE);

   /** Journal view bean ref, created as needed */
   DataModel dataModel = null;

   Journal(FinancialDatabase db) {
      this.DB = db;
   }

   /** @return name of the journal */
   public String getName() {
      return "General Journal";
   }

   /**
    * @param date of the transaction
    * @param description of the transaction
    * @return a new entry with a fresh id, not yet in the journal
    */
   public JournalEntry newEntry(Date date, String description) {
      return new JournalEntry(null, date, description);
   }

   /**
    * @param existing entry being replaced
    * @param date of the transaction
    * @param description of the transaction
    * @return a new entry carrying the id of existing, so that addOrUpdate replaces it
    */
   public JournalEntry newEntry(JournalEntry existing, Date date, String description) {
      return new JournalEntry(existing, date, description);
   }

   /**
    * Adds an entry and posts its amounts to their accounts. An entry already in the
    * journal with the same id is taken out first. The entry is recorded in the file.
    *
    * @param entry to add
    */
   public void addOrUpdate(JournalEntry entry) {
      JournalEntry existing = getEntry(entry.id);
      if (existing != null)
         takeOut(existing);

      for (AccountEntry amount : entry.getAmounts())
         amount.account.add(amount);
      entries.add(entry);

      if (dataModel != null) {
         int index = entries.headSet(entry).size();
         dataModel.updateList();
         dataModel.fireTableRowsInserted(index, index);
      }

      DB.fileManager.recordJournalEntry(entry);
   }

   /**
    * Removes an entry and its amounts from their accounts, and records the deletion.
    *
    * @param entry to remove
    */
   public void remove(JournalEntry entry) {
      takeOut(entry);
      DB.recordDeletion(FinancialDatabase.JOURNAL_ENTRY, entry.id);
   }

   /** Takes an entry out of the journal and its amounts out of their accounts. */
   private void takeOut(JournalEntry entry) {
      for (AccountEntry amount : entry.getAmounts())
         amount.account.remove(amount);

      // Precompute index before removal
      int index = entries.headSet(entry).size();
      entries.remove(entry);

      if (dataModel != null) {
         dataModel.updateList();
         dataModel.fireTableRowsDeleted(index, index);
      }
   }

   /**
    * @param id of the entry
    * @return the entry of the journal with that id, or null if none
    */
   JournalEntry getEntry(int id) {
      for (JournalEntry entry : entries)
         if (entry.id == id)
            return entry;
      return null;
   }

   /**
    * @return TableModel used by Swing to show the journal entries in date order
    */
   public TableModel getDataModel() {
      // Created on first request; until then changes fire no table events.
      if (dataModel == null)
         dataModel = new DataModel(this);
      return dataModel;
   }
}
