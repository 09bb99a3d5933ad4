/*
 * Checked exception carrying an SKB result code, with a fixed table that turns known codes into
 * readable messages. Error codes are offsets below BASE. The static block fills ERROR_MESSAGE_MAP
 * once at class initialization, before any constructor can run, so getErrorMessage always sees the
 * full table. The constructor builds its message from that table plus the raw code, and
 * getSkbResult returns the code unchanged.
 */
package com.pelvenor.skb;

import java.util.HashMap;
import java.util.Map;

public class SkbException extends Exception {
    public final static int RESULT_SUCCESS = 0;
    public final static int RESULT_FAILURE = -1;

    /**
     * Error codes count down from here. ERROR_INTERNAL is -80000 - 1 = -80001 and
     * ERROR_OUT_OF_RANGE is -80009. The second group starts at ERROR_EVALUATION_EXPIRED = -80000 -
     * 101 = -80101.
     */
    private final static int BASE = -80000;
    public final static int ERROR_INTERNAL = (BASE - 1);
    public final static int ERROR_INVALID_PARAMETERS = (BASE - 2);
    public final static int ERROR_NOT_SUPPORTED = (BASE - 3);
    public final static int ERROR_OUT_OF_RESOURCES = (BASE - 4);
    public final static int ERROR_BUFFER_TOO_SMALL = (BASE - 5);
    public final static int ERROR_INVALID_FORMAT = (BASE - 6);
    public final static int ERROR_ILLEGAL_OPERATION = (BASE - 7);
    public final static int ERROR_INVALID_STATE = (BASE - 8);
    public final static int ERROR_OUT_OF_RANGE = (BASE - 9);

    public final static int ERROR_EVALUATION_EXPIRED = (BASE - 101);
    public final static int ERROR_KEY_CACHE_FAILED = (BASE - 102);
    public final static int ERROR_INVALID_EXPORT_KEY_VERSION = (BASE - 103);
    public final static int ERROR_INVALID_EXPORT_KEY = (BASE - 104);

    private static final long serialVersionUID = 1L;

    private final int result;
    /**
     * Written only in the static block and read only by getErrorMessage, so this private plain
     * HashMap does not change after class initialization.
     */
    private static final Map<Integer, String> ERROR_MESSAGE_MAP = 
            new HashMap<Integer, String>();
    static {
        ERROR_MESSAGE_MAP.put(RESULT_FAILURE, "FAILURE");

        ERROR_MESSAGE_MAP.put(ERROR_BUFFER_TOO_SMALL, "SKB Error: buffer too small");
        ERROR_MESSAGE_MAP.put(ERROR_EVALUATION_EXPIRED, "SKB Error: evaluation time has expired");
        ERROR_MESSAGE_MAP.put(ERROR_ILLEGAL_OPERATION, "SKB Error: illegal operation");
        ERROR_MESSAGE_MAP.put(ERROR_INTERNAL, "SKB Error: internal");
        ERROR_MESSAGE_MAP.put(ERROR_INVALID_EXPORT_KEY, "SKB Error: invalid export key");
        ERROR_MESSAGE_MAP.put(ERROR_INVALID_EXPORT_KEY_VERSION, "SKB Error: invalid export key version");
        ERROR_MESSAGE_MAP.put(ERROR_INVALID_FORMAT, "SKB Error: invalid format");
        ERROR_MESSAGE_MAP.put(ERROR_INVALID_PARAMETERS, "SKB Error: invalid parameters");
        ERROR_MESSAGE_MAP.put(ERROR_INVALID_STATE, "SKB Error: invalid state");
        ERROR_MESSAGE_MAP.put(ERROR_KEY_CACHE_FAILED, "SKB Error: key cache failed");
        ERROR_MESSAGE_MAP.put(ERROR_NOT_SUPPORTED, "SKB Error: not supported");
        ERROR_MESSAGE_MAP.put(ERROR_OUT_OF_RANGE, "SKB Error: out of range");
    };

    /**
     * Codes with no entry fall back to "Unknown error". For example, RESULT_SUCCESS (0) has no
     * entry.
     */
    private static String getErrorMessage(int result) {
        if (ERROR_MESSAGE_MAP.containsKey(result))
            return ERROR_MESSAGE_MAP.get(result);
        return "Unknown error";
    }

    /**
     * Package-private, so Java code outside com.pelvenor.skb can catch this exception but not
     * construct it.
     */
    SkbException(int result) {
        // For example, a result of -80005 gives "SKB Error: buffer too small (SKB result code:
        // -80005)", and an unlisted 7 gives "Unknown error (SKB result code: 7)".
        super(getErrorMessage(result) + " (SKB result code: " + result + ")");
        this.result = result;
    }

    public int getSkbResult()
    {
        return this.result;
    }
}
