/*
 * Tests of Amount's signed arithmetic, where a debit counts positive and a credit negative, as
 * well as its equality, its hash, its byte round trip and its refusal of text that is not a
 * number. Each amount is built from decimal text by the helper below.
 */
package finance;

import static finance.BalanceType.CREDIT;
import static finance.BalanceType.DEBIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AmountTest {
   private static Amount amount(String value, BalanceType type) {
      return new Amount(value, type);
   }

   @Test
   public void debitsAndCreditsCountWithOppositeSigns() {
      assertEquals(amount("70", DEBIT), amount("100", DEBIT).add(amount("30", CREDIT)));
      assertEquals(amount("15", CREDIT), amount("10", DEBIT).add(amount("25", CREDIT)));
      // Signed, 10 - 25 = -15, and a negative result turns to the credit side as 15.
      assertEquals(amount("15", CREDIT), amount("10", DEBIT).subtract(amount("25", DEBIT)));
      // Signed, -10 - 25 = -35, so the result is 35 CREDIT.
      assertEquals(amount("35", CREDIT), amount("10", CREDIT).subtract(amount("25", DEBIT)));
      // A negative value stands on the other side
      assertEquals(amount("5", CREDIT), amount("-5", DEBIT));
   }

   @Test
   public void aZeroResultKeepsTheLeftSide() {
      assertEquals(amount("0", DEBIT), amount("10", DEBIT).add(amount("10", CREDIT)));
      // Signed, -10 - (-10) = 0, and a zero result keeps the side of the left amount, CREDIT.
      assertEquals(amount("0", CREDIT), amount("10", CREDIT).subtract(amount("10", CREDIT)));
      // Zero values are still unequal when their sides differ, since equals compares the side.
      assertNotEquals(amount("0", DEBIT), amount("0", CREDIT));
   }

   @Test
   public void equalAmountsHaveTheSameValueNumericallyAndTheSameSide() {
      // compareTo ignores scale, so 5 and 5.00 are equal.
      assertEquals(amount("5", DEBIT), amount("5.00", DEBIT));
      assertEquals(amount("5", DEBIT).hashCode(), amount("5.00", DEBIT).hashCode());
      assertNotEquals(amount("5", DEBIT), amount("5", CREDIT));
   }

   @Test
   public void bytesKeepTheSideAndTheExactValue() {
      Amount amount = Amount.convertFromBytes(Amount.convertToBytes(amount("1234567.891", CREDIT)));
      assertEquals(CREDIT, amount.getType());
      // The value travels as decimal text, so its digits and scale come back unchanged.
      assertEquals("1234567.891", amount.getValue().toString());
   }

   @Test(expected = NumberFormatException.class)
   public void textThatIsNoNumberIsRefused() {
      // BigDecimal refuses the comma, and the Amount text constructor passes that exception on.
      amount("12,50", DEBIT);
   }
}
