package it.reply.pay.prsdk.task;

/**
 * Receives the outcome of a task: its result, or the error it ended with.
 */
public interface OnCompleteTaskListener<E> {

	void onComplete(E response);

	void onCompleteWithError(Error error);
}
