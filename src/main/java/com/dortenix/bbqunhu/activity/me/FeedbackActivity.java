/*
 * Collects feedback text and sends it for the user passed in the launching Intent. Submit
 * validates the text, hides the keyboard, shows a loading dialog and queues a feedback request
 * with the user's number and the text. overloadOnReceive matches the reply by the same action
 * name, closes the dialog, and either finishes the screen on success or shows a toast for the
 * error code. Both the back icon and the back layout finish the screen.
 */
package com.dortenix.bbqunhu.activity.me;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.calnotia.modules.hessian.entity.Result;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = FeedbackActivity.class.getName();
    private Typeface tf;
    private ImageView back;
    private LinearLayout backLayout;
    private EditText content;
    private LinearLayout submitLayout;

    private String feedbackAction = "feedback";
    /**
     * Read in onCreate from the Intent extra keyed by UserBean.TAG; requestFeedback takes the user
     * number from it.
     */
    private UserBean user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addActivity(this);
        // The typeface comes from the service when it exists, else from the application; it is set
        // before initView applies it to the texts.
        if(getMService() == null){
            tf = getMApplication().getTf();
        }else{
            tf = getMService().getTf();
        }
        user = (UserBean) getIntent().getSerializableExtra(UserBean.TAG);
        initView();
    }

    private void initView(){
        setContentView(R.layout.feedback_activity);

        back = (ImageView) this.findViewById(R.id.back);
        back.setOnClickListener(this);

        TextView topTitle = (TextView) this.findViewById(R.id.topTitle);
        topTitle.setTypeface(tf);

        content = (EditText) this.findViewById(R.id.content);
        content.setTypeface(tf);

        backLayout = (LinearLayout) this.findViewById(R.id.backLayout);
        backLayout.setOnClickListener(this);

        TextView backStr = (TextView) this.findViewById(R.id.backStr);
        backStr.setTypeface(tf);

        submitLayout = (LinearLayout) this.findViewById(R.id.submitLayout);
        submitLayout.setOnClickListener(this);

        TextView submitStr = (TextView) this.findViewById(R.id.submitStr);
        submitStr.setTypeface(tf);
    }

    private boolean validate(){
        boolean isValid = false;
        // Blank text is rejected after trimming, but the 1000-character limit is checked on the
        // untrimmed text, so leading and trailing spaces count toward it.
        if(content.getText().toString().trim().equals("")){
            showCustomShortToast(null, R.string.mustWrite, true);
        }else if(content.getText().toString().length() > 1000){     //如果字符长度大于1000
            showCustomShortToast(null, R.string.feedbackMaxLength, true);
        }else{
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onClick(View v) {
        if(back != null && back.equals(v)){
            back();
        }else if(backLayout != null && backLayout.equals(v)){
            back();
        }else if(submitLayout != null && submitLayout.equals(v)){
            if(validate() == true){
                requestFeedback();
            }
        }
    }

    /**
     * 提交意见反馈
     */
    private void requestFeedback(){
        //隐藏键盘
        hiddenKeyboard(content);
        // The action is added before the request is queued; overloadOnReceive picks out the reply
        // by this same name.
        addAction(feedbackAction);
        showLoading(null, R.string.submitFeedbacking);
        HessianDataBean hdb = new HessianDataBean();
        hdb.setUserBBNumber(user.getUserNum());
        hdb.setContent(content.getText().toString());
        HessianBean<HessianDataBean> hb = new HessianBean<HessianDataBean>(feedbackAction, true, HessianBean.createSessionId(), hdb);
        addRequest(hb);
    }


    @Override
    public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void overloadOnReceive(String action, Result result, String code,
                                  String desc, Object responseObj, Intent intent) {
        if(feedbackAction.equals(action)){
            closeLoading();
            // Code "1" shows success and finishes; "-1" shows the server's desc, "-9" a timeout
            // and "sos" a network failure, and the text stays for another try.
            if(code.equals("1")){
                showCustomShortToast(null, R.string.submitSucceed, true);
                back();
            }else if(code.equals("-1")){
                showCustomShortToast(desc, 0, true);
            }else if(code.equals("-9")){
                showCustomShortToast(null, R.string.netTimeOut, true);
            }else if(code.equals("sos")){
                //网络异常
                showCustomShortToast(null, R.string.netFail, true);
            }
        }
    }

    @Override
    public void back() {
        finish();                      //关闭
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addActivity call in onCreate.
        removeActivity(this);
    }

}
