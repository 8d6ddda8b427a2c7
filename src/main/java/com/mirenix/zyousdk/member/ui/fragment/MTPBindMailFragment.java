/*
 * Lets the signed-in user bind an email address from the user center. It shows the account name,
 * checks the typed address, asks the server for a verification code, counts down on the send
 * button, and then submits the address and code. Input goes from the two edit fields through
 * validInput and validCode into a JSON object, which SignMaker turns into a URL fetched with
 * HttpUtil.get. Each response either shows the error row, shows a dialog, or moves to a notify
 * fragment. The handler and recLen set in onFragmentCreate drive countDownRunnable, which
 * onDestroy cancels.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPBindMailFragment extends BaseFragment {
	private MTPLog log = MTPLog.getInstance();

	@Override
	protected void onFragmentCreate(Bundle savedInstanceState) {
		try {
			log.d("onCreate");
			// The cast requires the host to be MTPUsercenterRootAty. Any exception here is shown
			// with showWrong and the page goes back, but a null root is rethrown as a
			// RuntimeException.
			loadingDialog = ((MTPUsercenterRootAty) root).getLoadingDialog();
			handler = new Handler();
			// Starting value of the countdown. The runnable decrements before it displays, so the
			// first label shown is 59s.
			recLen = 60;
		} catch (Exception e) {
			e.printStackTrace();
			if (root == null)
				throw new RuntimeException();
			HandleException.showWrong(root, e.toString());
			((MTPUsercenterRootAty) root).goBack();
		}
	}

	@Override
	protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			log.d("onCreateView");
			View v = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_bind_mail"), container, false);
			// Forwards touches to the host activity. Returning false leaves the event unconsumed
			// by this listener.
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					root.onTouchEvent(event);
					return false;
				}
			});
			// initView must run first: initData and initEvent use tvAccount, etMail and the
			// buttons it assigns, and would hit null fields otherwise.
			initView(v);
			initData();
			initEvent();
			return (View) v;
		} catch (Exception e) {
			e.printStackTrace();
			if (root == null)
				throw new RuntimeException();
			HandleException.showWrong(root, e.toString());
			((MTPUsercenterRootAty) root).goBack();
		}
		// Reached only after the catch above, when the page has already been sent back.
		return null;
	}

	@Override
	protected void onFragmentPause() {
		log.d("onPause");
	}

	@Override
	protected void onFragmentResume() {
		// Re-reads the username on every resume, so the label follows the host's current user
		// info.
		initData();
	}

	@Override
	protected void onFragmentClick(View view) {
		if (view.getId() == ResUtil.getId("but_send_code")) {
			log.i("-----------------send click.");
			// The code field is cleared even when validation stops the request.
			sendCode(etMail.getText().toString().trim());
			etValidCode.setText("");
		} else if (view.getId() == ResUtil.getId("but_submit")) {
			submit();
		}
	}

	private void initView(View v) {
		v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		MTPUsercenterRootAty root = (MTPUsercenterRootAty) this.root;
		RelativeLayout mainTitleHolder = (RelativeLayout) v.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
		mainTitleHolder.addView(root.setBoxTitle("mtp_content_title_user_center_bind_security_mail", v.getContext()));
		errorHolder = (LinearLayout) v.findViewById(ResUtil.getId("ll_error_holder"));
		tvError = (TextView) v.findViewById(ResUtil.getId("tv_error_tips"));
		tvAccount = (TextView) v.findViewById(ResUtil.getId("tv_user_account"));
		etMail = (EditText) v.findViewById(ResUtil.getId("et_bind_mail"));
		etValidCode = (EditText) v.findViewById(ResUtil.getId("et_valid_code"));
		btnSendCode = (Button) v.findViewById(ResUtil.getId("but_send_code"));
		btnSubmit = (Button) v.findViewById(ResUtil.getId("but_submit"));
		// The mail field gets focus and the keyboard as soon as the view is built.
		root.focusAndShowInput(etMail);
		v.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
		v.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

	}

	@Override
	protected void initData() {
		String account = ((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername();
		tvAccount.setText(account);
	}

	@Override
	protected void initEvent() {
		// etMail has two watchers: textWatcher drops a trailing character outside printable ASCII,
		// and textWatcherNoBlankRule strips every space.
		etMail.addTextChangedListener(textWatcher);
		btnSubmit.setOnClickListener(this);
		btnSendCode.setOnClickListener(this);
		etMail.addTextChangedListener(this.textWatcherNoBlankRule);
	}

	public TextWatcher textWatcherNoBlankRule = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Example: typing a space into "ab" at index 1 gives "a b", which splits to "a","b"
			// and joins to "ab". The cursor returns to index 1. setText fires this watcher again,
			// but the new text has no space, so it stops.
			if (s.toString().contains(" ")) {
				String[] words = s.toString().split(" ");
				String joined = "";
				for (String word : words) {
					joined += word;
				}
				etMail.setText(joined);
				etMail.setSelection(start);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	private MTClickListener onBackEvt = new MTClickListener() {
		@Override
		public void onMTClick(View v) {
			// Back and close act only while the fragment is resumed, so taps in any other lifecycle
			// state are ignored.
			if (root != null && mFragmentStatus == STATUS_ONRESUME) {
				MTPUsercenterRootAty root = (MTPUsercenterRootAty) MTPBindMailFragment.this.root;
				root.goBack();
			}
		}
	};
	private MTClickListener onCloseEvt = new MTClickListener() {
		@Override
		public void onMTClick(View v) {
			// Close finishes the whole host activity, while back only steps back one page.
			if (root != null && mFragmentStatus == STATUS_ONRESUME) {
				root.finish();
			}
		}
	};

	/**
	 * send code.
	 */
	private void sendCode(String mail) {
		if (!validInput(mail)) {
			return;
		}
		String sendCodeUrl = HttpContants.getUrl(HttpContants.BIND_MAIL_SEND_CODE);
		log.d("onClick::bind_mail_send_code->url: " + sendCodeUrl);
		// The button stays disabled until the response. Failures re-enable it at the end of
		// onResponse, and success hands it to the countdown.
		btnSendCode.setEnabled(false);
		loadingDialog.show();
		JSONObject jb = new JSONObject();
		try {
			jb.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
			jb.put("email", mail);
		} catch (JSONException e) {
			log.d(e);
		}
		// Merges the JSON fields into the signed URL that is fetched with GET.
		String complexUrl = SignMaker.getSignUrl(jb, sendCodeUrl, 1);
		log.i("network::send " + sendCodeUrl);
		HttpUtil.get(complexUrl, new HttpResponseHandler() {
			@Override
			public void onResponse(String url, int httpCode, String response) throws JSONException {
				try {
					log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
					if (httpCode == 200) {
						log.d("bind_phone_send_code->response: " + response);
						JSONObject jb = new JSONObject(response);
						errorHolder.setVisibility(View.INVISIBLE);
						int resultCode = jb.getInt("code");
						// A nonzero code shows the server's msg and then falls through to
						// re-enable the button.
						if (resultCode != 0) {
							// 错误情况
							etMail.requestFocus();
							((MTPUsercenterRootAty) root).showError(errorHolder, tvError, jb.optString("msg"));
						} else {
							// 成功情况
							errorHolder.setVisibility(View.INVISIBLE);
							loadingDialog.hide();
							// The first tick is posted one second later. isAdded skips it when the
							// fragment is no longer attached. The return below bypasses the
							// re-enable, so the button stays disabled while the countdown runs.
							root.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isAdded()) { // a page already left gets no countdown
										handler.postDelayed(countDownRunnable, 1000);
									}
								}
							});
							return;
						}
					} else {
						// Any non-200 status shows the network failure dialog instead of the
						// inline error.
						log.d("network::connect failure.");
						((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (root == null)
						throw new RuntimeException();
					HandleException.showWrong(root, e.toString());
					((MTPUsercenterRootAty) root).goBack();
				}
				btnSendCode.setEnabled(true);
				loadingDialog.hide();
			}
		});
	}

	private boolean validInput(String mail) {
		int end = mail.indexOf("@");
		if (end <= 0) {
			etMail.requestFocus();
			((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule11")));
			return false;
		}else{
			String subStr=mail.substring(0, end);
			int len=subStr.length();
			if (len<3) {
				etMail.requestFocus();
				((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule11")));
				return false;
			}
		}
		if (!Utils.isEmailFormart(mail)) {
			etMail.requestFocus();
			((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule11")));
			return false;
		}
		errorHolder.setVisibility(View.INVISIBLE);
		return true;
	}

	private boolean validCode(String code) {
		// Empty input gets its own message before the format check.
		if (TextUtils.isEmpty(code)) {
			((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_reg_et_valid_code_empty")));
			return false;
		}
		// Exactly five digits: "12345" passes, while "1234" and "12a45" fail.
		pattern = Pattern.compile("^\\d{5}$");
		if (!pattern.matcher(code).matches()) {
			((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_errTxt_rule1")));
			return false;
		}
		errorHolder.setVisibility(View.INVISIBLE);
		return true;
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				String editable = s.toString();
				// Only the last character is checked, and only once the text is longer than one
				// character. For example, "ab " ends in a space (32), which is below 33, so it is
				// deleted; "abé" ends in 233, above 126, and is deleted too. The delete re-enters
				// afterTextChanged, which then checks the new last character.
				if (editable.length() > 1) {
					String str = editable.substring(editable.length() - 1, editable.length());
					char[] ch = str.toCharArray();
					if (ch[0] < 33 || ch[0] > 126) {
						s.delete(editable.length() - 1, editable.length());
					}
				}
			} catch (Exception e) {
				log.e(e);
			}
		}
	};

	/**
	 * submit.
	 */
	private void submit() {
		String mail = etMail.getText().toString().trim();
		// The checks run in order: empty, pattern, validInput, then code. The first failure shows
		// its message and stops.
		if (TextUtils.isEmpty(mail)) {
			((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_mail_uninput_err_sign")));
			return;
		}
		// Letters of either case and digits are allowed before and after '@'. The '.' in the domain
		// group is unescaped and matches any character.
		pattern = Pattern.compile("^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$", Pattern.CASE_INSENSITIVE);
		if (!pattern.matcher(mail).matches()) {
			((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_mail_uninput_role_err_sign")));
			return;
		}
		if (!validInput(mail)) {
			return;
		}
		String code = etValidCode.getText().toString().trim();
		if (!validCode(code)) {
			return;
		}
		String submitUrl = HttpContants.getUrl(HttpContants.BIND_MAIL);
		log.d("onClick::bind_mail->url: " + submitUrl);
		// Disabled with the same pattern as sendCode; success leaves it disabled because the page
		// moves on.
		btnSubmit.setEnabled(false);
		loadingDialog.show();
		JSONObject jb = new JSONObject();
		try {
			jb.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
			jb.put("email", mail);
			jb.put("code", code);
		} catch (JSONException e) {
			log.d(e);
		}
		String complexUrl = SignMaker.getSignUrl(jb, submitUrl, 1);
		log.i("network::send " + submitUrl);
		// Unlike sendCode, this handler catches nothing. A JSONException from parsing leaves
		// onResponse through its throws clause, skipping the re-enable below.
		HttpUtil.get(complexUrl, new HttpResponseHandler() {
			@Override
			public void onResponse(String url, int httpCode, String response) throws JSONException {
				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
				if (httpCode == 200) {
					log.d("bind_mail->response: " + response);
					JSONObject jb = new JSONObject(response);
					errorHolder.setVisibility(View.INVISIBLE);
					int resultCode = jb.getInt("code");
					// 0 jumps to the notify fragment with a success text. -1 and -2 map to local
					// rule12 and rule13 messages. Any other code shows the server's msg, and the
					// button is re-enabled after the switch.
					switch (resultCode) {
					case 0:
						loadingDialog.hide();
						((MTPUsercenterRootAty) root).jumpNotifyFragment("n4", 0, getString(ResUtil.getString("mtp_user_center_notify_bind_mail_success")));
						return;
					case -1:
						etMail.requestFocus();
						((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule12")));
						break;
					case -2:
						etMail.requestFocus();
						((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule13")));
						break;
					default:
						etMail.requestFocus();
						((MTPUsercenterRootAty) root).showError(errorHolder, tvError, jb.optString("msg"));
						break;
					}
				} else {
					log.d("network::connect failure.");
					((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
				}
				btnSubmit.setEnabled(true);
				loadingDialog.hide();
			}
		});
	}

	private LinearLayout errorHolder;
	private TextView tvError;
	private TextView tvAccount;
	private EditText etMail;
	private EditText etValidCode;
	private Button btnSendCode;
	private Button btnSubmit;
	private Dialog loadingDialog;
	private Handler handler;
	/**
	 * Ticks once a second. Starting from 60, runs show 59s down to 0s, and the next run reaches
	 * -1, restores 60 and the original text, enables the button and stops reposting.
	 */
	private Runnable countDownRunnable = new Runnable() {
		@Override
		public void run() {
			recLen--;
			if (recLen < 0) {
				recLen = 60;
				btnSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
				btnSendCode.setEnabled(true);
				return;
			}
			log.d("RecLen:" + recLen);
			btnSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down")) + recLen + "s");
			btnSendCode.setEnabled(false);
			// Hidden on every tick, because the success path in sendCode has already hidden it
			// once.
			loadingDialog.hide();
			handler.postDelayed(this, 1000);
		}
	};
	/**
	 * Seconds left, shared by onFragmentCreate and countDownRunnable.
	 */
	private int recLen;
	/**
	 * Shared by validCode and submit, each compiling a new pattern just before use.
	 */
	private Pattern pattern;

	@Override
	public void onDestroy() {
		log.i("...destroy");
		// Drops any pending tick so the runnable cannot update the button after the fragment is
		// destroyed.
		handler.removeCallbacks(countDownRunnable);
		super.onDestroy();
	}

}
