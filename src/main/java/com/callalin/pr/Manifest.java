/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.callalin.pr;

public final class Manifest 
{ 
  public static final class permission 
  { 
    public static final String C2D_MESSAGE = "com.callalin.pr.permission.C2D_MESSAGE"; 
  }
}
