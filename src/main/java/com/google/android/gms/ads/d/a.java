/*
 * Declares a nested holder of seven int constants, s1 through s7, whose values are consecutive and
 * rise by one from the first.
 */
package com.google.android.gms.ads.d;

public final class a {

  public static final class a_2 {
    public static final int s1 = 2131492895;
    public static final int s2 = 2131492896;
    public static final int s3 = 2131492897;
    public static final int s4 = 2131492898;
    public static final int s5 = 2131492899;
    public static final int s6 = 2131492900;
    public static final int s7 = 2131492901;
  }
}
