/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), which is not served
 * by any package registry. It provides only what the app calls. The checker always refuses: it
 * never grants a license.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Accepts the arguments of the real policy and keeps none of them.
 */
public class ServerManagedPolicy
  implements Policy
{
  public ServerManagedPolicy(Context context, Obfuscator obfuscator) {}
}
