/*
 * Runs a subclass's syncExecute on a background thread and delivers the result, or the caught
 * exception, to one listener and an optional ActivityTaskManager. The outcome stays on the task,
 * so a listener attached after completion through setListeners receives it at once. A task marked
 * sticky is kept in a static LRU cache keyed by its random UUID, and ActivityTaskManager uses that
 * cache to find the task again after activity recreation.
 */
package it.reply.pay.prsdk.task;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;

import it.reply.pay.prsdk.util.CustomLogger;

import java.util.UUID;

public abstract class BaseTask<E> extends AsyncTask<Void, Void, Void> implements ITask<E> {

	/**
	 * LruCache counts entries here, so it holds up to 30 sticky tasks and evicts the least
	 * recently used one beyond that.
	 */
	private static LruCache<String, ITask> STICKIES_TASKS = new LruCache<String, ITask>(30);
	protected static String TAG = BaseTask.class.getSimpleName();
	protected  ActivityTaskManager activityTaskManager;
	boolean isExecuted = false;
	protected OnCompleteTaskListener<E> mListener;
	String uuid = UUID.randomUUID().toString();
	Error error;
	E response ;

	public String getType (){
		return getClass().getSimpleName();
	}

	public void setSticky(boolean sticky) {
		if (sticky){
			STICKIES_TASKS.put(uuid, this);
		}
		else{
			STICKIES_TASKS.remove(uuid);
		}
	}

	public static ITask retrieveTask (String id){
		return STICKIES_TASKS.get(id);
	}

	public synchronized void setListeners(OnCompleteTaskListener<E> listener,ActivityTaskManager  lockManager) {
		this.activityTaskManager = lockManager;
		this.mListener = listener;
		// If the task finished while nothing was listening, the stored error or response is
		// replayed to the new listener right away.
		if (isExecuted){
			if (error != null){
				sendError(error);
			}
			else{
				sendCompletion(response);
			}
		}
	}

	@Override
	public void setListener(OnCompleteTaskListener<E> listener) {
		setListeners(listener, null);

	}

	@Override
	public synchronized void removeListeners() {
		mListener = null;
		activityTaskManager= null;
	}

	@Override
	public synchronized void removeListeners(ActivityTaskManager  manager) {
		// Only the manager that is currently bound can detach, so an old activity being destroyed
		// cannot unbind a task that a newer activity has already reattached.
		if (activityTaskManager == manager){
			mListener = null;
			activityTaskManager = null;
		}
	}

	public void asyncExecute (){
		// Without a manager the task always runs; with one, it runs only if addTask accepts it as
		// new.
		if (activityTaskManager == null || activityTaskManager.addTask(this))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				execute();
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			this.response = syncExecute();
		} catch (Exception e) {
			CustomLogger.w(TAG,"doInBackGround",e);
			// The exception is wrapped and later delivered by onPostExecute through sendError.
			error = new Error(e);
		}
		return null;
	}

	@Override
	protected synchronized void onPostExecute(Void result) {
		if (error != null){
			sendError(error);
		}
		else{
			sendCompletion(response);
		}
	}

	@Override
	public String getId() {
		return uuid;
	}

	protected void sendCompletion(E response) {
		isExecuted = true;
		this.response = response;
		if (mListener != null){
			mListener.onComplete(response);
		}
		if (activityTaskManager !=null){
			activityTaskManager.onComplete(this);
		}
	}

	protected void sendError(Error error) {
		isExecuted = true;
		this.error = error;
		if (mListener != null){
			mListener.onCompleteWithError(error);
		}
		if (activityTaskManager !=null){
			activityTaskManager.onCompleteWithError(this,error);
		}
	}

}
