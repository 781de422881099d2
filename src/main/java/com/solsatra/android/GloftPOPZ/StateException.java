/*
 * Checked exception with no message, fields or constructors of its own.
 */
package com.solsatra.android.GloftPOPZ;

public final class StateException extends Exception {
}
