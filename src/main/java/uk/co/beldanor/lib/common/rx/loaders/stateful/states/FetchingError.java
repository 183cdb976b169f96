/*
 * Loading state holding the Throwable that ended the stream, made by RxStatefulLoadingTransformer.
 */
package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * Loading failed.
 */
public class FetchingError implements State {

    private final Throwable mError;

    public FetchingError(Throwable error) {

        mError = error;
    }

    public Throwable getError() {

        return mError;
    }
}
