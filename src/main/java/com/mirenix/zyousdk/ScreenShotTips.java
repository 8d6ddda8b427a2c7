/*
 * Shows a temporary tip banner on a SuspensionWindow. The constructor builds a strip WIDTH by
 * HEIGHT with the tip text centred in it and adds it, hidden, to a full-size wrapper that is
 * attached to the window. show makes the strip visible and hides it again after DELAY, and hide
 * hides it at once.
 */
package com.mirenix.zyousdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mirenix.utils.SuspensionWindow;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;

public class ScreenShotTips {
	/**
	 * The sizes go through Utils.dip2px to get the layout size, and DELAY is the sleep in
	 * milliseconds.
	 */
	final float WIDTH = 400;
	final float HEIGHT = 30;
	final int DELAY = 3000;
    Activity activity;
	private SuspensionWindow window;
	private RelativeLayout rect;

	public ScreenShotTips(Activity activity,SuspensionWindow window) {
		this.activity = activity;
		ResUtil.init(this.activity);
		int width = Utils.dip2px(activity, WIDTH);
		int height = Utils.dip2px(activity, HEIGHT);
		rect = new RelativeLayout(activity);
		rect.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
		rect.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams rectparams = new RelativeLayout.LayoutParams(
				width, height);

		rectparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		rectparams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

		TextView content = new TextView(activity);
		content.setText(activity.getString(ResUtil.getString("mtp_float_screen_shot_tips")));
		content.setTextColor(Color.parseColor("#666666"));
		content.setTextSize(11);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		rect.addView(content, params);

		RelativeLayout tempLayout = new RelativeLayout(activity);
		LayoutParams tempparams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		tempLayout.addView(rect, rectparams);
		window.addContentView((View) tempLayout, tempparams);
	}

	public void show()
	{
		rect.setVisibility(View.VISIBLE);
		// The wait runs on its own thread so the UI thread is not blocked, and the view is touched
		// again only through runOnUiThread. If the sleep is interrupted, the banner stays visible
		// until hide is called.
		new Thread(new Runnable()
		{

			@Override
			public void run() {
				try {
					Thread.currentThread().sleep(DELAY);
					activity.runOnUiThread(new Runnable()
					{

						@Override
						public void run() {
							rect.setVisibility(View.INVISIBLE);
						}
						
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}).start();
	}
	
	public void hide()
    {
		rect.setVisibility(View.INVISIBLE);
    }
}
