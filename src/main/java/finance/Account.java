package finance;

import gui.Main;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import utility.Status;

/**
 * Account is a representation of an account in its entirety.
 *
 * This class also maintains a collection of AccountEntry, ordered by OLDEST to NEWEST
 * by date of journal entry, along with a running balance for each entry.
 */
// TODO note that id counter will be updated upon file loading.
public final class Account {

   /**
    * Table model over the AccountEntry collection of an account. Every column of a row
    * returns the AccountEntry itself.
    */
   public static final class DataModel extends AbstractTableModel {
      /** Label for getColumnName */
      public static final int DATE_COL = 0;
      /**
       * Column indices run 0 to 4 in display order and COLUMN_COUNT is 5. getColumnName switches
       * on the same constants.
       */
      public static final int DESC_COL = DATE_COL + 1;
      public static final int DEBIT_COL = DESC_COL + 1;
      public static final int CREDIT_COL = DEBIT_COL + 1;
      public static final int BALANCE_COL = CREDIT_COL + 1;
      public static final int COLUMN_COUNT = BALANCE_COL + 1;

      /** The referenced Account bean */
      Account account = null;

      /** List of account entries, updated when the account is updated. */
      ArrayList<AccountEntry> list = null;

      /**
       * Creates data model with record references
       *
       * @param account to synchronize panel window with
       */
      DataModel(Account account) {
         this.account = account;
         updateList();
      }

      /** Updates array to poll new account */
      private void updateList() {
         // A snapshot of the sorted entries so getValueAt can index by row. It goes stale when
         // entries changes, so updateList must run before any rows inserted or deleted event.
         list = new ArrayList<AccountEntry>(account.entries);
      }

      public int getRowCount() {
         return list.size();
      }

      public int getColumnCount() {
         return COLUMN_COUNT;
      }

      /**
       * Every valid column returns the whole AccountEntry; the table renderer picks the field for
       * its column.
       */
      public Object getValueAt(int row, int col) {
         // If index out of bounds, return static value.
         if (col < 0 || col >= COLUMN_COUNT || row < 0 || row >= getRowCount())
            return null;

         // List is already ordered, so just return row'th element.
         return list.get(row);
      }

      @Override
      public String getColumnName(int column) {
         switch (column) {
            case DATE_COL:
               return "Date";
            case DESC_COL:
               return "Description";
            case DEBIT_COL:
               return "Debit";
            case CREDIT_COL:
               return "Credit";
            case BALANCE_COL:
               return "Balance";
            default:
               // Unknown columns fall back to AbstractTableModel's spreadsheet-style letters.
               return super.getColumnName(column);
         }
      }
   }



   /** Next ID to be assigned to */
   private static int newID = 0x00;

