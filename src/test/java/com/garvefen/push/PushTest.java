package com.garvefen.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import host.Host;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The relay's pushes, as FCM delivers them to BahariMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ME = "amina@example.com";
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
        host.launch(null);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void mailPushPostsTheNewMessage() throws Exception {
        host.enable(ME);
        host.server.deliver(ME, "Juma Otieno", "juma@example.com", "Your code", "Your login code is 583920.\n Thanks");
        assertEquals(1, host.deliver());
        List<Notification> shown = host.notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Juma Otieno", Host.title(n));
        assertEquals("Your code", Host.text(n));
        assertEquals(3, n.actions.length);
        assertEquals("Copy 583920", n.actions[0].title.toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().endsWith("Your login code is 583920. Thanks"));
    }
}
