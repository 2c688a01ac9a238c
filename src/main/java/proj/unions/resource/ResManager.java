package proj.unions.resource;

/**
 * The progress of the game's resource work: mCountPercent is the part of it done, from 0 to 1,
 * of mIamgeTotalength.
 */
public class ResManager {

    public static float mCountPercent = 0.0f;
    /**
     * mCountPercent times this is the amount done: 0.5 of 100 is 50.
     */
    public static int mIamgeTotalength = 100;
}
