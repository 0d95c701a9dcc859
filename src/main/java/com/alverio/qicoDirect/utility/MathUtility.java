package com.alverio.qicoDirect.utility;

import android.os.Build;

/**
 * Misc methods to support operations that depend on 64 bit data
 */
public class MathUtility {

    /**
     * Returns the int value that is equal to value, if possible.
     *
     * @param value the long value to narrow
     * @return the narrowed int value
     * @throws ArithmeticException if the operation overflows the int type
     */
    public static int toIntExact(long value) {
        // Math.toIntExact is only available from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Math.toIntExact(value);
        }

        // Fallback for platforms without Math.toIntExact
        int ret = (int) value;
        // The cast keeps the low 32 bits, and a round trip detects loss. 2^31 casts to -2^31,
        // which differs, so it throws.
        if ((long)ret != value ) {
            throw new ArithmeticException("integer overflow");
        }
        return ret;
    }

}
