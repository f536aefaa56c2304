/*
 * Checks which Debug calls reach logcat by reading Robolectric's ShadowLog under the application's
 * package name as the tag. Debug messages appear only once debug mode is on, while info, error and
 * exception calls always log. Debug.init runs before each test.
 */
package jp.co.evrevan.framework.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    private String tag;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Debug.init(app);
        tag = app.getPackageName();
    }

    @Test
    public void logReachesLogcatOnlyInDebugMode() {
        Debug.log("hidden");
        // No entry after the first log call shows that debug mode starts off.
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());

        Debug.setDebugMode(true);
        Debug.log("shown");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        // Each message is prefixed with the caller's file name and line in brackets, so the
        // pattern fixes the file but accepts any line number.
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches("\\[DebugTest\\.java:\\d+\\] shown"));
    }

    @Test
    public void infoAndErrorsAlwaysLog() {
        Debug.info("started");
        Debug.logError("failed");
        Debug.logException(new IllegalStateException("thrown"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        assertEquals(3, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertTrue(logs.get(0).msg.endsWith("] started"));
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg.endsWith("] failed"));
        // The exception entry is checked through the throwable attached to the log item, not
        // through its message text.
        assertEquals("thrown", logs.get(2).throwable.getMessage());
    }
}
