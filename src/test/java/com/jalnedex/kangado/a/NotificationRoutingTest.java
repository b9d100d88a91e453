/*
 * Robolectric tests that start SplashActivity with notification extras and check which screen it
 * forwards to and with which extras. route adds the three notification extras only when a type is
 * given, and msg_body only when a body is given. It then runs the splash through setup, requires
 * it to finish, and returns the intent it started.
 */
package com.jalnedex.kangado.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalnedex.kangado.a.util.SettingSubViewActivity;
import com.jalnedex.kangado.a.util.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SplashActivity opens the screen that a notification's transactionType names. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRoutingTest {

    private static Intent route(String type, String key, String body) {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (type != null) {
            tap.putExtra("notificationKey", "n1").putExtra("transactionType", type).putExtra("transactionKey", key);
        }
        if (body != null) {
            tap.putExtra("msg_body", body);
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void eachTypeOpensItsScreenWithItsExtras() {
        // Type N opens a chat whose chat_id is the key parsed as a number and whose chat_type is
        // N; type Z leaves chat_type unset.
        Intent chat = route("N", "42", null);
        assertOpens(ChatActivity.class, chat);
        assertEquals(42L, chat.getLongExtra("chat_id", 0));
        assertEquals("N", chat.getStringExtra("chat_type"));
        assertEquals(null, route("Z", "42", null).getStringExtra("chat_type"));

        // Each of these six types opens the task view with task_id taken from the key.
        for (String type : new String[] {"C", "A", "D", "O", "T", "Y"}) {
            Intent task = route(type, "7", null);
            assertOpens(RequestViewActivity.class, task);
            assertEquals(7L, task.getLongExtra("task_id", 0));
        }
        assertEquals("key9", route("1", "key9", null).getStringExtra("comp_key"));
        assertEquals(5L, route("G", "5", null).getLongExtra("group_id", 0));
        assertOpens(TaskMapActivity.class, route("K", "8", null));
        Intent pay = route("P", "9", null);
        assertOpens(PaymentActivity.class, pay);
        assertEquals("Payment", pay.getStringExtra("pay_title"));
        assertOpens(PaymentListActivity.class, route("Q", "0", null));
        // Type 0 opens a page whose URL contains /bundle/app?, and an empty key still opens the
        // same screen.
        Intent bundle = route("0", "3", null);
        assertOpens(SettingSubViewActivity.class, bundle);
        assertTrue(bundle.getStringExtra("form_url").contains("/bundle/app?"));
        assertOpens(SettingSubViewActivity.class, route("0", "", null));

        // An unknown type X with a body opens the message popup, titled Kango.
        Intent popup = route("X", "1", "Hello there");
        assertOpens(PopupMsgActivity.class, popup);
        assertEquals("Hello there", popup.getStringExtra("message"));
        assertEquals("Kango", popup.getStringExtra("title"));
    }

    @Test
    public void missingExtrasOrAnUnknownTypeWithoutMessageOpenMain() {
        // Without a type or a body, and also for an unknown type without a body, the splash falls
        // back to MainActivity.
        assertOpens(MainActivity.class, route(null, null, null));
        assertOpens(MainActivity.class, route("X", "1", null));
    }
}
