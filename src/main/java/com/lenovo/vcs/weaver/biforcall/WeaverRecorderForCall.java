/*
 * Records call-related analytics events through one process-wide AnalyticsTracker and can upload
 * them at once. getInstance builds the single instance lazily, and its constructor initializes the
 * tracker with the given context and stores the current process name. Each public record method
 * builds a ParamMap of numbered, named fields and hands it to trackEvent with an event category,
 * an event code and a user id. A RuntimeException raised while building or tracking is logged, not
 * thrown. recordCallInfo turns one BICallParamForCall into many such events, chosen by fail
 * reason, call type and call direction, and all public methods are synchronized on the instance.
 */
package com.lenovo.vcs.weaver.biforcall;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.vctl.weaver.base.util.Logger;

/**
 * 用户行为记录模块
 */
public class WeaverRecorderForCall {
    // log.tag用户定义常量和对象
    private static final String TAG = "BI";

    /**
     * Set in initialize from AnalyticsTracker.getInstance(); trackEvent and dispatch use it, and
     * getInstance makes sure the constructor has set it before any record method can run.
     */
    private static AnalyticsTracker mAnalyticsTracker = null;

    /**
     * Set once by getInstance and never cleared, so a context passed to any later getInstance call
     * is ignored.
     */
    private static WeaverRecorderForCall weaverRecorder = null;

    /**
     * Last dot-separated segment of this process's name from getCurProcessName, or null when no
     * running process has this pid.
     */
    private static String currentProcess = null;

    /**
     * Static, so the context from the first construction is the one kept.
     */
    private static Context mContext = null;

    private Long mLastVideoSendTime;

    /**
     * When non-empty, recordLoadTime uses it in place of a null or empty phone number.
     */
    private String mUserID = null;

    private String mLastVideoSendReason = null;

    private WeaverRecorderForCall(Context mContext) {
        // getCurProcessName runs first and calls getSystemService on the context, so a null
        // context fails here before initialize is reached.
        initialize(mContext, getCurProcessName(mContext));
    }

    private void initialize(Context mContext, String curProcessName) {
        // Runs only on construction, and getInstance constructs once, so the tracker is
        // initialized once with the first context.
        mAnalyticsTracker = AnalyticsTracker.getInstance();
        mAnalyticsTracker.initialize(mContext);
        currentProcess = curProcessName;
        // this.mContext names the static field, because the parameter shadows it; a null context
        // leaves any stored one in place.
        if (mContext != null) {
            this.mContext = mContext;
        }
    }

    /**
     * 获取WeaverRecorderForCall的唯一实例
     * 
     * @return WeaverRecorderForCall实例
     */
    public static synchronized WeaverRecorderForCall getInstance(Context mContext) {
        // The class-level lock means two threads cannot both see null and build two instances.
        if (weaverRecorder == null) {
            weaverRecorder = new WeaverRecorderForCall(mContext);
        }
        return weaverRecorder;
    }

    /*-----------------------------------------------------------------------
     *                         外部调用接口(开放) 
     *----------------------------------------------------------------------*/
    /**
     * 视频电话 接通时间 函数，调用了trackEvent向服务器push消息，由于跟业务关系不大，业务忽略返回成功与否.
     * 类型为ANSWER_SHOW_IMG时不记录.
     * 
     * @param String phoneNum, 本机的电话号码
     * 
     * @param String type, 统计类型.
     * 
     * @param String deviceType，使用的设备类型，手机或平板电脑等
     * 
     * @param String time, 记录的时间
     */
    public synchronized void recordConnectionTime(String phoneNum, String type, String deviceType, String time,
            boolean isLoad) {
        // ANSWER_SHOW_IMG is dropped here, and recordCallInfo sends that type through
        // recordConnectionTime4AnswerShowImg instead; type must be non-null, since equals is
        // called outside the try block.
        if (!type.equals("ANSWER_SHOW_IMG")) {
            Log.d("BI", "recordConnectionTime: type=" + type + ",time" + time);
            try {
                // Slot 1 holds the device type and slot 2 the time, the same layout as
                // recordLoadTime and recordConnectionTime4AnswerShowImg.
                ParamMap param = new ParamMap();
                param.put(1, "deviceType", deviceType);
                param.put(2, "cTime", time);

                // The type becomes the event code; for example, type HUNGUP_TIME with time 1200
                // gives category ConnectionTime, code HUNGUP_TIME and cTime 1200.
                trackEvent("ConnectionTime", type, phoneNum, param, isLoad);
            } catch (RuntimeException e) {
                Logger.e(TAG, "recordConnectionTime error:", e);
            }
        }
    }
    
