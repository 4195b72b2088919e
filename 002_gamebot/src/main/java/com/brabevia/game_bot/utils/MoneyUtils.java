package com.brabevia.game_bot.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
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


        // Generate parts - 1 random points
        for (int i = 0; i < parts - 1; i++) {
            BigInteger point;
            do {
                // A bitLength-sized random value can be as large as 2^bitLength - 1, so this
                // rejects draws at or above total. If total is 0, every draw fails and the loop
                // never ends.
                point = new BigInteger(total.bitLength(), random);
            } while (point.compareTo(total) >= 0);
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
}
