package finance;

import java.math.BigDecimal;

/**
 * Amount is an immutable sum of money: a value that is never negative and the side it
 * stands on.
 *
 * In arithmetic a debit counts as positive and a credit as negative, so DEBIT 100 add
 * CREDIT 30 gives DEBIT 70, and DEBIT 10 add CREDIT 25 gives CREDIT 15.
 */
public final class Amount {

   /** Zero, standing on the debit side */
   public static final Amount ZERO = new Amount(BigDecimal.ZERO, BalanceType.DEBIT);

   /**
    * Converts an amount to bytes using the following spec:
    *    [0]    ordinal of the balance type
    *    [1-..] value as decimal text, which keeps it exactly
    *
    * @param amount to convert
    * @return byte based representation of amount
    */
   public static byte[] convertToBytes(Amount amount) {
      byte[] valueBytes = amount.value.toString().getBytes();

      byte[] toRet = new byte[valueBytes.length + 1];
      toRet[0] = (byte)amount.type.ordinal();
      System.arraycopy(valueBytes, 0x00, toRet, 0x01, valueBytes.length);

      return toRet;
   }

   /**
    * Converts a byte based representation of amount to an amount. See convertToBytes.
    *
    * @param bytes to convert
    * @return amount representation
    * @throws NumberFormatException if the value bytes are not a number
    */
   public static Amount convertFromBytes(byte[] bytes) {
      BigDecimal value = new BigDecimal(new String(bytes, 0x01, bytes.length - 1));
      return new Amount(value, BalanceType.values()[bytes[0]]);
   }


   /** Magnitude of the amount, never negative */
   private final BigDecimal value;
   /** Side the amount stands on */
   private final BalanceType type;

   /**
    * Creates an amount. A negative value stands on the opposite side with its magnitude,
    * e.g. -5 DEBIT gives 5 CREDIT.
    *
    * @param value of the amount
    * @param type side of the amount
    */
   public Amount(BigDecimal value, BalanceType type) {
      this.value = value.abs();
      if (value.signum() < 0)
         this.type = (type == BalanceType.DEBIT) ? BalanceType.CREDIT : BalanceType.DEBIT;
      else
         this.type = type;
   }

   /**
    * Creates an amount from its decimal text.
    *
    * @param value text of the amount
    * @param type side of the amount
    * @throws NumberFormatException if value is not a number
    */
   public Amount(String value, BalanceType type) {
      this(new BigDecimal(value), type);
   }

   /** @return value of the amount, never negative */
   public BigDecimal getValue() {
      return value;
   }

   /** @return side the amount stands on */
   public BalanceType getType() {
      return type;
   }

   /**
    * @param other amount to add
    * @return the sum, on the side of its sign; a zero sum keeps the side of this amount
    */
   public Amount add(Amount other) {
      return fromSigned(signed().add(other.signed()));
   }

   /**
    * @param other amount to subtract
    * @return the difference, on the side of its sign; a zero difference keeps the side of
    * this amount
    */
   public Amount subtract(Amount other) {
      return fromSigned(signed().subtract(other.signed()));
   }

   /** @return value counted positive for a debit and negative for a credit */
   private BigDecimal signed() {
      return (type == BalanceType.DEBIT) ? value : value.negate();
   }

   /**
    * @param signed value, positive for a debit and negative for a credit
    * @return amount on the side of the sign, or on the side of this amount for zero
    */
   private Amount fromSigned(BigDecimal signed) {
      return new Amount(signed, (signed.signum() == 0) ? type : BalanceType.DEBIT);
   }

   /** Equal when the values are numerically the same and stand on the same side. */
   @Override
   public boolean equals(Object o) {
      if (!(o instanceof Amount))
         return false;
      Amount other = (Amount)o;
      return type == other.type && value.compareTo(other.value) == 0;
   }

   @Override
   public int hashCode() {
      // Trailing zeros are stripped so that 5 and 5.00, which are equal, hash alike.
      return value.stripTrailingZeros().hashCode() * 31 + type.hashCode();
   }
}
