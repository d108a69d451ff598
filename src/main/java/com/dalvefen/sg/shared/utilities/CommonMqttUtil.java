/*
 * Parses a token message from JSON text into a list of TokenInfo objects, copying eleven string
 * fields from each entry.
 */
package com.dalvefen.sg.shared.utilities;

import com.dalvefen.sg.shared.models.TokenInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonMqttUtil {
    /**
     * Expects a JSON array whose first element holds a useraccesstokens field. That field is read
     * as a string and then parsed again as its own JSON array. A missing key or malformed JSON
     * prints the stack trace and returns the entries built so far, so the result is never null but
     * may be partial or empty.
     */
    public static List<TokenInfo> parseTokenInfos(String message){

        List<TokenInfo> tokenInfos = new ArrayList<TokenInfo>();

        try {
            JSONArray array = new JSONArray(message);

            JSONObject infos  =array.getJSONObject(0);
            JSONArray useraccesstokens = new JSONArray(infos.getString("useraccesstokens"));

            // Each element must carry all eleven keys, since one absent key ends the whole loop,
            // not just that entry.
            for (int j= 0; j<useraccesstokens.length(); j++){
                TokenInfo tmp = new TokenInfo();
                JSONObject jTmp = useraccesstokens.getJSONObject(j);
                tmp.Id=jTmp.getString("Id");
                tmp.Userid=jTmp.getString("Userid");
                tmp.Openid=jTmp.getString("Openid");
                tmp.Access_token=jTmp.getString("Access_token");
                tmp.Tokentype=jTmp.getString("Tokentype");
                tmp.Appname=jTmp.getString("Appname");
                tmp.Created=jTmp.getString("Created");
                tmp.Expires_in=jTmp.getString("Expires_in");
                tmp.Expires_time=jTmp.getString("Expires_time");
                tmp.Username=jTmp.getString("Username");
                tmp.Userpwd=jTmp.getString("Userpwd");
                tokenInfos.add(tmp);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tokenInfos;
    }

}
