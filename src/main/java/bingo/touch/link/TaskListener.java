/*
 * Callbacks for a task's start, its progress values and the finishing CallbackObject.
 */
package bingo.touch.link;

public interface TaskListener {
	public void onTaskBegin();
	public void onTaskProgress(Integer... values);
	public void onTaskFinish(CallbackObject obj);
}
