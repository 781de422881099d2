/*
 * Marker interface that declares no methods.
 */
package com.solsatra.android.GloftPOPZ;

public interface Callback {
}
