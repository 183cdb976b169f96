/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package uk.co.beldanor.lib;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.example.taxiapp.permission.C2D_MESSAGE";
  }
}
