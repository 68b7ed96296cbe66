// Stand-in for the host platform (kd.bos): a named thread pool (an ExecutorService, so shutdownNow() interrupts its tasks).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public interface ThreadPool extends ExecutorService {
    // shuts the pool down without waiting: submitted tasks finish, no new ones are taken
    void close();
}
