package finance;

import fileio.FileManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import utility.Status;

/**
 * FinancialDatabase is one open .fdb file in memory: its account types, its ledger of
 * accounts and its journal. Every change is recorded in the file as it happens.
 *
 * A deletion record names what was deleted:
 *    [0]    ACCOUNT_TYPE, ACCOUNT or JOURNAL_ENTRY
 *    [1-4]  id of the deleted item
 */
public final class FinancialDatabase {
   /** Kinds of item named by a deletion record */
   static final byte ACCOUNT_TYPE = 0x01;
   static final byte ACCOUNT = 0x02;
   static final byte JOURNAL_ENTRY = 0x03;

   /**
    * Creates a new file holding the header and the default account types.
    *
    * @param file to create
    * @return Status.OK, or Status.ERROR if the file exists or could not be written
    */
   public static Status createNew(File file) {
      return FileManager.createNew(file);
   }


   /** Records every change, in the file last opened or saved as */
   FileManager fileManager = null;
   /** Account types, in the order added */
   private LinkedList<AccountType> accountTypes = new LinkedList<AccountType>();
   private Ledger ledger = new Ledger(this);
   private Journal journal = new Journal(this);

   /**
    * Creates an empty database on a file. Nothing is read until loadFile.
    *
    * @param file of the database
    */
   public FinancialDatabase(File file) {
      fileManager = new FileManager(file);
   }

   /**
    * Reads the file into this database. Accounts are read through Main.getDB(), so this
    * database must be the one Main has open.
    *
    * @return status of the load
    */
   public Status loadFile() {
      return fileManager.loadFile(this);
   }

   /**
    * Writes the whole database to a new file, which then records every later change.
    *
    * @param file to write
    * @return Status.OK, or Status.ERROR if the file exists or could not be written
    */
   public Status saveFileAs(File file) {
      if (createNew(file) != Status.OK)
         return Status.ERROR;

      // Types before the accounts that use them, accounts before the entries that post to them
      FileManager manager = new FileManager(file);
      // createNew has written the default types, ids 0 to 4
      int numDefaults = AccountType.getList().size();
      for (AccountType type : accountTypes)
         if (type.getID() >= numDefaults && manager.recordAccountType(type) != Status.OK)
            return Status.ERROR;
      for (Account account : ledger.getAccounts())
         if (manager.recordAccount(account) != Status.OK)
            return Status.ERROR;
      for (JournalEntry entry : journal.entries)
         if (manager.recordJournalEntry(entry) != Status.OK)
            return Status.ERROR;

      fileManager = manager;
      return Status.OK;
   }

   /** @return the ledger of accounts */
   public Ledger getLedger() {
      return ledger;
   }

   /** @return the general journal */
   public Journal getJournal() {
      return journal;
   }

   /** @return unmodifiable view of the account types, in the order added */
   public List<AccountType> getAccountTypes() {
      return Collections.unmodifiableList(accountTypes);
   }

   /** @return account type with the id, or null if none */
   public AccountType getAccountType(int id) {
      for (AccountType type : accountTypes)
         if (type.getID() == id)
            return type;
      return null;
   }

   /** @return account type with the name, or null if none */
   public AccountType getAccountType(String name) {
      for (AccountType type : accountTypes)
         if (type.getName().equals(name))
            return type;
      return null;
   }

   /** @return account with the id, or null if none */
   public Account getAccountByID(int id) {
      for (Account account : ledger.getAccounts())
         if (account.getID() == id)
            return account;
      return null;
   }

   /** @return account with the name, or null if none */
   public Account getAccountByName(String name) {
      for (Account account : ledger.getAccounts())
         if (account.getName().equals(name))
            return account;
      return null;
   }

   /** @return account with the number, or null if none, or if number is null or empty */
   public Account getAccountByNumber(String number) {
      // Many accounts may leave their number empty, so an empty number names none of them.
      if (number == null || "".equals(number))
         return null;
      for (Account account : ledger.getAccounts())
         if (account.getNumber().equals(number))
            return account;
      return null;
   }

   /** @return names of all accounts */
   public List<String> getAccountNames() {
      ArrayList<String> names = new ArrayList<String>();
      for (Account account : ledger.getAccounts())
         names.add(account.getName());
      return names;
   }

   /**
    * Adds an account type to the database and the ledger, and records it.
    *
    * @param type to add
    */
   public void addAccountType(AccountType type) {
      accountTypes.add(type);
      ledger.addAccountType(type);
      fileManager.recordAccountType(type);
   }

   /**
    * Removes an account type from the database and the ledger, and records the deletion.
    *
    * @param type to remove
    */
   public void removeAccountType(AccountType type) {
      accountTypes.remove(type);
      ledger.removeAccountType(type);
      recordDeletion(ACCOUNT_TYPE, type.getID());
   }

   /**
    * Adds a new or edited account to the ledger and records it. When another account with
    * the same id is there, as for a later record of an edited account, that one takes the
    * new values and stays, keeping the entries posted to it.
    *
    * @param account to add
    */
   public void addAccount(Account account) {
      Account existing = getAccountByID(account.getID());
      if (existing != null && existing != account) {
         existing.update(account);
         account = existing;
      }

      ledger.addOrUpdate(account);
      fileManager.recordAccount(account);
   }

   /**
    * Removes an account from the ledger and records the deletion.
    *
    * @param account to remove
    */
   public void removeAccount(Account account) {
      ledger.removeAccount(account);
      recordDeletion(ACCOUNT, account.getID());
   }

   /**
    * Adds or replaces a journal entry, see Journal.addOrUpdate.
    *
    * @param entry to add
    */
   public void addJournalEntry(JournalEntry entry) {
      journal.addOrUpdate(entry);
   }

   /**
    * Removes the item named by a deletion record read from the file.
    *
    * @param deletionBytes the record, see the class comment
    */
   public void addDeletion(byte[] deletionBytes) {
      int id = ByteBuffer.wrap(deletionBytes, 0x01, 0x04).getInt();

      if (deletionBytes[0] == ACCOUNT_TYPE)
         removeAccountType(getAccountType(id));
      else if (deletionBytes[0] == ACCOUNT)
         removeAccount(getAccountByID(id));
      else if (deletionBytes[0] == JOURNAL_ENTRY)
         journal.remove(journal.getEntry(id));
   }

   /**
    * Records the deletion of an item in the file.
    *
    * @param kind ACCOUNT_TYPE, ACCOUNT or JOURNAL_ENTRY
    * @param id of the item
    */
   void recordDeletion(byte kind, int id) {
      byte[] deletionBytes = new byte[5];
      ByteBuffer.wrap(deletionBytes).put(kind).putInt(id);
      fileManager.recordDeletion(deletionBytes);
   }

   /**
    * Adds custom account types from a comma-separated list of Name:DEBIT or Name:CREDIT
    * items. Blanks around an item are ignored, an item that does not fit is skipped, and
    * so is a name the database already has. A new type gets the next id above the highest
    * in use.
    *
    * @param list of account types
    */
   public void parseAccountTypes(String list) {
      for (String item : list.split(",")) {
         String[] parts = item.trim().split(":");
         if (parts.length != 2 || "".equals(parts[0]) || getAccountType(parts[0]) != null)
            continue;

         BalanceType normalBalance = null;
         for (BalanceType type : BalanceType.values())
            if (type.name().equals(parts[1]))
               normalBalance = type;
         if (normalBalance == null)
            continue;

         int id = 0;
         for (AccountType type : accountTypes)
            id = Math.max(id, type.getID() + 1);
         addAccountType(new AccountType(id, parts[0], normalBalance));
      }
   }
}
