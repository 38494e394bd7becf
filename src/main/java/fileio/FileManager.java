package fileio;

import finance.Account;
import finance.AccountType;
import finance.FinancialDatabase;
import finance.JournalEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import utility.Status;

/**
* Class responsible for reading .fdb database files into a FinancialDatabase and appending new
* records to the file on disk.
*
* Files that do not present correct header information fail to load entirely. A block whose end
* marker does not match stops the load and reports FILE_CORRUPTED; blocks read before it stay
* loaded in memory.
*
* Records are appended sequentially to the end of the file. While a file is being loaded, all
* writes are silently ignored.
*
* Storage of accounts and journals on disk go in binary, as follows:
*
* Journal Entry:
*
*  [0] JOURNAL_ENTRY_BEGIN
*  [1-4] num bytes in journal
*  [5-...] converted journal
*  [...] JOURNAL_ENTRY_END
*
* Account Entry:
*
*  [0] ACCOUNT_BEGIN
*  [1-4] num bytes in account
*  [5-...] converted account
*  [...] ACCOUNT_END
*
* Deletion Record:
*
*   [0] DELETION_RECORD_BEGIN
*   [1-4] num bytes in deletion record
*   [5-...] deletion bytes
*   [...] DELETION_RECORD_END
*
* Account Type Entry:
*
*  [0] ACCOUNT_TYPE_BEGIN
*  [1-4] num bytes in account type
*  [5-..] converted account type
*  [...] ACCOUNT_TYPE_END
*
*/
public final class FileManager {
   // Status implementations
   public static final Status NULL_DB = new Status("FileManager.NULL_DB");
   public static final Status FILE_NOT_FOUND = new Status("FileManager.FILE_NOT_FOUND");
   public static final Status BAD_FILE_TYPE = new Status("FileManager.BAD_FILE_TYPE");
   /**
    * Returned by loadFile when a record's length or end marker does not check out, and by
    * writeBytes when a failed append could not be truncated away.
    */
   public static final Status FILE_CORRUPTED = new Status("FileManager.FILE_CORRUPTED");

   /** Current spec version */
   private static final int FILE_VERSION = 1;

   /** Special characters that indicate start/end of account and journal entries */
   private static final int ACCOUNT_TYPE_BEGIN = 0x01;
   /**
    * Each record type has its own begin and end byte. loadFile skips any byte between records that
    * matches no begin marker, so these values must stay distinct from one another.
    */
   private static final int ACCOUNT_TYPE_END = 0x02;
   private static final int ACCOUNT_BEGIN = 0x03;
   private static final int ACCOUNT_END = 0x04;
   private static final int JOURNAL_ENTRY_BEGIN = 0x05;
   private static final int JOURNAL_ENTRY_END = 0x06;
   private static final int DELETION_RECORD_BEGIN = 0x07;
   private static final int DELETION_RECORD_END = 0x08;


   /**
    * Convenience method to create a new file for later use in constructor. Header and all
    * account types will be written in file.
    *
    * @param file to create
    * @return Status.OK if file successfully created, Status.ERROR if file already exists
    * (it is not overwritten) or if writing failed, in which case the file is deleted.
    * @throws NullPointerException if file is null
    */
   public static Status createNew(File file) {
      // An existing file is never overwritten. The caller gets Status.ERROR and the file stays as
      // it was.
      if (file.exists())
         return Status.ERROR;
      BufferedOutputStream stream = null;
      try {
         stream = new BufferedOutputStream(new FileOutputStream(file));
      } catch (Exception caught) {
         return Status.ERROR;
      }
      try {
         /*
          * Array to hold descriptor and version number. Length determines how many characters
          * precede the version number. Current format:
          *
          * [0- 3]  [4]
          *  DEAP    1       - "DEAP" initial signature, then current version number
          *  ...
          */
         byte[] descBytes = null;
         // Reused for every length field. intBuffer writes into it at index 0, big-endian by
         // ByteBuffer default, which matches the getInt(0) used on load.
         byte[] descBytesLen = new byte[4];
         ByteBuffer intBuffer = ByteBuffer.wrap(descBytesLen);

         // Write descriptor and version number
         stream.write('D');
         stream.write('E');
         stream.write('A');
         stream.write('P');
         // write(int) keeps only the low 8 bits, and loadFile compares a single read() against
         // FILE_VERSION, so the version must stay within 0 to 255.
         stream.write(FILE_VERSION);

         // Add all account types to be loaded by DB on first opening
         for (AccountType type : AccountType.getList()) {
            // Same layout recordAccountType builds: begin marker, 4-byte length, payload, end
            // marker. A 10-byte type takes 16 bytes on disk.
            stream.write(ACCOUNT_TYPE_BEGIN);

            descBytes = AccountType.convertToBytes(type);
            intBuffer.putInt(0, descBytes.length);
            stream.write(descBytesLen);
            stream.write(descBytes);

            stream.write(ACCOUNT_TYPE_END);
         }

         // Close resources
         stream.close();
      } catch (Exception caught) {
         // Try to recover
         try { stream.close(); } catch (Exception ignored) { }
         // Removes the partial file so that a retry of createNew does not hit the exists check
         // above.
         file.delete();
         return Status.ERROR;
      }
      return Status.OK;
   }


