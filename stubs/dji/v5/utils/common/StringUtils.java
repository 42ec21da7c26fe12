/* Stand-in for the drone SDK's string helpers: number rounding and formatting, app strings. */
package dji.v5.utils.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtils {
    /** Rounded half up to two decimals; NaN and infinities stay as they are. */
    public static double formatDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The value in a java.text.DecimalFormat pattern, e.g. "#0" or "0.00". */
    public static String formatDouble(double value, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String getResStr(int resId) {
        return ContextUtil.getContext().getString(resId);
    }
}
