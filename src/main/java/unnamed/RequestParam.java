package unnamed;

/**
 * One name=value pair a page adds to the request it sends (a link's or a redirect's addField).
 */
public final class RequestParam {
    public String name;
    public String value;

    /**
     * Both are percent-encoded when sent, so a null name or value fails in encode.
     */
    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
