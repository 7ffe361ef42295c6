package com.quaviro.sled.util;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Item animator without the fade of changed rows (no flicker when a row is redrawn); all animations
 * can also be switched off.
 */
public class NoAlphaItemAnimator extends DefaultItemAnimator {
	protected boolean animateEnable = true;

	public NoAlphaItemAnimator() {
		setSupportsChangeAnimations(false);
	}

	public void setAnimateEnable(boolean animateEnable) {
		this.animateEnable = animateEnable;
	}

	public boolean isAnimateEnable() {
		return animateEnable;
	}

	@Override
	public boolean animateAdd(RecyclerView.ViewHolder holder) {
		if (!animateEnable) {
			dispatchAddFinished(holder);
			return false;
		}
		return super.animateAdd(holder);
	}

	@Override
	public boolean animateRemove(RecyclerView.ViewHolder holder) {
		if (!animateEnable) {
			dispatchRemoveFinished(holder);
			return false;
		}
		return super.animateRemove(holder);
	}

	@Override
	public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
		if (!animateEnable) {
			dispatchMoveFinished(holder);
			return false;
		}
		return super.animateMove(holder, fromX, fromY, toX, toY);
	}

	@Override
	public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
		if (!animateEnable || oldHolder == newHolder) {
			dispatchChangeFinished(oldHolder, true);
			if (newHolder != null && newHolder != oldHolder)
				dispatchChangeFinished(newHolder, false);
			return false;
		}
		return super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
	}
}
