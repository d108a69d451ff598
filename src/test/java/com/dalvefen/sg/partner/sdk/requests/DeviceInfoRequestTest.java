package com.dalvefen.sg.partner.sdk.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvefen.sg.common.ApiRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoRequestTest {

    @Test
    public void requestCarriesCallersIdAndReplyParsesToDeviceInfo() {
        DeviceInfoRequest request = new DeviceInfoRequest("com.dalvefen.message.get_device_info");
        JsonObject sent = JsonParser.parseString(request.getJSONRequest()).getAsJsonObject();
        assertEquals("com.dalvefen.message.get_device_info", sent.get("MESSAGE_ID").getAsString());
        assertEquals(request.requestId, sent.get("REQUEST_ID").getAsString());

        ApiRequest<?> reply = new ApiRequest<>();
        assertTrue(reply.parseRequest("{\"REQUEST_ID\":\"" + request.requestId + "\",\"RESPONSE_STATUS\":\"SUCCESS\","
                + "\"MESSAGE\":{\"name\":\"Lens\",\"address\":\"AA:BB\",\"displayWidth\":640}}"));
        DeviceInfoResponse response = request.createResponse(0);
        response.parseResponse(new Gson().toJson(reply.message));
        assertEquals(request.requestId, reply.requestId);
        assertEquals("Lens", response.getDeviceInfo().getName());
        assertEquals(640f, response.getDeviceInfo().getDisplayWidth(), 0f);
    }
}
