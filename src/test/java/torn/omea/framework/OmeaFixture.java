/*
 * Supplies the omea tests with a schema, a small data set, query cases and both in-memory and
 * networked contexts. The static set-up registers the company, person and work pools, work pairing
 * a person with a company, on one Meta; fill writes two companies, four people and three work
 * links through an EditableContext and commits. MemoryContext keeps committed objects in a map and
 * answers a query by testing each stored object; its transactions buffer writes and apply them on
 * commit. Remote wires a DefaultServer with a login check, an OmeaServiceAgent at /omea and any
 * clients made through it, and closes them together.
 */
package torn.omea.framework;

import java.net.ServerSocket;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.StandardContextMetaData;
import torn.omea.framework.net.OmeaServiceAgent;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.ErrorQueryResult;
import torn.omea.framework.utils.State;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultServer;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.DefaultUser;
import torn.omea.net.GenericClient;

import static torn.omea.framework.functions.OmeaFunctions.attribute;
import static torn.omea.framework.functions.OmeaFunctions.fixed;
import static torn.omea.framework.functions.OmeaFunctions.pathToAttribute;
import static torn.omea.framework.queries.Queries.*;

/**
 * What an application using OMEA writes itself: its metadata, a server context
 * (here in memory), its transactions, and the wiring of server, agent and client.
 * Shared by the omea tests, with one small data set.
 */
public class OmeaFixture {

    public static class Meta extends StandardContextMetaData {
        Meta() { super("omea-test"); }
    }

    public static class Status extends State {
        public static final Status ACTIVE = new Status("active", "A");
        public static final Status RETIRED = new Status("retired", "R");
        Status(String name, String code) { super(name, code); }
    }

    /**
     * Statics initialise in textual order, so META must come before the pools it creates, and WORK
     * after PERSON and COMPANY, which it pairs.
     */
    public static final Meta META = new Meta();
    public static final SimplePool COMPANY = META.createSimplePool("company", Long.class);
    public static final SimplePool PERSON = META.createSimplePool("person", Long.class);
    public static final PairPool WORK = META.createPairPool("work", PERSON, COMPANY, "person", "company");

    static {
        // Slots are added once, at class initialisation; mentor refers back to the person pool
        // itself.
        COMPANY.addAttribute("name", String.class);
        PERSON.addAttribute("name", String.class);
        PERSON.addAttribute("notes", String.class);
        PERSON.addAttribute("born", java.util.Date.class);
        PERSON.addAttribute("status", Status.class);
        PERSON.addAttribute("active", Boolean.class);
        PERSON.addReference("company", COMPANY);
        PERSON.addReference("mentor", PERSON);
        WORK.addAttribute("role", String.class);
    }

    public static OmeaObjectId c(long key) { return COMPANY.getObjectId(key); }
    public static OmeaObjectId p(long key) { return PERSON.getObjectId(key); }
    /**
     * A work id is the pair of a person id and a company id, e.g. w(10, 1) for Ann at Acme.
     */
    public static OmeaObjectId w(long person, long company) { return WORK.getObjectId(p(person), c(company)); }

    public static final String NOTES = "Notes on Ann, longer than a line. ";

    /** Creates the data set in a transaction and commits it. */
    public static void fill(EditableContext context) throws OmeaException {
        // The data: Acme (1), Bolt (2); Ann (10) at Acme, active; bob (11) at Bolt, mentored by
        // Tom, retired; Pia (12) with no company, birth date or status, mentored by Ann; Tom (13)
        // at Bolt, mentored by Ann, active. Work links Ann and bob to Acme and Tom to Bolt, so
        // bob's work company differs from his company reference.
        create(context, c(1)).setAttribute("name", "Acme");
        create(context, c(2)).setAttribute("name", "Bolt");
        person(context, 10, "Ann", 1L, null, "1990-05-01", Status.ACTIVE, true).setAttribute("notes", NOTES);
        person(context, 11, "bob", 2L, 13L, "1985-01-01", Status.RETIRED, false);
        person(context, 12, "Pia", null, 10L, null, null, false);
        person(context, 13, "Tom", 2L, 10L, "1988-03-03", Status.ACTIVE, true);
        create(context, w(10, 1)).setAttribute("role", "dev");
        create(context, w(11, 1)).setAttribute("role", "ops");
        create(context, w(13, 2)).setAttribute("role", "dev");
        // One commit at the end writes every object above together.
        commit(context);
    }

