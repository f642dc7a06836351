/*
 * Keeps one Dropbox API v2 client for the app, with its access token in the private "dropbox"
 * shared preferences. startAuth launches the OAuth2 flow; once it returns, getClient picks up the
 * token, saves it and builds the client, and isLogged then reports true. Installs that still keep
 * an OAuth1 key and secret in the "prefs" preferences are moved to OAuth2 by convertFromV1Token,
 * with getKeys and clearKeys reading and wiping those keys. stopAuth drops the saved token, the
 * cached client and the last flow's result.
 */
package com.talravio.DataVault;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxOAuth1AccessToken;
import com.dropbox.core.DbxOAuth1Upgrader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    public static final String ACCOUNT_PREFS_NAME = "prefs";
    public static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    /**
     * Static, so one client is shared by all activities until stopAuth clears it.
     */
    private static DbxClientV2 sDbxClient;

    /**
     * Builds one client and caches it until stopAuth. The token comes from the stored "dropbox"
     * prefs, or else from a just-finished OAuth2 flow. Failing both, it comes from upgrading old
     * v1 keys. A new token is saved. With none of these it returns null and caches nothing.
     */
    public static DbxClientV2 getClient(Activity activity) {
        if (sDbxClient == null) {

            SharedPreferences prefs = activity.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
            String accessToken = prefs.getString("access-token", null);
            if (accessToken == null) {
                accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    prefs.edit().putString("access-token", accessToken).apply();
                }
                else {
                    accessToken = convertFromV1Token(activity);
                    if (accessToken != null) {
                        prefs.edit().putString("access-token", accessToken).apply();
                    }
                }
            }
            if (accessToken != null) {
                // The client sends its requests through OkHttp3 with that library's default client
                // settings.
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("DataVault/6.3")
                        .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                        .build();
                sDbxClient = new DbxClientV2(requestConfig, accessToken);
            }
        }
        return sDbxClient;
    }

    /**
     * Reflects only the result of the most recent OAuth2 flow held by Auth, not the stored token,
     * so it can be false while isLogged is true.
     */
    public static boolean isAuthed() {
        return Auth.getOAuth2Token() != null;
    }

    public static boolean isLogged(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        return prefs.getString("access-token", null) != null;
    }

    public static void startAuth(Activity activity) {
        Auth.startOAuth2Authentication(activity, APP_KEY);
    }

    public static void stopAuth(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        // Writing null removes the key, so isLogged turns false. Clearing the cached client and the
        // last flow's result makes the next getClient read the prefs again.
        prefs.edit().putString("access-token", null).apply();
        sDbxClient = null;
        AuthActivity.result = null;
    }

    // Methods concerning upgrading via V1 token
    private static void clearKeys(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Returns null when no complete key pair is stored or when a DbxException is thrown; in the
     * error case the old keys stay and are tried again on a later getClient. After a successful
     * exchange the OAuth1 token is disabled and the old keys are cleared, so a successful upgrade
     * happens only once.
     */
    public static String convertFromV1Token(Activity activity) {
        String accessToken = null;
        DbxAppInfo appInfo = new DbxAppInfo(APP_KEY, APP_SECRET);
        String[] keys = getKeys(activity);
        if (keys != null) {
            try {
                DbxOAuth1AccessToken oldAccessToken = new DbxOAuth1AccessToken(keys[0], keys[1]);
                DbxRequestConfig requestConfig = new DbxRequestConfig("DataVault/6.3");
                DbxOAuth1Upgrader oAuth1Upgrader = new DbxOAuth1Upgrader(requestConfig, appInfo);
                accessToken = oAuth1Upgrader.createOAuth2AccessToken(oldAccessToken);
                oAuth1Upgrader.disableOAuth1AccessToken(oldAccessToken);

                clearKeys(activity);

            } catch (DbxException ex) {
                System.err.println("Error getting OAuth 2 access token: " + ex.getMessage());
                return null;
            }
        }
        return accessToken;
    }

    /**
     * Returns a two-element array of key then secret only when both are stored, otherwise null.
     */
    private static String[] getKeys(Activity activity) {
        String[] ret = null;
        SharedPreferences prefs = activity.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
        }
        return ret;
    }
}
