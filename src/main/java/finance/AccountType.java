package finance;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * AccountType is a kind of account, such as Asset or Income, with the side of its normal
 * balance.
 */
public final class AccountType {

   /**
    * The default account types, written into every new file. Their ids run 0 to 4.
    *
    * @return a new list of the default account types
    */
   public static List<AccountType> getList() {
      return Arrays.asList(
              new AccountType(0, "Asset", BalanceType.DEBIT),
              new AccountType(1, "Liability", BalanceType.CREDIT),
              new AccountType(2, "Equity", BalanceType.CREDIT),
              new AccountType(3, "Income", BalanceType.CREDIT),
              new AccountType(4, "Expense", BalanceType.DEBIT));
   }

   /**
    * Converts an account type to bytes using the following spec:
    *    [0-3]  account type id
    *    [4]    ordinal of the normal balance
    *    [5-..] name bytes
    *
    * @param type account type to convert
    * @return byte based representation of type
    */
   public static byte[] convertToBytes(AccountType type) {
      byte[] nameBytes = type.name.getBytes();

      ByteBuffer toRet = ByteBuffer.allocate(nameBytes.length + 5);
      toRet.putInt(type.id);
      toRet.put((byte)type.normalBalance.ordinal());
      toRet.put(nameBytes);

      return toRet.array();
   }

   /**
    * Converts a byte based representation of account type to an account type. See
    * convertToBytes.
    *
    * @param bytes to convert
    * @return account type representation
    */
   public static AccountType convertFromBytes(byte[] bytes) {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      int id = buffer.getInt();
      BalanceType normalBalance = BalanceType.values()[buffer.get()];
      String name = new String(bytes, 0x05, bytes.length - 5);

      return new AccountType(id, name, normalBalance);
   }


   /** The unique identifier */
   private final int id;
   /** Name of the account type */
   private final String name;
   /** Side of the normal balance of accounts of this type */
   private final BalanceType normalBalance;

   /**
    * Creates an account type.
    *
    * @param id of the type
    * @param name of the type
    * @param normalBalance side of the normal balance
    */
   AccountType(int id, String name, BalanceType normalBalance) {
      this.id = id;
      this.name = name;
      this.normalBalance = normalBalance;
   }

   /** @return id of the account type */
   public int getID() {
      return id;
   }

   /** @return name of the account type */
   public String getName() {
      return name;
   }

   /** @return side of the normal balance */
   public BalanceType getNormalBalance() {
      return normalBalance;
   }

   /** @return zero on the side of the normal balance */
   public Amount getZero() {
      return new Amount(BigDecimal.ZERO, normalBalance);
   }
}
