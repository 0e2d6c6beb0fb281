/*
 * Sends screen-view states to Adobe Mobile Analytics, turning internal screen identifiers into
 * friendly names read from the XML resource ui_component_translation. The constructor configures
 * Adobe's Config with the context, then parses the XML into screenNames. onResumeGuestUser and
 * onResumeRegisteredUser look the identifier up and call Analytics.trackState with fixed context
 * data, the access type and, for registered users, the stored user id. onPause and onResume only
 * pause and start Adobe lifecycle collection. Identifiers absent from the XML are not tracked.
 */
package com.evmetor.analytics.managers;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import evmetor.com.analytics.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdobeAnalyticsManager implements AnalyticsManager {

    private static final String TAG = "AdobeAnalyticsManager";

    // context data keys
    private static final String SCREEN_NAME = "screen.name";
    private static final String SCREEN_SECTION = "screen.section";
    private static final String USER_ACCESSTYPE = "user.accessType";
    private static final String EVENT_SCREEN_VIEW = "event.screenView";
    private static final String USER_ID = "user.id";
    private static final String APP_BUSINESS_UNIT = "app.businessUnit";
    private static final String APP_PRODUCT_NAME = "app.productName";

    // context data values
    private static final String SCREEN_SECTION_VALUE = "md:mob";
    private static final String PRODUCT_NAME = "md";
    private static final String PRODUCT_BUSINESS_UNIT = "ELS:RP:ST";
    private static final String ACCESS_TYPE_REGISTERED = "md:registered-user";
    private static final String ACCESS_TYPE_GUEST = "md:guest";

    /**
     * Key is the element text (screen identifier), value is its screen.name attribute; the TreeMap
     * keeps keys sorted, which orders the debug log output.
     */
    private final Map<String, String> screenNames = new TreeMap<>();
    /**
     * The constructor stores its argument as given; setUserId later replaces it with an
     * "md:"-prefixed value.
     */
    private String userId;

    public AdobeAnalyticsManager(Context context, String userId) {

        this.userId = userId;

        Config.setDebugLogging(Boolean.FALSE);
        Config.setContext(context);

        initScreenTranslation(context);
    }

    /**
     * A guest call yields five entries with the guest access type; a registered call with a
     * non-empty user id adds user.id for six. event.screenView is the Integer 1, which is why the
     * map value type is Object.
     */
    private Map<String, Object> buildParams(boolean isRegisteredUser) {

        Map<String, Object> params = new HashMap<>();
        params.put(APP_BUSINESS_UNIT, PRODUCT_BUSINESS_UNIT);
        params.put(APP_PRODUCT_NAME, PRODUCT_NAME);
        params.put(EVENT_SCREEN_VIEW, 1);
        params.put(SCREEN_SECTION, SCREEN_SECTION_VALUE);
        params.put(USER_ACCESSTYPE,
                isRegisteredUser ? ACCESS_TYPE_REGISTERED : ACCESS_TYPE_GUEST);

        // TextUtils.isEmpty treats null and "" alike, so a missing user id just leaves the user.id
        // key out.
        if (isRegisteredUser && !TextUtils.isEmpty(userId)) {
            params.put(USER_ID, userId);
        }

        return params;
    }

    private String getFriendlyName(String fragmentName) {
        String friendlyName = screenNames.get(fragmentName);
        Log.d(TAG, "getFriendlyName() called with: fragmentName = ["
                + fragmentName + "] friendlyName = [" + friendlyName + "]");
        // An unknown key gives null from the map; both null and empty become "", so callers check
        // a single case.
        if (TextUtils.isEmpty(friendlyName)) {
            return "";
        }
        return friendlyName;
    }

    private void initScreenTranslation(Context context) {
        Log.d(TAG, "initialiseScreenTranslation: ");

        screenNames.clear();

        try {
            // IO and parse errors are logged and swallowed; the map keeps whatever entries were
            // added before the failure and the manager stays usable.
            XmlResourceParser xml = context.getResources().getXml(R.xml.ui_component_translation);
            processXml(xml);
        } catch (IOException e) {
            Log.e(TAG, "initialiseScreenTranslation: ", e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "initialiseScreenTranslation: ", e);
        }
    }

    private void trackScreen(String fragmentName, boolean isRegisteredUser) {

        String screenName = getFriendlyName(fragmentName);
        // Screens with no mapping are skipped entirely, with no call to Adobe.
        if (TextUtils.isEmpty(screenName)) {
            return;
        }

        Map<String, Object> params = buildParams(isRegisteredUser);

        params.put(SCREEN_NAME, screenName);
        // Every screen uses the same state name "State"; the friendly name travels only in the
        // screen.name context entry.
        Analytics.trackState("State", params);
    }

    /**
     * Walks the pull-parser events. For example, an element with screen.name="Home" and text
     * HomeFragment sets componentName to "Home" at START_TAG and processedTo to "HomeFragment" at
     * TEXT, then END_TAG stores HomeFragment→Home. A start tag without exactly one screen.name
     * attribute resets both values to "Unknown", so its end tag is skipped by the equality check.
     */
    private void processXml(XmlResourceParser parser) throws IOException, XmlPullParserException {
        Log.d(TAG, "processXml() called with: ui_component_translation");

        // Advances past START_DOCUMENT so the loop begins at the first real event.
        parser.next();
        int eventType = parser.getEventType();
        String componentName = "Unknown";
        String processedTo = "Unknown";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getAttributeCount() == 1 &&
                            parser.getAttributeName(0).equals(SCREEN_NAME)) {
                        componentName = parser.getAttributeValue(0);
                        processedTo = "Unknown";
                    } else {
                        componentName = "Unknown";
                        processedTo = "Unknown";
                    }
                    break;
                case XmlPullParser.TEXT:
                    processedTo = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if (!componentName.equals(processedTo)) {
                        screenNames.put(processedTo, componentName);
                    }
                    break;
            }

            eventType = parser.next();
        }

        Log.d(TAG, "processXml: " + screenNames);
        Log.d(TAG, "processXml: " + screenNames.size());

        parser.close();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "AdobeAnalyticsManager onPause: ");
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onResume(Activity activity) {
        Log.d(TAG, "AdobeAnalyticsManager onResumeRegisteredUser: ");
        Config.collectLifecycleData(activity);
    }

    @Override
    public void onResumeGuestUser(String screenId) {
        trackScreen(screenId, false);
    }

    @Override
    public void onResumeRegisteredUser(String screenId) {
        Log.d(TAG, "AdobeAnalyticsManager onResumeRegisteredUser: ");
        trackScreen(screenId, true);
    }

    @Override
    public void setUserId(String userId) {
        // String concatenation turns a null argument into "md:null", which is non-empty and so
        // would be sent as user.id.
        this.userId = "md:" + userId;
    }
}
