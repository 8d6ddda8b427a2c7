/*
 * Base activity for the SDK's screens that wraps each lifecycle callback in a try/catch and
 * forwards it to an onAct* hook. A hook's exception is printed and shown through
 * HandleException.showWrong; for create, resume, pause and activity results the activity is also
 * ended through finish. onCreate reads the screen metrics, the shared user info, a loading dialog
 * and ResUtil before it calls onActCreate, so those fields are ready in every later hook. finish
 * is itself routed through onActFinish, the only place super.finish runs.
 */
package com.mirenix.zyousdk.common.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.mirenix.utils.HandleException;
import com.mirenix.zyousdk.LoadingDialog;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.model.GuluUserInfo;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;

public abstract class BaseAty extends FragmentActivity {

	protected MTPLog log;
	protected int mScreenWidth;
	protected int mScreenHeight;
	protected float mDensity;
	protected MTUserInfo userInfo;
	protected GuluUserInfo guluUserInfo;
	protected Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the try so the logger exists even when the rest of setup throws; every other
		// callback calls log.i without a guard.
		log = MTPLog.getInstance();
		log.i("MTonCreate");
		try {
			super.onCreate(savedInstanceState);

			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
			mDensity = dm.density;
			// The references are taken once, at creation; if MtConfig's fields are reassigned
			// later, this activity keeps the earlier objects.
			userInfo = MtConfig.mtUserInfo;
			guluUserInfo = MtConfig.guluUserInfo;
			loadingDialog = LoadingDialog.createLoadingDialog(BaseAty.this);
			ResUtil.init(this);
			// 前期准备工作，生成参数等操作
			onActCreate(savedInstanceState);
		} catch (Exception e) {

			e.printStackTrace();
			HandleException.showWrong(BaseAty.this, e.toString());
			finish();
		}
	}

	protected abstract void onActCreate(Bundle savedInstanceState);

	@Override
	protected void onResume() {
		log.i("MTonResume");
		try {
			// This hook runs before super.onResume, so the activity is not yet resumed when it
			// executes; super.onResume runs even when the hook throws.
			try {
				onActResumeBefore();
			} finally {
				super.onResume();
			}

			onActResume();
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(BaseAty.this, e.toString());
			finish();
		}
	}

	protected void onActResumeBefore() {
	}

	protected abstract void onActResume();

	@Override
	protected void onPause() {
		log.i("MTonPause");
		// super.onPause runs first and outside the try, so the activity is already paused when
		// onActPause runs, and a hook failure cannot skip it.
		super.onPause();
		try {

			onActPause();
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(BaseAty.this, e.toString());
			finish();
		}
	}

	protected abstract void onActPause();

	protected abstract void initData();

	protected abstract void initView();

	protected abstract void initEvent();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.i("MTonActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		try {
			onActResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(BaseAty.this, e.toString());
			finish();
		}
	}

	protected abstract void onActResult(int requestCode, int resultCode, Intent data);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		log.i("MTonTouchEvent");
		try {
			// A failing pre-hook is reported but the event is still passed on; onActTouchEvent has
			// no guard and by default returns the framework's own handling.
			onActTouchEventBefore(event);
		} catch (Exception e) {

			HandleException.showWrong(BaseAty.this, e.toString());
		}
		return onActTouchEvent(event);
	}

	public void onActTouchEventBefore(MotionEvent event) {
	}

	public boolean onActTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		log.i("MTonBackPressed");
		try {

			onActBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(BaseAty.this, e.toString());
		}

	}

	/**
	 * The default back action falls back to a plain finish when the framework call throws.
	 */
	public void onActBackPressed() {
		try {
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				finish();
			} catch (Exception e2) {
				// 如果供出现异常，则直接忽略
			}

		}
	}

	@Override
	public void finish() {
		log.i("MTfinish");
		try {

			onActFinish();
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(BaseAty.this, e.toString());
		}
	}

	@Override
	protected void onStop() {
		log.i("MTonStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		log.i("MTonDestroy");
		super.onDestroy();

	}

	/**
	 * A subclass that overrides this without calling super.finish keeps the activity open, because
	 * finish above delegates here, including the finish calls in the error paths.
	 */
	protected void onActFinish() {
		super.finish();
	}

	protected void showShortToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showLongToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

}
