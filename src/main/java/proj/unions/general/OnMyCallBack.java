package proj.unions.general;

/**
 * The game's callback: code 2 is a progress text, 1 done, 0 an error.
 */
public interface OnMyCallBack {

    /**
     * No meaning is given here for codes other than 0, 1 and 2.
     */
    void onReceive(String message, int code, Object data);
}
