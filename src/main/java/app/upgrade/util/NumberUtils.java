/*
 * Helpers that divide two whole numbers exactly with BigDecimal at a chosen scale and rounding
 * mode, plus a shared one-decimal formatter.
 */
package app.upgrade.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Utility class for common operations on numbers.
 */
public class NumberUtils {

    /**
     * Pattern "0.0" always prints one decimal place, so 7 formats as "7.0".
     */
    public static DecimalFormat ONE_DECIMAL = new DecimalFormat("0.0");

    /**
     * Perform the division of the input.
     * 
     * @param modifier
     *            the dividend
     * @param denominator
     *            the divisor
     * @param value
     *            the scale of the result
     * @param roundingMode
     *            the rounding mode to decide the rounding operation.
     * 
     * @return the double value of the division.
     */
    public static double divideToDouble(long modifier, long denominator,
            int value, int roundingMode) {
        BigDecimal a = new BigDecimal(modifier);
        BigDecimal b = new BigDecimal(denominator);

        // roundingMode takes a BigDecimal rounding constant. A zero denominator throws
        // ArithmeticException. With modifier 1, denominator 3, scale 2 and half-up rounding, the
        // result is 0.33.
        return a.divide(b, value, roundingMode).doubleValue();
    }

    /**
     * Divide the given input.
     * 
     * @param modifier the dividend
     * @param denominator the divisor
     * @param value the scale of the result
     * @param roundingMode BigDecimal mode
     * 
     * @return String represents of input.
     */
    public static String divideToString(int modifier, int denominator,
            int value, int roundingMode) {
        BigDecimal a = new BigDecimal(modifier);
        BigDecimal b = new BigDecimal(denominator);

        // The string keeps the full scale, including trailing zeros. Dividing 1 by 4 at scale 3
        // gives "0.250".
        return a.divide(b, value, roundingMode).toString();
    }

}
