package unnamed;

/**
 * Marks a user-info row (list id 7) among the handler's items; its values are not kept.
 */
final class UserEntry {
}
