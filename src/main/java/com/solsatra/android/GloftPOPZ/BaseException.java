/*
 * Empty checked exception that DataException and GameException extend.
 */
package com.solsatra.android.GloftPOPZ;

public class BaseException extends Exception {
}
