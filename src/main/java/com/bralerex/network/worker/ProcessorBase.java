/*
 * Defines the handler contract for incoming packets and the table that picks a handler by service
 * code. The static block fills mapProcessors once, when the class is first initialised, with one
 * shared instance per service. Every packet of a given service therefore goes to the same handler
 * object. getProcessor returns the handler registered for a code.
 */
package com.bralerex.network.worker;

import com.bralerex.network.Packet;
import com.bralerex.network.ServiceType;

import java.util.HashMap;
import java.util.Map;

public abstract class ProcessorBase
{
    /**
     * Every handler here except Ping decodes the JSON body itself and catches its own exceptions.
     */
    public abstract void process(Packet packet);

    /**
     * Keyed by ServiceType.getValue(). If a key were repeated, only the handler put last would
     * remain.
     */
    public static final Map<Short, ProcessorBase> mapProcessors = new HashMap<Short, ProcessorBase>();

    static
    {
        mapProcessors.put(ServiceType.PING.getValue(), new Ping());
        mapProcessors.put(ServiceType.AUTHENDICATE.getValue(), new Authendicate());
        mapProcessors.put(ServiceType.LOGIN.getValue(), new Login());
        mapProcessors.put(ServiceType.REGISTER.getValue(), new Register());
        mapProcessors.put(ServiceType.SCAN_PHONEBOOK.getValue(), new ScanPhonebook());
        mapProcessors.put(ServiceType.LOGOUT.getValue(), new Logout());
        mapProcessors.put(ServiceType.GET_SESSIONS.getValue(), new GetSessions());
        mapProcessors.put(ServiceType.REGISTER_GCM.getValue(), new RegisterGCM());
        mapProcessors.put(ServiceType.MESSAGE.getValue(), new NewMessage());
        mapProcessors.put(ServiceType.MESSAGE_REPORT_SENT.getValue(), new ReportMessageSent());
        mapProcessors.put(ServiceType.MESSAGE_REPORT_DELIVERY.getValue(), new ReportMessageDelivery());
        mapProcessors.put(ServiceType.CLOUD_CONVERSATION.getValue(), new CloudConversation());
        mapProcessors.put(ServiceType.CLOUD_MESSAGE.getValue(), new CloudMessage());
        mapProcessors.put(ServiceType.USER_INFO.getValue(), new UserInfo());
        mapProcessors.put(ServiceType.SEEN_MESSAGE.getValue(), new SeenMessage());
        mapProcessors.put(ServiceType.FOLLOW.getValue(), new Follow());
        mapProcessors.put(ServiceType.LIST_FRIEND.getValue(), new ListFriend());
        mapProcessors.put(ServiceType.UPDATE_INFO.getValue(), new UpdateInfo());
        mapProcessors.put(ServiceType.NOTIFICATION.getValue(), new NotificationHandler());

        mapProcessors.put(ServiceType.POKEMON_LOGIN.getValue(), new PokemonLogin());
        mapProcessors.put(ServiceType.POKEMON_NEW_POST.getValue(), new PokemonNewPost());
        mapProcessors.put(ServiceType.POKEMON_SET_SCORE.getValue(), new PokemonSetScore());
        mapProcessors.put(ServiceType.POKEMON_LIST_POST.getValue(), new PokemonListPost());
        mapProcessors.put(ServiceType.POKEMON_NEW_COMMENT.getValue(), new PokemonNewComment());
        mapProcessors.put(ServiceType.POKEMON_LIST_COMMENT.getValue(), new PokemonListComment());
        mapProcessors.put(ServiceType.POKEMON_NEAR_BY_USER.getValue(), new PokemonNearbyUser());
        mapProcessors.put(ServiceType.POKEMON_LIST_RANK.getValue(), new PokemonListRank());
    }

    public static ProcessorBase getProcessor(short service)
    {
        // Returns null for a code with no registered handler, so the result has to be checked
        // before process is called.
        return mapProcessors.get(service);
    }
}