   /** Current file to read and write from */
   private File dbFile = null;

   /** When true, all writes are silently ignored */
   private boolean isLoading = false;

   /**
    * Creates new manager for specified file. No file modifications take place until loadFile and
    * write calls.
    *
    * @param file associated with the manager
    */
   public FileManager(File file) {
      // The file is not checked or opened here. loadFile and writeBytes return FILE_NOT_FOUND if
      // it does not exist.
      dbFile = file;
   }


   //////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE                                         //
   //////////////////////////////////////////////////////////////


   /**
    * Loads the .fdb file by reading succession of bytes selectively based on keywords defined by
    * file spec. If the header is wrong, nothing is loaded. Each record found is converted and
    * added to the database; bytes that start no known record are skipped.
    *
    * @param db to be loaded into
    * @return status of the load operation applied, NULL_DB if db is null, or on error
    */
   public Status loadFile(FinancialDatabase db) {
      // Check fields
      if (db == null)
         return NULL_DB;
      else if (!dbFile.exists())
         return FILE_NOT_FOUND;

      RandomAccessFile raf = null;

      // Try and open file for reading and writing
      try {
         // "rwd" needs write access, so a file that can only be read fails here with Status.ERROR
         // even though loading only reads.
         raf = new RandomAccessFile(dbFile, "rwd");
      } catch (Exception caught) {
         return Status.ERROR;
      }

      try {
         // Check header for expected values
         int header = 0;

         // This just goes from top to bottom, reading appropriate number of bytes.
         if (raf.read() == 'D')
            ++header;
         // Every read() advances one byte whether it matches or not, and returns -1 at end of
         // file. A file shorter than five bytes, or with any wrong byte, therefore ends with
         // header below 5.
         if (raf.read() == 'E')
            ++header;
         if (raf.read() == 'A')
            ++header;
         if (raf.read() == 'P')
            ++header;
         if (raf.read() == FILE_VERSION)
            ++header;

         // if any check fails, prevent load
         if (header != 5) {
            raf.close();
            return BAD_FILE_TYPE;
         }

         // When writing, write to appropriate containers, but not to actual file... That would be silly!
         isLoading = true;

         /*
          * Basic algorithm:
          *    1. Read chars in sequentially
          *    2. Check return val, determine what type of data set when to expect
          *    3. Encounter block, buffer bytes, call convert method on unique implementation
          */
         int readChar;
         // Starts at 0 so a file holding only the header returns Status.OK. It keeps the last
         // loader's result; a byte that starts no record leaves it unchanged and the loop moves
         // on.
         int numBytesRead = 0;

         while ((readChar = raf.read()) != -1) {
            if (readChar == ACCOUNT_TYPE_BEGIN)
               numBytesRead = loadAccountType(raf, db);
            else if (readChar == ACCOUNT_BEGIN)
               numBytesRead = loadAccount(raf, db);
            else if (readChar == JOURNAL_ENTRY_BEGIN)
               numBytesRead = loadJournalEntry(raf, db);
            else if (readChar == DELETION_RECORD_BEGIN)
               numBytesRead = loadDeletion(raf, db);

            // A loader returns -1 for a bad length, a short read or a wrong end marker. Records
            // added before it stay in db.
            if (numBytesRead == -1)
               break;
            header += numBytesRead;
         }

         // Cleanup
         isLoading = false;
         raf.close();

         // Only the break can leave -1 here, since the loop otherwise ends at end of file.
         if (numBytesRead != -1)
            return Status.OK;
         else
            return FILE_CORRUPTED;
      } catch (Exception caught) {
         // Attempt recovery
         System.out.println(caught);
         // Also reached by unchecked exceptions thrown while converting a record, such as
         // IndexOutOfBoundsException from a bad inner length. Records already added stay in db,
         // and later changes are written again.
         caught.printStackTrace();
         isLoading = false;
         try { raf.close(); } catch (Exception ignored) { }
         return Status.ERROR;
      }
   }


