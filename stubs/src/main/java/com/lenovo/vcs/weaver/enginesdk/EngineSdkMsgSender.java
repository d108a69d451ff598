/*
 * Stand-in for the call SDK's message sender modules (outside code that can't be had): the one
 * sender that WeaverAPI.sipSendMessage names.
 */
package com.lenovo.vcs.weaver.enginesdk;

public enum EngineSdkMsgSender {
    ES_MSG_SENDER_UI_DIALOG
}
