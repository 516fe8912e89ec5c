/*
 * Stand-in for Vault's economy API (net.milkbowl.vault.economy.EconomyResponse), not part of the
 * plug-in: the answer of a withdrawal or deposit, with the amount, the new balance, whether it
 * worked and why not.
 */
package net.milkbowl.vault.economy;

/** The outcome of a transaction. */
public class EconomyResponse {

    /** How a transaction ended. */
    public enum ResponseType {
        /** The money moved. */
        SUCCESS,
        /** The money did not move; errorMessage says why. */
        FAILURE,
        /** The economy does not do this. */
        NOT_IMPLEMENTED
    }

    /** The amount asked for. */
    public final double amount;
    /** The balance after the transaction. */
    public final double balance;
    /** How it ended. */
    public final ResponseType type;
    /** Why it failed, or null. */
    public final String errorMessage;

    /** An outcome with amount, new balance, type and error message (null on success). */
    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    /** Whether the money moved. */
    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
