/*
 * Runs a real server and real clients over loopback through OmeaFixture.Remote, which is started
 * once for the class in startServer and closed in stopServer. Echo agents answer with their name,
 * the request and the calling user. They are registered under /echo, under /checked limited to one
 * user class, and under /group through a multiplexer that creates one agent per user group. The
 * /files agent stores an upload or sends back the last one. The static fields are written by
 * server-side agents and read by test threads, so tests poll with short sleeps or block on queues
 * with timeouts.
 */
package torn.omea.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.framework.OmeaFixture.Login;
import torn.omea.framework.OmeaFixture.Remote;
import torn.omea.framework.errors.OmeaException;
import torn.omea.utils.OmeaLogger;

import static org.junit.jupiter.api.Assertions.*;

/** Server and client over loopback with the caller's delegates and agents. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class NetTest {

    /**
     * One server, shared by every test in the class.
     */
    static Remote remote;
    /**
     * Grows as users subscribe, because removeNotificationListener does nothing.
     */
    static final List<User> listeners = new CopyOnWriteArrayList<User>();
    /**
     * Written by the upload call and read by a later download call, which may run on another
     * server thread.
     */
    static volatile byte[] uploaded;
    /**
     * Counts agents created by the multiplexer across the whole class, which the routing test's
     * exact count relies on.
     */
    static final AtomicInteger groups = new AtomicInteger();

    /** An agent answering each request with the request and the calling user. */
    static class Echo implements ServiceAgent {
        final String name;
        Echo(String name) { this.name = name; }

        /**
         * "MESSAGE" gets only a confirmation, which the client's message call returns as null. Any
         * other request gets name:request:user, and an anonymous caller shows as null.
         */
        public void handleCall(Object request, Call call) throws OmeaException {
            if ("MESSAGE".equals(request))
                call.say(CallParts.CONFIRMATION);
            else
                call.say(name + ":" + request + ":" + ServerUtils.getUser());
        }

        public void addNotificationListener(User user) { listeners.add(user); }
        public void removeNotificationListener(User user) { }
    }

    @BeforeAll
    static void startServer() throws Exception {
        remote = new Remote();
        remote.server.enableStandardUtilities();
        remote.server.setServiceProvider("/echo", new Echo("echo"));
        remote.server.setServiceProvider("/checked", ServerUtils.checkUserClass(DefaultUser.class, new Echo("checked")));
        remote.server.setServiceProvider("/group", new ServiceMultiplexer<String>() {
            // A null user gives "anonymous"; otherwise the group is the first character of the
            // user's text, so "ann" gives "a".
            protected String getGroupForUser(User user) {
                return user == null ? "anonymous" : user.toString().substring(0, 1);
            }

            protected ServiceAgent createServiceForUserGroup(String group) {
                // Runs once per new group: ann's two calls share group a, and the anonymous call
                // adds a second group, giving 2.
                groups.incrementAndGet();
                return new Echo("group " + group);
            }
        });
        remote.server.setServiceProvider("/files", new ServiceAgent() {
            public void handleCall(Object request, Call call) throws OmeaException {
                if ("UPLOAD".equals(request)) {
                    ByteArrayOutputStream target = new ByteArrayOutputStream();
                    // The upload is stored only if receiving succeeded.
                    if (UploadFileProtocole.receiveFile(target, call))
                        uploaded = target.toByteArray();
                } else
                    DownloadFileProtocole.sendFile(new ByteArrayInputStream(uploaded), call);
            }

            public void addNotificationListener(User user) { }
            public void removeNotificationListener(User user) { }
        });
    }

    @AfterAll
    static void stopServer() {
        remote.close();
    }

    @Test
    void callsPingTimeAndLogin() throws Exception {
        DefaultClient client = remote.client(new Login("ann"));
        assertTrue(client.ping() >= 0);
        Date time = client.serverTime();
        // Server and client share a machine, so the server clock must be within 5 seconds of the
        // local one.
        assertTrue(Math.abs(time.getTime() - System.currentTimeMillis()) < 5000);
        assertEquals("echo:hi:ann", CallCases.query(client, "/echo", "hi").call());
        assertEquals("echo:again:ann", CallCases.query(client, "/echo", "again").call(new TimePeriod(5000)));
        assertNull(CallCases.message(client, "/echo", "MESSAGE").call());
        assertEquals(new DefaultUser("ann"), CallCases.getAuthorizedUser(client).call());
        // Checked loosely, because other tests share the same server.
        assertTrue(remote.server.getCallCount() >= 1);
        client.shutdown();
        assertFalse(client.isOperating());
        // After shutdown, the client refuses to start new calls.
        assertThrows(OmeaException.class, () -> client.newCall("/echo"));
    }

    @Test
    void refusedLoginAndUnknownServiceFail() throws Exception {
        DefaultClient refused = remote.client(new Login("bad"));
        OmeaException e = assertThrows(OmeaException.class, () -> CallCases.query(refused, "/echo", "hi").call());
        assertEquals("Authorization failed", e.getCause().getMessage());

        final List<Throwable> logged = new CopyOnWriteArrayList<Throwable>();
        // The test raises the level to FINE and adds a handler that collects logged
        // OmeaExceptions, so it can see how the server reports the unknown service.
        Logger log = OmeaLogger.getLogger("torn.omea.net");
        log.setLevel(Level.FINE);
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getThrown() instanceof OmeaException)
                    logged.add(record.getThrown());
            }
            public void flush() { }
            public void close() { }
        };
        log.addHandler(handler);
        DefaultClient client = remote.client(new Login("ann"));
        assertThrows(OmeaException.class, () -> CallCases.query(client, "/nothing", "hi").call());
        // Logging may happen on another thread, so this waits up to about 2 seconds (100 × 20 ms).
        for (int i = 0; i < 100 && logged.isEmpty(); i++)
            Thread.sleep(20);
        log.removeHandler(handler);
        assertEquals("Unknown service: /nothing", logged.get(0).getMessage());
        // A failed call leaves the client usable.
        assertEquals("echo:still:ann", CallCases.query(client, "/echo", "still").call());
    }

    @Test
    void pushReachesListeningClients() throws Exception {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        Login login = new Login("pat");
        DefaultClient client = remote.client(login);
        client.setReaderForService("/echo", new NotificationConsumer() {
            public void subscriptionStarted() { }
            public void consumeNotification(Object notification) { received.add(notification); }
            public void subscriptionStoped() { }
        });
        // Notifications can arrive only after the subscription exists.
        login.awaitSubscription();
        User pat = new DefaultUser("pat");
        // Polls for up to about 5 seconds until the Echo agent has recorded pat as a listener.
        for (int i = 0; i < 100 && !listeners.contains(pat); i++)
            Thread.sleep(50);
        assertTrue(remote.server.isUserListening(pat));
        assertTrue(client.isSubscriptionEnabled());

        remote.server.dispatchMessage("/echo", "to all", CallCases.ALL);
        assertEquals("to all", received.poll(10, TimeUnit.SECONDS));
        // This dispatch must not reach pat; the next poll receiving "to pat" shows that nothing
        // came in between.
        remote.server.dispatchMessage("/echo", "to nobody", CallCases.createGenericHandler(false, false));
        remote.server.sendToUser("/echo", pat, "to pat");
        assertEquals("to pat", received.poll(10, TimeUnit.SECONDS));
        // Sending to a user who is not listening fails instead of being dropped silently.
        OmeaException e = assertThrows(OmeaException.class,
            () -> remote.server.sendToUser("/echo", new DefaultUser("nobody"), "lost"));
        assertTrue(e.getMessage().startsWith("No listening user"));
    }

    @Test
    void failingConsumerKeepsTheListenerAlive() throws Exception {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        Login login = new Login("kim");
        DefaultClient client = remote.client(login);
        client.setReaderForService("/echo", new NotificationConsumer() {
            public void subscriptionStarted() { }
            public void consumeNotification(Object notification) {
                received.add(notification);
                if ("fail".equals(notification))
                    throw new IllegalStateException("consumer failed");
            }
            public void subscriptionStoped() { }
        });
        login.awaitSubscription();
        User kim = new DefaultUser("kim");
        for (int i = 0; i < 100 && !remote.server.isUserListening(kim); i++)
            Thread.sleep(50);
        // The consumer throws on "fail", and the later "after" arriving shows the listener keeps
        // running.
        remote.server.sendToUser("/echo", kim, "fail");
        assertEquals("fail", received.poll(10, TimeUnit.SECONDS));
        remote.server.sendToUser("/echo", kim, "after");
        assertEquals("after", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void filesGoUpAndComeBack() throws Exception {
        byte[] data = new byte[10000];
        // A fixed seed keeps the 10000 test bytes the same on every run.
        new Random(1).nextBytes(data);
        final List<Long> progress = new CopyOnWriteArrayList<Long>();
        LargeTransferMonitor monitor = new LargeTransferMonitor() {
            public boolean askForCancel() { return false; }
            public void transferProgress(long bytesSent) { progress.add(bytesSent); }
            public void sourceFailed(Throwable t) { fail(t); }
            public void targetFailed(Throwable t) { fail(t); }
        };
        DefaultClient client = remote.client(new Login("ann"));
        // One call carries the upload and then the download, and finishCall ends it.
        Call call = client.newCall("/files", true);
        call.say("UPLOAD");
        assertTrue(UploadFileProtocole.sendFile(new ByteArrayInputStream(data), call, monitor));
        // The last progress report equals the full size.
        assertEquals(Long.valueOf(10000), progress.get(progress.size() - 1));

        progress.clear();
        call.say("DOWNLOAD");
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        assertTrue(DownloadFileProtocole.receiveFile(back, call, monitor));
        client.finishCall(call);
        assertArrayEquals(data, back.toByteArray());
        // The download reports progress exactly three times for these 10000 bytes.
        assertEquals(3, progress.size());
    }

    @Test
    void servicesAreRoutedPerUser() throws Exception {
        DefaultClient ann = remote.client(new Login("ann"));
        // An empty login makes the server see no user, so the group is "anonymous" and the echoed
        // user is null.
        DefaultClient anonymous = remote.client(new Login(""));
        assertEquals("group a:x:ann", CallCases.query(ann, "/group", "x").call());
        assertEquals("group a:y:ann", CallCases.query(ann, "/group", "y").call());
        assertEquals("group anonymous:x:null", CallCases.query(anonymous, "/group", "x").call());
        assertEquals(2, groups.get());

        assertEquals("checked:x:ann", CallCases.query(ann, "/checked", "x").call());
        // For an anonymous user, the checked service returns an OmeaException as the call's result
        // instead of throwing.
        Object refused = CallCases.query(anonymous, "/checked", "x").call();
        assertTrue(refused instanceof OmeaException, String.valueOf(refused));
    }
}
