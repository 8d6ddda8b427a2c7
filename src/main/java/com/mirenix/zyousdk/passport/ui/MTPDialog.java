/*
 * A plain Dialog whose content is inflated in onCreate, so the message and button text given to
 * the constructor reach the screen only on the first show(). Every lookup uses ResUtil's Context
 * overloads, which need no earlier init.
 */
package com.mirenix.zyousdk.passport.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mirenix.zyousdk.common.ResUtil;

/**
 * A message with one confirm button (layout mtp_common_dialog). The listener may be set after
 * show(); it is looked up at click time.
 */
public class MTPDialog extends Dialog {

    private final String message;
    private final String buttonText;
    private final boolean removeHis;
    private ClickListenerInterface clickListenerInterface;

    /**
     * @param removeHis true lets back and a touch outside close the dialog
     */
    public MTPDialog(Context context, String message, String buttonText, boolean removeHis) {
        super(context);
        this.message = message;
        this.buttonText = buttonText;
        this.removeHis = removeHis;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before content is set, because Android throws if a window feature is requested
        // after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(ResUtil.getLayout(getContext(), "mtp_common_dialog"), null);
        setContentView(view);
        setCancelable(removeHis);
        ((TextView) view.findViewById(ResUtil.getId(getContext(), "tv_content"))).setText(message);
        Button confirm = view.findViewById(ResUtil.getId(getContext(), "but_confirm"));
        // Null or empty button text falls back to the default confirm string, which is what
        // MTPAnnouncementDialog's "" gets.
        confirm.setText(TextUtils.isEmpty(buttonText)
                ? getContext().getString(ResUtil.getString(getContext(), "tips_common_confirm_sure_but_text")) : buttonText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set listener replaces the default, so the dialog then stays open unless
                // doConfirm dismisses it.
                if (clickListenerInterface != null) {
                    clickListenerInterface.doConfirm();
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setClickListener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    public interface ClickListenerInterface {
        void doConfirm();
    }
}
