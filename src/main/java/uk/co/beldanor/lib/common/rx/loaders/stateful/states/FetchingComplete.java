package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * Loading finished with content, the body of a successful response.
 */
public class FetchingComplete implements State {

    private final Object mContent;

    public FetchingComplete(Object content) {

        mContent = content;
    }

    public Object getContent() {

        return mContent;
    }
}
