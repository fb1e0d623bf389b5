/*
 * Loads items on a background thread, one id at a time, and calls back when each item is ready.
 * Callers go through load, which either answers from the cache at once or queues the id. runCycle
 * takes the head of the queue and skips the download when the cache already holds the item.
 * onCycleFinished then posts every callback of that item through mHandler. The queue and mCurrent
 * are shared with callers, so both are changed under the mQueue lock.
 */
package ds.framework.io;

import java.util.ArrayList;

public abstract class LaizyLoader<S, T> extends BackgroundThread {

    private final Queue mQueue = new Queue();
    private Info mCurrent;

    public LaizyLoader(final int priority) {

        setPriority(priority);
    }

    public LaizyLoader() {

        this(Thread.NORM_PRIORITY - 1);
    }

    protected abstract InterfaceCache<S, T> getCache();

    protected abstract boolean download(final S id);

    /**
     * One pending id together with all the callbacks waiting for it.
     */
    class Info {

        S id;
        ArrayList<Runnable> callbacks;
        int errorCount;

        public Info(final S id, final Runnable callback) {

            this.callbacks = new ArrayList<Runnable>(1);

            this.id = id;
            callbacks.add(callback);
            errorCount = 0;
        }
    }

    class Queue extends ArrayList<Info> {

        /**
         * A request for an id that is already queued adds its callback to that entry instead of
         * starting a second download. notifyAll wakes any threads waiting on the queue's monitor.
         */
        public synchronized void add(final S id, final Runnable callback) {

            final int queueSize = size();

            for (int i = 0; i < queueSize; ++i) {
                if (get(i).id.equals(id)) {
                    get(i).callbacks.add(callback);
                    return;
                }
            }

            super.add(new Info(id, callback));
            notifyAll();
        }

        /**
         * Returns true when the id is queued, even if the callback was not in its list. A null
         * callback drops the whole entry.
         */
        public synchronized boolean remove(final S id, final Runnable callback) {

            final int queueSize = size();
            Info item;

            for (int i = 0; i < queueSize; ++i) {
                item = get(i);
                if (item.id.equals(id)) {
                    if (callback == null) {
                        remove(item);
                    } else {
                        item.callbacks.remove(callback);
                    }
                    return true;
                }
            }

            return false;
        }
    }

    public void load(final S id, final Runnable callback) {

        load(id, callback, false);
    }

    public synchronized void load(final S id, final Runnable callback, final boolean mainThreadGet) {

        // This parses as (mainThreadGet && getItem) || getItemFast. The memory check always runs,
        // while the slower full lookup runs only when the caller asks for it. On a hit the
        // callback runs on the calling thread.
        if (mainThreadGet && getItem(id) != null || getItemFast(id) != null) {

            callback.run();
            return;
        } else {
            synchronized (mQueue) {

                mContinuous = true;

                // When this id is the one loading now, the callback is attached to mCurrent so it
                // is posted when the cycle ends.
                if (mCurrent != null && mCurrent.id.equals(id)) {
                    
                    if (mCurrent.callbacks.contains(callback) == false) {
                        mCurrent.callbacks.add(callback);
                    }
                    else {
                        return; // Der callback wird bei onCycleFinished ausgeführt
                    }
                } else {
                    mQueue.add(id, callback);
                }
            }

            try {
                // Starting a thread that is already running throws IllegalThreadStateException,
                // which is ignored here.
                start();
            } catch (final IllegalThreadStateException e) {

            }
        }
    }

    public synchronized void remove(final S id, final Runnable callback) {

        // Falls back to mCurrent only when the id was not found in the queue.
        if (mQueue.remove(id, callback) == false) {

            // Under the queue lock, as onCycleFinished posts these callbacks.
            synchronized (mQueue) {
                if (mCurrent != null && mCurrent.id.equals(id)) {
                    if (callback == null) {
                        mCurrent.callbacks.clear();
                    } else {
                        mCurrent.callbacks.remove(callback);
                    }
                }
            }
        }
    }

    public void clear() {

        // The interrupt comes first, so the running item is put back in the queue and then cleared
        // with the rest.
        requestInterrupt();

        synchronized (mQueue) {

            mQueue.clear();
        }
    }

    @Override
    public synchronized void requestInterrupt() {

        // Puts the interrupted item at the end of the queue so it is loaded again later. This uses
        // the plain list add, which neither merges callbacks nor notifies.
        if (mCurrent != null && !mQueue.contains(mCurrent)) {
            mQueue.add(mCurrent);
        }

        super.requestInterrupt();
    }

    @Override
    public synchronized void resume() {

        // There is nothing to resume while the queue is empty.
        if (mQueue.size() == 0) {

        } else {
            super.resume();
        }
    }

    public T getItem(final S id) {

        return getCache().get(id);
    }

    public T getItemFast(final S id) {

        return getCache().getFast(id);
    }

    @Override
    protected boolean runCycle() {

        synchronized (mQueue) {

            try {

                // An empty queue throws here; mContinuous is cleared, and false ends the cycle.
                mCurrent = mQueue.remove(0);
            } catch (final IndexOutOfBoundsException e) {

                mContinuous = false;
                return false;
            }
        }

        // Another request may already have cached this id, so it is not downloaded twice.
        if (getItem(mCurrent.id) != null) {
            return true;
        } else {

            return download(mCurrent.id);
        }
    }
    
    @Override
    protected boolean onCycleFinished() {

        synchronized (mQueue) {
            
            try {
                
                // mCurrent is null when no item was taken; the resulting exception is ignored.
                final int callbackCount = mCurrent.callbacks.size();
                
                for (int i=0; i<callbackCount; i++) {
                    
                    mHandler.post(mCurrent.callbacks.get(i));
                }
            }
            catch (final NullPointerException e) {
                
            }
            
            // Cleared under the lock, so a load for this id after the posting queues anew.
            mCurrent = null;
        }
        
        return super.onCycleFinished();
    }
}
