package com.valdador.pwfl.concurrent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Timer task that logs the state of every thread of the JVM: the count per state, then each
 * thread with its state and the lock it waits on.
 */
public class DumpThreadStateTask extends TimerTask {

    private static final Logger log = Logger.getLogger(DumpThreadStateTask.class);

    @Override
    public void run() {
        try {
            // The two false flags skip collecting locked monitors and synchronizers. ThreadInfo
            // still reports the lock each thread waits on.
            ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(false, false);
            // EnumMap prints only the states present, in declaration order, e.g. {RUNNABLE=12,
            // WAITING=30}.
            Map<Thread.State, Integer> counts = new EnumMap<>(Thread.State.class);
            StringBuilder details = new StringBuilder();
            for (ThreadInfo thread : threads) {
                counts.merge(thread.getThreadState(), 1, Integer::sum);
                details.append('\n').append('"').append(thread.getThreadName()).append("\" ")
                        .append(thread.getThreadState());
                if (thread.getLockName() != null) {
                    details.append(" on ").append(thread.getLockName());
                    if (thread.getLockOwnerName() != null) {
                        details.append(" owned by \"").append(thread.getLockOwnerName()).append('"');
                    }
                }
            }
            // A single log call for the whole dump keeps its lines together in the log.
            log.info("Thread states (" + threads.length + " threads): " + counts + details);
        } catch (RuntimeException e) {
            // A failed dump must not cancel the timer.
            log.error(e.getMessage(), e);
        }
    }
}
