/*
 * Checks push messaging: the token reported once the app starts with the phone-state permission,
 * topics subscribed by the permission result and by the bridge, and modules opened with push=yes
 * when the activity was started from a push.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;

import cytetro.circuit.activities.push.DataPush;
import cytetro.circuit.activities.push.PushListener;
import cytetro.circuit.activities.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PushTest extends AppTest {

    @Test
    public void theTokenIsAskedAtStartWithThePhoneStatePermission() {
        List<String> tokens = new ArrayList<>();
        // The permission is granted before the activity is created, so start-up already has it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(MainActivity.class).create();
        // The listener is set after create and still gets exactly one non-empty token, which only
        // arrives once idle() runs the queued work.
        PushManager.getInstance().setListener(new PushListener() {
            @Override
            public void onTokenChanged(String token) {
                tokens.add(token);
            }

            @Override
            public void onMessagereceved(DataPush data) {
            }
        });
        idle();
        assertEquals(1, tokens.size());
        assertFalse(tokens.get(0).isEmpty());
    }

    @Test
    public void topicsAreSubscribedAfterThePermissionAndFromTheBridge() {
        start();
        // The subscribed topics are read by reflection from the FirebaseMessaging instance, and
        // the checks below watch the same live set.
        Set<String> topics = ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
        // Request code 1 with READ_PHONE_STATE granted subscribes topic 0.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(topics.contains("0"));
        bridge.subscribePushV2("12");
        assertTrue(topics.contains("12"));
        bridge.unsubscribePushV2("12");
        assertFalse(topics.contains("12"));
    }

    @Test
    public void startedByAPushModulesOpenWithPushYes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A from extra of /topics/0 marks the start as coming from a push.
        intent.putExtra("from", "/topics/0");
        start(intent);
        new File(files() + "visite").mkdirs();
        new File(files() + "visite/index.html").createNewFile();
        try {
            bridge.loadModule("visite", "");
            assertTrue(loaded(webModule).contains("file:///" + files() + "visite/index.html?push=yes"));
        } finally {
            // MainActivity.push is static, so it is reset even when the test fails, to keep it out
            // of later tests in the same JVM.
            MainActivity.push = false;
        }
    }
}
