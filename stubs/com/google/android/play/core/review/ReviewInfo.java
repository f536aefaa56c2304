// Stand-in for Google Play's in-app review (Play Core is not served here): the token that
// ReviewManager.requestReviewFlow hands to launchReviewFlow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
