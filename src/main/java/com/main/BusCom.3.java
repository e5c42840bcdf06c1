package com.main;

import com.common.Constants;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class BusCom implements Constants{

    private NetworkCommunication networkCommunication = null;
    private String accessKey = "";
    private String host = "cloud-service.example";
    private String extraInfo = "";
    private String authToken = "";
    private String deviceModel = "";
    private String uuid = "";
    private String accessToken ="";
    private boolean active = false;

    private String commandPath = "/slbus/dlmcmd/";

    /**
     * Normalizes the 'status' field: a boolean becomes "pass"/"fail", the string "success" becomes "pass".
     *
     * @param responseJson  Server response JSON string
     * @return              Modified JSON string with normalized status
     */
    private static String normalizeStatus(String responseJson) {
        // Throws JSONException if the reply is not a JSON object; every caller catches it and
        // keeps the raw text.
        JSONObject responseObj = new JSONObject(responseJson);
        if (responseObj.has("status")) {
            final Object statusObj = responseObj.get("status");
            if (statusObj instanceof Boolean) {
                final boolean statusBool = responseObj.getBoolean("status");
                // Example: {"status":true} becomes {"status":"pass"} and {"status":false} becomes
                // {"status":"fail"}.
                responseObj.put("status", statusBool == false ? "fail": "pass");
                return responseObj.toString();
            } else if (statusObj instanceof String) {
                final String statusStr = responseObj.getString("status");
                // Only "success" is rewritten; other strings such as "fail" are returned as sent.
                if ("success".equals(statusStr)) {
                    responseObj.put("status", "pass");
                    return responseObj.toString();
                }
            }
        }
        // Returning the original string keeps the server's exact text when nothing changed, since
        // re-serialising could reorder keys.
        return responseJson;
    }

    /**
     * DLM Cloud API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    public String CloudCommand(String requestJB) {
        // active marks cloud mode; sendPacket reads it to choose the target object and to add the
        // access tokens, so it must be set before dispatching.
        active = true;
        String responseJS = dispatchCommand(requestJB);

        // Checks run on the raw text before any parsing, so a gateway page or a body containing
        // "Invalid User" anywhere becomes a fixed fail object, even inside an otherwise valid JSON
        // reply.
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        if(responseJS.contains("Invalid User")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Invalid User");
            return responseObj.toString();
        }
        // Non-JSON replies make normalizeStatus throw; the exception is swallowed so the raw text
        // is returned unchanged.
        try {
            responseJS = normalizeStatus(responseJS);
        } catch (JSONException e) {}
        return responseJS;
    }

    /**
     * DLM Local API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    public String Command(String requestJB) {
        // Clears cloud mode so the request is sent without tokens.
        active = false;
        String responseJS = dispatchCommand(requestJB);

        return responseJS;
    }

    /**
     * Login API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String login(String requestJB) {
        JSONObject requestObj = new JSONObject(requestJB);
        String responseJS = "";
        // A "login" key selects the wrapped /slbus/api route; otherwise the flat request goes to
        // /slbus/login. Either way "devices" defaults to "online" when missing.
        if(requestObj.has("login")) {
            JSONObject loginObj = requestObj.getJSONObject("login");
            if (!loginObj.has("devices")) {
                loginObj.putOpt("devices","online");
            }
            JSONObject apiObj = new JSONObject();
            apiObj.put("cmd", requestObj);
            // The URL is built fresh on each call from host, so a change to host affects later
            // requests only.
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        } else {
            if (!requestObj.has("devices")) {
                requestObj.putOpt("devices","online");
            }
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/login").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, requestObj.toString());
        }
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }

        if(responseJS.contains("Invalid User")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Invalid User");
            return responseObj.toString();
        }

        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }

    /**
     * Grant Access API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String grantAccess(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        // A "grantAccess" key selects the wrapped /slbus/api route; otherwise the flat request
        // goes to the dlm host's /grantaccess.
        if(reqObj.has("grantAccess")) {
            JSONObject apiObj = new JSONObject();
            apiObj.put("cmd", reqObj);
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        } else {
            String urlStr = new StringBuilder("https://dlm.").append(host).append("/grantaccess").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, reqObj.toString());
        }

        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        if(responseJS.contains("Invalid User")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Invalid User");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }

    /**
     * Get Access Token API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String fetchAccessToken(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject jsonObj = new JSONObject();
        // With a "getAccessToken" key the whole request is wrapped under "cmd" and sent to
        // /slbus/api; otherwise it goes unwrapped to /getaccesstoken.
        if(reqObj.has("getAccessToken")) {
            JSONObject getAccessTokenObj = reqObj.getJSONObject("getAccessToken");
            // grant_type defaults to "smartapp_token" only when absent; a caller's own value is
            // kept. The default goes into the nested object when wrapped, otherwise at top level.
            if (!getAccessTokenObj.has("grant_type")) {
                getAccessTokenObj.putOpt("grant_type","smartapp_token");
            }
            JSONObject apiObj = new JSONObject();
            apiObj.put("cmd", reqObj);
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        } else {
            if (!reqObj.has("grant_type")) {
                reqObj.putOpt("grant_type","smartapp_token");
            }
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/getaccesstoken").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, reqObj.toString());
        }

        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        if(responseJS.contains("Invalid User")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Invalid User");
            return responseObj.toString();
        }

        // A response with no "status" is treated as a bare token reply and rebuilt as
        // {"status":"pass","access_token":...}. If it lacks "access_token" too, or is not JSON,
        // the JSONException is swallowed and the raw text is returned.
        try{
            JSONObject responseObj = new JSONObject(responseJS);
            if(!responseObj.has("status")) {
                jsonObj.putOpt("status", "pass");
                jsonObj.putOpt("access_token", responseObj.getString("access_token"));
                responseJS = jsonObj.toString();
            }
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }

    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String relayApiCommand(String requestJB) {
        // This relay and the ones below skip the "Invalid User" check that login, grantAccess and
        // fetchAccessToken make.
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }

    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String relayApiRequest(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }

    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String relayApiQuery(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }

    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String relayApiAction(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }

    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String relayApiUpdate(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }

    private String relayApiDispatch(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;

    }

    /**
     * Calls SLBusDsc.buildForwardPacket to compute the DALI forward packet and sends the request.
     *
     * @param reqJbUrl    Server URL
     * @param requestJB   Server request JSON
     * @param pktInfo     List of packet descriptor info
     * @param jbPktInfo   Collected values used to fill the server response
     * @return            JSON response string
     */
    private String sendPacket(String reqJbUrl, JSONObject requestJB, List<DaliphyPkt> pktInfo, JSONObject jbPktInfo) {
        JSONObject pkt = new JSONObject();
        String ApiPkt = (new SLBusDsc()).buildForwardPacket(pktInfo);
        JSONObject callObj;

        // The key/token length decides where the packet is attached: a 32-character key or a token
        // of 64+ characters uses the key-named object in local mode and "cmd" in cloud mode, a
        // 15-character key always uses the key-named object, and any other length uses "cmd". The
        // chosen object must already exist in the request, or getJSONObject throws.
        if(accessKey.length() == 32 || accessToken.length() >= 64) {
            if(false == active) {
                callObj = requestJB.getJSONObject(accessKey);
            } else {
                callObj = requestJB.getJSONObject("cmd");
            }
        } else if (accessKey.length() == 15) {
            callObj = requestJB.getJSONObject(accessKey);
        } else {
            callObj = requestJB.getJSONObject("cmd");
        }
        // The empty packet object is attached before "fwd" is set; this works because the same
        // object is filled in afterwards, so the put order here does not matter.
        callObj.put("dlpkt", pkt);
        pkt.put("fwd", ApiPkt);
        // The uuid is written on every call, even when it is still empty.
        requestJB.put("uuid",uuid);

        // Only cloud mode (set by CloudCommand) adds both tokens to the outgoing request; local
        // mode sends neither.
        if(true == active) {
            requestJB.put("access_token",accessToken);
            requestJB.put("dlm_access_token",accessKey);
        }

        String responseJS = "";
        // For the "slbus" model nothing is sent: the request and the collected packet values are
        // returned as strings inside one JSON object, and no response template is filled.
        if("slbus".equals(deviceModel)){
            JSONObject obj = new JSONObject();
            obj.putOpt("sldevObj",requestJB.toString());
            obj.putOpt("islandOutObj",jbPktInfo.toString());
            responseJS = obj.toString();
            return responseJS;
        }

        responseJS = networkCommunication.sendRequestToServer(reqJbUrl, requestJB.toString());

        /* Log the server response */
        String func = "Server Resp", dbgDetails = "Debug";
        // dbgDetails is fixed to "Debug", so printing depends only on a key shorter than 15
        // characters and the debugLog environment variable being "Enable".
        if ((accessKey.length() < 15) && ("Enable".equals(System.getenv("debugLog")) || "Error".equals(dbgDetails))) {
            System.out.print("[Lib::"+dbgDetails+"]::"+func+"--->"+responseJS);
        }

        // The template is filled with the raw server text; no 502 or "Invalid User" check is made
        // on this path.
        return fillResponseTemplate(requestJB, jbPktInfo, responseJS);
    }
}
