/*
 * Holds one permission name string constant for this package.
 */
package ru.zenmerel.cardashboard;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "ru.zenmerel.cardashboard.permission.C2D_MESSAGE";
    }
}