   //////////////////////////////////////////////////////////////
   // ACCOUNT TYPE RECORD                                      //
   //////////////////////////////////////////////////////////////


   /**
    * Parses byte representation of account type for DB.
    * Assumes prev byte read was ACCOUNT_TYPE_BEGIN. Return value is number of bytes read,
    * including the length field and the end marker.
    *
    * @param raf file being loaded from
    * @param db being loaded into
    * @return number of bytes successfully read, or -1 if corrupted.
    */
   private int loadAccountType(RandomAccessFile raf, FinancialDatabase db) {
      try {
         // Read in actual description byte array
         byte[] descBytesLen = new byte[4];
         // readFully throws EOFException, an IOException, when fewer than 4 bytes remain, and that
         // turns into -1 below.
         raf.readFully(descBytesLen);
         int numDescBytes = ByteBuffer.wrap(descBytesLen).getInt(0);
         // Checked before allocating, so a corrupted length cannot ask for a huge or negative
         // array. With 100 bytes left after the length field, any length above 100 is refused.
         if (!fitsInFile(raf, numDescBytes))
            return -1;
         byte[] descBytes = new byte[numDescBytes];
         raf.readFully(descBytes);

         // If entries implemented correctly, this should always be true
         if (raf.read() == ACCOUNT_TYPE_END)
            db.addAccountType(AccountType.convertFromBytes(descBytes));
         else
            return -1;

         // Read deliminator and parse entry, then report success. The begin marker was read by
         // loadFile and is not counted. A 10-byte payload returns 4 + 10 + 1 = 15.
         return descBytes.length + 1 + 4;
      } catch (IOException caught) {
         // Only IOException is caught here; exceptions from convertFromBytes or db reach the catch
         // in loadFile.
         return -1;
      }
   }

   /**
    * Records an AccountType to the file. Only the account type is written.
    *
    * @param type to record
    * @return Status.OK, or 'on error' status.
    */
   public Status recordAccountType(AccountType type) {
      // Convert AccountType to Bytes
      byte[] accTypeBytes = AccountType.convertToBytes(type);

      // Add T/B and descriptor
      byte[] toWrite = new byte[accTypeBytes.length + 1 + 4 + 1];

      // Key indicator
      toWrite[0] = ACCOUNT_TYPE_BEGIN;

      // Add # bytes w/o end flag
      byte[] intBuffer = new byte[4];
      // The length counts only the payload, not the markers or itself, which is what the loaders
      // read back. A 10-byte payload gives toWrite of 16 bytes: marker at 0, length at 1 to 4,
      // payload at 5 to 14, end marker at 15.
      ByteBuffer.wrap(intBuffer).putInt(0, accTypeBytes.length);
      System.arraycopy(intBuffer, 0, toWrite, 1, intBuffer.length);

      // Add actual description
      System.arraycopy(accTypeBytes, 0, toWrite, 1 + intBuffer.length, accTypeBytes.length);

      // End key indicator
      toWrite[toWrite.length - 1] = ACCOUNT_TYPE_END;

      // Write to file.
      return writeBytes(toWrite);
   }

   //////////////////////////////////////////////////////////////
   // ACCOUNT RECORD                                           //
   //////////////////////////////////////////////////////////////

   /**
    * Parses byte representation of account for DB.
    * Assumes prev byte read was ACCOUNT_BEGIN. Return value is number of bytes read,
    * including the length field and the end marker.
    *
    * @param raf file being loaded from
    * @param db being loaded into
    * @return number of bytes successfully read, or -1 if corrupted.
    */
   private int loadAccount(RandomAccessFile raf, FinancialDatabase db) {
      try {
         // Read in actual description byte array
         byte[] descBytesLen = new byte[4];
         raf.readFully(descBytesLen);
         int numDescBytes = ByteBuffer.wrap(descBytesLen).getInt(0);
         if (!fitsInFile(raf, numDescBytes))
            return -1;
         // Account.convertFromBytes looks the type up by id through Main.getDB(), not through db,
         // so account type records must be loaded before the accounts that use them. createNew
         // writes all types first.
         byte[] descBytes = new byte[numDescBytes];
         raf.readFully(descBytes);

         // If entries implemented correctly, this should always be true
         if (raf.read() == ACCOUNT_END)
            db.addAccount(Account.convertFromBytes(descBytes));
         else
            return -1;

         // Read deliminator and parse entry, then report success
         return descBytes.length + 1 + 4;
      } catch (IOException caught) {
         return -1;
      }
   }

