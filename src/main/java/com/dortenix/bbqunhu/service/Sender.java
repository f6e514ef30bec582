/*
 * Runs a single worker loop that takes queued HessianBean requests in arrival order, turns each
 * one's key into one remote call on the HessianInterface, and, if the request asked for it,
 * broadcasts the Result inside the app. Other threads enqueue work with addRequestData while run()
 * drains the shared synchronized list on its own thread, and stop() ends the loop through a
 * volatile flag. Each call reads the current user, location and network type from MService. If the
 * network type is 0, no call is made. Failures are turned into fixed result codes instead of being
 * thrown.
 */
package com.dortenix.bbqunhu.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFBitmapUtil;
import com.dortenix.bbqunhu.util.BFInputStreamUtil;
import com.dortenix.bbqunhu.util.BFSmsUtil;
import com.calnotia.modules.hessian.HessianInterface;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Sender implements Runnable {
    public static final String TAG = Sender.class.getName();

    /**
     * FIFO queue of pending requests. It is wrapped in a synchronized list so that addRequestData
     * on other threads and remove(0) in run() do not corrupt the LinkedList.
     */
    private List<HessianBean> requestDatas;
    private HessianInterface webService;
    /**
     * Volatile, so a stop() call made on another thread is seen by the loop in run() without extra
     * locking.
     */
    private volatile boolean stopped;
    private Context context;
    private Hessian hessian;
    /**
     * Supplies the network type, current Address and current User to almost every branch, and
     * receives the logged-in User after a login succeeds.
     */
    private MService service;

    /**
     * Swaps the MService that later loop iterations read. A request already being built keeps the
     * values it has read.
     */
    public void setMService(MService service){
        this.service = service;
    }

    /**
     * Creates the empty queue but does no network work. The remote interface is fetched only when
     * run() starts.
     */
    public Sender(MService service, Context context, Hessian hessian) {
        BaseLog.log(TAG,"Sender()");
        this.service = service;
        this.context = context;
        this.hessian = hessian;
        requestDatas = Collections.synchronizedList(new LinkedList<HessianBean>());
    }

    @Override
    public void run() {
        BaseLog.log(TAG,"run()");
        // One Intent is created per run() and reused for every broadcast. Extras put on it for one
        // request, such as MARK, therefore stay on it for later broadcasts unless they are
        // overwritten.
        Intent intent = new Intent();
        // The remote interface is taken once, before the loop, and every request uses that same
        // instance.
        webService = hessian.getServiceHessianInstance();
        // The loop runs until stop() sets stopped. The flag is checked only between requests, so a
        // request already in progress always finishes first.
        while (!stopped) {
            // The size check and remove(0) are two separate calls. This holds only because this
            // thread is the sole remover; producers only add.
            if (requestDatas.size() > 0) {
                BaseLog.log(TAG,"netType:"+service.getNetType());
                BaseLog.log(TAG,"timeOut:"+hessian.getTimeOut());
                Result result = null;
                // Removing index 0 takes the oldest request, so requests run one at a time in the
                // order addRequestData received them.
                HessianBean requestBean = requestDatas.remove(0);
                String key = requestBean.getKey();
                // When the flag is false the request runs, but its Result is dropped after the
                // call.
                boolean isCallBack = requestBean.getCallBack();
                String sessionId=requestBean.getSessionId();
                BaseLog.log(TAG,"key:"+key);
                // A network type of 0 skips the remote call entirely and answers with the code
                // sos.
                if(service.getNetType() != 0){
                    // The bean's data is cast without a check. Only the queryVersion branches
                    // allow it to be null. Every other branch dereferences it.
                    HessianDataBean hessianDataBean = (HessianDataBean) requestBean.getData();
                    // The timeout before a request that widens it, restored when that request ends.
                    int timeOut = 0;
                    try {
                        long startTime = System.currentTimeMillis();
                        // The test key only calls test and logs. No Result is created, so result
                        // stays null for this key.
                        if (key.equals("test")) {
                            webService.test("");
                            BaseLog.log(TAG,"hessian is connected");
                        }
                        // 平台商登录验证
                        else if (key.equals("checkSrc")) {
                            // The numeric type is sent as a string, e.g. type 2 becomes "2".
                            result = webService.checkSrc(String.valueOf(hessianDataBean.getType()),hessianDataBean.getOauthToken());
                        }
                        // 用户注册
                        else if (key.equals("registBB")) {
                            // The image at the given URI is read fully into a byte array before
                            // the call, so a large file is held in memory during the upload.
                            result = webService.registBB(hessianDataBean.getUser(), hessianDataBean.getValidateCode(), (BFInputStreamUtil.Uri2Bytes(context, Uri.parse(hessianDataBean.getUriPath()))));
                        }
                        // 平台商登录
                        else if (key.equals("srcLogin")) {
                            // Sends the device's current longitude and latitude from MService with
                            // the token. On result code 1 the returned User is saved after the
                            // chain.
                            result = webService.srcLogin2(String.valueOf(hessianDataBean.getType()),hessianDataBean.getOauthToken(), service.getAddress().getLongitude(), service.getAddress().getLatitude(),hessianDataBean.getDeviceInfo(),MApplication.P2V_CODE);
                        }
                        // 验证手机号码，返回验证码
                        else if (key.equals("validateMobilePhone")) {
                            result = webService.validateMobilePhone(hessianDataBean.getMobileNumber(), hessianDataBean.getType());
                        }
                        // 验证手机号码，返回验证码
                        else if (key.equals("validateMobilePhone2")) {
                            result = webService.validateMobilePhone(hessianDataBean.getMobileNumber(), hessianDataBean.getType());
                        }
                        // 手机登录
                        else if (key.equals("login")) {
                            // Sends the credentials from the bean's User together with the current
                            // location. A successful result is saved as the current user further
                            // down.
                            result = webService.login2(hessianDataBean.getUser().getUserNum(), hessianDataBean.getUser().getPassword(), service.getAddress().getLongitude(), service.getAddress().getLatitude(),hessianDataBean.getUser().getDeviceInfo(),MApplication.P2V_CODE);
                        }
                        // 手机令牌登录
                        else if (key.equals("loginByToken")) {
                            // Unlike the other login calls, this one passes the whole current
                            // Address object rather than separate coordinates.
                            result = webService.loginByToken2(hessianDataBean.getUserToken(),hessianDataBean.getDeviceInfo(),service.getAddress(),MApplication.P2V_CODE);
                        }
                        // 重置密码
                        else if (key.equals("resetPassword")) {
                            result = webService.resetPassword(hessianDataBean.getUser().getPhoneNumber(), hessianDataBean.getValidateCode(), hessianDataBean.getUser().getPassword());
                        }
                        // 修改密码
                        else if (key.equals("modifyPassword")) {
                            // The user number comes from the logged-in user in MService, not from
                            // the bean, so this needs a current user.
                            result = webService.modifyPassword(service.getCurrentUser().getUserNum(), hessianDataBean.getOldPassword(), hessianDataBean.getNewPassword());
                        }
                        // 根据页码查询群
                        else if (key.equals("queryGroupsByPage")) {
                            // An address set on the bean wins, which lets a caller page through
                            // groups around another place; otherwise the device's current address
                            // is used.
                            Address address = hessianDataBean.getAddress() != null ? hessianDataBean.getAddress() : service.getAddress();
                            result = webService.queryGroupsByPage(address.getLongitude(), address.getLatitude(), hessianDataBean.getPage());
                        }
                        // 查询群标签
                        else if (key.equals("queryGroupTags")) {
                            result = webService.queryGroupTags();
                        }
                        // 搜索群
                        else if (key.equals("queryGroupBySearch")) {
                            result = webService.queryGroupBySearch(hessianDataBean.getContent(), service.getAddress().getLongitude(), service.getAddress().getLatitude(), hessianDataBean.getPage());
                        }
                        // 获取群信息
                        else if (key.equals("queryGroupInfo")) {
                            result = webService.queryGroupInfo(hessianDataBean.getGroupBBNumber(), hessianDataBean.getUserBBNumber(), service.getAddress().getLongitude(), service.getAddress().getLatitude());
                        }
                        // 查询群
                        else if (key.equals("queryGroupByAddress")) {
                            BaseLog.log(TAG,hessianDataBean.getAddressCode()+","+hessianDataBean.getPage()+","+hessianDataBean.getGroupBBNumber());
                            result = webService.queryGroupByAddress(hessianDataBean.getAddressCode(), hessianDataBean.getPage(), hessianDataBean.getGroupBBNumber());
                        }
                        // 创建群
                        else if (key.equals("createGroup")) {
                            // Uploading several images takes longer, so the timeout is doubled
                            // for this call, e.g. 10000 becomes 20000.
                            timeOut = hessian.getTimeOut();
                            hessian.setTimeOut(timeOut*2);
                            List<String> paths = hessianDataBean.getUriPaths();
                            List<byte[]> imgList = new ArrayList<byte[]>();
                            // Each path is turned into one JPEG byte array, and imgList keeps the
                            // same order as the paths.
                            for(int i=0;i<paths.size();i++){
                                // 读取图片文件为Bitmap，再压缩为JPEG字节数据
                               Bitmap bm=BFBitmapUtil.getBitmap(context,Uri.parse("file://"+paths.get(i)));
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // 压缩图片
                                bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                                imgList.add(baos.toByteArray());
                                baos.close();
                                // Each bitmap is recycled as soon as its bytes are taken, so only
                                // one decoded image is held in memory at a time.
                                if ( !bm.isRecycled() ){
                                    bm.recycle();
                                }
                            }
                            result = webService.createGroup(hessianDataBean.getAddress(), hessianDataBean.getUserBBNumber(), hessianDataBean.getGroupName(), hessianDataBean.getIntroduce(), hessianDataBean.getImgCode(), imgList);
                            // The local image files are deleted only when the server answers 1. On
                            // any other code, or on an exception, they stay on disk.
                            if(result.getResultCode().equals("1")){
                                for(int i=0;i<paths.size();i++){
                                    new File(paths.get(i)).delete();
                                }
                            }
                        }
                        // 发送信息
                        else if (key.equals("sendMessage")) {
                            Message msg=hessianDataBean.getMessage();
                            // 使用当前的位置信息
                            msg.setLongitude(Double.parseDouble(service.getAddress().getLongitude()));
                            msg.setLatitude(Double.parseDouble(service.getAddress().getLatitude()));

                            result = webService.sendMessage(hessianDataBean.getMessage());
                            // The message's timestamp travels with the broadcast as MARK, so a
                            // receiver can match the result to the message it sent.
                            intent.putExtra("MARK",msg.getTimeStamp());
                        }
                        // 申请加入群
                        else if (key.equals("applyJoinGroup")) {
                            result = webService.applyJoinGroup(hessianDataBean.getGroupBBNumber(), hessianDataBean.getUserBBNumber(),hessianDataBean.getContent());
                        }
                        // 根据页码查询用户
                        else if (key.equals("queryUsersByPage")) {
                            // Same fallback as for group paging: the bean's address if set, else
                            // the device's current address.
                            Address address = hessianDataBean.getAddress() != null ? hessianDataBean.getAddress() : service.getAddress();
                            result = webService.queryUsersByPage(address.getLongitude(), address.getLatitude(), service.getCurrentUser().getUserNum(), hessianDataBean.getPage());
                        }
                        // 审核群加入请求
                        else if (key.equals("auditGroupApply")) {
                            // The last argument is always the fixed string 0 here, so this branch
                            // always sends that same audit choice.
                            result = webService.auditGroupApply(hessianDataBean.getGroupBBNumber(), service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(),hessianDataBean.getUserBBNumber(), "0");
                        }
                        // 修改群信息
                        else if (key.equals("modifyGroupInfo")) {
                            timeOut = hessian.getTimeOut();
                            // Integer division runs first, so the result is one and a half times
                            // the old value rounded down at the halving step. For example, 10000
                            // becomes 15000, and 10001 also becomes 15000.
                            hessian.setTimeOut(timeOut/2*3);
                            result = webService.modifyGroupInfo(hessianDataBean.getGroup(), service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken());
                        }
                        // 退群
                        else if (key.equals("exitGroup")) {
                            result = webService.exitGroup(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getGroupBBNumber());
                        }
                        // 解散群
                        else if (key.equals("disbandGroup")) {
                            result = webService.disbandGroup(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getGroupBBNumber());
                        }
                        // 群隐身
                        else if (key.equals("stealthGroup")) {
                            result = webService.stealthGroup(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getGroupBBNumber(), hessianDataBean.getType());
                        }
                        // 查询群成员
                        else if (key.equals("queryGroupMembers")) {
                            result = webService.queryGroupMembers(hessianDataBean.getGroupBBNumber(), service.getAddress().getLongitude(), service.getAddress().getLatitude());
                        }
                        // 移除群成员
                        else if (key.equals("removeUser")) {
                            result = webService.removeUser(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getGroupBBNumber(),hessianDataBean.getUserBBNumber());
                        }
                        // 设置群管理员
                        else if (key.equals("setManager")) {
                            // The int type is turned into its decimal string by concatenation,
                            // e.g. 1 becomes "1".
                            result = webService.setManager(hessianDataBean.getUserBBNumber(), hessianDataBean.getGroupBBNumber(), service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getType()+"");
                        }
                        // 查询黑名单
                        else if (key.equals("queryBlackList")) {
                            result = webService.queryBlackList(service.getCurrentUser().getUserNum(), hessianDataBean.getPage());
                        }
                        // 拉黑用户
                        else if (key.equals("pullBlack")) {
                            result = webService.pullBlack(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getUserBBNumber(), hessianDataBean.getType());
                        }
                        // 根据BB号查询用户
                        else if (key.equals("queryUserInfo")) {
                            result = webService.queryUserInfo(hessianDataBean.getUserBBNumber(), service.getCurrentUser().getUserNum(),service.getAddress().getLongitude(),service.getAddress().getLatitude());
                        }
                        // 关注用户
                        else if (key.equals("attentionUser")) {
                            result = webService.attentionUser(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getUserBBNumber(), hessianDataBean.getType());
                        }
                        // 拉黑用户
                        else if (key.equals("pullBlack")) {
                            result = webService.pullBlack(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getUserBBNumber(), hessianDataBean.getType());
                        }
                        // 隐藏用户
                        else if (key.equals("stealthUser")) {
                            result = webService.stealthUser(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), String.valueOf(hessianDataBean.getType()));
                        }
                        // 修改用户个人信息
                        else if (key.equals("modifyUserInfo")) {
                            timeOut = hessian.getTimeOut();
                            // Widens the timeout the same way as for group edits, e.g. 8000
                            // becomes 12000. The finally block puts the old value back.
                            hessian.setTimeOut(timeOut/2*3);
                            result = webService.modifyUserInfo(hessianDataBean.getUser());
                        }
                        // 查询我的群
                        else if (key.equals("queryUserGroups")) {
                            result = webService.queryUserGroups(service.getCurrentUser().getUserNum(), hessianDataBean.getPage());
                        }
                        // 查询我的朋友
                        else if (key.equals("queryUserFrients")) {
                            // The three queryUserFrients keys make the same call. They differ only
                            // in the broadcast action, which lets separate screens each receive
                            // only their own results.
                            result = webService.queryUserFrients(service.getCurrentUser().getUserNum(), service.getAddress().getLongitude(), service.getAddress().getLatitude(), hessianDataBean.getPage(),hessianDataBean.getType(),hessianDataBean.getGroupBBNumber());
                        }
                        // 查询朋友
                        else if (key.equals("queryUserFrients1")) {
                            result = webService.queryUserFrients(service.getCurrentUser().getUserNum(), service.getAddress().getLongitude(), service.getAddress().getLatitude(), hessianDataBean.getPage(),hessianDataBean.getType(),hessianDataBean.getGroupBBNumber());
                        }
                       // 查询朋友
                        else if (key.equals("queryUserFrients2")) {
                            result = webService.queryUserFrients(service.getCurrentUser().getUserNum(), service.getAddress().getLongitude(), service.getAddress().getLatitude(), hessianDataBean.getPage(),hessianDataBean.getType(),hessianDataBean.getGroupBBNumber());
                        }
                        // 查询群记录
                        else if (key.equals("queryGroupRecords")) {
                            result = webService.queryGroupRecords(hessianDataBean.getGroupBBNumber(), service.getAddress().getLongitude(), service.getAddress().getLatitude(), hessianDataBean.getPage());
                        }
                        // 邀请加入群
                        else if (key.equals("inviteJoinGroup")) {
                            result = webService.inviteJoinGroup(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getBbids(), hessianDataBean.getGroupBBNumber());
                        }
                        // 查询用户
                        else if (key.equals("queryUsersBySearch")) {
                            result = webService.queryUsersBySearch(service.getAddress().getLongitude(), service.getAddress().getLatitude(), service.getCurrentUser().getUserNum(), hessianDataBean.getConditions(), hessianDataBean.getPage());
                        }
                        // 发布群记录
                        else if (key.equals("releaseGroupRecord")) {
                            result = webService.releaseGroupRecord(service.getCurrentUser().getUserNum(), service.getCurrentUser().getUserToken(), hessianDataBean.getGroupBBNumber(), service.getAddress().getLongitude(), service.getAddress().getLatitude(), hessianDataBean.getContent(), hessianDataBean.getDatas());
                        }
                        // 加入群
                        else if (key.equals("joinGroup")) {
                            result = webService.joinGroup(hessianDataBean.getGroupBBNumber(), hessianDataBean.getUserBBNumber());
                        }
                        // 意见反馈
                        else if (key.equals("feedback")) {
                            // The server call returns nothing that is used here. A Result with
                            // code 1 is made locally, so success only means no exception was
                            // thrown.
                            webService.feedback(hessianDataBean.getUserBBNumber(), hessianDataBean.getContent());
                            result = new Result();
                            result.setResultCode("1");
                        }
                        // 查询版本
                        else if (key.equals("queryVersion1")) {
                            // Only these version branches allow a null bean, sending a null device
                            // info. The first two arguments are fixed strings.
                            result = webService.queryVersion("100","r1",hessianDataBean==null?null:hessianDataBean.getDinfo());
                        }
                        // 查询版本
                        else if (key.equals("queryVersion2")) {
                            result = webService.queryVersion("100","r1",hessianDataBean==null?null:hessianDataBean.getDinfo());
                        }
                        // 查询用户
                        else if (key.equals("queryUsersBySearch")) {
                            result = webService.queryUsersBySearch(service.getAddress().getLongitude(), service.getAddress().getLatitude(), service.getCurrentUser().getUserNum(), hessianDataBean.getConditions(), hessianDataBean.getPage());
                        }
                        // 投诉举报
                        else if (key.equals("report")) {
                            // Like feedback, success is made up locally once the call returns
                            // without an exception.
                            webService.report(hessianDataBean.getUserBBNumber(), hessianDataBean.getGroupBBNumber(), String.valueOf(hessianDataBean.getType()), hessianDataBean.getContent());
                            result = new Result();
                            result.setResultCode("1");
                        }
                        // 收集设备信息
                        else if (key.equals("collectorDeviceInfo")) {
                            result = webService.collectorDeviceInfo(hessianDataBean.getDinfo(), hessianDataBean.getUserBBNumber());
                        }
                        // 发送短信
                        else if (key.equals("sendSMS")) {
                            // Type 1 builds a group-invitation text and type 2 a friend-invitation
                            // text. Any other type leaves msg empty, and that empty text is still
                            // sent.
                            int type = hessianDataBean.getType();
                            String msg="";
                            if ( type == 1 ) {
                                msg = "我在BB群呼 http://groupcall.example ,我把你拉入到了“" + hessianDataBean.getContent() + "”群里，帮你露脸了，如果不喜欢你可以退出该群！";
                            } else if ( type == 2 ) {
                                msg = "我在BB群呼 http://groupcall.example ,我把你拉入"+hessianDataBean.getContent()+" [BBID:" + hessianDataBean.getUserBBNumber() + "]朋友，帮你露脸了，如果不喜欢你可以退出朋友！";
                            }
                            // The SMS goes out through the device to the numbers in bbids, not
                            // through the remote service, yet it still reports code 1.
                            BFSmsUtil.sendSMS(hessianDataBean.getBbids(), msg);
                            result = new Result();
                            result.setResultCode("1");
                        }

                        // The elapsed time is logged only on the success path. A call that throws
                        // skips this log.
                        long endTime = System.currentTimeMillis();
                        BaseLog.log(TAG,"request need time s:" + (endTime - startTime));
                        // A successful login of any of the three kinds stores the returned User in
                        // MService, which later branches read through getCurrentUser().
                        if( (key.equals("loginByToken") || key.equals("login") || key.equals("srcLogin") ) && (result.getResultCode().equals("1")) ){
                            // On code 1 the payload is assumed to be a User. Another payload type
                            // would throw ClassCastException, which the catch reports as -9.
                            User user = (User)result.getResult();
                            BaseLog.log(TAG,"save user");
                            service.setUser(user);
                        }
                    } catch (Exception e) {
                        // 请求失败，区分定位缺失与服务器错误
                        if(service.getAddress() == null){
                            BaseLog.log(TAG,"address is null");
                            result=new Result();
                            result.setResultCode("locationFinal");
                        } else {
                            result=new Result();
                            // 链接服务器失败
                            result.setResultCode("-9");
                        }
                    } finally {
                        // A value of 0 means no branch widened the timeout. Otherwise the saved
                        // value is restored even after an exception, so the wider timeout never
                        // leaks into later requests.
                        if (timeOut != 0) {
                            hessian.setTimeOut(timeOut);
                        }
                    }
                } else {
                    // With no network a synthetic result is still built, so callers that asked for
                    // a callback always get a broadcast.
                    result=new Result();
                    result.setResultCode("sos");
                }
                // 执行回调，广播请求结果
                if (isCallBack) {
                    // The request key becomes the broadcast action. Setting the package limits
                    // delivery to this app's own receivers. The sessionId lets a receiver ignore
                    // results meant for another caller.
                    intent.setAction(key);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("sessionId", sessionId);
                    intent.putExtra(Result.TAG, result);
                    context.sendBroadcast(intent);
                }
            } else {
                // When the queue is empty the loop polls every 100 ms instead of blocking, so a
                // new request waits at most about that long before it starts.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Can be called from any thread. The request is appended to the end of the queue and runs
     * after all earlier ones.
     */
    public void addRequestData(HessianBean hessianBean) {
        BaseLog.log(TAG,"addRequestData(),key:"+hessianBean.getKey());
        requestDatas.add(hessianBean);
    }

    /**
     * 设置线程结束标记
     */
    public void stop() {
        // Only sets the flag. The loop sees it after the current request or sleep finishes, and no
        // requests are taken after that.
        this.stopped = true;
    }
}
