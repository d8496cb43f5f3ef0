package fi.selbenix.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fi.selbenix.common.Log;

/**
 * Hands URLs that an ad opens to the system: the browser or another app, the dialer, a video player.
 */
final class MraidSystemEvents {
    private MraidSystemEvents() {
    }

    /**
     * The target is accepted for the MRAID call's sake; every URL opens outside the app.
     */
    static void openUrl(String url, String target, Context context) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
    }

    static void openPhoneDialer(String url, Context context) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), context);
    }

    static void playVideo(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        startActivity(intent, context);
    }

    private static void startActivity(Intent intent, Context context) {
        // Needed when context is not an Activity; starting an activity from such a context without
        // it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.warn("No activity for " + intent.getData());
        }
    }
}
