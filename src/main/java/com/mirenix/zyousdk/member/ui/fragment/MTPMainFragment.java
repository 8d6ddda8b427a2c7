/*
 * Shows the user-center home screen and routes taps to the other user-center screens through the
 * hosting MTPUsercenterRootAty. The view is built once in onFragmentCreateView. Guests see a
 * register-and-bind area, while other users see their account details and security links. On every
 * resume, initData first fills the screen from the user info the activity already holds. Three
 * signed HTTP GETs then ask for the balance, the bound mail and the bound phone, and their replies
 * redraw the matching rows. The bindPhone, bindMail and authRealName flags are set by the isXxx
 * render methods and read by onFragmentClick to pick between the bind and unbind screens.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.ImageLoader;
import com.mirenix.utils.MTClickListener;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.Defines;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the balance reply itself as an HttpResponseHandler; the mail and phone replies use their
 * own anonymous handlers.
 */
public class MTPMainFragment extends BaseFragment implements HttpResponseHandler {

	private MTPLog log = MTPLog.getInstance();

	/**
	 * 修改密码LinearLayout
	 */
	private LinearLayout listModifyPwd;

	/**
	 * 实名认证 LinearLayout
	 */
	private LinearLayout listAuthRealName;

	/**
	 * 绑定手机号 LinearLayout
	 */
	private LinearLayout listSecurityPhone;

	/**
	 * 绑定邮箱 LinearLayout
	 */
	private LinearLayout listSecurityMail;

	/**
	 * 我要充值 LinearLayout
	 */
	private LinearLayout listMoney;

	/**
	 * 充值记录 LinearLayout
	 */
	private LinearLayout listRecord;

	/**
	 * 切换账号button
	 */
	private Button butLogout;

	/**
	 * 注册绑定账号button
	 */
	private Button butBindaccount;

	/**
	 * 充值区域LinearLayout
	 */
	private LinearLayout linCharge;

	/**
	 * 用户信息区域LinearLayout
	 */
	private LinearLayout linShowUserInfo;

	/**
	 * 注册绑定区域LinearLayout
	 */
	private LinearLayout linBindAccount;

	/**
	 * 用户信息更多 LinearLayout
	 */
	private LinearLayout linUserOp;

	/**
	 * 用户头像
	 */
	private ImageView ivAvatar;

	/**
	 * 账号昵称
	 */
	private TextView tvGuluName;

	/**
	 * 账号
	 */
	private TextView tvAccount;

	/**
	 * 是否绑定手机号
	 */
	private TextView tvPhoneBind;

	/**
	 * 是否绑定邮箱
	 */
	private TextView tvMailBind;

	/**
	 * 是否实名认证
	 */
	private TextView tvRealnameAuth;

	/**
	 * 绑定手机号
	 */
	private TextView tvBindPhone;

	/**
	 * 绑定邮箱
	 */
	private TextView tvBindMail;

	/**
	 * 实名认证
	 */
	private TextView tvAuthRealname;

	/**
	 * 余额
	 */
	private TextView tvBalance;

	/**
	 * True once a non-empty phone has been rendered; it makes the phone row open the unbind screen
	 * instead of the bind screen.
	 */
	private boolean bindPhone;

	/**
	 * True once a non-empty mail has been rendered; it makes the mail row open the unbind screen
	 * instead of the bind screen.
	 */
	private boolean bindMail;

	/**
	 * True once a non-empty real name has been rendered; while it is true, the real-name row
	 * ignores taps.
	 */
	private boolean authRealName;

