/*
 * Checks ReviewPlugin on a phone with and without the Play Store. With it, the review flow
 * completes on the main looper without opening a page, and openStore targets the Play Store
 * package. Without it, openAppRating opens the store's web page in whatever viewer takes it.
 */
package jp.co.evrevan.reviewplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.evrevan.example.Phone;

@RunWith(RobolectricTestRunner.class)
public class ReviewPluginTest {

    /**
     * Setup comes before the activity is built, so the Play Store and browser viewers are already
     * registered.
     */
    private Activity phone(boolean playStoreInstalled) {
        Phone.setUp(RuntimeEnvironment.getApplication(), new byte[] { 1 }, "9774d56d682e549c", playStoreInstalled);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks a single launch.
     */
    private static void assertStorePage(Activity activity, String expectedPackage) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), intent.getDataString());
        assertEquals(expectedPackage, intent.getPackage());
    }

    @Test
    public void withThePlayStoreTheReviewFlowRunsAndTheStorePageOpensInIt() {
        Activity activity = phone(true);
        ReviewPlugin.openAppRating(activity);
        // Idling runs the posted review callbacks; the null afterwards shows that the flow opened
        // no page.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ReviewPlugin.openStore(activity);
        assertStorePage(activity, Phone.PLAY_STORE);
    }

    @Test
    public void withoutThePlayStoreTheStorePageOpensInAnyViewer() throws Exception {
        Activity activity = phone(false);
        // Called as the game does, from its own thread, with the main looper pumped until the call
        // returns; the null package shows any viewer may open the page.
        Phone.onGameThread(() -> ReviewPlugin.openAppRating(activity));
        assertStorePage(activity, null);
    }
}
