package com.evmetor.api;

import android.content.Context;

import com.evmetor.api.impl.DefaultEvmetorSdk;

public class EvmetorSdkFactory {

    /**
     * Returns the concrete DefaultEvmetorSdk rather than the EvmetorSdk interface.
     */
    public static DefaultEvmetorSdk getInstance() {
        return DefaultEvmetorSdk.getInstance();
    }

    /**
     * Reads version_name from the resources of the given context.
     */
    public static String getSdkVersion(Context context) {
        return context.getResources().getString(R.string.version_name);
    }
}