   /**
    * Converts an account to bytes using the following spec:
    *    [0-3]  account id
    *    [4-7]  int id of associated account type
    *    [8-11]  int of length of bytes for account name
    *    [12-..] account name bytes
    *    [..-..] int of length of bytes for account number
    *    [..-X]  account number bytes
    *    [..-..] long epoch of reference date
    *    [..-..] int length of bytes for ref bal amount
    *    [..-..] ref bal amount bytes
    *    [..-..] int length of current bal amount
    *    [..-..] current bal amount bytes
    *    [..-..] int length of comments
    *    [..-..] comment bytes
    *
    * @param entry account to convert
    * @return byte based representation of entry
    */
   public static byte[] convertToBytes(Account entry) {
      // Sized up front: each string or amount costs a 4-byte length plus its bytes. Name "Cash",
      // empty number and comments, and amounts of a bytes each give 4+4 + 4+4 + 4 + 8 + 4+a + 4+a
      // + 4 = 40 + 2a bytes.
      int totalNumBytes = 0;
      // Reused for every length field. putInt(0, ...) is absolute, so the buffer position never
      // moves.
      byte[] intBytes = new byte[4];
      ByteBuffer intBuffer = ByteBuffer.wrap(intBytes);

      // Write UID
      byte[] uidBytes = new byte[4];
      ByteBuffer.wrap(uidBytes).putInt(entry.id);
      totalNumBytes += 4;

      // Write ID of associated acc type
      byte[] idBytes = new byte[4];
      // Only the type id is stored; convertFromBytes resolves it again through the database.
      ByteBuffer.wrap(idBytes).putInt(entry.type.getID());
      totalNumBytes += 4;

      // Length of acc name
      byte[] nameBytes = entry.name.getBytes();
      totalNumBytes += nameBytes.length + 4;

      // Length of number
      byte[] numberBytes = entry.number.getBytes();
      totalNumBytes += numberBytes.length + 4;

      // Long reference date
      byte[] dateBytes = new byte[8];
      // Milliseconds since the epoch, as an 8-byte big-endian long.
      ByteBuffer.wrap(dateBytes).putLong(entry.refDate.getTime());
      totalNumBytes += 8;

      // Write amount bytes
      byte[] refBalBytes = Amount.convertToBytes(entry.refBalance);
      totalNumBytes += refBalBytes.length + 4;

      // Write amount bytes
      byte[] currBalBytes = Amount.convertToBytes(entry.currentBalance);
      totalNumBytes += currBalBytes.length + 4;

      // Comments
      byte[] commentBytes = entry.comments.getBytes();
      totalNumBytes += commentBytes.length + 4;

      // Arrange byte buffer
      byte[] toRet = new byte[totalNumBytes];
      // Field order must match convertFromBytes exactly, since nothing in the bytes names the
      // fields.
      int bytePosition = 0x00;

      // Add UID
      System.arraycopy(uidBytes, 0x00, toRet, bytePosition, 0x04);
      bytePosition += 0x04;

      // Add account type ID
      System.arraycopy(idBytes, 0x00, toRet, bytePosition, 0x04);
      bytePosition += 0x04;

      // Add account name
      intBuffer.putInt(0, nameBytes.length);
      System.arraycopy(intBytes, 0x00, toRet,  bytePosition, 0x04);
      bytePosition += 0x04;
      System.arraycopy(nameBytes, 0x00, toRet,  bytePosition, nameBytes.length);
      bytePosition += nameBytes.length;

      // Add account number
      intBuffer.putInt(0, numberBytes.length);
      System.arraycopy(intBytes, 0x00, toRet,  bytePosition, 0x04);
      bytePosition += 0x04;
      System.arraycopy(numberBytes, 0x00, toRet,  bytePosition, numberBytes.length);
      bytePosition += numberBytes.length;

      // Add reference date
      System.arraycopy(dateBytes, 0x00, toRet,  bytePosition, 0x08);
      bytePosition += 0x08;

      // Ref bal bytes
      intBuffer.putInt(0, refBalBytes.length);
      System.arraycopy(intBytes, 0x00, toRet,  bytePosition, 0x04);
      bytePosition += 0x04;
      System.arraycopy(refBalBytes, 0x00, toRet,  bytePosition, refBalBytes.length);
      bytePosition += refBalBytes.length;

      // Current bal bytes
      intBuffer.putInt(0, currBalBytes.length);
      System.arraycopy(intBytes, 0x00, toRet,  bytePosition, 0x04);
      bytePosition += 0x04;
      System.arraycopy(currBalBytes, 0x00, toRet,  bytePosition, currBalBytes.length);
      bytePosition += currBalBytes.length;

      // Comment bytes
      intBuffer.putInt(0, commentBytes.length);
      System.arraycopy(intBytes, 0x00, toRet,  bytePosition, 0x04);
      bytePosition += 0x04;
      System.arraycopy(commentBytes, 0x00, toRet,  bytePosition, commentBytes.length);
      bytePosition += commentBytes.length;

      return toRet;
   }

