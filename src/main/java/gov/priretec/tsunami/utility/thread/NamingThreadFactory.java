package gov.priretec.tsunami.utility.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * A ThreadFactory that <ul><li>Creates new Threads for the given runnables</li><li>Names the Threads according to a provided naming scheme.</li><li>Sets the threads' DaemonSetting</li></ul>
 */
public class NamingThreadFactory implements ThreadFactory {

    private final Namer namer;
    private final boolean daemon;
    private final Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * Create a new NamingThreadFactory with the given arguments
     *
     * @param prefix The base for all names created by this ThreadFactory. Threads created by this factory will be called
     * prefix + "-" + a monotomically increasing integer.
     * @param daemon Whether or not the threads should be set as daemon threads.
     * @param eh The thread's UncaughtExceptionHandler. If null a logger based one will be installed
     */
    public NamingThreadFactory(String prefix, boolean daemon, Thread.UncaughtExceptionHandler eh) {
        namer = new PrefixedSerialNamer(prefix);
        this.daemon = daemon;
        this.exceptionHandler = eh == null ? new LoggingUncaughtExceptionHandler() : eh;
    }

    /**
     * Create a new NamingThreadFactory with the given arguments
     *
     * @param namer An object that provides thread names. 
     * @param daemon Whether or not the threads should be set as daemon threads.
     * @param eh The thread's UncaughtExceptionHandler. If null a logger based one will be installed
     */
    public NamingThreadFactory(Namer namer, boolean daemon, Thread.UncaughtExceptionHandler eh) {
        this.namer = namer == null ? new ClassNameNamer() : namer;
        this.daemon = daemon;
        this.exceptionHandler = eh == null ? new LoggingUncaughtExceptionHandler() : eh;
    }
    
    
    /**
     * Create a new NamingThreadFactory with the given arguments
     *
     * @param daemon Whether or not the threads should be set as daemon threads.
     * @param eh The thread's UncaughtExceptionHandler. If null a logger based one will be installed
     */
    public NamingThreadFactory(boolean daemon, Thread.UncaughtExceptionHandler eh) {
        this((Namer)null, daemon, eh);
    }

    /**
     * Create a new NamingThreadFactory with the given arguments.
     * A logger based UncaughtExceptionHandler will be installed
     *
     * @param prefix The base for all names created by this ThreadFactory. Threads created by this factory will be called
     * prefix + "-" + a monotomically increasing integer.
     * @param daemon Whether or not the threads should be set as daemon threads.
     */
    public NamingThreadFactory(String prefix, boolean daemon) {
        this.namer = new PrefixedSerialNamer(prefix);
        this.daemon = daemon;
        this.exceptionHandler = new LoggingUncaughtExceptionHandler();
    }
    
    /**
     * Create a new NamingThreadFactory with the given arguments
     * A logger based UncaughtExceptionHandler will be installed
     * 
     * @param namer An object that provides thread names. Default naming scheme is given by fully qualified classname of the runnable object.  
     * @param daemon Whether or not the threads should be set as daemon threads.
     */
    public NamingThreadFactory(Namer namer, boolean daemon ) {
        this.namer = namer == null ? new ClassNameNamer() : namer;
        this.daemon = daemon;
        this.exceptionHandler = new LoggingUncaughtExceptionHandler();
    }
    /**
     * Create a new NamingThreadFactory with the given arguments
     * A logger based UncaughtExceptionHandler will be installed
     * Fully qualified classnames of the runnables provided will be used as thread names
     *    
     * @param daemon Whether or not the threads should be set as daemon threads.
     */
    public NamingThreadFactory(boolean daemon) {
        this((Namer)null, daemon);
    }
    
    /**
     * Create a Thread
     *
     * @param r The runnable that will be called by the new Thread.
     *
     * @return the new Thread
     */
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(daemon);
        t.setName(namer.getNextName(r));
        if (exceptionHandler != null) {
        	t.setUncaughtExceptionHandler(exceptionHandler);
        } else {
        	t.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
        }
        
        return t;
    }
    /**
     * An interface for computing thread names
     */
    public static interface Namer {
        String getNextName(Runnable r);
    }

    private static class PrefixedSerialNamer implements Namer {

        private final AtomicInteger counter = new AtomicInteger(0);
        private final String prefix;

        PrefixedSerialNamer(String s) {
            prefix = s;
        }

        public String getNextName(Runnable r) {
            return prefix + "-" + counter.incrementAndGet();
        }
    };

    /**
     * An implementation of naming scheme that uses the runnable class' fully qualified name as the thread name
     */
    public static class ClassNameNamer implements Namer {

        public String getNextName(Runnable r) {
            return r.getClass().getName();
        }
    }

    /**
     * An implementation of naming scheme that uses the runnable's preferred thread name if it is
     * {@link ThreadNameable}, otherwise its string form
     */
    public static final class ThreadNameableNamer implements Namer {

        public String getNextName(Runnable r) {
            if (r instanceof ThreadNameable) {
                return ((ThreadNameable)r).getPreferredThreadName();
            } else {
                return String.valueOf(r);
            }
        }
    }
    private static class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        public void uncaughtException(Thread t, Throwable e) {
            Logger.getLogger(LoggingUncaughtExceptionHandler.class.getName()).severe(t.getName() + "\n" + e.getMessage() + "\n");
        }
    };
}