    public static OmeaObject create(EditableContext context, OmeaObjectId id) throws OmeaException {
        // The identity query names the id the new object gets; making it permanent is what counts
        // it as created when Transaction.updateObjects sorts the objects.
        OmeaObject object = context.newTransitoryObject(is(id));
        object.makePermanent();
        return object;
    }

    private static OmeaObject person(EditableContext context, long key, String name, Long company, Long mentor,
                                     String born, Status status, boolean active) throws OmeaException {
        OmeaObject o = create(context, p(key));
        o.setAttribute("name", name);
        // java.sql.Date.valueOf takes the yyyy-mm-dd form; a missing birth date stays null.
        o.setAttribute("born", born == null ? null : Date.valueOf(born));
        o.setAttribute("status", status);
        o.setAttribute("active", active);
        o.setReference("company", company == null ? null : c(company));
        o.setReference("mentor", mentor == null ? null : p(mentor));
        return o;
    }

    /** Commits a TransactionContext, throwing the error its listeners got. */
    public static void commit(EditableContext context) throws OmeaException {
        // Commit errors are handed to the listener instead of the caller, so the listener is
        // attached just for the commit and its last error is thrown afterwards.
        ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
        context.addEditableContextListener(errors);
        ((TransactionContext)context).commit();
        context.removeEditableContextListener(errors);
        if (errors.getLastError() != null)
            throw errors.getLastError();
    }

    /** Queries of every kind with the ids they select; the last ones are not translated to SQL. */
    public static List<Object[]> cases(boolean sql) {
        // Examples against the data: name like b% case-sensitive finds only bob and B% nobody,
        // while %O% ignoring case finds bob and Tom; after 1986-01-01 gives Ann (1990) and Tom
        // (1988), and Pia, with no date, never matches; branches(WORK, person.company, company)
        // keeps the links whose person's company is the link's company, Ann-Acme and Tom-Bolt,
        // dropping bob-Acme since bob's company is Bolt; isAccessed gives Acme, the company Ann
        // refers to.
        List<Object[]> cases = new ArrayList<Object[]>(Arrays.asList(new Object[][] {
            {all(PERSON), p(10), p(11), p(12), p(13)},
            {none(PERSON)},
            {is(p(10)), p(10)},
            {oneOf(Arrays.asList(p(10), p(12))), p(10), p(12)},
            {and(all(PERSON), not(is(p(11)))), p(10), p(12), p(13)},
            {or(is(p(10)), is(p(11))), p(10), p(11)},
            {isEqual(attribute(PERSON, "name"), fixed("bob")), p(11)},
            {isEqual(attribute(PERSON, "status"), fixed(Status.ACTIVE)), p(10), p(13)},
            {isEqual(attribute(PERSON, "active"), fixed(Boolean.TRUE)), p(10), p(13)},
            {isEqual(pathToAttribute(PERSON, "mentor.name"), fixed("Ann")), p(12), p(13)},
            {isLike(attribute(PERSON, "name"), "b%", true), p(11)},
            {isLike(attribute(PERSON, "name"), "B%", true)},
            {isLike(attribute(PERSON, "name"), "%O%", false), p(11), p(13)},
            {isAfter(attribute(PERSON, "born"), Date.valueOf("1986-01-01")), p(10), p(13)},
            {isAfterOrEqual(attribute(PERSON, "born"), Date.valueOf("1988-03-03")), p(10), p(13)},
            {isBefore(attribute(PERSON, "born"), Date.valueOf("1988-03-03")), p(11)},
            {isBeforeOrEqual(attribute(PERSON, "born"), Date.valueOf("1985-01-01")), p(11)},
            {refAccess(PERSON, "company", c(1)), p(10)},
            {access(PERSON, "company", isEqual(attribute(COMPANY, "name"), fixed("Bolt"))), p(11), p(13)},
            {accessNull(PERSON, "company"), p(12)},
            {isAccessed(isEqual(attribute(PERSON, "name"), fixed("Ann")), "company"), c(1)},
            {branches(WORK, "person.company", "company"), w(10, 1), w(13, 2)},
            {all(WORK), w(10, 1), w(11, 1), w(13, 2)},
            {is(w(11, 1)), w(11, 1)},
            {refAccess(WORK, "person", p(13)), w(13, 2)},
            {isEqual(attribute(WORK, "role"), fixed("dev")), w(10, 1), w(13, 2)},
        }));
        // Pia is the only person without a birth date, so the null test selects her and the
        // non-null test the other three.
        if (!sql) {
            cases.add(new Object[] {isNull(attribute(PERSON, "born")), p(12)});
            cases.add(new Object[] {isNotNull(attribute(PERSON, "born")), p(10), p(11), p(13)});
        }
        return cases;
    }

