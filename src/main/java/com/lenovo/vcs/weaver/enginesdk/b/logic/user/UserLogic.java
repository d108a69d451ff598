/*
 * Handles requests sent to the weaver user URI. Login checks the user against the HTTP API, keeps
 * the user's id, token and domain, then sends follow-up requests to the contact and sip handlers.
 * Logout sends a sip account deletion. The constructor registers the instance with WeaverService,
 * which later calls doHandleRequest, and that method routes on the URI path. The cached fields are
 * written only during login and are read by the steps that follow within the same call.
 */
package com.lenovo.vcs.weaver.enginesdk.b.logic.user;

import android.content.Context;

import com.lenovo.vcs.weaver.enginesdk.a.api.WeaverAPI;
import com.lenovo.vcs.weaver.enginesdk.a.api.WeaverConstants;
import com.lenovo.vcs.weaver.enginesdk.a.api.WeaverService;
import com.lenovo.vcs.weaver.enginesdk.a.model.WeaverRequest;
import com.lenovo.vcs.weaver.enginesdk.b.logic.WeaverAbstractLogic;
import com.lenovo.vcs.weaver.enginesdk.c.http.WeaverBaseAPI;
import com.lenovo.vcs.weaver.enginesdk.c.http.model.UserInformationJsonObject;
import com.lenovo.vcs.weaver.enginesdk.c.http.model.UserLoginJsonObject;
import com.lenovo.vcs.weaver.enginesdk.common.Log;
import com.lenovo.vcs.weaver.enginesdk.common.StringUtility;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

public class UserLogic extends WeaverAbstractLogic {
    /**
     * Session state filled in by login; logout leaves these fields unchanged.
     */
    private String mUserId;
    private String mUserDomain;
    private String mUserToken;
    private URI mUserLogicUri;

    public UserLogic(Context context) {
        super(context);
        mUserLogicUri = StringUtility.generateUri("weaver", "user", null);
        Log.e(getClass(), "UserLogic init~");
        // Because registration happens in the constructor, requests for this URI reach the
        // instance as soon as it is built; paths other than /login and /logout are only logged.
        WeaverService.getInstance().registerLogicHandler(mUserLogicUri, this);
    }

    @Override
    public void doHandleRequest(WeaverRequest req) {
        Log.e(getClass(), "UserLogic handle request:" + req.toString());
        String path = req.getURI().getPath();
        if ("/login".equals(path)) {
            login(req);
        } else if ("/logout".equals(path)) {
            logout(req);
        } else {
            Log.e(getClass(), "UserLogic request abondoned:" + req.toString());
        }
    }

    private final void login(WeaverRequest req) {
        UserLoginJsonObject result = null;
        String userId = (String) req.getParameter("user_id");
        String userPassword = (String) req.getParameter("user_password");
        String userAppKey = (String) req.getParameter("app_key");
        String userAppSecret = (String) req.getParameter("app_secret");
        String inCallActivityName = (String) req.getParameter("incall_activity");

        // A null result means the HTTP call itself failed; a non-null result carrying an error
        // code means the server rejected the login.
        result = WeaverBaseAPI.userLogin(userId, userPassword, userAppKey, userAppSecret);
        if (result == null) {
            /* weaver connect request failed */
            req.setResponse(WeaverConstants.RequestReturnCode.NETWORK_FAILURE, null);
        } else {
            /* weaver response */
            if (result.getError_code() == null) {
                /* result success */
                mUserToken = result.getToken();
                // Token and id are stored before the information lookup, so if that lookup fails
                // they stay set while the domain keeps its previous value.
                mUserId = userId;
                UserInformationJsonObject inforuser = WeaverBaseAPI.showUserInformation(mUserToken, "");
                if (inforuser == null) {
                    /* weaver connect request failed */
                    req.setResponse(WeaverConstants.RequestReturnCode.NETWORK_FAILURE, null);
                    return;
                }
                mUserDomain = inforuser.getDomain();

                // Indexes the login's list entries by name; a later entry with a repeated name
                // replaces the earlier one.
                HashMap<String, UserLoginJsonObject.Infos> lists = new HashMap<String, UserLoginJsonObject.Infos>();
                List<UserLoginJsonObject.Infos> jslist = result.getInfos();
                for (UserLoginJsonObject.Infos list : jslist) {
                    lists.put(list.getListName(), list);
                }
                /* update contact client */
                URI updateListUri = StringUtility.generateUri("weaver", "contact",
                        "/updateListTime");
                WeaverRequest updateListTimeRequest = new WeaverRequest(updateListUri, null);
                updateListTimeRequest.addParameter("list_times", lists);
                updateListTimeRequest.addParameter("user_token", mUserToken);
                WeaverService.getInstance().dispatchRequest(updateListTimeRequest);

                /* sip account */
                WeaverRequest sipInitRequest = WeaverAPI.sipInit(getContext(),
                        StringUtility.getHttpUserAgent(getContext(), mUserId), inCallActivityName, null, null);
                // sip init is dispatched before the account is set, and the account uses the
                // domain taken from the information lookup.
                WeaverService.getInstance().dispatchRequest(sipInitRequest);
                WeaverRequest sipSetAccRequest = WeaverAPI.sipSetAccount(mUserId, "", mUserDomain, null);
                WeaverService.getInstance().dispatchRequest(sipSetAccRequest);

                req.setResponse(WeaverConstants.RequestReturnCode.OK, null);
            } else {
                /* result error: last three digits of the error code, offset by 400 */
                String codeString = result.getError_code();
                if (codeString != null) {
                    // If the suffix is not numeric, Integer.parseInt throws NumberFormatException
                    // and no response is set. Example: a suffix of 012 gives 12 + 400 = 412, which
                    // is sent with the original code and the error info joined by a colon.
                    int code = Integer.parseInt(StringUtility.lastSubString(codeString,
                            3))
                            + 400;
                    req.setResponse(code, codeString + ":" + result.getError_info());
                }
            }
        }
    }

    private final void logout(WeaverRequest req) {
        URI sipDeleteUri = StringUtility.generateUri("weaver", "sip",
                "/deluseraccount");
        WeaverRequest sipDeleteRequest = new WeaverRequest(sipDeleteUri, null);
        // Responds OK as soon as the delete request is dispatched, without checking its outcome.
        WeaverService.getInstance().dispatchRequest(sipDeleteRequest);

        req.setResponse(WeaverConstants.RequestReturnCode.OK, null);
    }
}
