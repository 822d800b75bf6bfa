/*
 * Detects a captive portal on the current network and opens a browser so the user can sign in.
 * checkUrl ignores a url equal to the last one it saw; for a new one it starts an AsyncTask. That
 * task requests a probe URL without following redirects and treats any answer other than 204 No
 * Content as a portal. On a portal, openInBrowser launches the first installed browser of the two
 * it checks, or opens the store listing when neither is present.
 */
package com.melnerex.openwifiseeker.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CaptivePortalHandler {
    private Context context;
    private String lastUrl = "";


    public CaptivePortalHandler(Context context){
        this.context = context;
    }

    /**
     * The first browser package is tried before the second. The intent names an explicit launcher
     * component, and FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity.
     */
    private void openInBrowser(String url){
        if(isFirefoxInstalled(context)){
            Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(url));
            ComponentName cn = new ComponentName( "org.mozilla.firefox",  "org.mozilla.firefox.App");
            intent.setComponent(cn);
            intent.addCategory( Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else if(isChromeInstalled(context)){
            Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(url));
            ComponentName cn = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
            intent.setComponent(cn);
            intent.addCategory( Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else{
            openFirefoxStore(context);
        }
    }

    private void openFirefoxStore(Context context){
        // The market scheme opens the store app. If no app handles it, startActivity throws
        // ActivityNotFoundException.
        Uri uri = Uri.parse("market://details?id=org.mozilla.firefox");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private boolean isChromeInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; the returned
            // info is not used.
            pm.getPackageInfo("com.android.chrome", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private boolean isFirefoxInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("org.mozilla.firefox", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }


    private boolean hasCaptivePortal() {
        HttpURLConnection urlConnection = null;

        try {
            // The probe's address can be set with the system property openwifiseeker.portal.probe.
            URL url = new URL(System.getProperty("openwifiseeker.portal.probe", "http://clients3.google.com/generate_204"));
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a portal's redirect such as 302 shows up as a non-204
            // code.
            urlConnection.setInstanceFollowRedirects(false);
            // A timeout throws IOException, which returns false, so an unreachable network counts
            // as having no portal.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setUseCaches(false);
            // getInputStream sends the request and throws IOException on a 4xx or 5xx status. For
            // example, 204 returns false, 302 returns true and 404 returns false.
            urlConnection.getInputStream();

            // We got a valid response, but not from the real google
            return urlConnection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT;
        } catch (IOException e) {
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public void checkUrl(String url){
        // The same url twice in a row starts no second check. Because lastUrl starts empty, an
        // initial call with an empty url does nothing.
        if(lastUrl.equals(url))
            return;

        lastUrl = url;

        // Each new url starts a fresh task. The url itself is not passed on; only its change
        // triggers the check.
        new ConnectivityCheckTask().execute("");
    }

    public void clearUrl() {
        // Resetting lets the next checkUrl with the previous url run the check again.
        lastUrl = "";
    }

    private class ConnectivityCheckTask extends AsyncTask<String, Integer, Void> {


        @Override
        protected Void doInBackground(String... params) {
            // The probe blocks for up to the timeouts, so it runs in doInBackground.
            if(hasCaptivePortal()){
                // A fixed address is opened, not the url passed to checkUrl.
                openInBrowser("http://google.com");
            }



            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

        }

    }
}
