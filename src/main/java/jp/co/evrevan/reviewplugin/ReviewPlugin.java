/*
 * Shows the Play in-app review flow for an activity, and opens the app's Play Store page instead
 * when the device is older than Lollipop, the review request fails or setup throws. openAppRating
 * requests a ReviewInfo and launches the flow from that request's completion listener. It shares
 * an AtomicBoolean with the listeners so that a caller on a background thread can block until the
 * flow ends. openStore builds the store details URL from the activity's package name.
 */
package jp.co.evrevan.reviewplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

public class ReviewPlugin
{
    private static final String MARKET_DETAILS_URL = "https://play.google.com/store/apps/details?id=";
    
    /**
     * A caller on the main thread returns at once, and the flow then finishes later through the
     * listeners.
     */
    public static void openAppRating(final Activity activity) {
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT)
        {
            try {
                ReviewManager reviewManager = ReviewManagerFactory.create(activity.getApplicationContext());
                Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                // Stays true while the review flow is still running
                AtomicBoolean isReviewTaskFinished = new AtomicBoolean(true);
                
                // Only a successful request launches the review flow; a failed request falls back
                // to the store page.
                request.addOnCompleteListener(completedTask -> {
                    try {
                        if (completedTask.isSuccessful()) {
                            ReviewInfo reviewInfo = completedTask.getResult();
                            Task<Void> launchFlow = reviewManager.launchReviewFlow(activity, reviewInfo);
                            launchFlow.addOnCompleteListener((finishedFlow) -> {
                                // Cleared on any outcome of the launched flow, so the waiting loop
                                // below ends even when the flow itself fails.
                                isReviewTaskFinished.set(false);
                            });
                        }
                        else
                        {
                            openStore(activity);
                            isReviewTaskFinished.set(false);
                        }
                    }
                    catch (Exception e)
                    {
                        // An exception inside the listener ends the wait without opening the
                        // store.
                        isReviewTaskFinished.set(false);
                    }
                });
                
                // The listeners run on the main thread, so waiting there would never end.
                while (isReviewTaskFinished.get() && Looper.myLooper() != Looper.getMainLooper()) {
                    // Polls every 10 ms rather than blocking, which leaves the main thread free to
                    // run the listeners that clear the flag.
                    SystemClock.sleep(10);
                }
            } catch (Exception e)
            {
                openStore(activity);
            }
        }
        else
        {
            openStore(activity);
        }
    }
    
    public static void openStore(final Activity activity) {
        // For a package named a.b, the URL ends in details?id=a.b.
        String url = MARKET_DETAILS_URL + activity.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Aims the intent at the Play Store app first; if that app cannot handle it,
            // ActivityNotFoundException sends control to the catch, which retries without a
            // package so that any handler of the URL can open it.
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // This second attempt is not guarded here, so a failure propagates to the caller.
            activity.startActivity(intent);
        }
    }
}
