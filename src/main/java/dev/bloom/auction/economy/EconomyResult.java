/*
 * Carries the outcome of one economy transfer, an optional provider message, and the balances read
 * before and after the call. Either balance may be null when it could not be read. The three
 * factories fix the outcome, and describe() renders everything as one log line.
 */
package dev.bloom.auction.economy;

public record EconomyResult(EconomyResult.Outcome outcome,
                            String message,
                            Double balanceBefore,
                            Double balanceAfter) {

    public enum Outcome {
        SUCCESS,
        /** Provider refused and reports no balance change. */
        REFUSED,
        /** Provider threw, returned no response, or refused while the balance changed or was unreadable. */
        AMBIGUOUS
    }

    public static EconomyResult success(Double before, Double after) {
        return new EconomyResult(Outcome.SUCCESS, null, before, after);
    }

    public static EconomyResult refused(String message, Double before, Double after) {
        return new EconomyResult(Outcome.REFUSED, message, before, after);
    }

    public static EconomyResult ambiguous(String message, Double before, Double after) {
        return new EconomyResult(Outcome.AMBIGUOUS, message, before, after);
    }

    /**
     * Example: a refusal with message "low funds" and balances 10.0 and 10.0 reads "REFUSED (low
     * funds), balance before 10.0, after 10.0"; a null message adds nothing.
     */
    public String describe() {
        return outcome + (message != null ? " (" + message + ")" : "")
                + ", balance before " + balanceBefore + ", after " + balanceAfter;
    }
}
