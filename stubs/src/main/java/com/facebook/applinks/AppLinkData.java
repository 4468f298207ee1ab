// Plain stand-in for the Facebook SDK's AppLinkData (an ad service, not rebuilt). The deferred
// link is whatever the example or a test gave with setDeferredLink, else none; a link from an
// activity is its launching intent's data.
package com.facebook.applinks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static volatile Uri deferredLink;
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** The ad service's part: the link the next deferred fetch answers (null for none). */
    public static void setDeferredLink(Uri link) {
        deferredLink = link;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        Uri link = deferredLink;
        completionHandler.onDeferredAppLinkDataFetched(link == null ? null : new AppLinkData(link));
    }

    public static AppLinkData createFromActivity(Activity activity) {
        Uri data = activity.getIntent() == null ? null : activity.getIntent().getData();
        return data == null ? null : new AppLinkData(data);
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    @Override
    public String toString() {
        return "AppLinkData(" + targetUri + ")";
    }
}
