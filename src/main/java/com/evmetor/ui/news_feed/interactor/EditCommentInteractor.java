/*
 * Edits an existing comment on the server, sending the new text and the mentioned profiles in one
 * patch request. It returns the comment that the server sends back.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.Comment;

import java.util.List;

public class EditCommentInteractor extends Interactor<EditCommentInteractor.EditCommentInteractorParams, Comment> {

    private final RequestsFactoryEx requestsFactory;

    public EditCommentInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public Comment doExecuteBlocking(EditCommentInteractorParams params) {
        // The response resource is returned as it is, so callers get the server's version of the
        // comment rather than their own input.
        return requestsFactory.newPatchCommentRequest(params.commentId, params.text, params.mentionedProfiles).run().resource;
    }

    /**
     * Bundles the comment id, the replacement text and the mentioned profiles. The list is stored
     * by reference, not copied.
     */
    public static class EditCommentInteractorParams {
        final String commentId;
        final String text;
        final List<Profile> mentionedProfiles;

        public EditCommentInteractorParams(String commentId, String text, List<Profile> mentionedProfiles) {
            this.commentId = commentId;
            this.text = text;
            this.mentionedProfiles = mentionedProfiles;
        }
    }
}