	/**
	 * Looks up every view by resource name through ResUtil, so each name must exist in the
	 * inflated layout or the later calls on that field fail. It also sets which areas are visible
	 * for pay and guest mode.
	 */
	private void initView(View convertView) {
		convertView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		RelativeLayout areasContainer = (RelativeLayout) convertView.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
		// The root activity builds the title bar, and it is placed into the activity-defined title
		// container inside this layout.
		areasContainer.addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_main", convertView.getContext()));
		linUserOp = (LinearLayout) convertView.findViewById(ResUtil.getId("lin_user_info_more"));

		butLogout = (Button) convertView.findViewById(ResUtil.getId("but_logout"));
		butBindaccount = (Button) convertView.findViewById(ResUtil.getId("but_bindaccount"));
		linCharge = (LinearLayout) convertView.findViewById(ResUtil.getId("lin_charge_area"));
		linShowUserInfo = (LinearLayout) convertView.findViewById(ResUtil.getId("lin_userinfo_area"));
		linBindAccount = (LinearLayout) convertView.findViewById(ResUtil.getId("lin_bindaccount_area"));

		listModifyPwd = (LinearLayout) convertView.findViewById(ResUtil.getId("ll_user_change_pwd"));
		listAuthRealName = (LinearLayout) convertView.findViewById(ResUtil.getId("ll_user_auth_realname"));
		listSecurityPhone = (LinearLayout) convertView.findViewById(ResUtil.getId("ll_user_security_phone"));
		listSecurityMail = (LinearLayout) convertView.findViewById(ResUtil.getId("ll_user_security_mail"));
		listMoney = (LinearLayout) convertView.findViewById(ResUtil.getId("ll_user_charge_money"));
		listRecord = (LinearLayout) convertView.findViewById(ResUtil.getId("ll_user_charge_record"));

		ivAvatar = (ImageView) convertView.findViewById(ResUtil.getId("iv_user_avatar"));

		tvGuluName = (TextView) convertView.findViewById(ResUtil.getId("tv_gulu_nickname"));
		tvAccount = (TextView) convertView.findViewById(ResUtil.getId("tv_account"));
		tvBindPhone = (TextView) convertView.findViewById(ResUtil.getId("tv_bind_phone"));
		tvPhoneBind = (TextView) convertView.findViewById(ResUtil.getId("tv_phone_bind"));
		tvBindMail = (TextView) convertView.findViewById(ResUtil.getId("tv_bind_mail"));
		tvMailBind = (TextView) convertView.findViewById(ResUtil.getId("tv_mail_bind"));
		tvAuthRealname = (TextView) convertView.findViewById(ResUtil.getId("tv_auth_realname"));
		tvRealnameAuth = (TextView) convertView.findViewById(ResUtil.getId("tv_realname_auth"));
		tvBalance = (TextView) convertView.findViewById(ResUtil.getId("tv_user_charge_balance"));

		// 设置下划线，类似html的<u></u>
		tvPhoneBind.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvMailBind.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvRealnameAuth.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// componentBackName and componentCloseName are inherited names, so every user-center
		// fragment wires its back and close buttons the same way.
		convertView.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
		convertView.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

		// Whether the pay area is shown depends only on a static config flag read at view
		// creation. Changing the flag later has no effect until the view is rebuilt.
		if (MtConfig.isShowUserCenterPay) {
			linCharge.setVisibility(View.VISIBLE);
		} else {
			linCharge.setVisibility(View.GONE);
		}

		// 判断是否游客，显示不同的界面
		if (MtCore.instance().isGuest()) {
			linShowUserInfo.setVisibility(View.GONE);
			linBindAccount.setVisibility(View.VISIBLE);

		} else {
			linShowUserInfo.setVisibility(View.VISIBLE);
			linBindAccount.setVisibility(View.GONE);
		}

	}

	/**
	 * 返回按钮事件
	 */
	private MTClickListener onBackEvt = new MTClickListener() {
		@Override
		public void onMTClick(View v) {
			// Clicks are ignored unless the fragment is resumed. This keeps navigation out of
			// calls made while the fragment is not in that state.
			if (root != null && mFragmentStatus == STATUS_ONRESUME) {
				((MTPUsercenterRootAty) root).goBack();
			}
		}
	};

	/**
	 * 关闭点击事件
	 */
	private MTClickListener onCloseEvt = new MTClickListener() {
		public void onMTClick(View v) {
			// Uses the same resumed-only guard as the back button, but finishes the whole
			// user-center activity instead of going back one screen.
			if (root != null && mFragmentStatus == STATUS_ONRESUME) {
				((MTPUsercenterRootAty) root).finish();
			}
		}
	};

	@Override
	protected void onFragmentCreate(Bundle savedInstanceState) {
		log.d("onCreate");
		// root is typed more broadly in BaseFragment, so every use in this class casts it back to
		// MTPUsercenterRootAty.
		root = (MTPUsercenterRootAty) getActivity();
	}

