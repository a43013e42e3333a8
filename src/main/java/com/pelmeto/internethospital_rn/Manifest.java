/*
 * Holds the app's custom push permission names as string constants for use in code.
 */
package com.pelmeto.internethospital_rn;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.pelmeto.internethospital_rn.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE="com.pelmeto.internethospital_rn.permission.MIPUSH_RECEIVE";
  }
}
