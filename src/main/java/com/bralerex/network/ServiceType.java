/*
 * Numeric service codes carried in the packet header's service field, plus a reverse lookup from
 * the wire value back to a constant.
 */
package com.bralerex.network;

import java.util.HashMap;
import java.util.Map;

public enum ServiceType {

    PING(0),
    REGISTER(1),
    AUTHENDICATE(2),
    LOGIN(3),
    LOGOUT(4),
    SCAN_PHONEBOOK(5),
    UPDATE_INFO(6),
    GET_SESSIONS(7),
    SET_RELATIONSHIP(8),
    GET_RELATIONSHIP(9),
    CALL_STATUS(10),
    CALL_DATA(11),
    REGISTER_GCM(12),
    ONLINE_PROCESSOR(13),
    MESSAGE(14),
    MESSAGE_REPORT_SENT(15),
    MESSAGE_REPORT_DELIVERY(16),
    CLOUD_CONVERSATION(17),
    CLOUD_MESSAGE(18),
    USER_INFO(19),
    SEEN_MESSAGE(20),
    FOLLOW(21),
    LIST_FRIEND(22),
    NOTIFICATION(23),

    /**
     * The codes jump from 23 to 101 for this second group.
     */
    POKEMON_LOGIN(101),
    POKEMON_NEW_POST(102),
    POKEMON_SET_SCORE(103),
    POKEMON_LIST_POST(104),
    POKEMON_NEW_COMMENT(105),
    POKEMON_LIST_COMMENT(106),
    POKEMON_NEAR_BY_USER(107),
    POKEMON_LIST_RANK(108),
    ;

    /**
     * Filled by the static block below after every constant exists. The keys are ints, so
     * getServiceType widens its short argument to match, and an unknown code gives null.
     */
    static final Map<Integer, ServiceType> types = new HashMap<>();

    static {
        for (ServiceType clientServiceType : ServiceType.values()) {
            types.put((int) clientServiceType.getValue(), clientServiceType);
        }
    }

    private final short value;

    public static ServiceType getServiceType(short value) {
        return types.get((int) value);
    }

    ServiceType(int value) {
        // Stored as a short to match Packet's service field; every listed code fits in that range.
        this.value = (short) value;
    }

    public short getValue() {
        return this.value;
    }
}