   /**
    * Records an account to the file. Only the account is written, not its journal entries.
    *
    * @param account to record
    * @return Status.OK, or 'on error' status.
    */
   public Status recordAccount(Account account) {
      // Convert Account to Bytes
      byte[] accountBytes = Account.convertToBytes(account);

      // Add T/B and descriptor
      byte[] toWrite = new byte[accountBytes.length + 1 + 4 + 1];

      // Key indicators
      toWrite[0] = ACCOUNT_BEGIN;

      // Add # bytes w/o end flag
      byte[] intBuffer = new byte[4];
      ByteBuffer.wrap(intBuffer).putInt(0, accountBytes.length);
      System.arraycopy(intBuffer, 0, toWrite, 1, intBuffer.length);

      // Add account description
      System.arraycopy(accountBytes, 0, toWrite, 1 + intBuffer.length, accountBytes.length);

      // End key indicators
      toWrite[toWrite.length - 1] = ACCOUNT_END;

      // Write to file.
      return writeBytes(toWrite);
   }


   //////////////////////////////////////////////////////////////
   // JOURNAL ENTRY RECORD                                     //
   //////////////////////////////////////////////////////////////


   /**
    * Parses byte representation of Journal for DB.
    * Assumes prev byte read was JOURNAL_ENTRY_BEGIN. Return value is number of bytes read,
    * including the length field and the end marker.
    *
    * @param raf file being loaded from
    * @param db being loaded into
    * @return number of bytes successfully read, or -1 if corrupted.
    */
   private int loadJournalEntry(RandomAccessFile raf, FinancialDatabase db) {
      try {
         // Read in actual description byte array
         byte[] descBytesLen = new byte[4];
         raf.readFully(descBytesLen);
         int numDescBytes = ByteBuffer.wrap(descBytesLen).getInt(0);
         if (!fitsInFile(raf, numDescBytes))
            return -1;
         byte[] descBytes = new byte[numDescBytes];
         raf.readFully(descBytes);

         // If entries implemented correctly, this should always be true
         if (raf.read() == JOURNAL_ENTRY_END)
              db.addJournalEntry(JournalEntry.convertFromBytes(descBytes));
         else
            return -1;

         // Read deliminator and parse entry, then report success
         return descBytes.length + 1 + 4;
      } catch (IOException caught) {
         return -1;
      }
   }

   /**
    * Records a journal entry to the file. Only the journal entry is written, not its accounts.
    *
    * @param entry to record
    * @return Status.OK, or 'on error' status.
    */
   public Status recordJournalEntry(JournalEntry entry) {
      // Convert JournalEntry to Bytes
      byte[] entryBytes = JournalEntry.convertToBytes(entry);

      // Add T/B and descriptor
      byte[] toWrite = new byte[entryBytes.length + 1 + 4 + 1];

      // Key indicators
      toWrite[0] = JOURNAL_ENTRY_BEGIN;

      // Add # bytes w/o end flag
      byte[] intBuffer = new byte[4];
      ByteBuffer.wrap(intBuffer).putInt(0, entryBytes.length);
      System.arraycopy(intBuffer, 0, toWrite, 1, intBuffer.length);

      // Add journal description
      System.arraycopy(entryBytes, 0, toWrite, 1 + intBuffer.length, entryBytes.length);

      // End key indicators
      toWrite[toWrite.length - 1] = JOURNAL_ENTRY_END;

      // Write to file.
      return writeBytes(toWrite);
   }


   //////////////////////////////////////////////////////////////
   // DELETION RECORD                                          //
   //////////////////////////////////////////////////////////////

