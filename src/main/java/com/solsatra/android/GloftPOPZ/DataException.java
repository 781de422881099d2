/*
 * Checked error thrown by SaveStorage.getValue when reading fails; both constructors are
 * identical.
 */
package com.solsatra.android.GloftPOPZ;

public final class DataException extends BaseException {
    public DataException() {
    }

    public DataException(byte b) {
    }
}
