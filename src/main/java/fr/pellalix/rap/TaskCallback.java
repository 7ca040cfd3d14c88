package fr.pellalix.rap;

/**
 * A running metadata fetch, as the screen holds it: it can only be cancelled. AsyncTask's own
 * cancel implements it.
 */
interface TaskCallback {
    /**
     * Same signature as AsyncTask.cancel, so an AsyncTask subclass implements it without extra
     * code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
