/*
 * Tests money handling in minor units held in longs. MoneyParser turns text into minor units, or
 * into one Error value, with optional k/M/t shorthand. FeeMath computes listing fees and sales tax
 * in basis points, rounding down, and MoneyFormat prints exact and compact amounts. CENTS is a
 * context with scale 2, so 1.25 parses to 125.
 */
package dev.bloom.auction.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.bloom.auction.money.FeeMath.FeeRules;
import dev.bloom.auction.money.MoneyParser.Error;

import org.junit.jupiter.api.Test;

class MoneyRulesTest {

    private static final MoneyContext CENTS = new MoneyContext(2, -1);

    private static Error error(String raw, MoneyContext ctx, boolean shorthand) {
        return MoneyParser.parse(raw, ctx, shorthand).error();
    }

    private static long minor(String raw, boolean shorthand) {
        // The raw input is passed as the failure message, so a failed parse shows which text
        // broke.
        MoneyParser.Result r = MoneyParser.parse(raw, CENTS, shorthand);
        assertNull(r.error(), raw);
        return r.minor();
    }

    @Test
    void parserAcceptsPlainAndShorthandAmounts() {
        assertEquals(125, minor(" 1.25 ", false));
        assertEquals(300, minor("$3", false));
        // 1.5k is 1,500 units, which is 150,000 cents. 2M is 2,000,000 units, which is 200,000,000
        // cents.
        assertEquals(150_000, minor("1.5k", true));
        assertEquals(200_000_000, minor("2M", true));
        assertEquals(MoneyContext.HARD_CAP_MINOR, minor("10t", true));
        // With a whole-unit provider only whole amounts pass, shorthand included.
        assertEquals(150_000, MoneyParser.parse("1.5k", new MoneyContext(2, 0), true).minor());
    }

    @Test
    void parserRejectsBadInput() {
        for (String raw : new String[] {null, "", "   "}) assertEquals(Error.EMPTY, error(raw, CENTS, true));
        // Negatives, grouping commas, repeated points, exponents, too many decimals and a space
        // before the suffix are all malformed.
        for (String raw : new String[] {"abc", "-5", "1,000", "1.2.3", "1e5", "1.123456789", "5 k"}) {
            assertEquals(Error.MALFORMED, error(raw, CENTS, true), raw);
        }
        // With shorthand off, a suffix is just an unparseable character.
        assertEquals(Error.MALFORMED, error("5k", CENTS, false));
        assertEquals(Error.NOT_POSITIVE, error("0", CENTS, false));
        // Zero is caught after shorthand scaling, so 0.0k is NOT_POSITIVE.
        assertEquals(Error.NOT_POSITIVE, error("0.0k", CENTS, true));
        assertEquals(Error.TOO_PRECISE, error("1.234", CENTS, false));
        // 0.001 reports TOO_PRECISE, not NOT_POSITIVE.
        assertEquals(Error.TOO_PRECISE, error("0.001", CENTS, false));
        // In a whole-unit context, even a zero fraction like .50 is too precise.
        assertEquals(Error.TOO_PRECISE, error("1.50", new MoneyContext(2, 0), false));
        assertEquals(Error.TOO_LARGE, error("10000000000001", CENTS, false));
        assertEquals(Error.TOO_LARGE, error("10.01t", CENTS, true));
        // A 24-digit number is past the range of a long, yet it reports TOO_LARGE rather than
        // MALFORMED.
        assertEquals(Error.TOO_LARGE, error("999999999999999999999999", CENTS, false));
    }

    @Test
    void feesAddFlatAndPercentThenCapAndRoundDown() {
        // Percentages are basis points: 12,345 × 250 / 10,000 = 308.625, rounded down to 308.
        assertEquals(308, FeeMath.percentOf(12_345, 250));
        assertEquals(0, FeeMath.listingFee(10_000, FeeRules.NONE, 1));
        // A flat 50 plus 250 bp of 10,000 (250) gives 300. A cap of 0 leaves it uncapped.
        assertEquals(300, FeeMath.listingFee(10_000, new FeeRules(true, 50, 250, 0, 0), 1));
        // 50 + 1,000 = 1,050, capped at 200.
        assertEquals(200, FeeMath.listingFee(10_000, new FeeRules(true, 50, 1000, 200, 0), 1));
        // The cap comes first, then the granularity: min(1050, 250) = 250 -> 200.
        assertEquals(200, FeeMath.listingFee(10_000, new FeeRules(true, 50, 1000, 250, 0), 100));
        assertThrows(IllegalArgumentException.class, () -> FeeMath.percentOf(-1, 10));
        // 10,001 bp is above 100% and is refused.
        assertThrows(IllegalArgumentException.class, () -> FeeMath.percentOf(1, 10_001));
    }

    @Test
    void salesTaxRoundsDownAndNeverExceedsPrice() {
        assertEquals(0, FeeMath.salesTax(10_000, 0, 1));
        assertEquals(500, FeeMath.salesTax(10_000, 500, 1));
        // 5% of 12,345 is 617, rounded down to a granularity of 100, giving 600.
        assertEquals(600, FeeMath.salesTax(12_345, 500, 100));
        // At 10,000 bp the tax equals the whole price.
        assertEquals(100, FeeMath.salesTax(100, 10_000, 1));
    }

    @Test
    void exactFormatGroupsAndTrimsZeroDecimals() {
        // The arguments are scale, template, grouping separator, decimal separator, and whether an
        // all-zero fraction is dropped.
        MoneyFormat dollars = new MoneyFormat(2, "${amount}", ',', '.', true);
        assertEquals("$1,234,567.89", dollars.exact(123_456_789));
        assertEquals("$1,000", dollars.exact(100_000));
        // Only an all-zero fraction is trimmed, so 12.50 keeps both digits.
        assertEquals("$12.50", dollars.exact(1_250));
        assertEquals("$123", dollars.exact(12_300));
        // With trimming off, ,00 stays, and the separators swap for this format.
        assertEquals("1.234,00 €", new MoneyFormat(2, "{amount} €", '.', ',', false).exact(123_400));
        assertEquals("1,234,567", new MoneyFormat(0, "{amount}", ',', '.', true).exact(1_234_567));
    }

    @Test
    void compactFormatTruncatesToOneDecimalWithSuffix() {
        MoneyFormat dollars = new MoneyFormat(2, "${amount}", ',', '.', true);
        assertEquals("$999.99", dollars.compact(99_999));
        assertEquals("$1K", dollars.compact(100_000));
        // 1,999 units is 1.999K, truncated to 1.9K rather than rounded up to 2.0K.
        assertEquals("$1.9K", dollars.compact(199_900));
        assertEquals("$1.5M", dollars.compact(150_000_000));
        // The hard cap is 10 trillion units, shown as 10T.
        assertEquals("$10T", dollars.compact(MoneyContext.HARD_CAP_MINOR));
        assertEquals("1,5K €", new MoneyFormat(2, "{amount} €", '.', ',', false).compact(150_000));
    }
}