    /**
     * Drains the result; order is lost in the set.
     */
    public static Set<OmeaObjectId> ids(QueryResult result) throws OmeaException {
        Set<OmeaObjectId> ids = new HashSet<OmeaObjectId>();
        while (result.hasNext())
            ids.add(result.next().getId());
        return ids;
    }

    public static Set<Object> expected(Object[] queryCase) {
        // Element 0 of a case is the query; the rest are the expected ids.
        return new HashSet<Object>(Arrays.asList(queryCase).subList(1, queryCase.length));
    }

    /**
     * Hands out a fixed list in order; next past the end fails with the list's
     * IndexOutOfBoundsException.
     */
    public static class ListResult implements QueryResult {
        private final List<OmeaObject> objects;
        private int next = 0;

        public ListResult(List<OmeaObject> objects) { this.objects = objects; }
        public boolean hasNext() { return next < objects.size(); }
        public OmeaObject next() { return objects.get(next++); }
    }

    /** Collects what a monitor or listener is handed. */
    public static class Collector implements QueryMonitor, ContextListener {
        /**
         * Objects and errors go in as given, and completion, opening and closing as the strings
         * completed, opened and closed, so a test reads every event in arrival order.
         */
        public final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

        public void performObject(OmeaObject object) { got.add(object); }
        public void queryError(OmeaException e) { got.add(e); }
        public void queryCompleted() { got.add("completed"); }
        public void transactionCommited(TransactionNotice notice) { got.add(notice); }
        public void contextOpened() { got.add("opened"); }
        public void contextClosed() { got.add("closed"); }

        /**
         * Waits up to 10 seconds and gives null if nothing came.
         */
        public Object next() throws InterruptedException { return got.poll(10, TimeUnit.SECONDS); }
    }

    /** A transaction of a caller's server context: keys come with the hint query, writes are the caller's. */
    public static abstract class Transaction implements IsolatedContext {
        /**
         * Shared by every Transaction, so ids run 1, 2, 3 and on, distinct across instances and
         * threads.
         */
        private static final AtomicLong ids = new AtomicLong();
        private final Long id = ids.incrementAndGet();
        protected final ServerContext context;
        /**
         * The ids collected by updateObjects across all its calls, handed to the commit notice.
         */
        private final Set<OmeaObjectId> created = new HashSet<OmeaObjectId>();
        private final Set<OmeaObjectId> changed = new HashSet<OmeaObjectId>();
        private final Set<OmeaObjectId> deleted = new HashSet<OmeaObjectId>();

        protected Transaction(ServerContext context) { this.context = context; }

        protected abstract void write(Collection objects) throws OmeaException;
        protected abstract void commit() throws OmeaException;

