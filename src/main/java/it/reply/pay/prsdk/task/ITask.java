package it.reply.pay.prsdk.task;

/**
 * A background job whose result of type E goes to a listener, also when the listener comes later.
 */
public interface ITask<E> {

	void setListeners(OnCompleteTaskListener<E> listener, ActivityTaskManager lockManager);

	void setListener(OnCompleteTaskListener<E> listener);

	void removeListeners();

	void removeListeners(ActivityTaskManager manager);

	String getId();

	E syncExecute() throws Exception;
}
