/*
 * Final subclass of BaseException that adds no members.
 */
package com.solsatra.android.GloftPOPZ;

public final class MenuScreen extends BaseException {
}
