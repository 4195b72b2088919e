/*
 * Checks MoneyUtils' text formatting of amounts given as strings, its fee rounding, its even and
 * random partitions of BigInteger amounts, and its comparisons of amounts too long for a long.
 */
package com.brabevia.game_bot.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;

class MoneyUtilsTest {

    @Test
    void amountsAreGroupedByFourDigitsAndShortened() {
        // Digits are grouped by four from the right with a comma; four digits or fewer stay
        // ungrouped.
        assertEquals("1234,5678", MoneyUtils.formatMoney("12345678"));
        assertEquals("1234", MoneyUtils.formatMoney("1234"));
        // 123456789 is 1.23 in units of 亿, shown with two decimals; 50000 becomes 5万, and amounts
        // below 10000 stay unchanged.
        assertEquals("1.23亿", MoneyUtils.simplifyMoney("123456789"));
        assertEquals("5万", MoneyUtils.simplifyMoney("50000"));
        assertEquals("9999", MoneyUtils.simplifyMoney("9999"));
        // In the US locale the same amount is shortened to millions instead.
        assertEquals("123M", MoneyUtils.simplifyMoney("123456789", Locale.US));
        // 2.123456 becomes 2.1234, not 2.1235, so the fifth decimal is cut rather than rounded,
        // and null reads as zero.
        assertEquals("2.1234", MoneyUtils.format4Decimal("2.123456"));
        assertEquals("0.0000", MoneyUtils.format4Decimal(null));
    }

    @Test
    void feesRoundTheChargeUp() {
        // 105 at rate 0.1 gives a charge of 10.5, rounded up to 11, which leaves 94; the third
        // value is 10 from discountMoney and 11 from discountRealMoney.
        assertEquals(Triple.of("94", "11", "10"), MoneyUtils.discountMoney("105", "0.1"));
        assertEquals(Triple.of("94", "11", "11"), MoneyUtils.discountRealMoney("105", "0.1"));
        // floorMultiply rounds the same 10.5 down to 10.
        assertEquals("10", MoneyUtils.floorMultiply("105", "0.1"));
    }

    @Test
    void redPacketSplitsAddUpToTheAmount() {
        // 10 over 3 gives 3 each, and the remainder 1 goes to the first part.
        assertEquals(List.of(BigInteger.valueOf(4), BigInteger.valueOf(3), BigInteger.valueOf(3)),
                MoneyUtils.evenPartition(BigInteger.TEN, 3));
        // Repeated because the partition and the draw are random.
        for (int i = 0; i < 100; i++) {
            List<BigInteger> parts = MoneyUtils.randomPartition(BigInteger.valueOf(1000), 7);
            assertEquals(7, parts.size());
            assertEquals(BigInteger.valueOf(1000), parts.stream().reduce(BigInteger.ZERO, BigInteger::add));
            assertTrue(parts.stream().allMatch(part -> part.signum() >= 0));
            // The draw lies in the range from 0 up to, but not including, 5.
            BigInteger drawn = MoneyUtils.getRandomBigInteger("5");
            assertTrue(drawn.signum() >= 0 && drawn.compareTo(BigInteger.valueOf(5)) < 0);
        }
    }

    @Test
    void anEmptyAmountSplitsIntoZeros() {
        // The preemptive five-second limit makes a partition that does not return fail the test
        // instead of hanging it.
        assertEquals(List.of(BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO),
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> MoneyUtils.randomPartition(BigInteger.ZERO, 3)));
    }

    @Test
    void comparisonsReadWholeAmounts() {
        // Both amounts exceed the long range, yet they compare as whole numbers.
        assertTrue(MoneyUtils.isBigThan("100000000000000000000", "99999999999999999999"));
        // 9 is smaller than 10 as a number, though as text it would sort after it.
        assertTrue(MoneyUtils.isSmallThan("9", "10"));
        // 7500 over 1000 is shown as 7.5, without trailing zeros.
        assertEquals("7.5", MoneyUtils.divideToFormat(7500, 1000));
    }
}
