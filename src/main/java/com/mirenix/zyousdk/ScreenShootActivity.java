/*
 * Lets the user draw over a captured screenshot and return the result to the sharing screen.
 * onCreate picks a landscape or portrait layout from the current configuration and loads an
 * unselected and a selected bitmap for each tool. It then hands the static screenshot to the
 * MosaicView and locks the orientation to the display's current rotation. onClick changes the
 * view's effect, colour and erase mode and swaps the button images. Saving goes through the view
 * and, on success, passes the bitmap and saved path to SharePictureActivity.self before finishing.
 */
package com.mirenix.zyousdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirenix.utils.HandleException;
import com.mirenix.zyousdk.MosaicView.Effect;
import com.mirenix.zyousdk.common.ResUtil;

public class ScreenShootActivity extends Activity implements android.view.View.OnClickListener {

	/**
	 * Must already hold the image when onCreate runs, because onCreate passes it to setSrc; the
	 * save button hands this same bitmap to save and then to SharePictureActivity.
	 */
	protected static Bitmap screenshoot = null;
	/**
	 * Set to the running instance in onCreate so that other code can reach it statically.
	 */
	protected static ScreenShootActivity self=null;
	private ImageView color1, color2, color3, color4, btnErase, btnRevoke;
	public MosaicView mosaicView;	
	/**
	 * Each tool has an _init bitmap that is shown while it is unselected and a _click bitmap that
	 * is shown while it is selected.
	 */
	private Bitmap color1_init,color2_init,color3_init,color4_init,erase_init,revoke_init,
	color1_click,color2_click,color3_click,color4_click,erase_click,revoke_click,save_init,save_click;

