/*
 * Finds a visible FrameLayout or RelativeLayout inside an activity's window where extra views can
 * be added. Each public method starts from the window's decor view and, if it is a ViewGroup,
 * passes it to a recursive depth-first search. The search returns the start group itself when it
 * already has the wanted type. Otherwise it skips ViewStubs and any child that is not VISIBLE,
 * returns the first matching child, and descends into non-empty child groups. Null means no match.
 */
package com.mirenix.zyousdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class ActivityRootViewGetter {
	public FrameLayout getCanAddFrameGroup(Activity activity) {
		View view = activity.getWindow().getDecorView();
		if (view instanceof ViewGroup)
			return getViewGroup((ViewGroup) view);
		return null;
	}

	public RelativeLayout getCanAddRelativeGroup(Activity activity) {
		View view = activity.getWindow().getDecorView();
		if (view instanceof ViewGroup)
			return getRelativeViewGroup((ViewGroup) view);
		return null;
	}

	private FrameLayout getViewGroup(ViewGroup vg) {
		if (vg == null)
			return null;
		FrameLayout layout = null;
		if (vg instanceof FrameLayout) {
			layout = (FrameLayout) vg;
		} else {
			int count = vg.getChildCount();
			if (count <= 0)
				return null;
			// Children are walked last to first, so the child drawn on top is preferred; the
			// RelativeLayout search below walks first to last instead.
			for (int i = count - 1; i >= 0; i--) {
				View view = vg.getChildAt(i);
				if (view instanceof ViewStub)
					continue;
				if (view.getVisibility() != View.VISIBLE)
					continue;
				if (view instanceof FrameLayout)
					return (FrameLayout) view;
				if (view instanceof ViewGroup) {
					ViewGroup child = (ViewGroup) view;
					// Empty child groups are not searched, and a null result from a subtree moves
					// on to the next sibling.
					if (child.getChildCount() > 0) {
						layout = getViewGroup(child);
						if (layout != null)
							return layout;
					}
				}
			}

		}
		return layout;
	}

	private RelativeLayout getRelativeViewGroup(ViewGroup vg) {
		if (vg == null)
			return null;
		RelativeLayout layout = null;
		if (vg instanceof RelativeLayout) {
			layout = (RelativeLayout) vg;
		} else {
			int count = vg.getChildCount();
			if (count <= 0)
				return null;
			for (int i = 0; i < count; i++) {
				View view = vg.getChildAt(i);
				if (view instanceof ViewStub)
					continue;
				if (view.getVisibility() != View.VISIBLE)
					continue;
				if (view instanceof RelativeLayout)
					return (RelativeLayout) view;
				if (view instanceof ViewGroup) {
					ViewGroup child = (ViewGroup) view;
					if (child.getChildCount() > 0) {
						layout = getRelativeViewGroup(child);
						if (layout != null)
							return layout;
					}
				}
			}

		}
		return layout;
	}
}
