package com.dalvefen.sg.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Random;

/**
 * Encapsulates a request between an application and the service.
 *
 * Its format is designed to be flexible in order to do the following:
 * - identify the target endpoint
 * - identify the exact API to be called at the target endpoint
 * - communicate any arguments necessary for executing the API call at the target endpoint.
 * - transmit request related metadata as needed (e.g. for tracking purposes)
 * - associate a response with the original request
 *
 * A request is serialized as a JSON string (within a hash table) for purposes of communicating between endpoints.
 */
public class ApiRequest<T extends ApiResponse>
{
    /**
     * Unique identifier associated with the request. Used for matching requests with responses.
     * Initialized to an invalid value.
     */
    public String requestId = "-1";
    /**
     * Contains any additional metadata specified by the request initiator
     */
    public String metaString = "";
    /**
     * The payload of the request. A parsed representation based on parsed JSON.
     */
    public Object message = "";
    /**
     * Identifier of the message carried by the request, useful for tracing it through logs.
     */
    public String messageID = "";
    /**
     * The response for a given request
     */
    public String response = "NA";

    private final Gson gson;

    /**
     * One generator for every request, so requests built in the same millisecond get different ids.
     */
    private static final Random RANDOM = new Random();

    /**
     * Constructor. Auto-assigns a random request id.
     */
    public ApiRequest()
    {
        // Any long may be drawn, including negatives and -1 itself, so "-1" alone does not prove
        // an id was never assigned.
        requestId = String.valueOf(RANDOM.nextLong());

        // HTML escaping is off so characters such as < and = are written as-is, and null values
        // are written as JSON null instead of being dropped.
        gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    }

    /**
     * Constructor. Assigns the specified request id.
     * @param requestId request Id
     */
    public ApiRequest(final String requestId)
    {
        this.requestId = requestId;
        gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    }

    /**
     * Creates a derived {@link ApiResponse} based on the current {@link ApiRequest}
     * @param responseCode the response code
     * @return the response, or null by default
     */
    public T createResponse(final int responseCode)
    {
        // Subclasses override this to build their typed response; the base class always returns
        // null.
        return null;
    }

    /**
     * Returns the request fields in a Hash table as a JSON string
     * @return Hash Table as a JSON string
     */
    public String getJSONRequest()
    {
        // Hashtable rejects null values, so metaString, message and messageID must be non-null or
        // this throws NullPointerException; a null requestId becomes the text "null".
        final Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("REQUEST_ID", String.valueOf(requestId));
        data.put("METASTRING", metaString);
        data.put("MESSAGE", message);
        data.put("MESSAGE_ID", messageID);

        return gson.toJson(data, new TypeToken<Hashtable<String, Object>>() {}.getType());
    }


    /**
     * Attempts to parse the specified string as an ApiRequest
     * @param request String
     * @return boolean
     */
    public boolean parseRequest(final String request)
    {
        boolean result = false;
        if (request != null && !request.trim().equals(""))
        {
            try
            {
                final JsonReader jsonReader = new JsonReader(new StringReader(request));
                // Lenient mode also accepts loosely formed JSON, such as unquoted keys or
                // single-quoted strings.
                jsonReader.setLenient(true);
                // Untyped values come back as String, Double, Boolean, List or LinkedTreeMap, so
                // MESSAGE holds such a structure until convertMsgToClass turns it into a typed
                // object.
                final Hashtable<String, Object> data = gson.fromJson(jsonReader, new TypeToken<Hashtable<String, Object>>() {}.getType());
                // A missing key falls back to the field's initial default. A non-string value,
                // such as a numeric REQUEST_ID, fails the cast, and the catch returns false with
                // earlier fields already overwritten.
                requestId = (data.containsKey("REQUEST_ID"))? (String) data.get("REQUEST_ID") : "-1";
                messageID = (data.containsKey("MESSAGE_ID"))? (String) data.get("MESSAGE_ID") : "";
                metaString = (data.containsKey("METASTRING"))? (String) data.get("METASTRING") : "";
                message = (data.containsKey("MESSAGE"))? data.get("MESSAGE") : "";
                response = (data.containsKey("RESPONSE_STATUS"))? (String) data.get("RESPONSE_STATUS") : "NA";

                result = true;
            }
            catch (Exception ex)
            {
                Log.e("COMMON_SDK", "error parsing JSON for request:\n" + request + "\nException:\n", ex);
            }
        }

        return result;
    }

    /**
     *
     * @return Returns an instance of the GSON JSON parser
     */
    public Gson getGson()
    {
        return gson;
    }


    /**
     * Only the raw class is used, so type arguments are lost: a List<Foo> token produces a List of
     * maps.
     */
    public boolean convertMsgToClass(final TypeToken typeToken)
    { return convertMsgToClass(typeToken.getRawType()); }

    public boolean convertMsgToClass(final Class classType)
    {
        boolean retVal = false;
        try
        {
            // Round-trips through JSON to turn the generic structure into classType. On failure
            // message keeps its old value; only JsonSyntaxException is caught, and other runtime
            // exceptions propagate.
            message = gson.fromJson(gson.toJson(message), classType);
            retVal = true;
        }
        catch(final JsonSyntaxException e)
        {  //could not convert
            Logger.e("COMMON_SDK", "Error converting object to " + classType);
        }

        return retVal;
    }

    //convenience methods

    /**
     * If the message Id is defined return true; else, return false. This only means that
     * the messageId defined by the sender is non-null, NOT that the API for the request was called
     * or has executed.
     */
    public boolean hasMessageId()
    { return !messageID.equals(""); }

    /**
     * If the message is defined return true; else, return false. This only means that
     * the message defined by the sender is non-empty, NOT that the API for the request was called
     * or has executed.
     */
    public boolean hasMessage()
    { return !message.toString().equals(""); }


    /**
     * If the meta string is defined return true; else, return false. This only means that
     * the meta string defined by the sender is non-null, NOT that the API for the request was called
     * or has executed.
     */
    public boolean hasMetaString()
    { return !metaString.equals(""); }
}
