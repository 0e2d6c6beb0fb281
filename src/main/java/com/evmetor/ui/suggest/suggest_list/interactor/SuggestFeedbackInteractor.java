/*
 * Posts one feedback event per call, turning an action index into an action name string.
 */
package com.evmetor.ui.suggest.suggest_list.interactor;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;

/**
 * Tells the recommendations service what the user did with a suggestion, in the background and
 * with no result. The callers' codes: 0 listed, 1 shown, 2 saved to the library, 4 full text
 * opened at the journal.
 */
public class SuggestFeedbackInteractor extends Interactor<SuggestFeedbackInteractor.Params, Void> {

    /**
     * Indexed directly by the caller's action, so the order here fixes what each index means; for
     * example, action 3 sends "opened". An index outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] USER_ACTIONS = {"listed", "shown", "saved", "opened", "full_text"};

    private final RequestsFactoryEx requestsFactory;

    public SuggestFeedbackInteractor(RequestsFactoryEx requestsFactory) {
        // No Context is passed to the base class.
        super(null);
        this.requestsFactory = requestsFactory;
    }

    /**
     * Packs the arguments into Params and hands them to the base class's execute.
     */
    public void execute(String trace, int action) {
        execute(new Params(trace, action));
    }

    @Override
    public Void doExecuteBlocking(Params params) throws Exception {
        // The response is not read; only completion or an exception matters.
        requestsFactory.newPostRecommendationsActionFeedbackRequest(
                params.trace, 0, USER_ACTIONS[params.action], 0).run();
        return null;
    }

    public static class Params {
        final String trace;
        final int action;

        Params(String trace, int action) {
            this.trace = trace;
            this.action = action;
        }
    }
}
