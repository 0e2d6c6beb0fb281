/*
 * The two callbacks bracket the dispatch of an activity result: prepareForResult comes before it
 * and notifyResultReceived after.
 */
package unnamed;

/**
 * A fragment manager that wants to know when an activity result is about to be dispatched to its
 * fragments and when it has been.
 */
public interface ResultAwareFragmentManager {

    void prepareForResult();

    void notifyResultReceived();
}
