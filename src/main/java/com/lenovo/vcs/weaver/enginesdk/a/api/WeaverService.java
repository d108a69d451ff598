/*
 * Routes engine requests and fans out user-status and message events through one process-wide
 * instance. init stores the context, initialises DataService and starts the user and contact
 * logics. Handlers registered by URI host then receive each WeaverRequest passed to
 * dispatchRequest. Listeners are held weakly in two lists, and each notification walks its list
 * under that list's lock, calling live listeners and dropping cleared ones.
 */
package com.lenovo.vcs.weaver.enginesdk.a.api;

import android.content.Context;

import com.lenovo.vcs.weaver.enginesdk.a.interfaces.WeaverMessageListener;
import com.lenovo.vcs.weaver.enginesdk.a.interfaces.WeaverUserLogicListener;
import com.lenovo.vcs.weaver.enginesdk.a.model.WeaverRequest;
import com.lenovo.vcs.weaver.enginesdk.b.data.DataService;
import com.lenovo.vcs.weaver.enginesdk.b.logic.WeaverAbstractLogic;
import com.lenovo.vcs.weaver.enginesdk.b.logic.contact.ContactLogic;
import com.lenovo.vcs.weaver.enginesdk.b.logic.user.UserLogic;
import com.lenovo.vcs.weaver.enginesdk.common.CollectionUtility;
import com.lenovo.vcs.weaver.enginesdk.common.Log;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class WeaverService {

    private static final String TAG = "WeaverService";
    
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    public final static WeaverService gInstance = new WeaverService();

    private Context mContext = null;
    
    /**
     * Weak references do not keep a listener alive, so a caller must hold its own reference or the
     * listener is collected and silently stops receiving events.
     */
    private LinkedList<WeakReference<WeaverUserLogicListener>> mUserStatusListeners =
    		new LinkedList<WeakReference<WeaverUserLogicListener>>();
    
    private LinkedList<WeakReference<WeaverMessageListener>> mMessageListeners =
            new LinkedList<WeakReference<WeaverMessageListener>>();
    
    /**
     * Keyed by URI host, so one handler serves every request with that host, and registering again
     * for the same host replaces the earlier handler.
     */
    private HashMap<String, WeaverAbstractLogic> mLogicHandlers = new HashMap<String, WeaverAbstractLogic>();
    
    private WeaverService() {

    }

    public final static WeaverService getInstance() {
        return gInstance;
    }
    
    public void init(Context context) {
    	Log.e(TAG, "WeaverService init");
        
    	Log.e(TAG, "Weaver Engine SDK - Version Drabenor0.3b0713");
        
    	mContext = context;
    	DataService.getInstance().init(mContext);
    	
    	// initialize Weaver Logics
    	new UserLogic(context).start();
    	new ContactLogic(context).start();
    }
    
    public void registerLogicHandler(URI logicUri, WeaverAbstractLogic logicHandler) {
    	
    	// Null arguments are logged and ignored rather than thrown, which leaves the map
    	// unchanged.
    	if (logicUri == null) {
    		Log.e(TAG, "logicUri is null!");
    		return;
    	}
    	
    	if (logicHandler == null) {
    		Log.e(TAG, "Logic Object is null!");
    		return;
    	}
    	
    	Log.e(TAG, "WeaverService registerLogicHandler: " + logicHandler.toString());
    	synchronized(mLogicHandlers) {
        	mLogicHandlers.put(logicUri.getHost(), logicHandler);
    	}
    }
    
    public boolean registerUserStatusListener(WeaverUserLogicListener listener){
    	
    	// Calling toString here means a null listener throws before it reaches the list.
    	Log.e(TAG, "WeaverService registerUserStatusListener: " + listener.toString());
    	
    	return CollectionUtility.add(mUserStatusListeners, listener);
    }
    
    public boolean unregisterUserStatusListener(WeaverUserLogicListener listener){
    	
    	return CollectionUtility.remove(mUserStatusListeners, listener);
    }
    
    public boolean registerMessageListener(WeaverMessageListener listener){
    	
    	return CollectionUtility.add(mMessageListeners, listener);
    }
    
    public void onUserStatusChange(int status){
    	
    	Log.e(TAG, "WeaverService onUserStatusChange: " + status);
    	
    	WeaverUserLogicListener cur;
        Iterator<WeakReference<WeaverUserLogicListener>> iterator;
        
        synchronized(mUserStatusListeners) {
            
        	iterator = mUserStatusListeners.iterator();
        
        	while(iterator.hasNext()) {
        		cur = iterator.next().get();
        		// A cleared reference means its listener was collected, and removing it through
        		// the iterator shrinks the list without a separate cleanup pass.
        		if (cur == null) {
        			iterator.remove();
        			continue;
        		}
        
        		// Callbacks run while the list lock is held, so a slow listener delays other
        		// notifications on this list.
        		cur.onStatusChange(status);
        	}
        }
    }
    
    public void onMessage(){
    	
    	Log.e(TAG, "WeaverService onMessage: ");
    	
    	WeaverMessageListener cur;
        Iterator<WeakReference<WeaverMessageListener>> iterator;
        
        synchronized(mMessageListeners) {
            
        	iterator = mMessageListeners.iterator();
        
        	while(iterator.hasNext()) {
        		cur = iterator.next().get();
        		if (cur == null) {
        			iterator.remove();
        			continue;
        		}
        
        		cur.onMessage();
        	}
        }
    }
    
    public final void dispatchRequest(WeaverRequest req) {
    	
    	Log.e(TAG, "WeaverService dispatchRequest: " + req.toString());
    	
    	synchronized(mLogicHandlers) {
    		
    		// Only the URI host is used for the lookup. When no handler matches that host, the
    		// request is dropped and nothing here calls its listener.
    		WeaverAbstractLogic logic = mLogicHandlers.get(req.getURI().getHost());
    		if (logic != null) {
    			// handleRequest runs inside the map lock, so registerLogicHandler blocks until it
    			// returns.
    			logic.handleRequest(req);
    		}
    		
    	}
    }
}