    public synchronized void recordLoadTime(String phoneNum, String type, String deviceType, String time) { 
        // The stored id replaces the number only when it is non-empty and the given number is null
        // or empty; for example, phoneNum "" with mUserID "u1" sends "u1", while phoneNum "138" is
        // kept.
        if (mUserID != null && !"".equals(mUserID) && (phoneNum==null || "".equals(phoneNum))) {
            phoneNum = mUserID;
        } 
        Log.d(TAG, "recordLoadTime: phoneNum= " + phoneNum + ",type=" + type + ",deviceType" + deviceType + ",time=" + time);
        try {
            ParamMap param = new ParamMap();
            param.put(1, "deviceType", deviceType);
            param.put(2, "cTime", time);

            // Load-time events are always uploaded at once, while the other record methods take
            // isLoad from the caller.
            trackEvent("LoadTime", type, phoneNum, param, true);
        } catch (RuntimeException e) {
            Logger.e(TAG, "recordLoadTime error:", e);
        }
    }
    

    /**
     * 视频电话 通话状态，当前不记录任何内容.
     */
    public synchronized void recordCallState(String phoneNum, String state, String deviceType, String sessionId,
            String toPhoneNum, boolean isLoad) {
    }

    /**
     * 视频电话 注册中各个步骤，调用了trackEvent向服务器push消息，由于跟业务关系不大，业务忽略返回成功与否.
     * 
     * @param String phoneNum, 本机的电话号码
     * 
     * @param String deviceType, 使用的设备类型，手机或平板电脑等
     * 
     * @param String operator, 运营商
     * 
     * @param String imsi
     * 
     * @param String stepType
     */
    public synchronized void recordRegistStepServerState(String phoneNum,
            String stepType, String deviceType, String operator, String imsi, boolean isLoad) {
        // Logged at error level for every step, whether or not tracking then succeeds.
        Logger.e(TAG, "|recordRegistStepServerState|" + stepType);

        try {
            // Slots 1 to 3 hold device type, operator and imsi, and the step type becomes the
            // event code.
            ParamMap param = new ParamMap();
            param.put(1, "deviceType", deviceType);
            param.put(2, "operator", operator);
            param.put(3, "imsi", imsi);

            trackEvent("RegistStepServerState", stepType, phoneNum, param, isLoad);
        } catch (RuntimeException e) {
            Logger.e(TAG, "recordRegistStepServerState error:", e);
        }
    }

    /**
     * 视频电话 挂断 视频电话 失败
     * 
     * @param String userId, 本机的电话号码
     * 
     * @param String sessionId
     * 
     * @param String code
     * 
     * @param String deviceType
     * 
     * @param String callState
     * 
     * @param String selfState
     * 
     * @param String callType
     */
    public synchronized void recordCallFail(String userId, String sessionId, String code, String deviceType,
            String callState, String selfState, String callType, boolean isLoad) {
        // The same line goes to the app Logger at warn level and to the Android debug log, both
        // under the BiCallId tag.
        Logger.w("BiCallId", "recordCallFail: userId=" + userId + ",sessionId=" + sessionId + ",code=" + code
                + ",callState=" + callState + ",selfState=" + selfState + ",callType=" + callType);
        Log.d("BiCallId", "recordCallFail: userId=" + userId + ",sessionId=" + sessionId + ",code=" + code
                + ",callState=" + callState + ",selfState=" + selfState + ",callType=" + callType);
        try {
            ParamMap param = new ParamMap();
            param.put(1, "deviceType", deviceType);
            param.put(2, "sessionId", sessionId);
            param.put(3, "callstate", callState);
            param.put(4, "selfstate", selfState);
            param.put(5, "calltype", callType);

            // The failure code is the event code, so CallFail events are grouped by code, and the
            // user id fills the user field.
            trackEvent("CallFail", code, userId, param, isLoad);
        } catch (RuntimeException e) {
            Logger.e(TAG, "recordCallFail error:", e);
        }

    }

