/*
 * One protocol message: a service code, raw payload bytes, and a JSONObject view of that payload.
 * To send, fill jsonData with setField, then call encodeJson to turn it into UTF-8 bytes in data
 * and length. On receipt, HandlerBase sets data, and decodeJson must run before the field getters
 * can see any values. The getField methods throw JSONException when a key is missing or has the
 * wrong type, and the optField methods return the given default.
 */
package com.bralerex.network;

import com.bralerex.common.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Packet{

    /**
     * 2 magic bytes + 2 length bytes + 2 service bytes = 6, the header that HandlerBase parses.
     */
    public final static int header_lenght = 6;
    private static final String magic = "HC";
    private short length = 0;
    private short service = 0;
    /**
     * Starts empty, and setData throws on a null array at data.length, so getData doesn't return
     * null.
     */
    private byte[] data = new byte[0];
    /**
     * Both constructors replace this null with an empty object.
     */
    private JSONObject jsonData = null;

    public Packet(ServiceType type) {
        this.service = type.getValue();
        jsonData = new JSONObject();
    }

    public Packet(short service) {
        this.service = service;
        jsonData = new JSONObject();
    }

    public void setData(byte[] data) {
        this.data = data;
        // The cast wraps payloads over 32767 bytes: 40000 bytes give 40000 - 65536 = -25536.
        length = (short) data.length;
    }

    public byte[] getData() {
        return data;
    }

    public void setLength(short length) {
        // Changes only the stored length; data is left as it is.
        this.length = length;
    }

    public short getLength() {
        return length;
    }

    public void setService(short service) {
        this.service = service;
    }

    public short getService() {
        return service;
    }


    public String getMagic() {
        return magic;
    }

    public void decodeJson() {
        try {
            // jsonData is assigned only when parsing succeeds; on malformed JSON the error is
            // logged and the earlier object is kept, which is the constructor's empty one.
            jsonData = new JSONObject(new String(data, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            // Every Java platform must support UTF-8, so this fallback is not expected to run.
            try {
                jsonData = new JSONObject(new String(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            e1.printStackTrace();
        }catch (JSONException e1) {
            Utils.log(e1.getMessage());
        }
    }

    public void encodeJson() {
        try {
            // Takes a snapshot of jsonData at this moment; a setField call afterwards is not in
            // data until encodeJson runs again. For example {"a":1} becomes 7 bytes and length 7.
            data = jsonData.toString().getBytes("UTF-8");
            length = (short) data.length;
        } catch (UnsupportedEncodingException e) {
            Utils.log(e.getMessage());
        }
    }

    public Integer getFieldInt(String key) throws JSONException {
        return jsonData.getInt(key);
    }

    public String getFieldString(String key) throws JSONException {
        return jsonData.getString(key);
    }

    public boolean getFieldBoolean(String key) throws JSONException {
        return jsonData.getBoolean(key);
    }

    public Long getFieldLong(String key) throws JSONException {
        return jsonData.getLong(key);
    }

    public Double getFieldDouble(String key) throws JSONException {
        return jsonData.getDouble(key);
    }

    public JSONArray getFieldJsonArray(String key) throws JSONException {
        return jsonData.getJSONArray(key);
    }

    public JSONObject getFieldJsonObject(String key) throws JSONException {
        return jsonData.getJSONObject(key);
    }

    public Integer optFieldInt(String key, Integer opt) {
        // The result is null, or 0 for optFieldLong, only when jsonData is null, which only
        // setJsonData(null) can cause; a missing or unconvertible key gives opt.
        return jsonData != null ? jsonData.optInt(key, opt) : null;
    }

    public String optFieldString(String key, String opt) {
        return jsonData != null ? jsonData.optString(key, opt) : null;
    }

    public long optFieldLong(String key,long opt){
        return jsonData != null ? jsonData.optLong(key,opt) : 0;
    }

    public Double optFieldDouble(String key, Double opt) {
        return jsonData != null ? jsonData.optDouble(key, opt) : null;
    }

    public void setField(String key, Object value) {
        try {
            // JSONObject.put throws on NaN or infinite doubles; the exception is printed and the
            // key is not stored.
            jsonData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setJsonData(JSONObject ob){
        // Replaces the JSON view without touching data; encodeJson must run to bring them back in
        // step.
        this.jsonData = ob;
    }

    public JSONObject getJsonData(){
        return jsonData;
    }
    @Override
    public String toString() {
        String dataString;
        // Prefers the JSON view. When it is empty, the raw bytes are decoded with the platform's
        // default charset. An unknown service code prints as "null".
        if(jsonData != null && jsonData.length()!=0) {
            dataString = jsonData.toString();
        } else {
            dataString = new String(data);
        }
        return "Service=" + ServiceType.getServiceType(getService()) + " | DATA=" + dataString;
    }
}