   /**
    * Converts a byte based representation of account to an account. The stored current
    * balance is skipped; the current balance starts at the reference balance.
    *
    * @param bytes to convert
    * @return account representation
    * @throws NullPointerException if bytes is null
    */
   public static Account convertFromBytes(byte[] bytes) {
      // Static and resource fields
      Account entry = new Account();
      int numBytes = 0x00;
      int temp = 0x00;

      // Grab UID
      entry.id = ByteBuffer.wrap(bytes, numBytes, 0x04).getInt();
      numBytes += 0x04;

      // If new ID greater than observed ID, update for next UID
      if (Account.newID <= entry.id)
         Account.newID = entry.id + 1;

      // Grab associated type
      temp =  ByteBuffer.wrap(bytes, numBytes, 0x04).getInt();
      numBytes += 0x04;
      // The account type must already be in Main.getDB(), so type records come before accounts in
      // the file.
      entry.type = Main.getDB().getAccountType(temp);

      // Length of name
      temp =  ByteBuffer.wrap(bytes, numBytes, 0x04).getInt();
      numBytes += 0x04;

      // Account name
      checkLength(bytes, numBytes, temp);
      byte[] tempBytes = new byte[temp];
      System.arraycopy(bytes,  numBytes, tempBytes, 0x00, temp);
      numBytes += temp;
      entry.name = new String(tempBytes);

      // Length of number
      temp =  ByteBuffer.wrap(bytes, numBytes, 0x04).getInt();
      numBytes += 0x04;

      // Account number
      checkLength(bytes, numBytes, temp);
      tempBytes = new byte[temp];
      System.arraycopy(bytes,  numBytes, tempBytes, 0x00, temp);
      numBytes += temp;
      entry.number = new String(tempBytes);

      // Ref date
      long refDate = ByteBuffer.wrap(bytes, numBytes, 0x08).getLong();
      numBytes += 0x08;
      entry.refDate = new Date(refDate);

      // Amount length
      temp =  ByteBuffer.wrap(bytes, numBytes, 0x04).getInt();
      numBytes += 0x04;

      // Ref bal
      checkLength(bytes, numBytes, temp);
      tempBytes = new byte[temp];
      System.arraycopy(bytes, numBytes, tempBytes, 0x00, temp);
      numBytes += temp;
      entry.refBalance = Amount.convertFromBytes(tempBytes);

      // Amount length
      temp =  ByteBuffer.wrap(bytes, numBytes, 0x04).getInt();
      numBytes += 0x04;

      // Curr bal
      checkLength(bytes, numBytes, temp);
      tempBytes = new byte[temp];
      System.arraycopy(bytes, numBytes, tempBytes, 0x00, temp);
      numBytes += temp;
      // The stored current balance is read past but not used. The balance starts at the reference
      // balance, and add() then moves it by each entry dated on or after refDate.
      entry.currentBalance = entry.refBalance;

      // Comments length
      temp = ByteBuffer.wrap(bytes, numBytes, 0x04).getInt();
      numBytes += 0x04;

      // Account desc
      checkLength(bytes, numBytes, temp);
      tempBytes = new byte[temp];
      System.arraycopy(bytes, numBytes, tempBytes, 0x00, temp);
      numBytes += temp;
      entry.comments = new String(tempBytes);

      // Must run last, since it needs refDate and type.
      entry.configureSets();
      return entry;
   }

   /**
    * @param bytes being converted
    * @param offset position of the field in bytes
    * @param length field length read from bytes
    * @throws IndexOutOfBoundsException if length is negative or runs past the end of bytes
    */
   private static void checkLength(byte[] bytes, int offset, int length) {
      // Written as a subtraction so offset plus length cannot overflow. With 20 bytes and offset
      // 12, lengths 0 to 8 pass.
      if (length < 0 || length > bytes.length - offset)
         throw new IndexOutOfBoundsException();
   }