    /**
     * 视频电话 通话过程的 质量指标
     * 
     * @param String mobileNo, 本机的电话号码
     * 
     * @param String qType ( VOICE_DELAY VIDEO_DELAY VOICE_LOST_PACKAGE VIDEO_LOST_PACKAGE VIDEO_FPS
     *            LOST_FPS VIDEO_CODEC)
     * 
     * @param String deviceType
     * 
     * @param String qValue
     * 
     * @param String sessionId
     */
    public synchronized void recordCallQuality(String mobileNo, String qType, String deviceType, String qValue,
            String sessionId, boolean isLoad) {
        Log.d("BI", "recordCallQuality: qType=" + qType + ",qValue=" + qValue + ",sessionId=" + sessionId
                + ",mobileNo=" + mobileNo + ",deviceType=" + deviceType + ",isLoad=" + isLoad);

        try {
            ParamMap param = new ParamMap();
            param.put(1, "deviceType", deviceType);
            // The metric name qType becomes the event code and its value sits in slot 2, so each
            // metric is a separate CallQuality event for the same session.
            param.put(2, "callquality", qValue);
            param.put(3, "sessionId", sessionId);

            // isLoad true triggers an upload right after this single metric is queued.
            trackEvent("CallQuality", qType, mobileNo, param, isLoad);
        } catch (RuntimeException e) {
            Logger.e(TAG, "recordCallQuality error:", e);
        }
    }

    /**
     * 视频电话 发起方 某一状态时最后获得的 意图
     * 
     * @param String mobileNo，本机的电话号码
     * 
     * @param String callType
     * 
     * @param String to_mobileNo
     * 
     * @param String deviceType
     * 
     * @param String sessionId
     * 
     * @param String processType
     * 
     * @param String time
     */
    public synchronized void recordCallProcess(String mobileNo, String callType, String to_mobileNo, String deviceType,
            String sessionId, String processType, String time, boolean isLoad) {
        Log.d("BI", "recordCallProcess: callType=" + callType + ",processType=" + processType + ",time=" + time
                + ",sessionId=" + sessionId + ",mobileNo=" + mobileNo + ",deviceType=" + deviceType + ",isLoad="
                + isLoad);

        try {
            ParamMap param = new ParamMap();
            param.put(1, "deviceType", deviceType);
            // Slot order is device type, remote number, session, step name and time; the call type
            // passed to trackEvent is the event code.
            param.put(2, "toMobileNo", to_mobileNo);
            param.put(3, "sessionId", sessionId);
            param.put(4, "processType", processType);
            param.put(5, "time", time);

            trackEvent("CallProcess", callType, mobileNo, param, isLoad);
        } catch (RuntimeException e) {
            Logger.e(TAG, "recordCallProcess error:", e);
        }
    }

    /**
     * 视频电话 通话过程的 质量指标
     * 
     * @param String mobileNo, 本机的电话号码
     * 
     * @param String qRTType (VIDEO_LISTEN VIDEO_CAMERA NET (WiFI转换点，2G，3G等)
     * 
     * @param String deviceType
     * 
     * @param String qRTValue
     * 
     * @param String sessionId
     */
    public synchronized void recordCallQualityRT(String mobileNo, String qRTType, String deviceType, String qRTValue,
            String sessionId, boolean isLoad) {
        Log.d("BI", "recordCallQualityRT: qRTType=" + qRTType + ",qRTValue=" + qRTValue + ",sessionId=" + sessionId
                + ",mobileNo=" + mobileNo + ",deviceType=" + deviceType + ",isLoad=" + isLoad);

        try {
            ParamMap param = new ParamMap();
            param.put(1, "deviceType", deviceType);
            // Same layout as recordCallQuality, but the value is keyed qRTValue and the category
            // is CallQualityRT.
            param.put(2, "qRTValue", qRTValue);
            param.put(3, "sessionId", sessionId);

            trackEvent("CallQualityRT", qRTType, mobileNo, param, isLoad);
        } catch (RuntimeException e) {
            Logger.e(TAG, "recordCallQualityRT error:", e);
        }
    }

