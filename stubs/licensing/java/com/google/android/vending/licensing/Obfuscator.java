/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), which is not served
 * by any package registry. It provides only what the app calls. The checker always refuses: it
 * never grants a license.
 */
package com.google.android.vending.licensing;

/**
 * Marker for the obfuscator a policy is built with; the stand-in stores nothing, so it needs no
 * methods.
 */
public interface Obfuscator
{
}
