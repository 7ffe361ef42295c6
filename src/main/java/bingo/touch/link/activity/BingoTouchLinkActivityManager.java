/*
 * Assigns one of nine activity subclasses to each task affinity id, so separate tasks run in
 * separate Activity classes. getIdleActivityClass picks the class. The chosen activity adds itself
 * in onActivityCreate and removes itself through releaseActivity when it finishes.
 * runningActivityList keeps creation order, so index 0 is the oldest. The instance is created
 * lazily, and its methods synchronize on it.
 */
package bingo.touch.link.activity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BingoTouchLinkActivityManager {
	
	protected static BingoTouchLinkActivityManager instance;
	public static BingoTouchLinkActivityManager getInstance() {
		if(instance == null)
			instance = new BingoTouchLinkActivityManager();
		return instance;
	}
	
	/**
	 * The pool size caps concurrent tasks. With nine classes, a tenth id evicts the oldest
	 * activity.
	 */
	protected static final Class[] classGroup = {
		BingoTouchLinkActivity_N1.class, BingoTouchLinkActivity_N2.class, BingoTouchLinkActivity_N3.class,
		BingoTouchLinkActivity_N4.class, BingoTouchLinkActivity_N5.class, BingoTouchLinkActivity_N6.class,
		BingoTouchLinkActivity_N7.class, BingoTouchLinkActivity_N8.class, BingoTouchLinkActivity_N9.class,
	};
	protected List<BingoTouchLinkActivityForTaskAffinity> runningActivityList = new ArrayList<>();
	
	/**
	 * Returns the class of an activity that already holds the id; otherwise the first unused
	 * class, e.g. with N1 and N3 running it returns N2.
	 */
	public synchronized Class getIdleActivityClass(String taskAffinityId) {
		if(!TextUtils.isEmpty(taskAffinityId)) {
			for(BingoTouchLinkActivityForTaskAffinity activity : runningActivityList) {
				if(taskAffinityId.equals(activity.getTaskAffinityId()))
					return activity.getClass();
			}
		}
		
		// This is a copy, so removing classes never touches classGroup itself.
		List<Class> surplusClassGroup = new ArrayList<>(Arrays.asList(classGroup));
		for(BingoTouchLinkActivityForTaskAffinity activity : runningActivityList) {
			Iterator<Class> ite = surplusClassGroup.iterator();
			while(ite.hasNext()) {
				Class classItem = ite.next();
				if(classItem.isInstance(activity)) {
					ite.remove();
					break;
				}
			}
		}
		
		if(surplusClassGroup.isEmpty()) {
			//Activity数量不够，只能将最先创建的BingoTouchLinkActivityForTaskAffinity给释放，以便腾出Activity可用
			BingoTouchLinkActivityForTaskAffinity activity = runningActivityList.get(0);
			// Frees the oldest activity before its class is handed out again.
			releaseActivity(activity);
			return activity.getClass();
		}
		
		return surplusClassGroup.get(0);
	}
	
	public synchronized void onActivityCreate(BingoTouchLinkActivityForTaskAffinity activity) {
		runningActivityList.add(activity);
	}
	
	public synchronized void releaseActivity(BingoTouchLinkActivityForTaskAffinity activity) {
		Iterator<BingoTouchLinkActivityForTaskAffinity> ite = runningActivityList.iterator();
		while(ite.hasNext()) {
			BingoTouchLinkActivityForTaskAffinity ivt = ite.next();
			// Matches by identity; an activity that is not yet finishing is force-released, which
			// finishes it without re-entering this method.
			if(activity == ivt) {
				if(!ivt.isFinishing()) {
					ivt.forceRelease();
				}
				ite.remove();
				break;
			}
		}
	}
}
