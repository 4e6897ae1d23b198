/*
 * Single-method interface whose implementations, lambdas included, receive a Result through
 * onComplete.
 */
package app.callbacks;

public interface Callback {
    void onComplete(Result result);
}
