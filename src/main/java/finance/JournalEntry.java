package finance;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * JournalEntry is one dated and described transaction, made of the AccountEntry amounts
 * it posts to its accounts.
 */
public final class JournalEntry {

   /**
    * Orders journal entries by date, then by id, so two entries on the same date stay two
    * entries in a sorted set.
    */
   public static final Comparator<JournalEntry> COMP_DATE = new Comparator<JournalEntry>() {
      public int compare(JournalEntry a, JournalEntry b) {
         int result = a.date.compareTo(b.date);
         return (result != 0) ? result : Integer.compare(a.id, b.id);
      }
   };

   /** Next ID to be assigned to */
   private static int newID = 0x00;

   /**
    * Converts a journal entry to bytes using the following spec:
    *    [0-3]   journal entry id
    *    [4-11]  long epoch of date
    *    [12-15] int of length of bytes for description
    *    [16-..] description bytes
    *    then for each amount, in the order added:
    *    [..-..] int of length of bytes for the amount
    *    [..-..] amount bytes, see AccountEntry.convertToBytes
    *
    * @param entry journal entry to convert
    * @return byte based representation of entry
    */
   public static byte[] convertToBytes(JournalEntry entry) {
      byte[] descBytes = entry.description.getBytes();
      // Id, date, and description with its length
      int totalNumBytes = 4 + 8 + 4 + descBytes.length;

      ArrayList<byte[]> amountBytes = new ArrayList<byte[]>();
      for (AccountEntry amount : entry.amounts) {
         byte[] bytes = AccountEntry.convertToBytes(amount);
         amountBytes.add(bytes);
         totalNumBytes += bytes.length + 4;
      }

      ByteBuffer toRet = ByteBuffer.allocate(totalNumBytes);
      toRet.putInt(entry.id);
      toRet.putLong(entry.date.getTime());
      toRet.putInt(descBytes.length).put(descBytes);
      for (byte[] bytes : amountBytes)
         toRet.putInt(bytes.length).put(bytes);

      return toRet.array();
   }

   /**
    * Converts a byte based representation of journal entry to a journal entry, with its
    * amounts linked to it. The accounts of the amounts must already be loaded.
    *
    * @param bytes to convert
    * @return journal entry representation
    */
   public static JournalEntry convertFromBytes(byte[] bytes) {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      JournalEntry entry = new JournalEntry();

      entry.id = buffer.getInt();
      // If new ID greater than observed ID, update for next UID
      if (JournalEntry.newID <= entry.id)
         JournalEntry.newID = entry.id + 1;

      entry.date = new Date(buffer.getLong());
      entry.description = new String(nextField(buffer));

      // The amounts take the rest of the bytes
      while (buffer.hasRemaining())
         entry.add(AccountEntry.convertFromBytes(nextField(buffer)));

      return entry;
   }

   /**
    * @param buffer positioned at the length of a field
    * @return the field's bytes, after which buffer is positioned
    */
   private static byte[] nextField(ByteBuffer buffer) {
      byte[] field = new byte[buffer.getInt()];
      buffer.get(field);
      return field;
   }


   /** The unique identifier, carried over to an edited entry */
   int id;
   /** Date of the transaction */
   private Date date;
   /** Description of the transaction */
   private String description;
   /** Amounts of the transaction, in the order added */
   private LinkedList<AccountEntry> amounts = new LinkedList<AccountEntry>();


   /** Creates an empty entry, filled in by convertFromBytes */
   private JournalEntry() {
   }

   /**
    * Creates a journal entry with no amounts.
    *
    * @param existing entry whose id is taken, or null for a new id
    * @param date of the transaction
    * @param description of the transaction
    */
   JournalEntry(JournalEntry existing, Date date, String description) {
      this.id = (existing != null) ? existing.id : newID++;
      this.date = date;
      this.description = description;
   }

   /** @return date of the transaction */
   public Date getDate() {
      return date;
   }

   /** @return description of the transaction */
   public String getDescription() {
      return description;
   }

   /** @return unmodifiable view of the amounts, in the order added */
   public List<AccountEntry> getAmounts() {
      return Collections.unmodifiableList(amounts);
   }

   /**
    * Appends an amount and links it to this entry. The amount is not posted to its
    * account; the Journal does that.
    *
    * @param amount to append
    */
   public void add(AccountEntry amount) {
      amounts.add(amount);
      amount.entry = this;
   }
}
