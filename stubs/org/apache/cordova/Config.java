/*
 * Stand-in for Cordova 3's Config (Cordova 3 is not served in the form this app calls): the start
 * page and the plug-in features of res/xml/config.xml.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This stub reads only the content, feature and android-package param elements of config.xml and
 * prefixes every content src with the asset folder, unlike Cordova 3's Config, which also reads
 * access and preference elements.
 */
public final class Config {

    private static final String TAG = "Config";

    private static String startUrl;

    /** Plug-in class names by service name. */
    private static final Map<String, String> plugins = new HashMap<String, String>();

    private Config() {
    }

    static void init(Activity activity) {
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        XmlResourceParser xml = activity.getResources().getXml(id);
        String service = null;
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("content".equals(xml.getName())) {
                    startUrl = "file:///android_asset/www/" + xml.getAttributeValue(null, "src");
                } else if ("feature".equals(xml.getName())) {
                    service = xml.getAttributeValue(null, "name");
                } else if ("param".equals(xml.getName()) && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    plugins.put(service, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (XmlPullParserException e) {
            LOG.e(TAG, "Error reading config.xml", e);
        } catch (IOException e) {
            LOG.e(TAG, "Error reading config.xml", e);
        } finally {
            xml.close();
        }
    }

    public static String getStartUrl() {
        return startUrl;
    }

    static String getPluginClass(String service) {
        return plugins.get(service);
    }
}
