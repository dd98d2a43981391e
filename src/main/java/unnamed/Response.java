package unnamed;

/**
 * A platform result: code 0 is success; subCode and msg are what the server adds.
 */
public final class Response {
    private int code;
    private int subCode;
    private String msg;

    public Response(int code, int subCode, String msg) {
        this.code = code;
        this.subCode = subCode;
        this.msg = msg;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Returned as passed in; nothing here replaces a null or empty message.
     */
    public final String getMessage() {
        return msg;
    }
}
