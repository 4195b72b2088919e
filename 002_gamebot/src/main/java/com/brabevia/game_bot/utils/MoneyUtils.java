package com.brabevia.game_bot.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class MoneyUtils {


    public static boolean isBigThan(String originNum, String beCompared) {
        BigInteger originalBig = new BigInteger(originNum);
        BigInteger beComparedBig = new BigInteger(beCompared);

        return originalBig.compareTo(beComparedBig) > 0;
    }

    public static boolean isBigThanAndEqual(String originNum, String beCompared) {
        BigInteger originalBig = new BigInteger(originNum);
        BigInteger beComparedBig = new BigInteger(beCompared);

        return originalBig.compareTo(beComparedBig) >= 0;
    }

    public static boolean isSmallThan(String originNum, String beCompared) {

        BigInteger originalBig = new BigInteger(originNum);
        BigInteger beComparedBig = new BigInteger(beCompared);

        return originalBig.compareTo(beComparedBig) < 0;
    }

    public static boolean isDecimalSmallThan(String originNum, String beCompared) {

        BigDecimal originalBig = new BigDecimal(originNum);
        BigDecimal beComparedBig = new BigDecimal(beCompared);

        return originalBig.compareTo(beComparedBig) < 0;
    }

    public static boolean isSmallOrEqual(String originNum, String beCompared) {

        BigInteger originalBig = new BigInteger(originNum);
        BigInteger beComparedBig = new BigInteger(beCompared);

        return originalBig.compareTo(beComparedBig) <= 0;
    }

    public static boolean isSmall(String originNum, String beCompared) {

        BigInteger originalBig = new BigInteger(originNum);
        BigInteger beComparedBig = new BigInteger(beCompared);

        return originalBig.compareTo(beComparedBig) < 0;
    }

    public static String add(String num1, String num2) {
        BigInteger numA = new BigInteger(num1);
        BigInteger numB = new BigInteger(num2);

        BigInteger add = numA.add(numB);

        return add.toString();
    }

    /**
     * Inserts a comma every four digits from the right, so "12345678" becomes "1234,5678". A
     * leading "-" counts as a character, and "-1234" becomes "-,1234".
     */
    public static String formatMoney(String originFormat) {
        StringBuilder sb = new StringBuilder();

        char[] chars = originFormat.toCharArray();
        int index = 0;
        for (int i = chars.length - 1; i >= 0; i--) {
            index = index + 1;
            char aChar = chars[i];
            sb.insert(0, aChar);

            if (index % 4 == 0) {
                if (i != 0) {
                    sb.insert(0, ",");
                }
            }
        }
        return sb.toString();
    }

    public static String toAbsolute(String money) {
        if (StringUtils.startsWith(money, "-")) {
            return money.substring(1);
        }
        return money;
    }

    /**
     * Accepts only ASCII digits 0-9, so a sign or a decimal point returns false. An empty string
     * returns true.
     */
    public static boolean isNumber(String money) {
        for (char c : money.toCharArray()) {
            if (c < 48 || c > 57) {
                return false;
            }
        }
        return true;
    }

    public static String subtract(String cash, String money) {
        return new BigInteger(cash).subtract(new BigInteger(money)).toString();
    }

    public static boolean isLessAndEqThanZero(String money) {
        return new BigInteger(money).compareTo(new BigInteger("0")) <= 0;
    }

    /**
     * The deduction rounds up on the actual charge and down on the displayed amount. For example,
     * 105 × 0.1 = 10.5 deducts 11, shows 10, and leaves 94. The result is (final, actual,
     * displayed).
     */
    public static Triple<String, String, String> discountMoney(String original, final String disCount) {
        BigDecimal originalNumber = new BigDecimal(original);
        BigDecimal tenPercent = originalNumber.multiply(new BigDecimal(disCount));

        // 实际扣除金额，向上取整
        BigDecimal actualDeduction = tenPercent.setScale(0, RoundingMode.CEILING);

        // 显示的扣除金额，向下取整
        BigDecimal displayedDeduction = tenPercent.setScale(0, RoundingMode.FLOOR);

        // 扣除以后的最终金额
        BigDecimal finalNumber = originalNumber.subtract(actualDeduction);

        return Triple.of(finalNumber.toString(), actualDeduction.toString(), displayedDeduction.toString());
    }

    /**
     * Cuts total at parts-1 random points chosen from [0, total) and returns parts non-negative
     * pieces that sum to total. A piece can be 0. With parts = 1 it returns [total].
     */
    public static List<BigInteger> randomPartition(BigInteger total, int parts) {
        Random random = new Random();
        List<BigInteger> points = new ArrayList<>();
        // A negative total has no non-negative pieces; like evenPartition, it gives an empty list.
        if (total.signum() < 0) {
            return points;
        }


        // Generate parts - 1 random points
        for (int i = 0; i < parts - 1; i++) {
            BigInteger point;
            do {
                // A bitLength-sized random value can be as large as 2^bitLength - 1, so this
                // rejects draws at or above total. If total is 0, the first draw (0) is kept.
                point = new BigInteger(total.bitLength(), random);
            } while (total.signum() > 0 && point.compareTo(total) >= 0);
            points.add(point);
        }


        // Add 0 and total to the list of points
        points.add(BigInteger.ZERO);
        points.add(total);


        // Sort the points to get partitions
        Collections.sort(points);


        // Calculate partitions
        List<BigInteger> partitions = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            partitions.add(points.get(i).subtract(points.get(i - 1)));
        }

        return partitions;
    }

    public static String floorMultiply(String bigInt, String smallThanOne) {
        BigDecimal largeNumber = new BigDecimal(bigInt);
        BigDecimal fraction = new BigDecimal(smallThanOne);

        // 乘法运算
        BigDecimal result = largeNumber.multiply(fraction);

        // 使用ROUND_DOWN进行舍去操作
        result = result.setScale(0, RoundingMode.DOWN);

        return result.toString();
    }

    public static String multiplyInt(String bigInt, String smallInt) {
        BigInteger largeNumber = new BigInteger(bigInt);
        BigInteger smallNum = new BigInteger(smallInt);

        BigInteger result = largeNumber.multiply(smallNum);

        return result.toString();
    }

    public static String multiplyDecimal(String bigInt, String smallDecimal) {

        BigInteger largeNumber = new BigInteger(bigInt);
        BigDecimal bigDecimalLargeNumber = new BigDecimal(largeNumber);
        BigDecimal smallNum = new BigDecimal(smallDecimal);

        // The result is truncated toward zero, so 3 × 1.5 = 4.5 gives "4". toPlainString keeps
        // exponent notation out of the output.
        BigDecimal result = bigDecimalLargeNumber.multiply(smallNum).setScale(0, RoundingMode.DOWN);

        return result.toPlainString();
    }

    public static String floorDivideInt(String bigInt, String smallInt) {
        BigInteger largeNumber = new BigInteger(bigInt);
        BigInteger smallNum = new BigInteger(smallInt);

        // BigInteger.divide truncates toward zero, so for negative results it does not floor: -7 /
        // 2 = -3. A zero divisor throws ArithmeticException.
        BigInteger result = largeNumber.divide(smallNum);

        return result.toString();
    }

    public static String divideToPercentFormat(String num1, String num2) {
        // 将输入的字符串转换为 BigDecimal
        BigDecimal number1 = new BigDecimal(num1);
        BigDecimal number2 = new BigDecimal(num2);

        // 进行除法运算
        BigDecimal result = number1.divide(number2, 4, BigDecimal.ROUND_HALF_UP); // 保留4位小数

        // 将结果转换为百分比形式并保留2位小数
        DecimalFormat df = new DecimalFormat("0.00%"); // 格式化为保留2位小数的百分比
        String formattedResult = df.format(result);

        return formattedResult;
    }

    public static void main(String[] args) {
        System.out.println(multiplyDecimal("3", "1.5"));
    }

    /**
     * On equal values this returns moneyTwo. Both arguments must be integer strings.
     */
    public static String max(String moneyOne, String moneyTwo) {
        if (isBigThan(moneyOne, moneyTwo)) {
            return moneyOne;
        } else {
            return moneyTwo;
        }
    }

    /**
     * Short-scale suffixes for amounts shown to non-Chinese locales, one per power of 1000.
     */
    private static final String[] SHORT_SCALE_UNITS = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc"};

    public static String add(String num1, BigInteger num2) {
        return add(num1, num2.toString());
    }

    /**
     * Decimal addition, e.g. "1.5" + "2.25" = "3.75". A null or blank operand counts as 0.
     */
    public static String addDecimal(String num1, String num2) {
        return toDecimal(num1).add(toDecimal(num2)).toPlainString();
    }

    /**
     * Decimal subtraction, e.g. "10" - "2.5" = "7.5". A null or blank operand counts as 0.
     */
    public static String subtractDecimal(String cash, String money) {
        return toDecimal(cash).subtract(toDecimal(money)).toPlainString();
    }

    public static boolean isDecimalBigThan(String originNum, String beCompared) {
        return new BigDecimal(originNum).compareTo(new BigDecimal(beCompared)) > 0;
    }

    /**
     * originNum <= beCompared; integers and decimals are both accepted.
     */
    public static boolean isSmallThanAndEqual(String originNum, String beCompared) {
        return new BigDecimal(originNum).compareTo(new BigDecimal(beCompared)) <= 0;
    }

    /**
     * Numeric comparison of two amounts (integers or decimals) for sorting: negative, zero or
     * positive as moneyOne is less than, equal to or greater than moneyTwo.
     */
    public static int compareTo(String moneyOne, String moneyTwo) {
        return new BigDecimal(moneyOne).compareTo(new BigDecimal(moneyTwo));
    }

    /**
     * An amount credited to the player, for HTML messages: "+$" and the amount, e.g. "+$1,0000".
     */
    public static String wrapWin(String money) {
        return "+$" + money;
    }

    /**
     * An amount the player lost, for HTML messages: struck through with a "-$" prefix, e.g.
     * "&lt;del&gt;-$1,0000&lt;/del&gt;".
     */
    public static String wrapLose(String money) {
        return "<del>-$" + money + "</del>";
    }

    /**
     * num1 / num2 with at most two decimals (half up) and no trailing zeros, e.g. (6000, 1000)
     * gives "6" and (7500, 1000) gives "7.5"; used to show milliseconds as seconds.
     */
    public static String divideToFormat(long num1, long num2) {
        BigDecimal result = BigDecimal.valueOf(num1).divide(BigDecimal.valueOf(num2), 2, RoundingMode.HALF_UP);
        return result.stripTrailingZeros().toPlainString();
    }

    /**
     * The number with exactly scale decimals, rounded half up, e.g. ("12", 2) gives "12.00" and
     * ("1.005", 2) gives "1.01".
     */
    public static String scaleNum(String num, int scale) {
        return new BigDecimal(num).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Decimal product with exactly scale decimals, rounded half up, e.g. ("51", "0.02", 2) gives
     * "1.02". Unlike multiplyDecimal(String, String), the first factor may be a decimal too.
     */
    public static String multiplyDecimal(String num1, String num2, int scale) {
        return new BigDecimal(num1).multiply(new BigDecimal(num2)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A decimal price times an integer count, exact, e.g. ("12.50", "3") gives "37.50".
     */
    public static String multiplyDecimalInt(String decimal, String count) {
        return new BigDecimal(decimal).multiply(new BigDecimal(new BigInteger(count))).toPlainString();
    }

    /**
     * Exact product of two decimals, e.g. ("10", "2") gives "20" and ("0.5", "1.95") gives
     * "0.975".
     */
    public static String multiply2Decimal(String num1, String num2) {
        return new BigDecimal(num1).multiply(new BigDecimal(num2)).toPlainString();
    }

    /**
     * base raised to n, with exactly scale decimals, rounded half up, e.g. ("1.1", 2, 2) gives
     * "1.21".
     */
    public static String pow(String base, int n, int scale) {
        return new BigDecimal(base).pow(n).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A balance with exactly four decimals, cut (never rounded up), e.g. "2.123456" gives
     * "2.1234" and "3" gives "3.0000". A null or blank balance shows as "0.0000".
     */
    public static String format4Decimal(String money) {
        return toDecimal(money).setScale(4, RoundingMode.DOWN).toPlainString();
    }

    /**
     * formatMoney's four-digit grouping, the same in every language so that amounts read alike
     * in all messages.
     */
    public static String formatMoney(String originFormat, Locale locale) {
        return formatMoney(originFormat);
    }

    /**
     * Splits total into parts equal shares that add up to total; the remainder goes one unit each
     * to the first shares, e.g. (10, 3) gives [4, 3, 3]. A total or parts of 0 or less gives an
     * empty list. When total is smaller than parts some shares are 0.
     */
    public static List<BigInteger> evenPartition(BigInteger total, int parts) {
        List<BigInteger> partitions = new ArrayList<>();
        if (total == null || total.signum() <= 0 || parts <= 0) {
            return partitions;
        }
        BigInteger[] divideAndRemainder = total.divideAndRemainder(BigInteger.valueOf(parts));
        BigInteger share = divideAndRemainder[0];
        int remainder = divideAndRemainder[1].intValue();
        for (int i = 0; i < parts; i++) {
            partitions.add(i < remainder ? share.add(BigInteger.ONE) : share);
        }
        return partitions;
    }

    /**
     * A uniformly random integer in [0, bound); 0 when bound is not positive.
     */
    public static BigInteger getRandomBigInteger(String bound) {
        BigInteger limit = new BigInteger(bound);
        if (limit.signum() <= 0) {
            return BigInteger.ZERO;
        }
        BigInteger value;
        do {
            value = new BigInteger(limit.bitLength(), ThreadLocalRandom.current());
        } while (value.compareTo(limit) >= 0);
        return value;
    }

    /**
     * Like discountMoney, the charge is rounded up, but the shown deduction is the real one: 105
     * with 0.1 deducts 11, shows 11 and leaves 94. The result is (final, actual, displayed).
     */
    public static Triple<String, String, String> discountRealMoney(String original, final String disCount) {
        Triple<String, String, String> discounted = discountMoney(original, disCount);
        return Triple.of(discounted.getLeft(), discounted.getMiddle(), discounted.getMiddle());
    }

    /**
     * A large amount in Chinese units, e.g. "123456789" gives "1.23亿"; see getSimplifyMoney.
     */
    public static String simplifyMoney(String money) {
        return formatSimplifyMoney(getSimplifyMoney(money), Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * A large amount in the locale's units, e.g. "123456789" gives "1.23亿" in Chinese and
     * "123M" in other languages.
     */
    public static String simplifyMoney(String money, Locale locale) {
        return formatSimplifyMoney(getSimplifyMoney(money), locale);
    }

    /**
     * Splits an amount into a base and a count of four-digit groups (万 = 10^4 each), so that
     * amount ≈ base × 10^(4 × groups): the base keeps the leading one to four digits and at most
     * two more as decimals, cut rather than rounded, without trailing zeros. For example
     * "123456789" gives ("1.23", 2), "50000" gives ("5", 1) and "9999" gives ("9999", 0). Decimals
     * of the amount itself are dropped.
     */
    public static Pair<String, Integer> getSimplifyMoney(String money) {
        String integerPart = new BigDecimal(StringUtils.trim(money)).setScale(0, RoundingMode.DOWN).toPlainString();
        String sign = "";
        if (integerPart.startsWith("-")) {
            sign = "-";
            integerPart = integerPart.substring(1);
        }
        int groupNum = (integerPart.length() - 1) / 4;
        int leadingLength = integerPart.length() - groupNum * 4;
        String leading = integerPart.substring(0, leadingLength);
        String decimals = StringUtils.stripEnd(
                integerPart.substring(leadingLength, Math.min(integerPart.length(), leadingLength + 2)), "0");
        String base = StringUtils.isEmpty(decimals) ? leading : leading + "." + decimals;
        if ("0".equals(base)) {
            sign = "";
        }
        return Pair.of(sign + base, groupNum);
    }

    /**
     * Shows a (base, groups) pair of getSimplifyMoney. Chinese uses 万 for an odd group and one 亿
     * per two groups (3 groups: "万亿", 4: "亿亿"; Traditional: 萬, 億), e.g. ("1.23", 2) gives
     * "1.23亿". Other languages get the value in K, M, B, T, Qa, Qi, Sx, Sp, Oc, No, Dc steps of
     * 1000, with at most two decimals cut, e.g. ("1.23", 2) gives "123M"; past Dc it is written
     * as a power of ten, e.g. "1.5e36".
     */
    public static String formatSimplifyMoney(Pair<String, Integer> simplifyMoney, Locale locale) {
        String base = simplifyMoney.getLeft();
        int groupNum = simplifyMoney.getRight() == null ? 0 : Math.max(0, simplifyMoney.getRight());
        if (locale == null || "zh".equals(locale.getLanguage())) {
            boolean traditional = locale != null && ("TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry())
                    || "MO".equals(locale.getCountry()) || "Hant".equals(locale.getScript()));
            String wan = traditional ? "萬" : "万";
            String yi = traditional ? "億" : "亿";
            StringBuilder unit = new StringBuilder();
            if (groupNum % 2 == 1) {
                unit.append(wan);
            }
            for (int i = 0; i < groupNum / 2; i++) {
                unit.append(yi);
            }
            return base + unit;
        }
        BigDecimal value = new BigDecimal(base).movePointRight(groupNum * 4);
        String sign = value.signum() < 0 ? "-" : "";
        value = value.abs();
        int integerDigits = value.precision() - value.scale();
        int thousands = integerDigits <= 3 ? 0 : (integerDigits - 1) / 3;
        if (thousands < SHORT_SCALE_UNITS.length) {
            BigDecimal scaled = value.movePointLeft(thousands * 3).setScale(2, RoundingMode.DOWN).stripTrailingZeros();
            return sign + scaled.toPlainString() + SHORT_SCALE_UNITS[thousands];
        }
        int exponent = integerDigits - 1;
        BigDecimal mantissa = value.movePointLeft(exponent).setScale(2, RoundingMode.DOWN).stripTrailingZeros();
        return sign + mantissa.toPlainString() + "e" + exponent;
    }

    private static BigDecimal toDecimal(String money) {
        if (StringUtils.isBlank(money)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(StringUtils.trim(money));
    }
}
