/*
 * Subclass of BaseException with no fields or behavior of its own.
 */
package com.solsatra.android.GloftPOPZ;

public final class GameException extends BaseException {
}
