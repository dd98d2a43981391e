package unnamed;

/**
 * The row types of the platform's replies, by the index ResponseHandler dispatches on: 0 a line
 * of text, 1 a link, 2 the page title, 3 a setting, 4 clear the page, 5 an image, 6 a notice (the
 * screen's own messages; a reply row of this type is skipped), 7 a result, 8 a ranking row, 9 a
 * scroll, 10 a redirect, 11 a list row. platformserver.PlatformServer sends the same strings.
 */
final class ActionTypes {
    /**
     * The order is the contract: index n must stay the name of row type n, or ResponseHandler
     * dispatches rows to the wrong handler.
     */
    static final String[] names = { "text", "link", "title", "setting", "clear", "image", "notice", "result",
            "ranking", "scroll", "redirect", "list" };
}
