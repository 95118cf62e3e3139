/*
 * Holds the permission name string for C2D_MESSAGE.
 */
package net.calreto.soulheart;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.calreto.soulheart.permission.C2D_MESSAGE";
    }
}