        public Object getTransactionId() { return id; }
        public QueryResult select(Query query) { return context.select(query); }
        public OmeaObject get(OmeaObjectId id) throws OmeaException { return context.get(id); }
        public OmeaObject get(OmeaObjectId id, boolean required) throws OmeaException { return context.get(id, required); }

        public OmeaObject buildTransitoryObject(Query hint) throws OmeaException {
            // The hint must be an ObjectIdentity, as the is(id) query from create is; any other
            // query fails the cast.
            OmeaObjectId id = ((ObjectIdentity)hint).getId();
            OmeaObject object = id.getPool().getFactory().createObject(id, false);
            id.getPool().getFactory().signObject(object);
            return object;
        }

        public void updateObjects(Collection toUpdate) throws OmeaException {
            for (Object o : toUpdate) {
                OmeaObject object = (OmeaObject)o;
                // Permanent and permanent before means changed, permanent only now means created,
                // permanent only before means deleted; an object never permanent falls in no set
                // but is still passed to write.
                if (object.isPermanent())
                    (object.wasPermanent() ? changed : created).add(object.getId());
                else if (object.wasPermanent())
                    deleted.add(object.getId());
            }
            write(toUpdate);
        }

        public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException {
            // The subclass commit runs first, so the notice describes only changes that were
            // applied.
            commit();
            return context.createExternalTransactionNotice(created, changed, deleted);
        }
    }

    /** A server context holding its objects in memory and evaluating queries on them. */
    public static class MemoryContext extends ServerContext {
        /**
         * Every access to the map is inside synchronized (store); insertion order keeps select
         * results in creation order.
         */
        private final Map<OmeaObjectId, OmeaObject> store = new LinkedHashMap<OmeaObjectId, OmeaObject>();

        public MemoryContext() { super(META); }

        public QueryResult select(Query query) { return select(query, 0); }

        /**
         * Values are copied under the lock and the query evaluated outside it, so a long query
         * does not hold up commits. An object fits when it is in the query's pool and the query
         * accepts its id. A max of 0 or less means no limit; max 2 with all(PERSON) finds 4 and
         * gives a tooManyObjects(4, 2) error result. Failures come back as an ErrorQueryResult,
         * not thrown.
         */
        public QueryResult select(Query query, int max) {
            List<OmeaObject> all;
            synchronized (store) {
                all = new ArrayList<OmeaObject>(store.values());
            }
            List<OmeaObject> found = new ArrayList<OmeaObject>();
            try {
                for (OmeaObject o : all)
                    if (o.getPool().equals(query.getPool()) && query.fits(this, o.getId()))
                        found.add(o);
            } catch (OmeaException e) {
                return new ErrorQueryResult(e);
            }
            if (max > 0 && found.size() > max)
                return new ErrorQueryResult(OmeaErrors.tooManyObjects(found.size(), max));
            return new ListResult(found);
        }

        public IsolatedContext createTransaction() {
            return new Transaction(this) {
                // A later write of the same id replaces the earlier one; a null value marks a
                // deletion.
                private final Map<OmeaObjectId, OmeaObject> pending = new LinkedHashMap<OmeaObjectId, OmeaObject>();

                protected void write(Collection objects) throws OmeaException {
                    for (Object o : objects) {
                        OmeaObject object = (OmeaObject)o;
                        // A copy is stored so the committed state is the one written here, not the
                        // caller's object as it changes afterwards.
                        pending.put(object.getId(), object.isPermanent() ? copy(object) : null);
                    }
                }

                protected void commit() {
                    // The pending writes go in, in write order, in one locked step, so a select
                    // sees none or all of them.
                    synchronized (store) {
                        for (Map.Entry<OmeaObjectId, OmeaObject> e : pending.entrySet())
                            if (e.getValue() == null)
                                store.remove(e.getKey());
                            else
                                store.put(e.getKey(), e.getValue());
                    }
                }

                public void rollbackAndClose() {
                    // The store was never touched before commit, so dropping the pending writes is
                    // enough.
                    pending.clear();
                }
            };
        }

