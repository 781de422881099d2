/*
 * Checked exception type that declares no members of its own.
 */
package com.solsatra.android.GloftPOPZ;

public final class GameException2 extends Exception {
}
