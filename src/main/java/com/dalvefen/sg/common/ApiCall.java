package com.dalvefen.sg.common;

import com.dalvefen.sg.shared.utilities.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates an API call between an application and the service.
 */
public abstract class ApiCall
{
    /**
     * the destination (i.e. device) id
     */
    protected String destinationID="";
    /**
     * the app id
     */
    protected String appID="";
    /**
     * the command type
     */
    protected String type="";
    /**
     * a temp id used to associate async calls with their responses
     */
    protected String messageID="";
    /**
     * the value of the command
     */
    protected String value="";

    /**
     * These keys define the JSON format used by both toJsonString and fromJSONString, so changing
     * one changes what both methods produce and expect.
     */
    private static final String TAG_DESTINATION_ID = "destination_id";
    private static final String TAG_APP_ID = "app_id";
    private static final String TAG_TYPE = "type";
    /**
     * field name associated with the command id
     */
    public static final String TAG_MESSAGE_ID = "message_id";
    private static final String TAG_CONTENT = "content";
    /**
     * field name associated with the command value
     */
    public static final String TAG_VALUE = "value";

    /**
     * Overridden by implementing class to parse the content field from a JSONObject
     * @param jObjContent JSONObject
     */
    abstract public void parseJsonContent(final JSONObject jObjContent);

    /**
     * Overridden by implementing class to return the content field as a JSON string
     * @return String
     */
    abstract protected String getContentJsonString();

    /**
     * Default constructor        (for creating outgoing api calls)
     */
    public ApiCall(){}
    /**
     * Constructor from JSON string        (for parsing incoming api calls)
     * @param jsonString String
     */
    public ApiCall(final String jsonString)
    { fromJSONString(jsonString); }


    /**
     * Return the destination device id
     * @return String
     */
    final public String getDestinationID() { return destinationID; }
    /**
     * Return the app id
     * @return String
     */
    final public String getAppId() { return appID; }
    /**
     * Return the command type
     * @return String
     */
    final public String getType() { return type; }
    /**
     * Return the command id
     * @return String
     */
    final public String getMessageId() { return messageID; }
    /**
     * Return the command value as a string
     * @return String
     */
    final public String getValue() { return value; }

    /**
     * Return this command as a JSON string
     * @return String
     */
    final public String toJsonString()
    {
        String jsonString;
        try
        {
            final JSONObject jObj = new JSONObject();
            jObj.put(TAG_DESTINATION_ID, destinationID);
            jObj.put(TAG_APP_ID, appID);
            jObj.put(TAG_TYPE, type);
            jObj.put(TAG_MESSAGE_ID, messageID);
            jObj.put(TAG_VALUE, value);
            jObj.put(TAG_CONTENT, getContentJsonString());

            Logger.d("COMMON_SDK", getClass().getSimpleName() + "parse:"
                    +"\n -- dest = " + destinationID
                    +"\n -- appId = " + appID
                    +"\n -- message " + messageID
                    +"\n -- value = " + value
            );

            jsonString = jObj.toString();
        }
        catch(JSONException e)
        {
            Logger.e("COMMON_SDK", getClass().getSimpleName() + "\ntoJSONString "
                    +"threw JSONException with:\n"
                    + e.getMessage()
            );
            // Serialization failure is reported as an empty string rather than an exception, so
            // callers must treat "" as failure.
            jsonString = "";
        }

        return jsonString;
    }

    /**
     * Initialize this command from the given JSON string
     * @param jsonString String
     */
    final private void fromJSONString(final String jsonString)
    {
        Logger.d("COMMON_SDK", getClass().getSimpleName() + ": " + "fromJSONString: jsonString = \n " + jsonString);
        try
        {
            // A malformed string throws here, leaving every field at its empty-string default.
            final JSONObject jObj = new JSONObject(jsonString);
            // getString throws on a missing key, so fields read before it keep their parsed values
            // and the later ones stay empty.
            destinationID   = jObj.getString    (TAG_DESTINATION_ID);
            appID           = jObj.getString    (TAG_APP_ID);
            type            = jObj.optString    (TAG_TYPE, "");
            messageID       = jObj.getString    (TAG_MESSAGE_ID);
            value           = jObj.getString    (TAG_VALUE);

            // When reached through the String constructor, this calls into the subclass before the
            // subclass's own field initializers and constructor body have run.
            parseJsonContent(new JSONObject(jObj.getString(TAG_CONTENT)));
        }
        catch(JSONException e)
        {
            // Errors are only logged and the constructor still completes, so bad input yields an
            // object with some or all fields empty.
            Logger.e("COMMON_SDK", getClass().getSimpleName() + "\ntoJSONString "
                            +"threw JSONException with:\n"
                            + e.getMessage()
            );
        }
    }

}
