package jp.co.evrevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import jp.co.evrevan.framework.auth.MFDigestUtility;

/**
 * Sets the Robolectric device as a phone has it: the app's signing certificate, ANDROID_ID,
 * external storage mounted, a browser, and the Play Store app when it is installed. Intents that
 * no installed app can take fail with ActivityNotFoundException, as on a phone.
 */
public final class Phone {
    public static final String PLAY_STORE = "com.android.vending";
    public static final String BROWSER = "com.android.browser";

    private Phone() {
    }

    public static void setUp(Application app, byte[] certificate, String androidId, boolean playStoreInstalled) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        Signature[] signatures = { new Signature(certificate) };
        // Edits the record the shadow package manager serves, so getPackageInfo reports the
        // certificate in both the old signatures field and signingInfo, whichever one the caller
        // reads.
        PackageInfo packageInfo = packageManager.getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.signatures = signatures;
        packageInfo.signingInfo = new SigningInfo();
        shadowOf(packageInfo.signingInfo).setSignatures(signatures);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // From here startActivity throws for an intent that no registered activity matches, so
        // each viewer below must be registered with a filter.
        shadowOf(app).checkActivities(true);
        installViewer(packageManager, BROWSER);
        if (playStoreInstalled) {
            installViewer(packageManager, PLAY_STORE);
        }
    }

    /** The Base64 SHA-1 of the certificate: the token by which the game names its signing key. */
    public static String token(byte[] certificate) {
        return Base64.encodeToString(MFDigestUtility.digestSHA1(certificate), Base64.NO_WRAP);
    }

    /**
     * Makes a call as the game does, from its own thread, while the main thread runs what is
     * posted to it (the review service's answers) until the call returns.
     */
    public static void onGameThread(Runnable call) throws InterruptedException {
        Thread game = new Thread(call, "game");
        game.start();
        // Runs the main looper between waits so that answers the call posts there are delivered; a
        // call that blocks on them would otherwise never end.
        while (game.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            // Waits at most 10 ms at a time, so posts made after the last idle still run.
            game.join(10);
        }
    }

    private static void installViewer(ShadowPackageManager packageManager, String packageName) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only https VIEW intents resolve to these viewers.
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(viewer, filter);
    }
}