	/**
	 * Stops a second tap from starting another save while one is running. It is reset only when
	 * save fails, because a successful save finishes the activity.
	 */
	private Boolean isSaving=false;
	private View btnCancel;
	/**
	 * Read once in onCreate, and it decides which layout and view ids are used.
	 */
	public int screen_orientation;//横竖屏标志位

	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		// SharePictureActivity.self must be non-null here, or onCreate throws.
		SharePictureActivity.self.isPaintClicked=false;
		self=this;
		// requestWindowFeature has to run before setContentView or Android throws, so the window
		// setup comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		screen_orientation= getResources().getConfiguration().orientation;
		Resources res = getResources();
		// ResUtil has to be initialised before the getDrawable and getId lookups below resolve
		// names to resource ids.
		ResUtil.init(this);
		//没有点击的图片
		color1_init=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("blue"));
		color2_init=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("black"));
		color3_init=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("red"));
		color4_init=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("yellow"));
		erase_init=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("grey"));
		revoke_init=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("green"));
	
		//被点击的图片
		color1_click=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("bluexz"));
		color2_click=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("blackxz"));
		color3_click=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("redxz"));
		color4_click=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("yellowxz"));
		erase_click=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("greyxz"));
		revoke_click=BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable("greenxz"));
		
		
		// Landscape uses the layout and ids with the _cross suffix. Any other orientation value,
		// including undefined, falls through to the portrait set.
		if(screen_orientation==Configuration.ORIENTATION_LANDSCAPE)
		   //横屏
		{
			
			setContentView(res.getIdentifier("mtp_float_screen_shoot_cross","layout",getPackageName()));
			color1 = (ImageView) this.findViewById(res.getIdentifier("color1_cross","id",getPackageName()));
			color2 = (ImageView) this.findViewById(res.getIdentifier("color2_cross","id",getPackageName()));
			color3 = (ImageView) this.findViewById(res.getIdentifier("color3_cross","id",getPackageName()));
			color4 = (ImageView) this.findViewById(res.getIdentifier("color4_cross","id",getPackageName()));
			btnErase = (ImageView) this.findViewById(res.getIdentifier("btnErase_cross","id",getPackageName()));
			btnRevoke = (ImageView) this.findViewById(res.getIdentifier("btnRevoke_cross","id",getPackageName()));
			// Only the landscape layout looks up button_cancle, so btnCancel stays null in
			// portrait.
			btnCancel=this.findViewById(res.getIdentifier("button_cancle","id",getPackageName()));
			// 原画显示ImageView
			mosaicView = (MosaicView) this.findViewById(res.getIdentifier("mosaicView_cross","id",getPackageName()));
			
		}
		else
		//竖屏
		{
			
			setContentView(res.getIdentifier("mtp_float_screen_shoot","layout",getPackageName()));
			color1 = (ImageView) this.findViewById(res.getIdentifier("color1","id",getPackageName()));
			color2 = (ImageView) this.findViewById(res.getIdentifier("color2","id",getPackageName()));
			color3 = (ImageView) this.findViewById(res.getIdentifier("color3","id",getPackageName()));
			color4 = (ImageView) this.findViewById(res.getIdentifier("color4","id",getPackageName()));
			btnErase = (ImageView) this.findViewById(res.getIdentifier("btnErase","id",getPackageName()));
			btnRevoke = (ImageView) this.findViewById(res.getIdentifier("btnRevoke","id",getPackageName()));
		
			// 原画显示ImageView
			mosaicView = (MosaicView) this.findViewById(res.getIdentifier("mosaicView","id",getPackageName()));
			
		}
		
		// These are looked up by the same name in both layouts, so each layout has to contain
		// but_save, tv_operate and but_back.
		RelativeLayout but_save=(RelativeLayout)this.findViewById(ResUtil.getId("but_save"));
		but_save.setOnClickListener(this);	
		
		TextView tv_operate=(TextView)this.findViewById(ResUtil.getId("tv_operate"));
		tv_operate.setVisibility(View.VISIBLE);
		tv_operate.setText(getString(ResUtil.getString("mtp_user_center_button_text_save_and_back")));

		color1.setImageBitmap(color1_init);
		color2.setImageBitmap(color2_init);
		color3.setImageBitmap(color3_init);
		color4.setImageBitmap(color4_init);
		btnErase.setImageBitmap(erase_init);
		btnRevoke.setImageBitmap(revoke_init);

		mosaicView.setSrc(screenshoot);
		
		// 四色画笔
		mosaicView.setMosaicColor(0xFF000000);

		// 设置画笔效果
		mosaicView.setEffect(Effect.COLOR);

		color1.setOnClickListener(this);
		
		color2.setOnClickListener(this);
		color3.setOnClickListener(this);
		color4.setOnClickListener(this);
		btnErase.setOnClickListener(this);
		btnRevoke.setOnClickListener(this);
		this.findViewById(ResUtil.getId("but_back")).setOnClickListener(this);
		
		// callOnClick runs the color2 branch of onClick, which sets the pen and shows color2's
		// selected bitmap, so the toolbar starts out matching the pen.
		color2.callOnClick();//默认黑色画笔
		

		// Pins the activity to the rotation the display has now, so that turning the device does
		// not switch it to the other layout. Values 0 to 3 are Surface.ROTATION_0 to ROTATION_270,
		// and any other value leaves the orientation unlocked.
		int rotation=getWindowManager().getDefaultDisplay().getRotation();
		switch(rotation)
		{
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case 3:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
			
		}

	}

	/**
	 * Tools are matched by reference, and back and save by resource id. Buttons 2 to 4 set a
	 * colour with Effect.COLOR, button 1 switches to Effect.GRID, and the eraser only turns erase
	 * mode on. Every branch except revoke, back and save then shows its own button as selected.
	 * Exceptions are printed and reported through HandleException.showWrong instead of
	 * propagating.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (v == color1) {
				mosaicView.setErase(false);
				// No colour is set here, so the last colour set stays in the view.
				mosaicView.setEffect(Effect.GRID);
				
				color1.setImageBitmap(color1_click);
				color2.setImageBitmap(color2_init);
				color3.setImageBitmap(color3_init);
				color4.setImageBitmap(color4_init);
				btnErase.setImageBitmap(erase_init);
				
			} else if (v == color2) {
				mosaicView.setErase(false);
				mosaicView.setMosaicColor(0xFF000000);
				mosaicView.setEffect(Effect.COLOR);
				
				color1.setImageBitmap(color1_init);
				color2.setImageBitmap(color2_click);
				color3.setImageBitmap(color3_init);
				color4.setImageBitmap(color4_init);
				btnErase.setImageBitmap(erase_init);
				
			} else if (v == color3) {
				mosaicView.setErase(false);
				mosaicView.setMosaicColor(0xFFF8430B);
				mosaicView.setEffect(Effect.COLOR);
				
				color1.setImageBitmap(color1_init);
				color2.setImageBitmap(color2_init);
				color3.setImageBitmap(color3_click);
				color4.setImageBitmap(color4_init);
				btnErase.setImageBitmap(erase_init);
			} else if (v == color4) {
				mosaicView.setErase(false);
				mosaicView.setMosaicColor(0xFFF8EA0B);
				mosaicView.setEffect(Effect.COLOR);
				
				color1.setImageBitmap(color1_init);
				color2.setImageBitmap(color2_init);
				color3.setImageBitmap(color3_init);
				color4.setImageBitmap(color4_click);
				btnErase.setImageBitmap(erase_init);
			} else if (v == btnErase) {
				// Effect and colour are left as they were, and picking any pen afterwards turns
				// erase off again.
				mosaicView.setErase(true);
				
				color1.setImageBitmap(color1_init);
				color2.setImageBitmap(color2_init);
				color3.setImageBitmap(color3_init);
				color4.setImageBitmap(color4_init);
				btnErase.setImageBitmap(erase_click);
			} else if (v == btnRevoke) {
				mosaicView.revoke();
			} else if (v.getId() == ResUtil.getId("but_back")) {
				finish();
			}else if (v.getId() == ResUtil.getId("but_save")) {
				
				color1.setImageBitmap(color1_init);
				color2.setImageBitmap(color2_init);
				color3.setImageBitmap(color3_init);
				color4.setImageBitmap(color4_init);
				btnErase.setImageBitmap(erase_init);
				
				// Example: on two quick taps, the first sets isSaving and starts the save, and the
				// second finds it true and does nothing. If save returns false, the flag is
				// cleared so the user can tap again.
				if(!isSaving)
				{
					isSaving=true;
					if(mosaicView.save(screenshoot)){
						// The same bitmap object and the path the view recorded are handed back;
						// then the view is cleared and the activity closes.
						SharePictureActivity.self.setScreenshot(screenshoot, mosaicView.savedPath);
						mosaicView.clear();
						finish();
					}
					else{
						isSaving=false;
					}
			   }
			}
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	
	/**
	 * Shows msg centred on screen with the message text recoloured. sec goes straight to makeText
	 * as the duration, which takes Toast.LENGTH_SHORT or LENGTH_LONG.
	 */
	void midToast(String msg, int sec) {
		Toast toast = Toast.makeText(this, msg, sec);
		toast.setGravity(Gravity.CENTER, 0, 0);
		TextView v = (TextView) toast.getView().findViewById(
				android.R.id.message);
		v.setTextColor(0xFFFFFF00);
		toast.show();
	}
}
