package gov.priretec.tsunami.cmi;

import javax.swing.SwingUtilities;

/**
 * The program's background task: start() runs construct() on a new thread, then finished() on
 * the event dispatch thread. Each start() makes a new thread, so a worker can be run again.
 */
public abstract class SwingWorker {

    private volatile Object value;
    private volatile Thread thread;
    /** set by cancel(); construct() may look at it */
    public volatile boolean isCancelled = false;

    /** the work, on the worker thread */
    public abstract Object construct();

    /** called on the event dispatch thread after construct() has returned */
    public void finished() {
    }

    public synchronized void start() {
        value = null;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    value = construct();
                } finally {
                    synchronized (SwingWorker.this) {
                        if (thread == Thread.currentThread()) {
                            thread = null;
                        }
                    }
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        finished();
                    }
                });
            }
        }, getClass().getName());
        thread = t;
        t.start();
    }

    /**
     * Waits until construct() has returned.
     *
     * @return its value, or null if the waiting thread is interrupted
     */
    public Object get() {
        Thread t;
        while ((t = thread) != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return value;
    }

    /** interrupts the worker thread */
    public void interrupt() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    /** marks the task cancelled and interrupts it */
    public void cancel() {
        isCancelled = true;
        interrupt();
    }
}
