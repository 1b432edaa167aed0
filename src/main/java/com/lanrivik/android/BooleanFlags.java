/*
 * Holds two Boolean constants that both refer to Boolean.FALSE.
 */
package com.lanrivik.android;

public final class BooleanFlags {
  public static final Boolean falseFlag = Boolean.FALSE;;

  public static final Boolean falseFlagAlias = falseFlag;
}