        private static OmeaObject copy(OmeaObject object) throws OmeaException {
            OmeaPool pool = object.getPool();
            // Attributes are copied as values, references only for slots not marked read-only, and
            // the copy is signed like an object from buildTransitoryObject.
            OmeaObject copy = pool.getFactory().createObject(object.getId(), true);
            for (String slot : pool.getSlotCollection())
                if (pool.isAttribute(slot))
                    copy.setAttribute(slot, object.getAttribute(slot));
                else if (!pool.isSlotReadonly(slot))
                    copy.setReference(slot, object.getReference(slot));
            pool.getFactory().signObject(copy);
            return copy;
        }
    }

    /** A memory context holding the data set. */
    public static MemoryContext filledMemory() throws OmeaException {
        MemoryContext memory = new MemoryContext();
        // fill commits through a TransactionContext on the memory, which is disposed once the data
        // are in.
        TransactionContext transaction = new TransactionContext(memory);
        fill(transaction);
        transaction.dispose();
        return memory;
    }

    /** The client side of a login: says the login, counts the subscription. */
    public static class Login implements GenericClient.Delegate {
        private final String login;
        /**
         * Counted down by subscriptionStarted; subscriptionFailed does nothing, so a failed
         * subscription shows as awaitSubscription timing out after 10 seconds with
         * IllegalStateException.
         */
        public final CountDownLatch subscribed = new CountDownLatch(1);

        public Login(String login) { this.login = login; }

        /**
         * The login is the whole authorization message; Remote's authorizer reads it back with
         * listenTo.
         */
        public void authorization(Call call) throws OmeaException { call.say(login); }
        public void subscriptionStarted() { subscribed.countDown(); }
        public void subscriptionFailed(OmeaException e) { }

        public void awaitSubscription() throws InterruptedException {
            if (!subscribed.await(10, TimeUnit.SECONDS))
                throw new IllegalStateException("no subscription");
        }
    }

    /** A server on a free loopback port: login "bad" is refused, "" is anonymous. */
    public static class Remote implements AutoCloseable {
        public final int port;
        public final DefaultServer server;
        private final List<DefaultClient> clients = new ArrayList<DefaultClient>();

        public Remote() throws Exception {
            // Port 0 lets the system pick a free port; the socket is closed before the server is
            // given it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            server = new DefaultServer(port, call -> {
                // The login bad is refused with an OmeaException; an empty login gives a null
                // user, any other a DefaultUser of that name.
                String login = (String)call.listenTo();
                if (login.equals("bad"))
                    throw new OmeaException("Authorization failed");
                return login.isEmpty() ? null : new DefaultUser(login);
            });
        }

        /** Serves the context as "/omea". */
        public Remote serve(OmeaContext context) {
            // The agent serves the context under the path /omea of this server.
            server.setServiceProvider("/omea", new OmeaServiceAgent(context, server, "/omea"));
            return this;
        }

        public DefaultClient client(Login login) {
            DefaultClient client = new DefaultClient("127.0.0.1", port, 3, login, new DefaultTimeouts());
            // Each client is recorded so close can shut it down.
            synchronized (clients) {
                clients.add(client);
            }
            return client;
        }

        /** The remote context "/omea" for a user, once it listens for notices. */
        public OmeaServiceClient context(String user) throws InterruptedException {
            Login login = new Login(user);
            OmeaServiceClient context = new OmeaServiceClient(client(login), "/omea", META);
            // Subscription first, then up to 100 checks 50 ms apart, about 5 seconds, for the
            // context to open; it is returned whether or not it opened.
            login.awaitSubscription();
            for (int i = 0; i < 100 && !context.isOpen(); i++)
                Thread.sleep(50);
            return context;
        }

        public void close() {
            // Only clients still operating are shut down, then the server.
            for (DefaultClient client : clients)
                if (client.isOperating())
                    client.shutdown();
            server.shutdown();
        }
    }
}
