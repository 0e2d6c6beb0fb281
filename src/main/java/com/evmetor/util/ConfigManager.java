/*
 * Reads and writes app settings in one SharedPreferences, with defaults from BuildConfig or
 * constants, and keeps an in-memory list of application features. The constructor hands an
 * ApplicationFeaturesObserverInteractor a callback that replaces features with each delivered
 * list, then calls init to start it. Setters use apply, so the write reaches disk asynchronously
 * while later reads on the same preferences see the new value at once.
 */
package com.evmetor.util;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Environment;

import com.evmetor.BuildConfig;
import com.evmetor.interactor.ApplicationFeaturesObserverInteractor;
import com.evmetor.interactor.BaseObserverInteractor;
import com.evmetor.interactor.ObserverInteractor;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ConfigManager implements BaseObserverInteractor.BaseObserverCallback<List<String>> {

    public final SharedPreferences preferences;
    public final LinkedList<String> features;

    public ConfigManager(SharedPreferences preferences, ContentResolver resolver) {
        this.preferences = preferences;
        this.features = new LinkedList<>();

        ObserverInteractor<Void, BaseObserverInteractor.BaseObserverCallback> interactor = new ApplicationFeaturesObserverInteractor(resolver);
        interactor.setCallback(this);
        interactor.setCallback(new ApplicationFeaturesObserverInteractor.BaseObserverCallback<List<String>>() {
            @Override
            public void onLoadFinished(List<String> applicationFeatures) {
                // Clearing before addAll makes features mirror the latest delivered list instead
                // of piling up earlier ones.
                features.clear();
                features.addAll(applicationFeatures);
            }
        });
        interactor.init(null);
    }

    public boolean isSyncOnLoad() {
        // Until a value is stored, and again after removeAllSharedPrefSettings, the build's
        // syncOnLoadEnabled flag decides.
        return preferences.getBoolean("SyncOnLoad", BuildConfig.syncOnLoadEnabled);
    }

    public void setSyncOnLoad(boolean value) {
        preferences.edit().putBoolean("SyncOnLoad", value).apply();
    }

    public void setABTestingEnabled(boolean value) {
        preferences.edit().putBoolean("EnableABTesing", value).apply();
    }

    public boolean isABTestingEnabled() {
        return preferences.getBoolean("EnableABTesing", false);
    }

    public int getDefaultAnnotationCreationColor() {
        return preferences.getInt("DefaultAnnotationColor", AnnotationColorUtils.DEFAULT_ANNOTATION_COLOR);
    }

    public void setDefaultAnnotationCreationColor(int color) {
        preferences.edit().putInt("DefaultAnnotationColor", color).apply();
    }

    public void setDownloadFilesOnSync(boolean value) {
        preferences.edit().putBoolean("DownloadFilesOnSync", value).apply();
    }

    public boolean isDownloadFilesOnSync() {
        return preferences.getBoolean("DownloadFilesOnSync", false);
    }

    public void removeAllSharedPrefSettings() {
        // Removes every key, so each getter falls back to its default; the in-memory features list
        // is left as it is.
        preferences.edit().clear().apply();
    }

    public boolean isAddDocumentToMyPublicationsConfirmationPermanentlyAccepted() {
        return preferences.getBoolean("AddDocToMyPubsDontAskMeAgain", false);
    }

    public void setAddDocumentToMyPublicationsConfirmationPermanentlyAccepted() {
        preferences.edit().putBoolean("AddDocToMyPubsDontAskMeAgain", true).apply();
    }

    public boolean isAnalyticsEnabled() {
        // Compile-time flags rather than preferences: setters and clearing preferences do not
        // affect them.
        return BuildConfig.analyticsEnabled;
    }

    public boolean isStrictModeEnabled() {
        return BuildConfig.strictModeEnabled;
    }

    public File getCurrentFilesFolder() {
        // The default argument is evaluated on every call, so the Evmetor folder under external
        // storage is created even when a stored path exists.
        String file = preferences.getString("FilesPath", getNonRemovableFilesFolder().toString());
        File rootFolder = new File(file);
        // A stored folder that no longer exists is created again, with any missing parents, before
        // being returned.
        if (!rootFolder.exists()) rootFolder.mkdirs();
        return rootFolder;
    }

    public void setFilesFolder(File rootFolder) {
        preferences.edit().putString("FilesPath", rootFolder.toString()).apply();
    }

    public File getNonRemovableFilesFolder() {
        File rootFolder = new File(Environment.getExternalStorageDirectory(), "Evmetor");
        if (!rootFolder.exists()) rootFolder.mkdirs();
        return rootFolder;
    }

    @Override
    public void onLoadFinished(List<String> applicationFeatures) {
    }
}
