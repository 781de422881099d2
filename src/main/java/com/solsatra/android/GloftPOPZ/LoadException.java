/*
 * Checked exception with no fields or constructors of its own.
 */
package com.solsatra.android.GloftPOPZ;

public final class LoadException extends Exception {
}
