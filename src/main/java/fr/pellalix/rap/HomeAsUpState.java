package fr.pellalix.rap;

/**
 * Whether the action bar shows home as up, once that has been worked out.
 */
final class HomeAsUpState {
    boolean determined;
    /**
     * Meaningful only once determined is true.
     */
    boolean homeAsUp;
}
