/*
 * Tracks the background tasks an activity owns so their results survive activity recreation.
 * onSaveInstanceState saves the ids of the tracked tasks, and onCreate reads them back. onResume
 * looks each id up in BaseTask's sticky cache and reattaches the task with a listener supplied by
 * the subclass through stickyTaskRetrieved. A task leaves the set when it reports completion or an
 * error, or when the activity is destroyed.
 */
package it.reply.pay.prsdk.task;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class ActivityTaskManager extends AppCompatActivity {

	private static final String TASK_IDS = "taskIds";
	Set<ITask> taskSet;
	ArrayList<String>  taskIds;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taskSet = new HashSet<ITask>();
		if (savedInstanceState != null ){
			taskIds = savedInstanceState.getStringArrayList(TASK_IDS);
		}

	}

	protected void onResume() {
		super.onResume();
		if (taskIds != null){
			for (String id:taskIds){
				ITask task = BaseTask.retrieveTask(id);
				if (task != null){
					OnCompleteTaskListener listener = stickyTaskRetrieved(task);
					taskSet.add(task);
					task.setListeners(listener,this);
				}
			}
			// Clearing the ids means a later onResume skips the loop, so restored tasks are
			// rebound only once after each recreation.
			taskIds = null;
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		for (ITask task : taskSet) {
			task.removeListeners(this);
		}
		taskSet.clear();
	}
	
	/**
	 * This returns false when the task is already tracked, and BaseTask.asyncExecute then declines
	 * to start it a second time.
	 */
	protected synchronized boolean addTask(ITask task){
		if (!taskSet.contains(task)){
			taskSet.add(task);
			return true;
		}
		return false;
	}

	public abstract OnCompleteTaskListener stickyTaskRetrieved(ITask task);

	protected void onComplete(ITask task) {
		task.removeListeners(this);
		taskSet.remove(task);
	}

	public void onCompleteWithError(ITask task, Error error) {
		task.removeListeners(this);
		taskSet.remove(task);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ArrayList<String>  ids = new ArrayList<>();
		for (ITask task : taskSet) {
			ids.add(task.getId());
		}
		outState.putSerializable(TASK_IDS,ids);
	}
}
