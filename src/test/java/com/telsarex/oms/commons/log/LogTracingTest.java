/*
 * Checks that each thread's named log contexts report point and context events to their listeners,
 * and that the DAO proxy and the two point-timing log4j appenders open one point per call or write
 * in every context the calling thread holds. Each test adds a Recorder through traced, which also
 * creates the context. clearContexts removes both names and resets log4j, so a context or appender
 * set up by one test is not seen by the next. A thread with no context must still run the DAO and
 * the appenders untimed. Neither a DAO exception nor a failing listener may change what the caller
 * sees.
 */
package com.telsarex.oms.commons.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telsarex.oms.commons.log.db.MyBatisDaoCostLogProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTracingTest {

    public interface OrderDao {
        String find(int id);
    }

    /** Records each event; reads the point's names at its start, as a listener may. */
    static class Recorder implements LogListener {
        /**
         * Events in arrival order as "start ctx:point", "end ctx:point", "start ctx" or "end ctx";
         * tests compare the whole list, so an extra or reordered event fails them.
         */
        final List<String> seen = new ArrayList<String>();
        /**
         * When set, onPointEnd throws only after recording, so the failing end is still counted in
         * seen.
         */
        boolean failOnPointEnd;

        public void onPointStart(PointEvent e) { seen.add("start " + e.getContextName() + ":" + e.getPointName()); }
        public void onPointEnd(PointEvent e) {
            seen.add("end " + e.getContextName() + ":" + e.getPointName());
            if (failOnPointEnd) throw new IllegalStateException("listener fails");
        }
        public void onContextStart(LogContextEvent e) { seen.add("start " + e.getContextName()); }
        public void onContextEnd(LogContextEvent e) { seen.add("end " + e.getContextName()); }
        public LogListener newInstance() { return new Recorder(); }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built once per test instance. The inner find throws IllegalArgumentException for a negative
     * id, so daoExceptionReachesCallerAsItself can check that the proxy passes it on with its type
     * and message unchanged; the asserts show each call's point is named "OrderDao.find".
     */
    private final OrderDao dao = (OrderDao) new MyBatisDaoCostLogProxy(new OrderDao() {
        public String find(int id) {
            if (id < 0) throw new IllegalArgumentException("bad id " + id);
            return "order" + id;
        }
    }, new Class<?>[] { OrderDao.class }).getProxy();

    @After
    public void clearContexts() {
        // Removing both names used by these tests makes ContextGenerator.list() return null again
        // for the next test.
        ContextGenerator.remove("a");
        ContextGenerator.remove("b");
        // Drops appender x and logger "t" settings, so each test's configure call starts from
        // nothing.
        LogManager.resetConfiguration();
    }

    /**
     * ContextGenerator.get creates the context for this thread on first use, as tracesThreadWork
     * shows, so adding a listener is all it takes to make the thread traced.
     */
    private Recorder traced(String name) {
        Recorder recorder = new Recorder();
        ContextGenerator.get(name).addListener(recorder);
        return recorder;
    }

    /**
     * Logger "t" logs at INFO only to appender x, and additivity false keeps root appenders out.
     * The appender class is looked up by simple name in the appender package. "%m%n" writes bare
     * messages one per line, which is what timesFileWrites reads back.
     */
    private Logger configure(String appender, String... settings) {
        Properties p = new Properties();
        p.setProperty("log4j.logger.t", "INFO, x");
        p.setProperty("log4j.additivity.t", "false");
        p.setProperty("log4j.appender.x", "com.telsarex.oms.commons.log.appender." + appender);
        p.setProperty("log4j.appender.x.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.x.layout.ConversionPattern", "%m%n");
        // Settings come as key/value pairs: ("File", path) becomes log4j.appender.x.File=path;
        // index i+1 is read for each even i.
        for (int i = 0; i < settings.length; i += 2) p.setProperty("log4j.appender.x." + settings[i], settings[i + 1]);
        PropertyConfigurator.configure(p);
        return Logger.getLogger("t");
    }

    @Test
    public void tracesThreadWork() throws Exception {
        final LogContext context = ContextGenerator.get("a");
        assertSame(context, ContextGenerator.get("a"));
        final LogContext[] other = new LogContext[1];
        // The same name on another thread yields a different context, so contexts are per thread
        // rather than global.
        Thread t = new Thread() { public void run() { other[0] = ContextGenerator.get("a"); } };
        t.start();
        t.join();
        assertNotSame(context, other[0]);

        Recorder recorder = traced("a");
        // Expected order: context start, point start, point end, context end.
        context.start();
        LogPoint point = context.createPoint("p");
        point.end();
        context.end();
        assertEquals(Arrays.asList("start a", "start a:p", "end a:p", "end a"), recorder.seen);
        // end() leaves the context registered; only remove() takes it out, after which list()
        // gives null rather than an empty collection.
        assertTrue(ContextGenerator.contains("a"));
        assertEquals(1, ContextGenerator.list().size());
        ContextGenerator.remove("a");
        assertFalse(ContextGenerator.contains("a"));
        assertNull(ContextGenerator.list());
    }

    @Test
    public void timesDaoCallsInEveryContext() {
        Recorder a = traced("a"), b = traced("b");
        assertEquals("order7", dao.find(7));
        // toString is not an OrderDao method, and the asserts below show it opens no point in
        // either context.
        dao.toString();
        assertEquals(Arrays.asList("start a:OrderDao.find", "end a:OrderDao.find"), a.seen);
        assertEquals(Arrays.asList("start b:OrderDao.find", "end b:OrderDao.find"), b.seen);
    }

    @Test
    public void timesConsoleWrites() {
        PrintStream out = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Autoflush makes the console appender's output visible in written; the finally restores
        // the real stdout even if an assert fails.
        System.setOut(new PrintStream(written, true));
        try {
            Recorder recorder = traced("a");
            configure("LogPointConsoleAppender").info("hello console");
            // Appender writes are timed as points named "log".
            assertEquals(Arrays.asList("start a:log", "end a:log"), recorder.seen);
        } finally {
            System.setOut(out);
        }
        assertTrue(written.toString().contains("hello console"));
    }

    @Test
    public void timesFileWrites() throws Exception {
        File file = new File(folder.getRoot(), "app.log");
        Recorder recorder = traced("a");
        Logger logger = configure("LogPointRollingFileAppender", "File", file.getPath());
        logger.info("first line");
        logger.info("second line");
        assertEquals(Arrays.asList("first line", "second line"), Files.readAllLines(file.toPath()));
        // Two writes give two start/end pairs in order.
        assertEquals(Arrays.asList("start a:log", "end a:log", "start a:log", "end a:log"), recorder.seen);
    }

    @Test
    public void threadWithoutContextRunsUntimed() throws Exception {
        File file = new File(folder.getRoot(), "plain.log");
        // With no context on this thread, both the file write and the DAO call work, and neither
        // of them creates a context, since list() stays null.
        configure("LogPointRollingFileAppender", "File", file.getPath()).info("no context");
        assertEquals("order1", dao.find(1));
        assertEquals(Arrays.asList("no context"), Files.readAllLines(file.toPath()));
        assertNull(ContextGenerator.list());
    }

    @Test
    public void daoExceptionReachesCallerAsItself() {
        // First without any context, then inside one. The point is still ended when the call
        // throws, as the final assert shows.
        try {
            dao.find(-1);
            fail("no context: expected the DAO's exception");
        } catch (IllegalArgumentException e) {
            assertEquals("bad id -1", e.getMessage());
        }
        Recorder recorder = traced("a");
        try {
            dao.find(-2);
            fail("in a context: expected the DAO's exception");
        } catch (IllegalArgumentException e) {
            assertEquals("bad id -2", e.getMessage());
        }
        assertEquals(Arrays.asList("start a:OrderDao.find", "end a:OrderDao.find"), recorder.seen);
    }

    @Test
    public void failingListenerStopsNeitherWriteNorDao() throws Exception {
        Recorder recorder = traced("a");
        // Every point end now throws from the listener. The DAO result and the written line are
        // still as normal, and seen holds start and end for the DAO call and for the write, 4 in
        // all.
        recorder.failOnPointEnd = true;
        assertEquals("order3", dao.find(3));
        File file = new File(folder.getRoot(), "fail.log");
        configure("LogPointRollingFileAppender", "File", file.getPath()).info("still written");
        assertEquals(Arrays.asList("still written"), Files.readAllLines(file.toPath()));
        assertEquals(4, recorder.seen.size());
    }
}
