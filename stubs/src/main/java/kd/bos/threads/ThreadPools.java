// Stand-in for the host platform (kd.bos): pools of daemon threads whose tasks run with the submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new Pool(name, Math.max(1, Math.max(coreSize, maxSize)));
    }

    private static class Pool extends ThreadPoolExecutor implements ThreadPool {
        Pool(String name, int size) {
            super(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new Namer(name));
            allowCoreThreadTimeOut(true);
        }

        @Override
        public void execute(Runnable task) {
            RequestContext rc = RequestContext.get();
            super.execute(() -> {
                RequestContext.set(rc);
                try {
                    task.run();
                } finally {
                    RequestContext.set(null);
                }
            });
        }

        @Override
        public void close() {
            shutdown();
        }
    }

    private static class Namer implements java.util.concurrent.ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        Namer(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
