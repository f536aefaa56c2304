/*
 * Holds the name of this package's C2D_MESSAGE permission as a string constant.
 */
package jp.co.evrevan.mahjongpop;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.evrevan.mahjongpop.permission.C2D_MESSAGE";
    }
}