   /** The unique identifier, same throughout object's life */
   private int id;
   /** Name of the account */
   String name;
   /** Number assigned to the account */
   String number;
   /** The account type */
   AccountType type;
   /** Comments on the account */
   String comments;
   /** Reference date set at creation */
   Date refDate;
   /** Balance of the account at the reference date */
   Amount refBalance;
   /** Current balance of the account */
   Amount currentBalance;

   // Entry list and informative fields

   /** Collection of entries composing this account. */
   TreeSet<AccountEntry> entries = new TreeSet<AccountEntry>(AccountEntry.COMPARATOR);
   /**
    * Live views of entries, split at refDate by configureSets. They follow later adds and removes
    * but must be rebuilt whenever entries is replaced by a new set.
    */
   SortedSet<AccountEntry> entriesHead = null;
   SortedSet<AccountEntry> entriesTail = null;

   /** AccountEntry register bean ref, created as needed */
   DataModel dataModel = null;


   /** Creates an empty account, filled in by convertFromBytes */
   private Account() {
   };

   /**
    * Creates a new account instance
    *
    * @param name associated with the account
    * @param number of the account, empty if null
    * @param type of the account
    * @param refDate reference date
    * @param refBalance balance at the reference date
    * @param comments on the account, empty if null
    * @throws NullPointerException if name, type, refDate or refBalance is null
    * @throws IllegalArgumentException if name or number is already used by another account
    */
   public Account(String name, String number, AccountType type, Date refDate, Amount refBalance, String comments) {
      // Check required parameters
      if (name == null || type == null || refDate == null || refBalance == null)
         throw new NullPointerException();

      // Verify account name is unique within DB
      Account existing = Main.getDB().getAccountByName(name);
      if (existing != null && existing != this)
         throw new IllegalArgumentException();

      // Verify account number is unique within DB
      existing = Main.getDB().getAccountByNumber(number);
      if (existing != null && existing != this)
         throw new IllegalArgumentException();

      // The id is taken only after both checks pass, so a rejected account does not use up an id.
      this.id = newID++;
      this.name = name;
      this.type = type;
      this.refDate = refDate;
      this.refBalance = refBalance;
      this.currentBalance = refBalance;
      this.number = (number != null) ? number : "";
      this.comments = (comments != null) ? comments : "";

      // Needs refDate and type, so it runs after they are set.
      configureSets();
   }


   /** @return id associated with account */
   public int getID() {
      return id;
   }

   /** @return the type of this account */
   public AccountType getType() {
      return type;
   }

   /** @return name of the account */
   public String getName() {
      return name;
   }

   /** @return number of the account */
   public String getNumber() {
      return number;
   }

   /** @return reference date of the account */
   public Date getReferenceDate() {
      return refDate;
   }

   /** @return reference balance of the account */
   public Amount getReferenceBalance() {
      return refBalance;
   }

   /** @return balance of the account */
   public Amount getBalance() {
      return currentBalance;
   }

   /** @return comments on the account */
   public String getComments() {
      return comments;
   }

   /** @return unmodifiable view of the entries of this account */
   public Collection<AccountEntry> getEntries() {
      return Collections.unmodifiableCollection(entries);
   }





