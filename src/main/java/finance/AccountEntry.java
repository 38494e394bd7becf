package finance;

import gui.Main;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * AccountEntry is one account's part of a journal entry: an amount posted to an
 * account, plus the account's running balance after that entry.
 *
 * Its date and description come from the associated JournalEntry.
 *
 * Comparator class defined to order account entries by the date of their journal entry.
 */
public class AccountEntry {
   /**
    * Comparator implementation allows for sorted by date functionality,
    * delegating to JournalEntry.COMP_DATE on the associated journal entries.
    *
    * @param <T> to compare
    */
   public static class Comparator<T extends AccountEntry> implements java.util.Comparator<T> {
      public int compare(T a, T b) {
         // Both sides need their journal entry set, or this throws NullPointerException. Account
         // keeps entries in a TreeSet with this comparator, so two entries ranked equal count as
         // one there.
         return JournalEntry.COMP_DATE.compare(a.entry, b.entry);
      }

      @Override
      public boolean equals(Object o) {
         // Every instance orders the same way, so any two are equal.
         return (o != null) && this.getClass() == o.getClass();
      }
   }

   /** Singleton instance for COMPARATOR */
   public static final Comparator<AccountEntry> COMPARATOR = new AccountEntry.Comparator<AccountEntry>();


   /**
    * [0-3]  int the account id associated with this entry
    * [4-..] converted amount
    *
    * See Amount for the amount format.
    *
    * @param entry to convert
    * @return byte based representation of entry
    */
   public static byte[] convertToBytes(AccountEntry entry) {
      // Numerical values
      byte[] idBytes = new byte[4];
      // Only the account id is stored, 4 bytes big-endian. An amount of 12 bytes gives 16 bytes in
      // all.
      ByteBuffer.wrap(idBytes).putInt(entry.account.getID());

      // Get rest of bytes
      byte[] amBytes = Amount.convertToBytes(entry.amount);

      // Fill in id and amount
      byte[] toRet = new byte[idBytes.length + amBytes.length];
      System.arraycopy(idBytes, 0,  toRet,  0, idBytes.length);
      System.arraycopy(amBytes, 0,  toRet,  idBytes.length, amBytes.length);

      return toRet;
   }


   /**
    * Decodes an entry from bytes. See convertToBytes for details. The account is
    * looked up by id in the database.
    *
    * @param bytes to convert
    * @return entry representation
    * @throws NullPointerException if bytes is null
    */
   public static AccountEntry convertFromBytes(byte[] bytes) {
      // Byte manipulation code, set ID of account along w/amount
      byte[] idBytes = new byte[4];
      // Fewer than 4 bytes throws IndexOutOfBoundsException here.
      System.arraycopy(bytes,  0,  idBytes,  0,  idBytes.length);
      // The account is looked up in Main.getDB(), so it must be loaded first.
      Account account = Main.getDB().getAccountByID(ByteBuffer.wrap(idBytes, 0, 4).getInt());

      // Get amount bytes
      byte[] amBytes = new byte[bytes.length - 4];
      // Everything after the id is the amount.
      System.arraycopy(bytes,  idBytes.length,  amBytes,  0,  amBytes.length);

      // The returned entry has no journal entry set and a zero balance.
      return new AccountEntry(account, Amount.convertFromBytes(amBytes));
   }

   /**
    * Static factory convenience method copies the specified entry, sharing its account,
    * amount, journal entry and balance.
    *
    * @param copyOf entry to copy
    * @return AccountEntry copied
    */
   public static AccountEntry copy(AccountEntry copyOf) {
      // Shares references; nothing is cloned, and the copy is in no account's entries.
      AccountEntry copy = new AccountEntry(copyOf.account, copyOf.amount);

      // Copy cache fields
      copy.entry = copyOf.entry;
      copy.balance = copyOf.balance;

      return copy;
   }



   // Criteria identifier
   /** Associated account */
   Account account = null;
   /** Reference to framing journal */
   JournalEntry entry = null;

   /** The amount of this entry */
   Amount amount = Amount.ZERO;

   /** Balance of the account after this entry */
   Amount balance = Amount.ZERO;

   /**
    * Creates an entry for an account with a specific amount.
    *
    * @param account to associate
    * @param value amount of the entry
    */
   public AccountEntry(Account account, Amount value) {
      this.account = account;
      this.amount = value;
   }

   /** @return Account reference of this entry */
   public Account getAccount() {
      return account;
   }

   /** @return the amount of this entry */
   public Amount getAmount() {
      return amount;
   }

   /** @return balance of the account after this entry */
   public Amount getBalance() {
      return balance;
   }

   /** @return date of associated journal entry */
   public Date getDate() {
      // entry is null until set, so calling this first throws NullPointerException.
      return entry.getDate();
   }

   /**
    * Convenience method returns the name of the linked account.
    *
    * @return the name of the linked account that will appear in the register
    */
   public String getAccountName() {
      return account.getName();
   }

   /**
    * Convenience method returns the normal balance of the linked account's type.
    *
    * @return normal balance type of the account
    */
   public BalanceType getBalanceType() {
      return account.getType().getNormalBalance();
   }

   /**
    * Get the description of the associated JournalEntry.
    *
    * @return AccountEntry desc is same as journal entry
    */
   public String getDescription() {
      return entry.getDescription();
   }

   /**
    * Convenience method returns the amount formatted if it is a debit,
    * else an empty string.
    *
    * @return debit amount to register
    */
   public String getDebit() {
      return getAmount(BalanceType.DEBIT);
   }

   /**
    * Convenience method, exact OPPOSITE of getDebit. If credit type,
    * returns as proper dollar amount, else returns empty string.
    *
    * @return dollar amount as CreditValue, or 'not a credit'
    */
   public String getCredit() {
      return getAmount(BalanceType.CREDIT);
   }

   /**
    * Gets the balance value formatted with two decimals.
    *
    * @return string denoting balance after update
    */
   public String getBalanceString() {
      // %.2f follows the default locale, so the decimal separator may be a comma.
      return String.format("%.2f", balance.getValue());
   }


   /**
    * @param type debit or credit
    * @return amount of this entry formatted if it has the given type, else empty string
    */
   String getAmount(BalanceType type) {
      // Compared by identity, so the type must be the same constant.
      if (amount.getType() == type)
         return String.format("%.2f", amount.getValue());
      else
         return "";
   }
}
