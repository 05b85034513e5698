/*
 * A single process-wide object that runs work in three places: the main thread through a Handler,
 * a worker pool ordered by priority, and a scheduled executor for delayed work. execute wraps each
 * task in PriorityRunnable, a FutureTask with a clamped priority that the pool's queue comparator
 * reads, and returns that same object as the Future for cancellation. Delayed worker tasks skip
 * the priority queue and go to the scheduled executor. shutdown stops both worker executors, and
 * nothing in the class creates them again afterwards.
 */
package com.fensatec.common.runtime;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadExecutor {

    // 任务优先级常量：数值越小、优先级越高。
    public static final int PRIORITY_HIGHEST = 1;   // 最高优先级
    public static final int PRIORITY_HIGH = 2;      // 高优先级
    public static final int PRIORITY_NORMAL = 3;    // 普通优先级
    public static final int PRIORITY_LOW = 4;       // 低优先级
    public static final int PRIORITY_LOWEST = 5;    // 最低优先级

    // 线程池规模与超时时间。
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamps the core size to between 2 and 4: 8 CPUs give min(7, 4) = 4, and 1 CPU gives min(0,
     * 4) = 0, raised to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * For example, 8 CPUs give 8 * 2 + 1 = 17.
     */
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final long KEEP_ALIVE_SECONDS = 30L;

    // 使用主线程 Looper 的 Handler，避免跨线程直接访问 UI。
    private final Handler mMainHandler;
    // 带优先级队列的工作线程池，按 PriorityRunnable.priority 排序。
    private final ThreadPoolExecutor mThreadPool;
    // 延时/定时任务调度器。
    private final ScheduledExecutorService mScheduledExecutor;

    // 单例实例，只能通过 getInstance() 获取，避免重复创建线程池与调度器。
    private static class SingletonHolder {
        /**
         * The holder class is initialised only on the first getInstance call, and the JVM runs
         * that initialisation once even when threads race.
         */
        private static final ThreadExecutor INSTANCE = new ThreadExecutor();
    }

    public static ThreadExecutor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ThreadExecutor() {
        mMainHandler = new Handler(Looper.getMainLooper());

        // 为线程池中的线程统一命名，便于在日志/异常堆栈里区分。
        ThreadFactory threadFactory = new ThreadFactory() {
            // Both executors share this factory, so the counter, guarded by the synchronized
            // newThread, gives every thread a distinct number across the two pools.
            private int mCount = 1;
            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "ThreadManager-" + mCount);
                mCount++;
                // Non-daemon threads keep the JVM alive while they run.
                thread.setDaemon(false);
                return thread;
            }
        };

        // 使用带优先级比较器的无界阻塞队列；线程池关闭后提交的任务会被直接丢弃。
        PriorityBlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<>(128, (r1, r2) -> {
            if (r1 instanceof PriorityRunnable && r2 instanceof PriorityRunnable) {
                PriorityRunnable p1 = (PriorityRunnable) r1;
                PriorityRunnable p2 = (PriorityRunnable) r2;
                // Subtraction cannot overflow because both priorities are clamped to 1 through 5,
                // so the result lies between -4 and 4.
                return p1.priority - p2.priority;
            }
            return 0;
        });
        // DiscardPolicy drops a rejected task without an exception, so execute still returns a
        // wrapper that will never run.
        mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardPolicy());
        mScheduledExecutor = Executors.newScheduledThreadPool(CORE_POOL_SIZE, threadFactory);
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // On the main thread the task runs inline and at once, ahead of anything already posted to
        // the handler.
        if (isMainThread()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * Returns the runnable itself as the handle for cancelMainThreadTask, or null when the input
     * is rejected. A zero delay may run it inline, so it can finish before this method returns.
     */
    public Runnable runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        if (runnable == null || delayMillis < 0) {
            return null;
        }
        if (delayMillis == 0) {
            runOnMainThread(runnable);
            return runnable;
        }
        mMainHandler.postDelayed(runnable, delayMillis);
        return runnable;
    }

    public void cancelMainThreadTask(Runnable task) {
        if (task != null) {
            // Removes every pending post of this exact Runnable instance; it has no effect on a
            // run already in progress.
            mMainHandler.removeCallbacks(task);
        }
    }

    // 使用默认优先级在工作线程池执行一次性任务。
    public Future<?> runOnWorkThread(Runnable runnable) {
        return execute(runnable);
    }

    // 延时后在工作线程执行任务。
    public ScheduledFuture<?> runOnWorkThreadDelayed(Runnable runnable, long delayMillis) {
        return scheduleMillis(runnable, delayMillis);
    }

    // 使用默认优先级在工作线程池执行一次性任务。
    public Future<?> execute(Runnable task) {
        return execute(task, PRIORITY_NORMAL);
    }

    // 按指定优先级在工作线程池执行一次性任务。
    public Future<?> execute(Runnable task, int priority) {
        if (task == null) {
            return null;
        }
        PriorityRunnable priorityRunnable = new PriorityRunnable(task, priority);
        // 直接入队 PriorityRunnable 本身，使队列比较器能读取优先级。
        mThreadPool.execute(priorityRunnable);
        // The returned wrapper is the handle to cancel: cancelling it before a worker takes it
        // makes the run a no-op.
        return priorityRunnable;
    }

    public Future<?> executeHighestPriority(Runnable runnable) {
        return execute(runnable, PRIORITY_HIGHEST);
    }

    public Future<?> executeLowestPriority(Runnable runnable) {
        return execute(runnable, PRIORITY_LOWEST);
    }

    // 延时后在工作线程执行任务。
    public ScheduledFuture<?> schedule(
            Runnable runnable,
            long delay,
            TimeUnit timeUnit) {
        if (runnable == null || delay < 0 || timeUnit == null) {
            return null;
        }
        // Scheduled tasks bypass the priority queue, so they carry no priority.
        return mScheduledExecutor.schedule(runnable, delay, timeUnit);
    }

    // 延时后在工作线程执行任务（毫秒版本）。
    public ScheduledFuture<?> scheduleMillis(Runnable runnable, long delayMillis) {
        return schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    // 取消未完成任务。
    public void cancelTask(Future<?> future) {
        if (future != null && !future.isDone() && !future.isCancelled()) {
            // true interrupts the worker thread if the task is already running.
            future.cancel(true);
        }
    }

    // 关闭线程池与调度器。关闭后不能再提交新任务。
    public void shutdown() {
        // Both use the orderly shutdown, so already-queued and scheduled tasks may still run while
        // new submissions are refused.
        mThreadPool.shutdown();
        mScheduledExecutor.shutdown();
    }

    // 将原始 Runnable 封装成带优先级的任务对象，只在工作线程池队列中使用。
    private static class PriorityRunnable extends FutureTask<Void> {
        // 数值越小优先级越高，内部会将 priority 规整到 [1,5] 区间，避免非法值干扰排序。
        private final int priority;

        PriorityRunnable(Runnable runnable, int priority) {
            super(runnable, null);
            // Out-of-range values are pinned to the ends: 0 becomes 1 and 9 becomes 5.
            this.priority = Math.max(PRIORITY_HIGHEST, Math.min(priority, PRIORITY_LOWEST));
        }
    }
}
