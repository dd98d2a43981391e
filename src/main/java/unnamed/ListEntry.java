package unnamed;

/**
 * An entry of a NamedList; the list keeps it as it is given.
 */
final class ListEntry {
}