   /**
    * UNSYNCHRONIZED. Add AccountEntry to this Account's list. Entries need not be
    * added in date order; each is placed by its journal entry date and the balances
    * around it are updated.
    *
    * @param entry to add
    */
   void add(AccountEntry entry) {
      if (entry == null)
         return;

      // Quickly insert into tree set
      entries.add(entry);
      // Reset to the type's zero before the branches below compute it.
      entry.balance = type.getZero();

      // Copied after the insert, so positions in sorted match getIndex.
      ArrayList<AccountEntry> sorted = new ArrayList<AccountEntry>(entries);

      // Balances hold the account value after each entry. The latest entry before refDate holds
      // refBalance exactly, and currentBalance is refBalance plus every entry dated on or after
      // refDate.
      int index = getIndex(entry),
              first = index,
              last = index;

      // AccountEntry on or after ref date
      if (entry.getDate().compareTo(refDate) >= 0) {
         // Add value of transaction to current balance
         currentBalance = currentBalance.add(entry.amount);

         // Update the balance of new element to prev (assuming not 1st) by adding sign'd value
         if (index > 0)
            entry.balance = sorted.get(index-1).balance.add(entry.amount);
         else
            entry.balance = entry.amount.add(refBalance);

         // Go through newer entries and add element to each
         for (int i = index + 1; i < sorted.size(); ++i) {
            // With refBalance 100 and an older entry of 30 before refDate holding 100, a new entry
            // of 5 after refDate gets 105, and every later entry also rises by 5.
            sorted.get(i).balance = sorted.get(i).balance.add(entry.amount);
         }
         // The new entry and all newer entries are updated
         first = index;
         last = sorted.size() - 1;
      }
      // AccountEntry before ref date
      else {
         // Take balance before the next entry, or the ref balance if it is the last one before ref date
         if (index < entriesHead.size()-1)
            entry.balance = sorted.get(index+1).balance.subtract(sorted.get(index+1).amount);
         else
            entry.balance = refBalance;

         // Subtract element from each older entry
         for (int i = index - 1; i >= 0; --i)
            sorted.get(i).balance = sorted.get(i).balance.subtract(entry.amount);

         // All elements up to added one are updated.
         first = 0;
         // Rows 0 to index changed. entriesHead is a live view and already counts the new entry.
         // Inserting 10 ahead of an entry holding 100 with amount 30 gives the new one 100 - 30 =
         // 70, and each older entry drops by 10.
         last = index;
      }

      // Fire account add event
      fireAddEvent(getIndex(entry));

      // If there is a data model installed to support GUI
      if (dataModel != null)
         dataModel.fireTableRowsUpdated(first, last);
   }


   /**
    * UNSYNCHRONIZED. Removes an entry and updates the balances of the other entries.
    *
    * @param entry to remove
    */
   void remove(AccountEntry entry) {
      if (entry == null)
         return;

      // Precompute index before removal
      int index = getIndex(entry);

      // Cut out entry
      entries.remove(entry);

      // AccountEntry is on or after ref date
      // Update all newer entries, plainly subtract the removal amount
      if (entry.getDate().compareTo(refDate) >= 0) {
         // Subtract from current balance
         currentBalance = currentBalance.subtract(entry.amount);

         // Go through all new entries
         for (AccountEntry e : entries.tailSet(entry))
            e.balance = e.balance.subtract(entry.amount);
      }
      // Removed entry is before ref date
      // Go through old entries and add value of removed entry to each
      else {
         // Entries before refDate are not part of currentBalance, so it stays as is here; only the
         // older entries shift.
         for (AccountEntry e : entries.headSet(entry))
            e.balance = e.balance.add(entry.amount);
      }

      // Fire delete event
      fireRemoveEvent(index);
   }