   /**
    * Parses byte representation of a deletion record for DB.
    * Assumes prev byte read was DELETION_RECORD_BEGIN. Return value is number of bytes read,
    * including the length field and the end marker.
    *
    * @param raf file being loaded from
    * @param db being loaded into
    * @return number of bytes successfully read, or -1 if corrupted.
    */
   private int loadDeletion(RandomAccessFile raf, FinancialDatabase db) {
      try {
         // Read in actual description byte array
         byte[] descBytesLen = new byte[4];
         raf.readFully(descBytesLen);
         int numDescBytes = ByteBuffer.wrap(descBytesLen).getInt(0);
         if (!fitsInFile(raf, numDescBytes))
            return -1;
         // The payload goes to db.addDeletion as raw bytes without decoding. A zero length is
         // accepted and yields an empty array.
         byte[] deletionBytes = new byte[numDescBytes];
         raf.readFully(deletionBytes);

         // If entries implemented correctly, this should always be true
         if (raf.read() == DELETION_RECORD_END)
            db.addDeletion(deletionBytes);
         else
            return -1;

         // Read deliminator and parse entry, then report success
         return deletionBytes.length + 1 + 4;
      } catch (IOException caught) {
         return -1;
      }
   }

   /**
    * Add pre-converted deletion bytes to list of deleted entries.
    *
    * @param deletionBytes to process
    * @return Status.OK, or 'on error' status.
    */
   public Status recordDeletion(byte[] deletionBytes) {
      // Add T/B and descriptor
      byte[] toWrite = new byte[deletionBytes.length + 1 + 4 + 1];

      // Key indicators
      toWrite[0] = DELETION_RECORD_BEGIN;

      // Add # bytes w/o end flag
      byte[] intBuffer = new byte[4];
      // An empty deletionBytes still writes a 6-byte record, which loadDeletion reads back as an
      // empty array. A null array throws NullPointerException before anything is written.
      ByteBuffer.wrap(intBuffer).putInt(0, deletionBytes.length);
      System.arraycopy(intBuffer, 0, toWrite, 1, intBuffer.length);

      // Add deletion bytes
      System.arraycopy(deletionBytes, 0, toWrite, 1 + intBuffer.length, deletionBytes.length);

      // End key indicators
      toWrite[toWrite.length - 1] = DELETION_RECORD_END;

      // Write to file.
      return writeBytes(toWrite);
   }

   /**
    * @param raf file being loaded from
    * @param length record length read from the file
    * @return true if length is not negative and not beyond the remaining bytes of the file
    * @throws IOException if the file position or length cannot be read
    */
   private static boolean fitsInFile(RandomAccessFile raf, int length) throws IOException {
      // Compared as long, so the subtraction cannot overflow. The end marker is not counted: a
      // payload reaching exactly to end of file passes here, then the loader's next read() returns
      // -1 and it reports corruption anyway. For a 100-byte file with the pointer at 20, lengths 0
      // to 80 pass.
      return length >= 0 && length <= raf.length() - raf.getFilePointer();
   }

   //////////////////////////////////////////////////////////////
   // APPEND DATA TO FILE NO DB UPDATES                        //
   //////////////////////////////////////////////////////////////


   /**
    * Writes bytes in dataBuffer to end of file. Handles File I/O, resetting, etc.
    * Allows ANY data to be written to end of file as passed.
    *
    * @param dataBuffer to be written to end of file
    * @return Status.OK, Status.ERROR if the write failed and the file length was restored,
    * or FILE_CORRUPTED if the file length could not be restored.
    */
   private Status writeBytes(byte[] dataBuffer) {
      // Do nothing if in loading state, but return OK.
      if (isLoading) {
         // Reports success so callers that record while a load fills the database see no error,
         // and records already on disk are not appended a second time.
         return Status.OK;
      } else if (!dbFile.exists()) {
         // Check for coherent state
         return FILE_NOT_FOUND;
      }

      long length = 0;
      RandomAccessFile raf = null;

      //  Open connection to file
      try {
         // A fresh handle per call. "rwd" writes every content change through to the storage
         // device before write returns.
         raf = new RandomAccessFile(dbFile, "rwd");
         // The old length is kept so a failed write can be truncated back to it.
         length = raf.length();
         raf.seek(length);
      } catch (Exception caught) {
         return Status.ERROR;
      }

      // Write bytes and begin processing commit
      try {
         // Write data and close connection.
         raf.write(dataBuffer);
         raf.close();
         return Status.OK;
      } catch (Exception caught) {
         // Attempt to restore length back to pre-error state. If can't, there is a data problem
         System.out.println(caught);
         try {
            // Truncates any partly written record so the file still ends on a record boundary.
            raf.setLength(length);
            raf.close();
            return Status.ERROR;
         } catch (Exception caught2) {
            try {
               raf.close();
            } catch (Exception reportIt) {
            }
            // The file may now end with a partial record, which a later loadFile stops at.
            return FILE_CORRUPTED;
         }
      }
   }
}
