package unnamed;

/**
 * Marks a friend row (list ids 8 and 10) among the handler's items; its values are not kept.
 */
final class FriendEntry {
}
