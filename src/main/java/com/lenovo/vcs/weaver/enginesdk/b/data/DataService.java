/*
 * Runs a single background thread that queues data-change events and delivers them to listeners
 * registered by data-type mask. Producers call putDataItem or putDataItems from any thread, and
 * sendDataEvent appends to mEventList and notifies. run pops events in order and passes each one
 * to handleDataEvent. Listeners are held through weak references in mListeners, which is guarded
 * by its own lock, and callbacks run on this thread while that lock is held. init must be called
 * before any events are consumed, because it is what starts the thread.
 */
package com.lenovo.vcs.weaver.enginesdk.b.data;

import android.content.Context;

import com.lenovo.vcs.weaver.enginesdk.b.data.model.AbstractDataItem;
import com.lenovo.vcs.weaver.enginesdk.common.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DataService extends Thread {

    private static final String TAG = "DataService";

    // Singleton
    public static final DataService gInstance = new DataService();

    public static final DataService getInstance() {
        return gInstance;
    }

    private Context mContext = null;

    /**
     * Maps each weak listener reference to its DataType mask. WeakReference uses identity
     * equality, so registering the same listener twice adds a second entry, and that listener is
     * then notified twice.
     */
    private final HashMap<WeakReference<DataListener>, Integer> mListeners;

    /**
     * Pending events in FIFO order; this list also serves as the monitor that wakes the
     * dispatcher.
     */
    private final LinkedList<DataEvent> mEventList;

    private int mState;

    private DataService() {
        this.mContext = null;
        this.mListeners = new HashMap<WeakReference<DataListener>, Integer>();
        this.mEventList = new LinkedList<DataEvent>();
        this.mState = 0;
    }

    /**
     * Thread.start may be called only once per thread, so calling init a second time throws
     * IllegalThreadStateException.
     */
    public void init(Context context) {
        Log.e(TAG, "init");
        this.mContext = context;

        start();
    }

    public void registerDataListener(int dataType, DataListener listener) {
        if (listener == null) {
            Log.e(TAG, "DataListener is null!");
            return;
        }

        // A zero mask can never match a nonzero type flag, because the flag ANDed with 0 never
        // equals the flag.
        if (dataType == 0x00) {
            Log.e(TAG, "dataType is null!");
            return;
        }

        Log.e(TAG, "registerDataListener: " + listener.toString());
        synchronized (mListeners) {
            mListeners.put(new WeakReference<DataListener>(listener), dataType);
        }
    }
    
    private void sendDataEvent(DataEvent event) {
        synchronized (mEventList) {
            mEventList.addLast(event);
            // Wakes the dispatcher if it is blocked in wait on this list.
            mEventList.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            DataEvent event = null;
            while (mState != -1) {
                try {
                    if (event == null) {
                        synchronized (mEventList) {
                            if (mEventList.size() == 0) {
                                mEventList.wait();
                                // Loops back after waking, so mState is checked again and an empty
                                // list after a spurious wakeup leads to another wait.
                                continue;
                            }

                            event = mEventList.pop();
                        }
                    }

                    handleDataEvent(event);
                    event = null;

                }
                catch (InterruptedException e) {
                    Log.e(TAG, "The module thread is interrupted", e);
                }
                catch (Exception e) {
                    // An exception thrown by a listener drops the current event, and the thread
                    // goes on serving later events.
                    Log.e(TAG, "", e);
                    event = null;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "", e);

        }
        catch (Error e) {
            // An Error ends run, so events queued after this point are no longer delivered.
            Log.e(TAG, "", e);
        }
    }

    private void handleDataEvent(DataEvent event) {
        synchronized (mListeners) {
            DataListener listener = null;
            Iterator<WeakReference<DataListener>> it = mListeners.keySet().iterator();
            while (it.hasNext()) {
                WeakReference<DataListener> cur = it.next();
                // A cleared reference is removed through the iterator, which avoids a
                // ConcurrentModificationException during the loop.
                listener = cur.get();
                if (listener == null) {
                    // Drop listeners that have been garbage collected
                    it.remove();
                }
                else if ((mListeners.get(cur) & event.getDataType()) == event.getDataType()) {
                    // Reached when every bit of the event's type is in the mask: mask 0x11
                    // receives both CONTACT (0x01) and MESSAGE (0x10), while mask 0x01 receives
                    // only CONTACT.
                    if (event.getDatas() != null) {
                        listener.onDataChange(event.getDataType(), event.getEventType(),
                                event.getDatas());
                    }

                    if (event.getData() != null) {
                        listener.onDataChange(event.getDataType(), event.getEventType(),
                                event.getData());
                    }
                }
            }
        }
    }

    /**
     * Both put methods tag their event as ADD and return at once; delivery happens later on the
     * service thread.
     */
    public void putDataItem(AbstractDataItem data, int dataType) {
        DataEvent event = new DataEvent(DataEvent.DataEventType.ADD, dataType, data);
        sendDataEvent(event);
    }
    
    public void putDataItems(List<? extends AbstractDataItem> datas, int dataType) {
        DataEvent event = new DataEvent(DataEvent.DataEventType.ADD, dataType, datas);
        sendDataEvent(event);
    }
}
