// Stand-in for Google Play's in-app review (Play Core is not served here). The review service
// belongs to the Play Store app, so a review flow is granted only where that app is installed;
// the review card itself is the Play Store's, so launching the flow completes at once.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(final Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                try {
                    context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
                    return Task.success(new ReviewInfo());
                } catch (PackageManager.NameNotFoundException e) {
                    return Task.failure(e);
                }
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                // Ignores its arguments, succeeds at once; Play's completes after the flow ends.
                return Task.success(null);
            }
        };
    }
}
