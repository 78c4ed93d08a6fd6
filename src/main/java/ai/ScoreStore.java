/*
 * Five process-wide mutable score slots, each starting at -1.
 */
package ai;

public class ScoreStore {
    public static long firstScore = -1;
    public static long secondScore = -1;
    public static long thirdScore = -1;
    public static long fourthScore = -1;
    public static long fifthScore = -1;
}
