/*
 * Lets the user write a text message for the group passed in the launching Intent and submit it.
 * Tapping submit runs validate, then requestReleaseGroupRecord registers the action, shows a
 * loading dialog and queues a request with the group number, the local user's number and the text.
 * The reply arrives in overloadOnReceive under the same action name; it closes the dialog and
 * either finishes the screen on success or shows a toast for the error code. The photo grid starts
 * with an add-picture tile, but item clicks do nothing.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.framework.DragAdapter;
import com.example.framework.DragGridView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.ImageBean;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 发表留言
 */
public class SendGroupDynamicActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    public static final String TAG = SendGroupDynamicActivity.class.getName();
    private ImageView back;
    private DragGridView photoWall;
    private DragAdapter photoWallAdapter;
    /**
     * Backing list of the photo grid; behindAddIcon puts the add-picture placeholder in it before
     * the adapter is created.
     */
    private List<ImageBean> images = new ArrayList<ImageBean>();
    private LinearLayout submitLayout;
    private EditText content;

    /**
     * Used both for addAction and to match the reply in overloadOnReceive, so the two uses must
     * stay equal.
     */
    private String releaseGroupRecordAction = "releaseGroupRecord";

    private Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = (Group) getIntent().getSerializableExtra(Group.TAG);
        initView();
    }

    private void initView(){
        setContentView(R.layout.sendgroupdynamic_activity);

        back = (ImageView) this.findViewById(R.id.back);
        back.setOnClickListener(this);

        content = (EditText) this.findViewById(R.id.content);

        submitLayout = (LinearLayout) this.findViewById(R.id.submitLayout);
        submitLayout.setOnClickListener(this);

        photoWall = (DragGridView) this.findViewById(R.id.photoWall);
        photoWall.setOnItemClickListener(this);
        photoWall.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Runs before the adapter is built, so the grid's first render already shows the
        // placeholder tile.
        behindAddIcon(true);

        photoWallAdapter = new DragAdapter(getMApplication(), this, null, photoWall, images);
        photoWall.setAdapter(photoWallAdapter);

        photoWall.setNumColumns(3);
    }

    /**
     * Appends a placeholder ImageBean of type "2" with the add-picture icon at the end of images,
     * only when isAdd is true and fewer than 9 entries exist; with 9 or more, nothing is added.
     */
    private void behindAddIcon(boolean isAdd){
        if(images.size() < 9 && isAdd){
            ImageBean imageBean = new ImageBean();
            imageBean.setType("2");
            imageBean.setResId( R.drawable.icon_addpic_focused);
            images.add(images.size(), imageBean);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

    }

    /**
     * Returns true only for non-empty text of at most 500 characters and shows a toast otherwise;
     * the text is not trimmed, so spaces alone pass the empty check.
     */
    private boolean validate(){
        boolean isValid = false;
        if(content.getText().toString().equals("")){
            showCustomShortToast(null, R.string.mustGroupValidate, true);
        }else if(content.getText().toString().length() > 500){     //如果字符长度大于500
            showCustomShortToast(null, R.string.groupValidateMaxLength, true);
        }else{
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onClick(View v) {
        if(back != null && back.equals(v)){
            back();
        }else if(submitLayout != null && submitLayout.equals(v)){
            if(validate() == true){
                requestReleaseGroupRecord();        //发布留言
            }
        }
    }

    /**
     * 发表留言
     */
    private void requestReleaseGroupRecord(){
        //隐藏键盘
        hiddenKeyboard(content);
        addAction(releaseGroupRecordAction);
        showLoading(null, R.string.submitGroupDynamicing);
        HessianDataBean hdb = new HessianDataBean();
        hdb.setGroupBBNumber(group.getGroupNumber());
        UserBean user = null;
        try {
            // The sender is the local user stored under id 1; on SQLException the trace is printed
            // and the request is still queued without a user number.
            user = getHelper().getUserDao().queryForId(1);
            hdb.setUserBBNumber(user.getUserNum());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        hdb.setContent(content.getText().toString());

        // A fresh session id goes with each request, and the reply is told apart only by the
        // action name.
        HessianBean<HessianDataBean> hb = new HessianBean<HessianDataBean>(releaseGroupRecordAction, true, HessianBean.createSessionId(), hdb);
        addRequest(hb);
    }


    @Override
    public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void overloadOnReceive(String action, Result result, String code, String desc, Object responseObj, Intent intent) {
        if(releaseGroupRecordAction.equals(action)){
            closeLoading();
            // Code "1" means success: a toast, a broadcast of TAG for other listeners, then
            // finish; "-1" shows the server's desc, "-9" a timeout and "sos" a network failure,
            // and the text stays for another try.
            if(code.equals("1")){
                showCustomShortToast(null, R.string.submitSucceed, true);
                sendBroadcast(TAG);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity here, and the key event is still passed to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
