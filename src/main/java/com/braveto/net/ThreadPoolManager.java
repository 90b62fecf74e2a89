/*
 * Runs network tasks on two executors chosen by a sync flag. A value of 0 sends a task to a
 * general pool of one to two threads, and any other value sends it to a single-thread sync pool;
 * each pool has a 100-slot work queue. When a pool rejects a task, its handler parks the task in a
 * side queue, and a scheduler started with each instance hands parked tasks back. Tasks are also
 * registered by id in static maps shared by every instance, so removal can flag them stopped and
 * pause and resume can reach each one.
 */
package com.braveto.net;

import com.braveto.util.DebugFlag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    /**
     * A second general thread starts only once the 100-slot work queue is full, because
     * ThreadPoolExecutor grows past its core size only when offering to the queue fails.
     */
    private static final int CORE_TRANSFORM_POOL_SIZE = 1;

    private static final int MAX_TRANSFORM_POOL_SIZE = 2;

    private static final int CORE_SYNC_POOL_SIZE = 1;
    
    private static final int MAX_SYNC_POOL_SIZE = 1;

    private static final int KEEP_ALIVE_TIME = 100;

    /**
     * Maps id to task for the general pool. Entries leave only through removeTask or
     * removeAllTask, and a repeated id replaces the earlier entry.
     */
    private static final HashMap<Long, NetRunnable> mHashMap = new HashMap<Long, NetRunnable>();
    
    private static final HashMap<Long, NetRunnable> mSyncHashMap = new HashMap<Long, NetRunnable>();

    /**
     * The handler fills this queue on the submitting thread and the scheduler thread drains it, so
     * it is a concurrent, unbounded queue whose offer always succeeds.
     */
    private Queue<NetRunnable> taskQueue = new ConcurrentLinkedQueue<NetRunnable>();
    
    private Queue<NetRunnable> taskSyncQueue = new ConcurrentLinkedQueue<NetRunnable>();

    private static final int WORK_QUEUE_SIZE = 100;

    private static final int TASK_QOS_PERIOD = 100;

    static final String LOG_TAG = ThreadPoolManager.class.getSimpleName();

    /**
     * Called when threadPool can neither queue nor start the task. The cast holds for tasks from
     * addExecuteTask and from the side queue, which are all NetRunnables.
     */
    final RejectedExecutionHandler handler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable task,
                ThreadPoolExecutor executor) {
            taskQueue.offer((NetRunnable) task);
        }
    };
    
    final RejectedExecutionHandler syncHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable task,
                ThreadPoolExecutor executor) {
            taskSyncQueue.offer((NetRunnable) task);
        }
    };

    private boolean hasMoreAcquire() {
        return !taskQueue.isEmpty();
    }

    /**
     * Runs every TASK_QOS_PERIOD (100 ms) and moves at most one parked task per queue per tick, so
     * at most 10 per second per pool. If the pool is still full, the handler parks it again.
     */
    final Runnable accessBufferThread = new Runnable() {
        public void run() {
            // hand one rejected task back to the pool per period
            if (hasMoreAcquire()) {
                final PauseableThreadPoolExecutor taskExcutor = threadPool;
                taskExcutor
                        .execute(taskQueue.poll());
            }
            // Checked separately from the general queue, so each pool gets back one parked task in
            // the same tick.
            if (!taskSyncQueue.isEmpty()) {
                syncThreadPool.execute(taskSyncQueue.poll());
            }
        }
    };

    /**
     * Each instance has one scheduler thread, started during field initialisation, so constructing
     * a manager already begins the polling.
     */
    final ScheduledExecutorService scheduler = Executors
            .newScheduledThreadPool(1);
    final ScheduledFuture<?> taskHandler = scheduler.scheduleAtFixedRate(
            accessBufferThread, 0, TASK_QOS_PERIOD, TimeUnit.MILLISECONDS);

    /**
     * Fields initialise top to bottom, so taskQueue exists before the scheduler's first tick at
     * delay 0. Each pool is read there only once its queue holds a task, and only that pool's
     * own handler adds one, so it is assigned by then.
     */
    final PauseableThreadPoolExecutor threadPool = new PauseableThreadPoolExecutor(
            CORE_TRANSFORM_POOL_SIZE, MAX_TRANSFORM_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(WORK_QUEUE_SIZE), handler);
    
    /**
     * Core and maximum are both 1, so sync tasks run one at a time in the FIFO order of their work
     * queue. Parked tasks rejoin later, behind whatever is queued by then.
     */
    final PauseableThreadPoolExecutor syncThreadPool = new PauseableThreadPoolExecutor(
            CORE_SYNC_POOL_SIZE, MAX_SYNC_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(WORK_QUEUE_SIZE), syncHandler);

    public ThreadPoolManager() {
    }

    /**
     * The task goes into the map before execute, so removeTask can find it even while it waits in
     * a queue or is parked. A null task is ignored and not registered.
     */
    public void addExecuteTask(long id, NetRunnable r, int sync) {
        if (r != null) {
            if(sync == 0){
                mHashMap.put(id, r);
                threadPool.execute(r);
            }else{
                mSyncHashMap.put(id, r);
                syncThreadPool.execute(r);
            }
        }
    }
    
    /**
     * Sets the stop flag first so a running task can see it, then tries pool.remove. That succeeds
     * only while the task still sits in the work queue; a task parked in the side queue stays
     * there and later runs with the flag set.
     */
    public void removeTask(long id,int sync){
    	DebugFlag.logInfo(LOG_TAG, "removeTask ");
        if(sync == 0){
        	NetRunnable r = mHashMap.remove(Long.valueOf(id));
        	if(r != null){
                r.setStop(true);
                boolean ret = threadPool.remove(r);
                DebugFlag.logInfo(LOG_TAG, "removeTask  ret is:" + ret);
        	}else{
        		DebugFlag.logInfo(LOG_TAG, "removeTask  NetRunnable == null");
        	}
        }else{
        	NetRunnable r = mSyncHashMap.remove(Long.valueOf(id));
        	if(r != null){
                r.setStop(true);
                boolean ret = syncThreadPool.remove(r);
                DebugFlag.logInfo(LOG_TAG, "removeTask  ret is:" + ret);
        	}else{
        		DebugFlag.logInfo(LOG_TAG, "removeTask  NetRunnable == null");
        	}
        }
    }

    /**
     * Only flags and unregisters the tasks of the chosen pool; nothing is taken out of the
     * executor queues. Queued tasks therefore still start, and UploadRunnable, for one, then meets
     * isStop() in its chunk loop.
     */
    public void removeAllTask(int sync) {
        if(sync == 0){
            if(mHashMap.size()>0){
                Iterator<NetRunnable> value = mHashMap.values().iterator();
                while (value.hasNext()) {
                    NetRunnable r = value.next();
                    r.setStop(true);
                    value.remove();
                }
            }
        }else{
            if(mSyncHashMap.size()>0){
                Iterator<NetRunnable> value = mSyncHashMap.values().iterator();
                while (value.hasNext()) {
                    NetRunnable r = value.next();
                    r.setStop(true);
                    value.remove();
                }
            }
        }
    }

    /**
     * Pools are paused before the tasks, then every registered task in both maps gets pause().
     * UploadRunnable waits on mUnpaused before each chunk while isPaused is true.
     */
    public void pauseAllTask() {
        threadPool.pause();
        syncThreadPool.pause();
        if(mHashMap.size()>0){
            Iterator<NetRunnable> value = mHashMap.values().iterator();
        	while (value.hasNext()) {
        	    value.next().pause();
        	}
        }
        if(mSyncHashMap.size()>0){
            Iterator<NetRunnable> value = mSyncHashMap.values().iterator();
            while (value.hasNext()) {
                value.next().pause();
            }
        }
    }
    
    /**
     * True only when both pools report true. Because of the short-circuit &&, the sync pool is not
     * asked when the general pool reports false.
     */
    public boolean getStatus(){
    	boolean status = threadPool.getStatus();
    	return status&&syncThreadPool.getStatus();
    }
    
    /**
     * Mirrors pauseAllTask: the pools resume first, then every registered task in both maps.
     */
    public void resumeAllTask() {
    	threadPool.resume();
        syncThreadPool.resume();
        if(mHashMap.size()>0){
        	Iterator<NetRunnable> value = mHashMap.values().iterator();
        	while (value.hasNext()) {
        	    value.next().resume();
        	}
        }
        if(mSyncHashMap.size()>0){
            Iterator<NetRunnable> value = mSyncHashMap.values().iterator();
            while (value.hasNext()) {
                value.next().resume();
            }
        }
    }

}
