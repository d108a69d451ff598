/*
 * Keeps contacts in step with the server and publishes them through DataService. The constructor
 * registers the instance with WeaverService as the handler for the weaver URI whose host is
 * contact. doHandleRequest reacts to the /updateListTime path by comparing the server's timestamps
 * with those held in mContactList. When either timestamp differs, it calls updateContactList,
 * which fetches the list through WeaverBaseAPI and posts it as one CONTACT ADD event.
 */
package com.lenovo.vcs.weaver.enginesdk.b.logic.contact;

import android.content.Context;

import com.lenovo.vcs.weaver.enginesdk.a.api.WeaverService;
import com.lenovo.vcs.weaver.enginesdk.a.model.WeaverRequest;
import com.lenovo.vcs.weaver.enginesdk.b.data.DataConstants;
import com.lenovo.vcs.weaver.enginesdk.b.data.DataService;
import com.lenovo.vcs.weaver.enginesdk.b.data.model.ContactDataItem;
import com.lenovo.vcs.weaver.enginesdk.b.logic.WeaverAbstractLogic;
import com.lenovo.vcs.weaver.enginesdk.c.http.WeaverBaseAPI;
import com.lenovo.vcs.weaver.enginesdk.c.http.model.ContactJsonObject;
import com.lenovo.vcs.weaver.enginesdk.c.http.model.ContactListJsonObject;
import com.lenovo.vcs.weaver.enginesdk.c.http.model.UserLoginJsonObject;
import com.lenovo.vcs.weaver.enginesdk.common.Log;
import com.lenovo.vcs.weaver.enginesdk.common.StringUtility;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ContactLogic extends WeaverAbstractLogic {

    private URI mContactLogicUri = null;
    /**
     * Holds the timestamps that doHandleRequest compares the server values against.
     */
    private ContactListJsonObject mContactList = null;

    public ContactLogic(Context context) {
        super(context);
        mContactLogicUri = StringUtility.generateUri("weaver",
                ContactConstants.LOGIC_HOST, null);
        mContactList = new ContactListJsonObject();
        WeaverService.getInstance()
                .registerLogicHandler(mContactLogicUri, this);
    }

    @Override
    public void doHandleRequest(WeaverRequest req) {
        Log.e(getClass(), "ContactLogic handle request:" + req.toString());

        String path = req.getURI().getPath();

        // Requests on any other path are ignored.
        if (ContactConstants.LogicPath.UPDATE_LIST_TIME.equals(path)) {

            // LIST_TIMES maps list names to Infos timestamps; only the CONTACT_LIST_NAME entry is
            // read, and if that entry is missing no refresh happens.
            HashMap<String, UserLoginJsonObject.Infos> lists = (HashMap<String, UserLoginJsonObject.Infos>) req.getParameter(ContactConstants.LogicParam.LIST_TIMES);

            UserLoginJsonObject.Infos contactListUpdateTime = lists
                    .get(ContactConstants.LogicParam.CONTACT_LIST_NAME);

            if (contactListUpdateTime != null) {
                // A difference in either the list timestamp or the user timestamp triggers a
                // fetch; only equality in both skips it.
                if (mContactList.getUpdateAt() != contactListUpdateTime
                        .getListUpdateAt()
                        || mContactList.getUserUpdateAt() != contactListUpdateTime
                                .getUserUpdateAt()) {
                    String token = (String) req.getParameter("user_token");
                    updateContactList(token,
                            contactListUpdateTime.getListUpdateAt(),
                            contactListUpdateTime.getUserUpdateAt());
                }
            }

        }
    }

    public void updateContactList(String token, long updateAt, long userUpdateAt) {
        // The fetch runs on the calling thread, and a null result means nothing is posted.
        ContactListJsonObject newList = WeaverBaseAPI.contactList(token, 0, 500, 0L, 0L);

        LinkedList<ContactDataItem> datas = null;
        if (newList != null) {
            List<ContactJsonObject> contactList = newList.getContacts();
            datas = new LinkedList<ContactDataItem>();
            for (ContactJsonObject o : contactList) {
                datas.add(ContactDataItem.fromJsonObject(o));
            }

            // The whole list goes out as a single event, so each matching listener gets one list
            // callback rather than one per contact.
            DataService.getInstance().putDataItems(datas,
                    DataConstants.DataType.CONTACT);
        }
    }
}
