/*
 * Document viewer application policy that refuses every event. Text copy and paste is refused
 * directly; any other event is logged at info level with its name and this class name, then
 * refused.
 */
package com.evmetor.ui.document.pdf_reader;

import android.util.Log;

import androidx.annotation.NonNull;

import com.pspdfkit.configuration.policy.ApplicationPolicy;

public class CustomApplicationPolicy extends ApplicationPolicy {

    @Override
    public boolean hasPermissionForEvent(@NonNull PolicyEvent event) {
        switch (event) {
            case TEXT_COPY_PASTE:
                return false;
            default:
                Log.i(CustomApplicationPolicy.class.getSimpleName(), String.format("event %s not included in current policy: %s", event, getClass().getSimpleName()));
                return false;
        }
    }
}