    /**
     * 记录一次通话的全部统计信息：失败原因或通话质量、接通时间，以及通话过程.
     * 
     * @param BICallParamForCall biCallParam, 通话统计参数
     * 
     * @param boolean isLoad, 是否立即上传
     */
    public synchronized void recordCallInfo(BICallParamForCall biCallParam, boolean isLoad) {
        // biCallParam and its failReason, callType and callDirection must be non-null, since
        // equals is called on each without a guard. A successful video call from the caller with
        // isLoad true sends 7 quality, 7 real-time, 2 connection-time and 6 process events, 22 in
        // all, each followed by its own dispatch.
        Log.d("BI", "recordCallInfo for call:" + biCallParam + ",isLoad=" + isLoad);
        // down reason
        if (!biCallParam.failReason
                .equals("ES_CALL_NORMAL_END")) {
            // Any fail reason other than ES_CALL_NORMAL_END gives a single CallFail event, with
            // the remote and self states in slots 3 and 4; no quality or connection-time events
            // follow.
            recordCallFail(biCallParam.userID, biCallParam.sessionId, biCallParam.failReason, biCallParam.deviceType,
                    biCallParam.remoteState, biCallParam.selfState, biCallParam.callType, isLoad);

        } else {
            // call success
            if (biCallParam.callType.equals("1")) {
                // call quality
                recordCallQuality(biCallParam.userID, "VIDEO_FPS",
                        biCallParam.deviceType, biCallParam.videoFPS, biCallParam.sessionId, isLoad);
                // In the callType "1" branch, seven CallQuality metrics go out in this fixed
                // order, then seven CallQualityRT values, then the connection times for the call
                // direction.
                recordCallQuality(biCallParam.userID, "VIDEO_CODEC",
                        biCallParam.deviceType, biCallParam.videoRate, biCallParam.sessionId, isLoad);
                recordCallQuality(biCallParam.userID, "VOICE_DELAY",
                        biCallParam.deviceType, biCallParam.maxAudioDelay, biCallParam.sessionId, isLoad);
                recordCallQuality(biCallParam.userID, "VIDEO_DELAY",
                        biCallParam.deviceType, biCallParam.maxVideoDelay, biCallParam.sessionId, isLoad);
                recordCallQuality(biCallParam.userID, "LOST_FPS",
                        biCallParam.deviceType, biCallParam.lostFPS, biCallParam.sessionId, isLoad);
                recordCallQuality(biCallParam.userID, "VIDEO_LOST_PACKAGE",
                        biCallParam.deviceType, biCallParam.videoLostPackage, biCallParam.sessionId, isLoad);
                recordCallQuality(biCallParam.userID, "VOICE_LOST_PACKAGE",
                        biCallParam.deviceType, biCallParam.AudioLostPackage, biCallParam.sessionId, isLoad);
                // call quality(Real Time)
                recordCallQualityRT(biCallParam.userID, "VIDEO_RES",
                        biCallParam.deviceType, biCallParam.videoRes, biCallParam.sessionId, isLoad);
                recordCallQualityRT(biCallParam.userID, "VIDEO_SCREEN_MODE",
                        biCallParam.deviceType, biCallParam.videoScreenMode, biCallParam.sessionId, isLoad);
                recordCallQualityRT(biCallParam.userID, "VIDEO_LISTEN",
                        biCallParam.deviceType, biCallParam.listenMode, biCallParam.sessionId, isLoad);
                recordCallQualityRT(biCallParam.userID, "VIDEO_CAMERA",
                        biCallParam.deviceType, biCallParam.cameraMode, biCallParam.sessionId, isLoad);
                recordCallQualityRT(biCallParam.userID, "VIDEO_MIC",
                        biCallParam.deviceType, biCallParam.micMode, biCallParam.sessionId, isLoad);
                recordCallQualityRT(biCallParam.userID, "NET", biCallParam.deviceType,
                        biCallParam.netTypeTime, biCallParam.sessionId, isLoad);
                recordCallQualityRT(biCallParam.userID, "TRANSPORT",
                        biCallParam.deviceType, biCallParam.transport, biCallParam.sessionId, isLoad);

                // The caller records the first-frame time as INVITE_SHOW_IMG and the hang-up time.
                // The callee goes through recordConnectionTime4AnswerShowImg, because
                // recordConnectionTime would drop the ANSWER_SHOW_IMG type.
                if (biCallParam.callDirection.equals("Caller")) {
                    // connection time
                    recordConnectionTime(biCallParam.userID, "INVITE_SHOW_IMG",
                            "PHONE", biCallParam.callerFirstFrameTime, isLoad);
                    recordConnectionTime(biCallParam.userID, "HUNGUP_TIME",
                            "PHONE", biCallParam.hungupTime, isLoad);

                } else if (biCallParam.callDirection.equals("Callee")) {
                    // connection time
                    recordConnectionTime4AnswerShowImg(biCallParam.userID, "ANSWER_SHOW_IMG",
                            "PHONE", biCallParam.callerFirstFrameTime, isLoad);
                }

            } else if (biCallParam.callType.equals("2")) {
                // call quality
                recordCallQuality(biCallParam.userID, "VOICE_DELAY",
                        biCallParam.deviceType, biCallParam.maxAudioDelay, biCallParam.sessionId, isLoad);
                // The callType "2" branch sends only two voice CallQuality metrics and four
                // CallQualityRT values, with listen mode under VOICE_LISTEN; any other callType
                // sends nothing in the success branch.
                recordCallQuality(biCallParam.userID, "VOICE_LOST_PACKAGE",
                        biCallParam.deviceType, biCallParam.AudioLostPackage, biCallParam.sessionId, isLoad);
                // call quality(Real Time)
                recordCallQualityRT(biCallParam.userID, "VOICE_LISTEN",
                        biCallParam.deviceType, biCallParam.listenMode, biCallParam.sessionId, isLoad);
                recordCallQualityRT(biCallParam.userID, "VIDEO_MIC",
                        biCallParam.deviceType, biCallParam.micMode, biCallParam.sessionId, isLoad);
                recordCallQualityRT(biCallParam.userID, "NET", biCallParam.deviceType,
                        biCallParam.netTypeTime, biCallParam.sessionId, isLoad);
                recordCallQualityRT(biCallParam.userID, "TRANSPORT",
                        biCallParam.deviceType, biCallParam.transport, biCallParam.sessionId, isLoad);
                // For this call type only the caller records a connection time, and no first-frame
                // time is sent.
                if (biCallParam.callDirection.equals("Caller")) {
                    // connection time
                    recordConnectionTime(biCallParam.userID, "HUNGUP_TIME",
                            "PHONE", biCallParam.hungupTime, isLoad);
                }
            }
        }
        // 视频电话 通话过程
        if (biCallParam.callDirection.equals("Caller")) {
            // Process events follow both failed and successful calls. The caller sends Invite,
            // KnowArrive, CallDrop and InviteCallOK, each with the step name in slot 4 and its
            // time in slot 5.
            recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                    biCallParam.sessionId, "Invite", biCallParam.invite, isLoad);
            recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                    biCallParam.sessionId, "KnowArrive", biCallParam.knowArrive,
                    isLoad);
            recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                    biCallParam.sessionId, "CallDrop", biCallParam.callDrop, isLoad);
            recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                    biCallParam.sessionId, "InviteCallOK", biCallParam.inviteCallOK,
                    isLoad);
        } else if (biCallParam.callDirection.equals("Callee")) {
            // The callee sends Arrive, CallAnswer, AnswerCallDrop and AnswerCallOK, and
            // AnswerCallDrop takes its time from the same callDrop field the caller uses.
            recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                    biCallParam.sessionId, "Arrive", biCallParam.arrive, isLoad);
            recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                    biCallParam.sessionId, "CallAnswer", biCallParam.callAnswer,
                    isLoad);
            recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                    biCallParam.sessionId, "AnswerCallDrop", biCallParam.callDrop,
                    isLoad);
            recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                    biCallParam.sessionId, "AnswerCallOK", biCallParam.answerCallOK,
                    isLoad);
        }
        // SelfState and RemoteState are sent for every call, even when the direction is neither
        // Caller nor Callee, and the state text goes in the time slot.
        recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                biCallParam.sessionId, "SelfState", biCallParam.selfState, isLoad);
        recordCallProcess(biCallParam.userID, biCallParam.callType, biCallParam.remoteID, biCallParam.deviceType,
                biCallParam.sessionId, "RemoteState", biCallParam.remoteState,
                isLoad);

    }
    
    /**
     * 视频电话 接通时间 函数，调用了trackEvent向服务器push消息，由于跟业务关系不大，业务忽略返回成功与否.
     * 
     * @param String phoneNum, 本机的电话号码
     * 
     * @param String type, 统计类型.
     * 
     * @param String deviceType，使用的设备类型，手机或平板电脑等
     * 
     * @param String time, 记录的时间
     */
    public synchronized void recordConnectionTime4AnswerShowImg(String phoneNum, String type, String deviceType, String time,
            boolean isLoad) {
        // Same event as recordConnectionTime but without the type filter, which is why
        // ANSWER_SHOW_IMG can be recorded through it.
        Log.d("BI", "recordConnectionTime4AnswerShowImg: type=" + type + ",time" + time);
        try {
            ParamMap param = new ParamMap();
            param.put(1, "deviceType", deviceType);
            param.put(2, "cTime", time);

            trackEvent("ConnectionTime", type, phoneNum, param, isLoad);
        } catch (RuntimeException e) {
            Logger.e(TAG, "recordConnectionTime error:", e);
        }
    }

    /*-----------------------------------------------------------------------
     *                         内部函数实现(不开放) 
     *----------------------------------------------------------------------*/
    private void trackEvent(String event_category, String event_code, String userId, ParamMap param, boolean isLoad) {
        // The fourth tracker argument is always 0. Each event is queued before any upload, so with
        // isLoad true the event just queued is part of the dispatch that follows.
        mAnalyticsTracker.trackEvent(event_category, event_code, userId, 0, param);
        if (isLoad) {
            dispatch();
        }
    }

    /**
     * 用户主动触发上传日志的操作
     */
    public synchronized void upLoadLog() {
        // Lets callers upload events that were queued with isLoad false.
        dispatch();
    }

    /**
     * get the current process name
     * 
     * @param mContext
     * @return the part of the process name after the last '.', or null if not found
     */
    private String getCurProcessName(Context mContext) {
        // The pid is matched against the running process list and the text after the last dot is
        // kept; for example, a.b.c gives c, and a name with no dot is kept whole because
        // lastIndexOf returns -1 and the substring starts at 0.
        int pid = android.os.Process.myPid();
        // Requires a non-null context, because the ActivityManager comes from it.
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                String processName = appProcess.processName;
                return processName.substring(processName.lastIndexOf(".") + 1);
            }
        }
        // Reached when no listed process has this pid, which leaves currentProcess null.
        return null;
    }

    /**
     * Uploads the recorded events; background data upload is always enabled.
     */
    private void dispatch() {
        boolean isLoad = true;
        // The decision is logged before the upload so that each dispatch can be seen in the log.
        Logger.d(TAG, "backgrounddata.enable:" + isLoad);
        if (isLoad) {
            // Asks the shared tracker to upload the events queued by this and earlier record
            // calls.
            mAnalyticsTracker.dispatch();
        }
    }
}