   /**
    * Updates the account. If the reference date or reference balance changes, all entries
    * are re-added so their balances are recomputed.
    *
    * @param name of the account
    * @param number of the account, empty if null
    * @param type of the account
    * @param refDate reference date
    * @param refBalance balance at the reference date
    * @param comments on the account, empty if null
    * @return Status.OK, or Status.ERROR if a required value is null or name or number is taken
    */
   public Status update(String name, String number, AccountType type, Date refDate, Amount refBalance, String comments) {
      if (name == null || type == null || refDate == null || refBalance == null)
         return Status.ERROR;

      // Verify account name is unique within DB
      Account existing = Main.getDB().getAccountByName(name);
      // existing != this lets the account keep its own name or number.
      if (existing != null && existing != this)
         return Status.ERROR;

      // Verify account number is unique within DB
      existing = Main.getDB().getAccountByNumber(number);
      if (existing != null && existing != this)
         return Status.ERROR;

      // True if reference date or reference balance changes
      boolean balanceChanges = false;

      // Check if balance changed, set boolean accordingly
      if (!refDate.equals(this.refDate) || !refBalance.equals(this.refBalance))
         balanceChanges = true;

      // The balanceChanges test above reads the old refDate and refBalance, so it must run before
      // these assignments.
      this.name = name;
      this.type = type;
      this.refDate = refDate;
      this.refBalance = refBalance;
      this.number = (number != null) ? number : "";
      this.comments = (comments != null) ? comments : "";

      // Simplest case, just update variable and go
      if (!balanceChanges) {
         return Status.OK;
      }

      // Balance changed case.
      else {
         // If not simple case, move all entries from old to new list
         TreeSet<AccountEntry> oldEntries = entries;
         // Entries are re-added one by one into an empty set, so each balance is recomputed
         // against the new reference.
         this.entries = new TreeSet<AccountEntry>(AccountEntry.COMPARATOR);
         // Must come before the loop so that entriesHead, which add() reads, views the new set
         // rather than the old one.
         configureSets();

         // Reset before the loop because add() accumulates into currentBalance.
         currentBalance = this.refBalance;
         for (AccountEntry e : oldEntries)
            add(e);

         // Notify UI of events
         if (dataModel != null) {
            dataModel.updateList();
            dataModel.fireTableRowsUpdated(0, entries.size()-1);
         }
         return Status.OK;
      }
   }

   /**
    * PACKAGE METHOD: Updates this account with the values of another account.
    *
    * @param copyOf account whose values are taken
    */
   Status update(Account copyOf) {
      return update(copyOf.name, copyOf.number, copyOf.type, copyOf.refDate, copyOf.refBalance, copyOf.comments);
   }

   /** Sets or resets entry sorted splits after any update. */
   private void configureSets() {
      // Set up a bounding entry at the reference date
      JournalEntry dummy = Main.getDB().getJournal().newEntry(refDate, "");
      // The bound is a zero-amount entry in a journal entry dated refDate. Below, headSet takes
      // the entries that AccountEntry.COMPARATOR ranks before it, and tailSet takes the rest.
      AccountEntry upper = new AccountEntry(this, type.getZero());
      dummy.add(upper);

      // Determine all old and new entries safely
      entriesHead = entries.headSet(upper);
      entriesTail = entries.tailSet(upper);
   }


   /**
    * Gets index of entry as the number of entries before it.
    *
    * @param entry being searched for
    * @return index of entry
    */
   private int getIndex(AccountEntry entry) {
      // Counts the entries ranking before entry, so it also gives a position for an entry not in
      // the set.
      return entries.headSet(entry).size();
   }


   //////////////////////////////////////////////////////////////
   // REGISTER DISPLAY METHODS                                 //
   //////////////////////////////////////////////////////////////

   /** 
    * Returns an AbstractTableModel data model that provides access to the AccountEntry collection. 
    * This facilitates the simple viewing of the ORDERED list of account entries. 
    * 
    * 
    * @return TableModel Table model used by Swing to access Account information
    */
   public TableModel getDataModel() {
      // Created on first request; until then add and remove fire no table events.
      if (dataModel == null)
         dataModel = new DataModel(this);
      return dataModel;
   }

   private void fireAddEvent(int index) {
      // If there is a data model installed to support on-demand GUI
      if (dataModel == null)
         return;

      // Fire data model event if exists
      dataModel.updateList();
      // updateList runs first so the model already reports the new row count when listeners react.
      dataModel.fireTableRowsInserted(index, index);
   }

   private void fireRemoveEvent(int index) {
      // If there is a data model installed to support GUI
      if (dataModel == null)
         return;

      // Fire data model
      dataModel.updateList();
      dataModel.fireTableRowsDeleted(index, index);
   }
}
