package finance;

/**
 * BalanceType is the side an amount stands on, or the side of an account type's normal
 * balance. The two constants are compared by identity.
 */
public enum BalanceType {
   DEBIT,
   CREDIT
}
