/*
 * Runs the calls a game makes into the UUID, signature and review code on a Robolectric device and
 * prints each outcome rather than asserting it. Each input is read from a system property with a
 * default, Phone.setUp prepares the device, and the certificate's token feeds both
 * UuidManager.createInstance and SignatureUtility.getKeySignature. The UUID calls run in a fixed
 * order so that each printed value shows the effect of the one before it. The review calls come
 * last because they need a started activity and a pumped main looper.
 */
package jp.co.evrevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HexFormat;

import jp.co.evrevan.framework.auth.UuidManager;
import jp.co.evrevan.reviewplugin.ReviewPlugin;
import jp.co.evrevan.signatureplugin.SignatureUtility;

/**
 * Does the game's part: sets the device as a phone has it, then calls what the game calls and
 * prints each result. Kept out of the test run; README gives the command and its properties.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityExample {

    /**
     * It asserts nothing, so the run passes unless a call throws; the Robolectric runner is what
     * supplies the Android environment.
     */
    @Test
    public void run() throws Exception {
        // Any of these can be overridden with -D; the defaults keep the {"key_crypt": ...} JSON
        // shape that createInstance parses.
        String accessKeyJson = System.getProperty("accessKey", "{\"key_crypt\":\"example-access-key\"}");
        String sharedKeyJson = System.getProperty("sharedKey", "{\"key_crypt\":\"example-shared-key\"}");
        String serviceGroupJson = System.getProperty("serviceGroup", "{\"service\":\"jp.co.evrevan.mahjongpop\",\"group\":\"private\"}");
        // The property is hex text; parseHex throws IllegalArgumentException on odd length or a
        // non-hex character, which ends the run.
        byte[] certificate = HexFormat.of().parseHex(System.getProperty("certificate", "30820122300d06092a864886f70d0101010500"));
        String androidId = System.getProperty("androidId", "9774d56d682e549c");
        String uuid = System.getProperty("uuid", "123e4567-e89b-12d3-a456-426614174000");
        // parseBoolean is true only for "true" in any case, so any other value, such as "yes",
        // leaves the Play Store out.
        boolean playStore = Boolean.parseBoolean(System.getProperty("playStore", "true"));

        Application app = RuntimeEnvironment.getApplication();
        // The device is set up first, so every later call sees the signing certificate, ANDROID_ID
        // and mounted storage that setUp installs.
        Phone.setUp(app, certificate, androidId, playStore);
        String token = Phone.token(certificate);

        // createInstance gives null when a JSON argument cannot be parsed, which is why the other
        // branch may use the manager freely.
        UuidManager manager = UuidManager.createInstance(app, accessKeyJson, sharedKeyJson, serviceGroupJson, token);
        if (manager == null) {
            print("createInstance", "null (bad JSON)");
        } else {
            print("getInitializeResult", manager.getInitializeResult());
            print("getUUID", manager.getUUID());
            // A second instance built from the same inputs shows whether the UUID stored by the
            // first is read back, as after a restart.
            UuidManager secondStart = UuidManager.createInstance(app, accessKeyJson, sharedKeyJson, serviceGroupJson, token);
            print("getUUID (second start)", secondStart.getUUID());
            print("getSharedUUID", manager.getSharedUUID());
            // setUUIDSafe reports success as a boolean; the getUUID after it shows whether the
            // value actually took.
            print("setUUID(" + uuid + ")", manager.setUUIDSafe(uuid));
            print("getUUID", manager.getUUID());
            // resetUUID returns the newly made UUID, so its result is printed directly.
            print("resetUUID", manager.resetUUID());
        }

        // The key is null when the token matches no signing certificate, so it is checked before
        // hex formatting.
        byte[] key = SignatureUtility.getKeySignature(app, token);
        print("getKeySignature", key == null ? "null" : HexFormat.of().formatHex(key));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // openAppRating runs on its own thread while the main looper is idled, because the review
        // tasks deliver their results through handlers posted to the main thread.
        Phone.onGameThread(() -> ReviewPlugin.openAppRating(activity));
        // opened takes the next started activity off the queue, so each check shows only what was
        // launched since the previous one.
        print("openAppRating opened", opened(activity));
        ReviewPlugin.openStore(activity);
        print("openStore opened", opened(activity));
    }

    private static String opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return "no page";
        }
        // A null package means the intent is left to any matching viewer instead of being pinned
        // to the Play Store.
        return intent.getDataString() + " (package " + intent.getPackage() + ")";
    }

    private static void print(String call, Object result) {
        System.out.println(call + ": " + result);
    }
}
