/*
 * Maps the fixture's three pools to tables on a local MariaDB server and checks that SQL selects,
 * reads and writes match the memory context. createTables drops and recreates the tables, turns
 * autocommit off and fills the tables through a TransactionContext. After that, every commit of
 * the Transaction below ends in connection.commit(). JdbcContext gets its SQL from the
 * MariaDialect mapping, reads rows through read and writes through JdbcTarget. All of them share
 * the one static connection; selects and writes lock on the context, so their statements never
 * interleave. The tests share the rows; the write test deletes what it adds, and the ordering test
 * commits nothing.
 */
package torn.omea.framework.server.sql;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.framework.OmeaFixture;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.TooManyObjectsException;
import torn.omea.framework.server.ObjectsForUpdateSorter;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.framework.utils.ErrorQueryResult;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;
import static torn.omea.framework.queries.Queries.*;

/**
 * The object model mapped to MariaDB tables. The test plays the caller:
 * its dialect, its SQLTarget over JDBC and its ServerContext.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SQLDatabaseTest {

    /**
     * The create statements declare no foreign keys, so the drop order does not matter.
     */
    static final String[] TABLES = {"omea_company", "omea_person", "omea_work"};

    /**
     * Stays null if connecting fails, which the cleanup method checks before using it.
     */
    static Connection connection;
    static JdbcContext database;

    /** The dialect: parameters through "?", state codes as text, lower() for case-blind likes, "\\" escaped. */
    static class MariaDialect extends SQLDatabase {
        protected SQLTypeHandler handler_string() { return SQLTypeHandlers.questionStringHandler; }
        protected SQLTypeHandler handler_timestamp() { return SQLTypeHandlers.questionTimestampHandler; }
        protected SQLTypeHandler handler_date() { return SQLTypeHandlers.questionDateHandler; }
        protected SQLTypeHandler handler_largeText() { return SQLTypeHandlers.clobHandler; }
        protected SQLTypeHandler handler_largeBytes() { return SQLTypeHandlers.blobHandler; }
        /**
         * A new handler is built for each state class asked for.
         */
        protected SQLTypeHandler handler_state(Class clazz) { return SQLTypeHandlers.createStateHandler(clazz); }
        /**
         * NAME uses a binary collation, which compares case by case, so a case-blind like must
         * compare lower(NAME) against its pattern.
         */
        public String toLower(String column) { return "lower(" + column + ")"; }
        /**
         * MariaDB reads a backslash inside a string literal as an escape, so each one is doubled:
         * a\b becomes a\\b.
         */
        public String toDBString(String text) { return text.replace("\\", "\\\\"); }
    }

    /** Runs the statements over JDBC; large values are written after the rows, by update. */
    static class JdbcTarget implements SQLTarget {
        /**
         * Values for the "?" markers of the next statement. addBatch uses them in order and then
         * empties the list.
         */
        private final List<Object> questions = new ArrayList<Object>();
        /**
         * Deferred writes of large values, each held as {select statement, text or bytes}, applied
         * by finish.
         */
        private final List<Object[]> atEnd = new ArrayList<Object[]>();
        /**
         * Every statement passed to addBatch, in the order it ran.
         */
        final List<String> statements = new ArrayList<String>();

        public void addQuestionValueToNextBatch(Object value) { questions.add(value); }
        public void updateBlobAtEnd(String sql, byte[] bytes) { atEnd.add(new Object[] {sql, bytes}); }
        public void updateClobAtEnd(String sql, String value) { atEnd.add(new Object[] {sql, value}); }

        /**
         * Runs each statement at once rather than batching it. The list is cleared so the next
         * statement starts with no leftover values.
         */
        public void addBatch(String sql) {
            statements.add(sql);
            execute(sql, questions.toArray());
            questions.clear();
        }

        /**
         * Turns each deferred select into an update. "select NOTES from omea_person where ID=30"
         * becomes "update omea_person set NOTES=? where ID=30", with the text as the only
         * parameter. A statement that does not start with select, a one-word column and a one-word
         * table is left as it is. It must run after the rows exist.
         */
        void finish() {
            for (Object[] update : atEnd)
                execute(((String)update[0]).replaceFirst("^select (\\S+) from (\\S+) where ", "update $2 set $1=? where "),
                    new Object[] {update[1]});
            // Cleared so the next write does not repeat these updates.
            atEnd.clear();
        }

        /**
         * Binds values at the 1-based JDBC positions. An SQLException is rethrown unchecked, with
         * the SQL as its message.
         */
        private static void execute(String sql, Object[] parameters) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < parameters.length; i++)
                    statement.setObject(i + 1, parameters[i]);
                statement.executeUpdate();
            } catch (SQLException e) {
                throw new RuntimeException(sql, e);
            }
        }
    }

    /** The server context on the database. */
    static class JdbcContext extends ServerContext {
        final SQLDatabase db = new MariaDialect();
        final JdbcTarget target = new JdbcTarget();

        JdbcContext() {
            super(META);
            // Each table is added to the mapping first, and its columns are mapped after.
            SQLTable company = new SQLTable(COMPANY, "omea_company");
            db.addTable(company);
            company.mapSimpleIdentity("ID", SQLTypeHandlers.longHandler);
            company.generic("name", "NAME");
            SQLTable person = new SQLTable(PERSON, "omea_person");
            db.addTable(person);
            person.mapSimpleIdentity("ID", SQLTypeHandlers.longHandler);
            person.generic("name", "NAME");
            person.largeText("notes", "NOTES");
            person.date("born", "BORN");
            person.generic("status", "STATUS");
            person.generic("active", "ACTIVE");
            // References are stored as the referenced object's id column.
            person.mapReference("company", "COMPANY_ID");
            person.mapReference("mentor", "MENTOR_ID");
            SQLTable work = new SQLTable(WORK, "omea_work");
            db.addTable(work);
            // The work identity is the pair of person and company ids, matching the table's
            // two-column primary key.
            work.mapPairIdentity("person", "PERSON_ID", "company", "COMPANY_ID");
            work.generic("role", "ROLE");
        }

        /**
         * A max of 0 means no limit.
         */
        public synchronized QueryResult select(Query query) { return select(query, 0); }

        public synchronized QueryResult select(Query query, int max) {
            try {
                // With a limit, the rows are counted before any are read. For all(COMPANY) with
                // max 1, the count of 2 exceeds 1, so tooManyObjects(2, 1) comes back as an error
                // result. The error appears when the caller iterates.
                if (max > 0) {
                    SQLQueryBuilder count = db.getSQLQueryBuilderForCount(query);
                    // The count query gives one row with a single Long column.
                    long found = (Long)read(count.queryCompleted(), count.getQuestions(), new Class[] {Long.class}).get(0)[0];
                    if (found > max)
                        return new ErrorQueryResult(OmeaErrors.tooManyObjects((int)found, max));
                }
                SQLQueryBuilder builder = db.getSQLQueryBuilderForRead(query);
                String sql = builder.queryCompletedWithOrder();
                List<OmeaObject> objects = new ArrayList<OmeaObject>();
                // Each row is read in the query's order and turned into an object of the query's
                // pool.
                for (Object[] row : read(sql, builder.getQuestions(), builder.requestedColumnsClasses()))
                    objects.add(db.readObjectFromRow(query.getPool(), row));
                return new ListResult(objects);
            } catch (OmeaException e) {
                return new ErrorQueryResult(e);
            } catch (SQLException e) {
                return new ErrorQueryResult(new OmeaException(e));
            }
        }

        /**
         * The questions may be null, which the loop guard allows. Clob columns are read as String,
         * Blob columns as byte[], and the rest with getObject in the requested class. classes
         * needs an entry for every result column.
         */
        private static List<Object[]> read(String sql, Object[] questions, Class[] classes) throws SQLException {
            List<Object[]> rows = new ArrayList<Object[]>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; questions != null && i < questions.length; i++)
                    statement.setObject(i + 1, questions[i]);
                // Closing the statement at the end of the try also closes this ResultSet.
                ResultSet result = statement.executeQuery();
                int columns = result.getMetaData().getColumnCount();
                while (result.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++)
                        row[i] = classes[i] == Clob.class ? result.getString(i + 1)
                            : classes[i] == Blob.class ? result.getBytes(i + 1) : result.getObject(i + 1, classes[i]);
                    rows.add(row);
                }
            }
            return rows;
        }

        /**
         * A Transaction whose write, commit and rollback all go straight to the shared connection.
         */
        public IsolatedContext createTransaction() {
            return new Transaction(this) {
                protected void write(Collection objects) {
                    synchronized (JdbcContext.this) {
                        // New objects come out before the objects that refer to them, as the
                        // ordering test shows. finish then applies the deferred large values. The
                        // context lock keeps selects from running halfway through.
                        for (Object object : ObjectsForUpdateSorter.getSortedObjectsToUpdate(objects))
                            db.sqlOperation((OmeaObject)object, target);
                        target.finish();
                    }
                }

                protected void commit() throws OmeaException {
                    try {
                        // Autocommit is off, so the written rows become permanent only here.
                        connection.commit();
                    } catch (SQLException e) {
                        throw new OmeaException(e);
                    }
                }

                public void rollbackAndClose() throws OmeaException {
                    try {
                        // Only the connection is rolled back.
                        connection.rollback();
                    } catch (SQLException e) {
                        throw new OmeaException(e);
                    }
                }
            };
        }
    }

    @BeforeAll
    static void createTables() throws Exception {
        connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
        try (Statement statement = connection.createStatement()) {
            // Dropping first lets a run start over after an earlier run left tables behind.
            dropTables(statement);
            statement.execute("create table omea_company (ID bigint primary key, NAME varchar(40))");
            // The binary collation makes "bob" and "Bob" differ, which the rollback test relies
            // on.
            statement.execute("create table omea_person (ID bigint primary key, NAME varchar(40) collate utf8mb4_bin,"
                + " NOTES text, BORN date, STATUS char(1), ACTIVE char(1), COMPANY_ID bigint, MENTOR_ID bigint)");
            statement.execute("create table omea_work (PERSON_ID bigint, COMPANY_ID bigint, ROLE varchar(20),"
                + " primary key (PERSON_ID, COMPANY_ID))");
        }
        // Turned off before filling, so the fill's writes are committed through the Transaction
        // like any other.
        connection.setAutoCommit(false);
        database = new JdbcContext();
        TransactionContext transaction = new TransactionContext(database);
        fill(transaction);
        transaction.dispose();
    }

    static void dropTables(Statement statement) throws SQLException {
        for (String table : TABLES)
            statement.execute("drop table if exists " + table);
    }

    @AfterAll
    static void dropTables() throws Exception {
        if (connection == null)
            return;
        // Autocommit is turned back on so the drops take effect at once before the connection
        // closes.
        connection.setAutoCommit(true);
        try (Statement statement = connection.createStatement()) {
            dropTables(statement);
        }
        connection.close();
    }

    @Test
    void everyQueryKindSelectsInSQLAsInMemory() throws Exception {
        // A fresh memory context, to compare with the database case by case.
        OmeaFixture.MemoryContext memory = filledMemory();
        for (Object[] queryCase : cases(true)) {
            Query query = (Query)queryCase[0];
            assertEquals(expected(queryCase), ids(database.select(query)), query.toString());
            // The SQL result must equal both the listed ids and what the memory context selects.
            assertEquals(ids(memory.select(query)), ids(database.select(query)), query.toString());
        }
    }

    @Test
    void rowsAreReadIntoObjects() throws Exception {
        OmeaObject ann = database.get(p(10));
        assertEquals("Ann", ann.getAttribute("name"));
        // The TEXT column is read through the Clob path as a String.
        assertEquals(NOTES, ann.getAttribute("notes"));
        assertEquals(java.sql.Date.valueOf("1990-05-01"), ann.getAttribute("born"));
        // The STATUS code reads back as the same state instance.
        assertSame(Status.ACTIVE, ann.getAttribute("status"));
        // The char(1) ACTIVE column reads back as a Boolean.
        assertEquals(Boolean.TRUE, ann.getAttribute("active"));
        assertEquals(c(1), ann.getReference("company"));
        assertNull(ann.getReference("mentor"));
        assertEquals("ops", database.get(w(11, 1)).getAttribute("role"));
        assertNull(database.get(p(99), false));

        // A limit equal to the count, 2, is allowed.
        assertEquals(2, ids(database.select(all(COMPANY), 2)).size());
        OmeaException e = assertThrows(OmeaException.class, () -> database.select(all(COMPANY), 1).hasNext());
        // Here the exception itself is TooManyObjectsException; over the network it arrives as a
        // cause.
        assertInstanceOf(TooManyObjectsException.class, e);
    }

    @Test
    void writesInsertUpdateAndDeleteRows() throws Exception {
        TransactionContext transaction = new TransactionContext(database);
        OmeaObject eve = create(transaction, p(30));
        eve.setAttribute("name", "Eve");
        eve.setAttribute("notes", "first notes");
        eve.setReference("company", c(2));
        create(transaction, w(30, 2)).setAttribute("role", "qa");
        // This commit inserts the rows; NOTES is filled afterwards by finish's update.
        commit(transaction);
        // Read with plain SQL, so the check does not go through the mapping.
        assertEquals("first notes", text("select NOTES from omea_person where ID=30"));
        assertEquals("qa", database.get(w(30, 2)).getAttribute("role"));

        transaction.getEditable(p(30)).setAttribute("notes", "second notes");
        transaction.getEditable(p(30)).setAttribute("name", "Eva");
        transaction.getEditable(w(30, 2)).setAttribute("role", "lead");
        commit(transaction);
        // concat checks both updated columns in one read.
        assertEquals("Eva second notes", text("select concat(NAME, ' ', NOTES) from omea_person where ID=30"));
        assertEquals("lead", text("select ROLE from omea_work where PERSON_ID=30 and COMPANY_ID=2"));

        // makeTransitory marks each object for deletion, so the commit deletes both rows.
        transaction.getEditable(w(30, 2)).makeTransitory();
        transaction.getEditable(p(30)).makeTransitory();
        commit(transaction);
        assertNull(database.get(p(30), false));
        assertNull(database.get(w(30, 2), false));
    }

    @Test
    void newObjectsAreWrittenBeforeTheirReferrers() throws Exception {
        TransactionContext transaction = new TransactionContext(database);
        OmeaObject person = create(transaction, p(40));
        OmeaObject other = create(transaction, p(41));
        OmeaObject company = create(transaction, c(40));
        person.setReference("company", c(40));
        // person refers to c(40), so the company must come first; other refers to nothing and its
        // place is not checked.
        List sorted = ObjectsForUpdateSorter.getSortedObjectsToUpdate(Arrays.asList(person, other, company));
        assertTrue(sorted.indexOf(company) < sorted.indexOf(person));
        // Disposed without a commit, so none of these objects is written.
        transaction.dispose();
    }

    @Test
    void nullBigIntegerReadsAsNull() {
        assertNull(SQLTypeHandlers.bigIntegerHandler.resolveSQL(null));
    }

    @Test
    void rollbackLeavesTheRows() throws Exception {
        TransactionContext transaction = new TransactionContext(database);
        // The rollback after the safepoint discards "Bob"; the row keeps "bob".
        transaction.getEditable(p(11)).setAttribute("name", "Bob");
        transaction.safepoint();
        transaction.rollback();
        assertEquals("bob", text("select NAME from omea_person where ID=11"));
    }

    /**
     * Gives the first column of the first row, or null if there are no rows.
     */
    static String text(String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            return result.next() ? result.getString(1) : null;
        }
    }
}