	@Override
	protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.d("onCreateView");
		View convertView = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_main"), container, false);
		initView(convertView);
		initEvent();
		return convertView;
	}

	@Override
	protected void onFragmentPause() {
		log.d("onPause");
	}

	@Override
	protected void onFragmentResume() {
		// Cached data is drawn first so the screen is filled at once. The three requests that
		// follow overwrite the balance, mail and phone rows when their replies arrive, and this
		// repeats on each resume.
		initData();
		// 查询余额
		getBalance();
		// 查询绑定激活邮箱
		refreshMail();
		// 查询手机号
		refreshPhone();
	}

	/**
	 * 点击事件
	 */
	@Override
	protected void onFragmentClick(View view) {
		// Resource ids are resolved by name at click time. The first branch whose id matches wins.
		if (view.getId() == ResUtil.getId("but_logout")) {
			// 切换账号
			MtCore.instance().logout(0);
			((MTPUsercenterRootAty) root).finish();
		} else if (view.getId() == ResUtil.getId("but_bindaccount")) {
			((MTPUsercenterRootAty) root).finish();
			// The user center is finished before the passport activity is started with the
			// register-bind action, so after binding the user does not return to this screen.
			Intent intent = new Intent(getContext(), MTPPassportRootAty.class);
			intent.setAction(Defines.INTENT_ACTION_REGISTER_BIND);
			getContext().startActivity(intent);
		} else if (view.getId() == ResUtil.getId("ll_user_personal_info")) {
			// 跳转到个人信息页面
			((MTPUsercenterRootAty) root).jumpPersonInfoFragment();
		} else if (view.getId() == ResUtil.getId("ll_user_change_pwd")) {
			// 跳转到修改密码页面
			((MTPUsercenterRootAty) root).jumpModifyPasswordFragment();
		} else if (view.getId() == ResUtil.getId("ll_user_auth_realname")) {
			// When the real name is already known, the tap does nothing because there is no unbind
			// path for real-name authentication.
			if (!authRealName) {
				// 跳转到实名认证页面
				((MTPUsercenterRootAty) root).jumpAuthRealNameFragment();
			}
		} else if (view.getId() == ResUtil.getId("ll_user_security_phone")) {
			// The flag comes from the last isPhoneBind call, either from cache in initData or from
			// the refreshPhone reply.
			if (bindPhone) {
				// 跳转到解绑手机页面
				((MTPUsercenterRootAty) root).jumpUnBindPhoneFragment();
			} else {
				// 跳转到绑定手机页面
				((MTPUsercenterRootAty) root).jumpBindPhoneFragment();
			}
		} else if (view.getId() == ResUtil.getId("ll_user_security_mail")) {
			if (bindMail) {
				// 跳转到解绑邮箱页面
				((MTPUsercenterRootAty) root).jumpUnBindMailFragment();
			} else {
				// 跳转到绑定邮箱页面
				((MTPUsercenterRootAty) root).jumpBindMailFragment();
			}
		} else if (view.getId() == ResUtil.getId("ll_user_charge_money")) {
			// 跳转到充值页面
			((MTPUsercenterRootAty) root).jumpChargeFragment();
		} else if (view.getId() == ResUtil.getId("ll_user_charge_record")) {
			// 充值记录
			((MTPUsercenterRootAty) root).jumpConsumeRecordFragment();
		}
	}

	@Override
	protected void initData() {
		// Guests show the nickname from getUserInfo, while other users show the username from
		// getGuluUserInfo. Only non-guests get the avatar, mail, phone and real-name rows filled.
		if (MtCore.instance().isGuest()) {
			tvAccount.setText(((MTPUsercenterRootAty) root).getUserInfo().getNickname());
		} else {
			tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());

			// 第三方登录用户隐藏修改密码选项
			if (((MTPUsercenterRootAty) root).getUserInfo().isThirdPartyUser()) {
				listModifyPwd.setVisibility(View.GONE);
			}

			// The drawable named "moren" is the loader's default image. A download is started only
			// when a head image URL is present, so an empty URL leaves the avatar unchanged.
			ImageLoader loader = new ImageLoader(((MTPUsercenterRootAty) root).getContext(), ResUtil.getDrawable("moren"));
			if (!TextUtils.isEmpty(((MTPUsercenterRootAty) root).getGuluUserInfo().getHeadImageUrl())) {
				loader.disPlayImage(((MTPUsercenterRootAty) root).getGuluUserInfo().getHeadImageUrl(), ivAvatar);
			}

			// 判断当前账号是否绑定邮箱
			isBindMail(((MTPUsercenterRootAty) root).getUserInfo().getMail());
			// 判断当前账号是否绑定手机
			isPhoneBind(((MTPUsercenterRootAty) root).getUserInfo().getPhone(), true);
			// 判断当前账号是否实名认证
			isAuthRealname(((MTPUsercenterRootAty) root).getUserInfo().getRealName());
		}
	}

	@Override
	protected void initEvent() {
		// Registers this fragment itself as the listener for the two buttons and six rows that
		// onFragmentClick tells apart by id.
		butLogout.setOnClickListener(this);
		butBindaccount.setOnClickListener(this);
		listModifyPwd.setOnClickListener(this);
		listAuthRealName.setOnClickListener(this);
		listSecurityPhone.setOnClickListener(this);
		listSecurityMail.setOnClickListener(this);
		listMoney.setOnClickListener(this);
		listRecord.setOnClickListener(this);
	}

	/**
	 * 判断是否实名认证
	 */
	private void isAuthRealname(String realName) {
		// Logs the raw value before masking, so the unmasked name appears in the log.
		log.i("isAuthRealname->" + realName);
		if (!TextUtils.isEmpty(realName)) {
			authRealName = true;
			// 姓名脱敏
			String mask = String.format("%s****%s", realName.substring(0, 1), realName.substring(realName.length() - 1, realName.length()));
			tvAuthRealname.setText(mask);
			tvAuthRealname.setVisibility(View.VISIBLE);
			// With a known name, the link text is emptied so no "authenticate" prompt is shown.
			tvRealnameAuth.setText("");
		} else {
			authRealName = false;
			tvAuthRealname.setText("");
			tvAuthRealname.setVisibility(View.INVISIBLE);
			tvRealnameAuth.setText(root.getString(ResUtil.getString("mtp_user_center_link_auth")));

		}
	}

	/**
	 * 判断当前账号是否绑定邮箱
	 */
	private void isBindMail(String mail) {
		log.i("isBindMail->" + mail);

		// An empty or null mail counts as unbound and resets the flag, the masked text and the
		// link label.
		if (!TextUtils.isEmpty(mail)) {
			bindMail = true;
			// 邮箱脱敏
			int index = mail.indexOf("@");
			String mask = String.format("%s****%s", mail.substring(0, 1), mail.substring(index - 1, mail.length()));
			tvBindMail.setText(mask);
			tvBindMail.setVisibility(View.VISIBLE);
			tvMailBind.setText(root.getString(ResUtil.getString("mtp_user_center_link_unbind")));
		} else {
			bindMail = false;
			tvBindMail.setText("");
			tvBindMail.setVisibility(View.INVISIBLE);
			tvMailBind.setText(root.getString(ResUtil.getString("mtp_user_center_link_bind")));
		}
	}

	/**
	 * 是否绑定手机
	 */
	private void isPhoneBind(String phone, boolean isMask) {
		log.i("isPhoneBind->" + phone);
		if (!TextUtils.isEmpty(phone)) {
			bindPhone = true;

			// 手机号脱敏
			if (phone.length() == 11 && isMask) {
				for (int i = 3; i < 7; i++) {
					phone = ((MTPUsercenterRootAty) root).formatPhoneNum(phone);
				}
			}
			tvBindPhone.setText(phone);
			tvBindPhone.setVisibility(View.VISIBLE);
			tvPhoneBind.setText(root.getString(ResUtil.getString("mtp_user_center_link_unbind")));
		} else {
			bindPhone = false;
			tvBindPhone.setText("");
			tvBindPhone.setVisibility(View.INVISIBLE);
			tvPhoneBind.setText(root.getString(ResUtil.getString("mtp_user_center_link_bind")));
		}
	}

	@Override
	public void onResponse(String url, int httpCode, final String response) throws JSONException {
		log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
		// Only an HTTP 200 with code 0 updates the balance. Other statuses or codes leave the last
		// shown value. A malformed body throws JSONException out to HttpUtil.
		if (httpCode == 200) {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getInt("code") == 0) {
				final int balance = jsonObject.getJSONObject("data").getInt("balance");

				try {
					((MTPUsercenterRootAty) root).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The shown text is the localized prefix followed by the integer
							// balance, for example the prefix followed by "120".
							tvBalance.setText(getString(ResUtil.getString("mtp_user_center_list_desc_balance")) + balance);
							tvBalance.setVisibility(View.VISIBLE);
						}
					});
				} catch (Throwable e) {
					log.e(e);
				}
			}
		} else {
			log.d("network::connect failure.");
		}
	}

	/**
	 * 查询用户余额
	 */
	private void getBalance() {
		// The balance is read from the billing host, using only the login key "lk" as the request
		// parameter.
		String url = HttpContants.getBillingUrl(HttpContants.USER_BALANCE);
		log.d("onClick::get_balance->url: " + url);
		JSONObject object = new JSONObject();
		try {
			object.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
		} catch (JSONException e) {
			log.d(e);
		}
		// The last argument to getSignUrl is 2 here and 1 in the mail and phone requests.
		String signUrl = SignMaker.getSignUrl(object, url, 2);
		// 签名后的地址带有登录凭证，日志只记录原始地址
		log.i("network::send " + url);
		// This fragment is the response handler, so the reply arrives in onResponse above.
		HttpUtil.get(signUrl, this);
	}

	/**
	 * 查询当前用户是否绑定邮箱
	 */
	private void refreshMail() {
		try {
			// Each resume refreshes the mail from the server. Code 0 stores the trimmed
			// "realemail" in the shared user info and redraws from it. Code -1 clears it. Any
			// other code leaves both the cache and the screen as they were.
			String url = HttpContants.getUrl(HttpContants.CHECK_MAIL);
			log.d("onClick::check_mail->url: " + url);
			JSONObject object = new JSONObject();
			try {
				object.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
				object.put("uid", ((MTPUsercenterRootAty) root).getUserInfo().getUid());
			} catch (JSONException e) {
				log.d(e);
			}
			String signUrl = SignMaker.getSignUrl(object, url, 1);
			// 签名后的地址带有登录凭证，日志只记录原始地址
			log.i("network::send " + url);
			HttpUtil.get(signUrl, new HttpResponseHandler() {
				@Override
				public void onResponse(String url, int httpCode, String response) throws JSONException {
					log.i("network::response,url: " + url + ",httpCode:" + httpCode);
					if (httpCode == 200) {
						log.d("check_mail->response: " + response);
						JSONObject jsonObject = new JSONObject(response);
						if (jsonObject.getInt("code") == 0) {
							((MTPUsercenterRootAty) root).getUserInfo().setMail(jsonObject.getJSONObject("data").getString("realemail").trim());
							isBindMail(((MTPUsercenterRootAty) root).getUserInfo().getMail());
						} else if (jsonObject.getInt("code") == -1) {
							// 重置参数
							((MTPUsercenterRootAty) root).getUserInfo().setMail("");
							// Passing "" runs the unbound branch, which resets bindMail and shows
							// the bind link.
							isBindMail("");
						}
					} else {
						log.d("network::connect failure.");
					}
				}
			});
		} catch (Exception e) {
			// Failures while building or sending the request are printed and swallowed, so a
			// failed refresh does not stop the phone refresh that follows.
			e.printStackTrace();
		}
	}

	/**
	 * 刷新账号是否绑定手机号
	 */
	private void refreshPhone() {
		try {
			String url = HttpContants.getUrl(HttpContants.CHECK_PHONE);
			log.d("onClick::check_phone->url: " + url);
			JSONObject object = new JSONObject();
			try {
				// Unlike the mail and balance requests, the phone check is keyed by "rid", "acc"
				// and "uid" and does not send "lk".
				object.put("rid", ((MTPUsercenterRootAty) root).getUserInfo().getRid());
				object.put("acc", ((MTPUsercenterRootAty) root).getUserInfo().getAcc());
				object.put("uid", ((MTPUsercenterRootAty) root).getUserInfo().getUid());
			} catch (JSONException e) {
				log.d(e);
			}
			String signUrl = SignMaker.getSignUrl(object, url, 1);
			log.i("network::send " + url);
			HttpUtil.get(signUrl, new HttpResponseHandler() {
				@Override
				public void onResponse(String url, int httpCode, String response) throws JSONException {
					log.i("network::response,url: " + url + ",httpCode:" + httpCode);
					if (httpCode == 200) {
						log.d("check_phone->response: " + response);
						JSONObject jsonObject = new JSONObject(response);
						if (jsonObject.getInt("code") == 0) {
							JSONObject data = jsonObject.getJSONObject("data");
							String fullphone = data.getString("fullphone");
							String phone = data.getString("phone");
							// When "fullphone" is empty, the "phone" value is shown without
							// masking and is not written back to the user info. A non-empty
							// "fullphone" is stored in the user info and shown masked.
							if (TextUtils.isEmpty(fullphone)) {
								isPhoneBind(phone, false);
							} else {
								((MTPUsercenterRootAty) root).getUserInfo().setPhone(fullphone);
								isPhoneBind(fullphone, true);
							}
						} else if (jsonObject.getInt("code") == -1) {
							// 重置参数
							((MTPUsercenterRootAty) root).getUserInfo().setPhone("");
							// Clears the cached phone and draws the unbound state, so the next tap
							// opens the bind-phone screen.
							isPhoneBind("", false);
						}
					} else {
						log.d("network::connect failure.");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
