/*
 * Base fragment that records the latest lifecycle callback in mFragmentStatus and forwards create,
 * view creation, resume, pause, click and destroy to onFragment* hooks inside try/catch. When
 * create or view creation fails, the error is shown on the host BaseAty and its back handling is
 * triggered; failures in the other hooks are only printed. Clicks reach onFragmentClick only while
 * the status is STATUS_ONRESUME.
 */
package com.mirenix.zyousdk.common.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mirenix.utils.HandleException;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	/**
	 * The numbers are labels, not lifecycle order: stop is 4 and pause 5, and attach is 7, so
	 * compare them only for equality.
	 */
	public static final int STATUS_UNCREATE = 0;
	public static final int STATUS_ONCREATE = STATUS_UNCREATE + 1;
	public static final int STATUS_ONCREATEVIEW = STATUS_UNCREATE + 2;
	public static final int STATUS_ONRESUME = STATUS_UNCREATE + 3;
	public static final int STATUS_ONSTOP = STATUS_UNCREATE + 4;
	public static final int STATUS_ONPAUSE = STATUS_UNCREATE + 5;
	public static final int STATUS_ONDESTROY = STATUS_UNCREATE + 6;
	public static final int STATUS_ONATTACH = STATUS_UNCREATE +7;
	public static final int STATUS_ONDETACH = STATUS_UNCREATE +8;
	/**
	 * Set in onAttach by casting the host, so a host that is not a BaseAty throws
	 * ClassCastException there.
	 */
	protected BaseAty root;
	protected String componentBackName = "but_back";
	protected String componentCloseName = "but_close";
	protected int mFragmentStatus = STATUS_UNCREATE;

	@Override
	public void onAttach(Activity activity) {
		mFragmentStatus = STATUS_ONATTACH;
		super.onAttach(activity);
		root = (BaseAty) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mFragmentStatus = STATUS_ONCREATE;
		super.onCreate(savedInstanceState);
		// root is refreshed from getActivity only when onAttach has already set it; if it is null
		// it stays null, and the error path below returns without reporting.
		if (root != null) {
			root = (BaseAty) getActivity();
		}
		try {
			onFragmentCreate(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			if (root == null) {
				return;
			}
			HandleException.showWrong(root, e.toString());
			root.onBackPressed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentStatus = STATUS_ONCREATEVIEW;
		try {
			return onFragmentCreateView(inflater, container, savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			if (root == null) {
				// With no host to report to, the base implementation's view is returned instead.
				return super.onCreateView(inflater, container, savedInstanceState);
			}
			HandleException.showWrong(root, e.toString());
			root.onBackPressed();
			return super.onCreateView(inflater, container, savedInstanceState);

		}
	}

	protected abstract View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected abstract void onFragmentCreate(Bundle savedInstanceState);

	protected abstract void initData();

	protected abstract void initEvent();

	@Override
	public void onPause() {
		// The status changes before super.onPause, so from here on onClick ignores clicks, even if
		// the hook then fails.
		mFragmentStatus = STATUS_ONPAUSE;
		super.onPause();
		try {
			onFragmentPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		mFragmentStatus = STATUS_ONRESUME;
		super.onResume();
		try {
			onFragmentResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract void onFragmentResume();

	protected abstract void onFragmentPause();

	/**
	 * 仅在已恢复状态下分发点击事件
	 */
	@Override
	public void onClick(View v) {
		if (mFragmentStatus != STATUS_ONRESUME) {
			return;
		}
		try {
			onFragmentClick(v);
		} catch (Exception e) {
			e.printStackTrace();
			if (root == null) {
				return;
			}
			HandleException.showWrong(root, e.toString());
		}
	}

	protected abstract void onFragmentClick(View v);

	@Override
	public void onStop() {
		// There is no stop hook; this only moves the status, which keeps click dispatch off.
		mFragmentStatus = STATUS_ONSTOP;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mFragmentStatus = STATUS_ONDESTROY;
		super.onDestroy();
		try {
			onFragmentDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onFragmentDestroy() {

	}

	protected void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showLongToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDetach() {
		mFragmentStatus = STATUS_ONDETACH;
		super.onDetach();
	}
}
