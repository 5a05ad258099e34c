/*
 * An unchangeable pair of an amount and its currency. The sign tests use BigInteger.signum, so
 * zero counts as neither positive nor negative.
 */
package com.braberix.api;

import java.math.BigInteger;

/** A card balance, in minor units of its currency. */
public final class Balance {
    private final BigInteger amount;
    private final Currency currency;

    /**
     * Package-private, so only classes of this package build balances.
     */
    Balance(BigInteger amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public BigInteger getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public boolean isPositive() {
        return amount.signum() > 0;
    }

    public boolean isNegative() {
        return amount.signum() < 0;
    }

    @Override
    public String toString() {
        return "Balance{amount=" + amount + ", currency=" + currency + '}';
    }
}
