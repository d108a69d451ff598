/*
 * Stand-in for the call SDK's call statistics (outside code that can't be had): the values of one
 * call that WeaverRecorderForCall.recordCallInfo records.
 */
package com.lenovo.vcs.weaver.biforcall;

public class BICallParamForCall {

    public String userID;
    public String sessionId;
    public String deviceType;
    public String callType;
    public String callDirection;
    public String failReason;
    public String remoteID;
    public String remoteState;
    public String selfState;

    public String videoFPS;
    public String videoRate;
    public String maxAudioDelay;
    public String maxVideoDelay;
    public String lostFPS;
    public String videoLostPackage;
    public String AudioLostPackage;

    public String videoRes;
    public String videoScreenMode;
    public String listenMode;
    public String cameraMode;
    public String micMode;
    public String netTypeTime;
    public String transport;

    public String callerFirstFrameTime;
    public String hungupTime;
    public String invite;
    public String knowArrive;
    public String callDrop;
    public String inviteCallOK;
    public String arrive;
    public String callAnswer;
    public String answerCallOK;

    @Override
    public String toString() {
        return "BICallParamForCall[userID=" + userID + ",sessionId=" + sessionId + ",callType=" + callType
                + ",callDirection=" + callDirection + ",failReason=" + failReason + "]";
    }
}
