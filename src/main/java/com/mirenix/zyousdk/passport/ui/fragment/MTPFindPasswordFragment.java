/*
 * Takes an account name or phone number on the first password-recovery screen, checks its format
 * locally, then asks the server whether the account exists. A click on the next button trims the
 * input and tests it first against the account pattern and then against the phone pattern. On a
 * match it calls checkAccountExist, which shows the shared loading dialog and sends a signed GET
 * with this fragment as the response handler. onResponse either passes the account and the
 * returned uid to the root activity for the next step or shows an error, and then hides the
 * dialog. The host is always cast to MTPPassportRootAty.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPFindPasswordFragment extends BaseFragment implements HttpResponseHandler {

	private MTPLog log = MTPLog.getInstance();
	
	//账号,手机号
    private EditText etAccount;
    //下一步
    private Button butNext;
    
 // 错误提示
    private TextView tvError;
    // 错误提示父布局
    private LinearLayout errorHolder;
    
	//账号或手机号
    private static String account;
    
    /**
     * Borrowed from the root activity in onFragmentCreate; it is shown before each request and
     * hidden at the end of onResponse.
     */
    private Dialog loadingDialog;
    
    //账号格式正则表达式
 	private Pattern pattern;
    
 	/**
	 * 返回上一页
	 */
	private MTClickListener onBackEvt = new MTClickListener() {
		
		@Override
		public void onMTClick(View v) {
			// Ignores the click when the fragment has no host activity, so goBack is never called
			// on null.
			if(root == null){ return; }
			((MTPPassportRootAty)root).goBack();
		}
	};
	
	/**
	 * 关闭sdk
	 */
	private MTClickListener onCloseEvt = new MTClickListener() {
		
		@Override
		public void onMTClick(View v) {
			if(root == null){ return; }
			MTPPassportRootAty rootAty = (MTPPassportRootAty)root;
			// Flags the close as user-requested before finish is called.
			rootAty.setUserClose(true);
			root.finish();
		}
	};
	
	/**
	 * 输入框无空格限制的监听器
	 */
	public TextWatcher textWatcherNoBlankRule = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Removes every space by splitting on it and joining the pieces again.
			if (s.toString().contains(" ")) {
                String[] words = s.toString().split(" ");
                String joined = "";
                for (String word : words) {
                    joined += word;
                }
                // Setting the text fires this watcher again, but the joined text has no spaces, so
                // the second call changes nothing.
                etAccount.setText(joined);
                // Puts the cursor at the offset where the edit began; typing a space after "abc"
                // gives "abc" with the cursor at 3.
                etAccount.setSelection(start);
            }
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	@Override
	protected void onFragmentCreate(Bundle savedInstanceState) {
		log.d("onCreate");
		// The root activity must already be attached here, or the cast and the call fail.
		loadingDialog = ((MTPPassportRootAty) root).getLoadingDialog();
		// account is static and outlives each instance, so it is cleared for every new fragment.
		account = "";
		initData();
	}

	@Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		log.d("onCreateView");
		
		View contentView = inflater.inflate(
				ResUtil.getLayout("mtp_passport_fragment_find_pwd1"), container, false);
		initView(contentView);
		initData();
		initEvent();
		return contentView;
	}
	
	@Override
	protected void onFragmentPause() {
		log.d("onPause");
	}
	
	@Override
	protected void initData() {
	}

	@Override
	protected void onFragmentClick(View v) {
		if(v.getId() == ResUtil.getId("but_next")){
            // The trimmed value is kept in the static field because onResponse later passes it to
            // the next screen.
            account = etAccount.getText().toString().trim();
            // 检测用户名是否为空
            if (TextUtils.isEmpty(account)) {
                ((MTPPassportRootAty)root).showError(errorHolder
                		, tvError, getString(ResUtil.getString(
            			"tips_login_username_phone_is_empty")));
                return;
            }
            
            // 检测账号或者手机号是否写正确
            pattern = Pattern.compile("^(?![0-9]+$)[A-Za-z][0-9A-Za-z]{5,17}$");
            Matcher matcher = pattern.matcher(account);
            if (!matcher.matches()) {
                if (TextUtils.isEmpty(account)) {
                	((MTPPassportRootAty)root).showError(errorHolder, tvError, 
                			getString(ResUtil.getString("mtp_register_phone_errTxt_rule0")));
                    return;
                }
                // Phone rule: an optional leading 0, then 1, then ten digits; "13812345678" and
                // "013812345678" match.
                pattern = Pattern.compile("^0?(1)[0-9]{10}$");
                matcher = pattern.matcher(account);
                if (matcher.matches()) {
                	checkAccountExist();
                } else {
                	((MTPPassportRootAty)root).showError(errorHolder, tvError, 
                			getString(ResUtil.getString("mtp_passport_find_pwd_account_wrong")));
                }
            } else {
            	checkAccountExist();
            }
        }
	}
	
	private void initView(View contentView) {
		// Makes the inflated view fill its RelativeLayout parent.
		contentView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		RelativeLayout titleAreaWrap = (RelativeLayout) contentView.findViewById(
				ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName));
		// The root activity builds the title view, which goes into the centre title container of
		// this layout.
		titleAreaWrap.addView(((MTPPassportRootAty)root)
				.setBoxTitle("mtp_content_title_find_pwd", contentView.getContext()));
		
		// The back and close views are looked up by the resource names held in the base class.
		contentView.findViewById(ResUtil.getId(componentBackName))
				.setOnClickListener(onBackEvt);
		contentView.findViewById(ResUtil.getId(componentCloseName))
				.setOnClickListener(onCloseEvt);
		
		etAccount = (EditText) contentView.findViewById(ResUtil.getId("et_account"));
		butNext = (Button) contentView.findViewById(ResUtil.getId("but_next"));
        tvError = (TextView)contentView.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = (LinearLayout)contentView.findViewById(ResUtil.getId("ll_error_holder"));
	}

	@Override
	protected void initEvent() {
		// The fragment itself is the click listener; onFragmentClick matches the but_next id.
		butNext.setOnClickListener(this);
		etAccount.addTextChangedListener(textWatcherNoBlankRule);
	}
	
	@Override
	public void onResponse(String httpUrl, int httpCode, String response)
			throws JSONException {
		log.i("network::response,url: " + httpUrl + ",httpCode:" + httpCode + ",response:" + response);
		 try {
			// Branches: a non-200 status shows a network-failure dialog, code 0 moves to the next
			// step, and any other code shows the server's msg text.
			if (httpCode == 200) {
                log.d("login->response: " + response);
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("code") == 0) {     // 判断请求状态 
                    errorHolder.setVisibility(View.INVISIBLE);
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    // A reply without data or uid throws here; the catch below reports it through
                    // HandleException.
                    String uid = jsonData.getString("uid");
                    ((MTPPassportRootAty)root).jumpFindPasswordChooseWayFragment(account, uid);
                } else {
                	((MTPPassportRootAty)root).showError(errorHolder, tvError, jsonObject.getString("msg"));
                }
            } else {
                log.d("network::connect failure.");
                ((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil
                		.getString("tips_network_connection_failure")), "", null);
            }
		 } catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(root, e.toString());
		 }
        // Runs after either branch and after a caught exception, so the dialog opened in
        // checkAccountExist is closed.
        loadingDialog.hide();
	}
	
	/**
     * 检测账号是否存在
     */
    private void checkAccountExist() {  
        String httpUrl = HttpContants.getUrl(HttpContants.CHECK_USER_NAME);
        log.d("onClick::check_username->url: " + httpUrl);
        loadingDialog.show();
        JSONObject jsonData = new JSONObject();
        try {
			// The request carries the rid from the root's user info and the account; a JSON error
			// here is only logged, and the request is still sent.
			jsonData.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
			jsonData.put("acc", account);
		} catch (JSONException e) {
			log.d(e);
		}
        // SignMaker builds the final request URL from the parameters and the base URL.
        httpUrl = SignMaker.getSignUrl(jsonData, httpUrl, 1);
        log.i("network::send " + httpUrl);
        // The reply comes back through this fragment's onResponse.
        HttpUtil.get(httpUrl, MTPFindPasswordFragment.this);
    }

	@Override
	protected void onFragmentResume() {}
}
