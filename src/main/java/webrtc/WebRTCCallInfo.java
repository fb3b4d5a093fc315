/*
 * Mutable holder for one WebRTC call's ids, parties, start time, status flags and collected
 * candidate JSON objects.
 */
package webrtc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebRTCCallInfo {
    public long callId;
    public long userId;
    public long from;
    public long to;
    public long startTime;
    public int status;
    public List<JSONObject> candidates = new ArrayList<JSONObject>();
    public boolean isEndBeginStartView = false;
}
