/*
 * Caches messages by msgId in one concurrent map inside a singleton. getListMessage and
 * clearAllByPublicChatId both select messages whose conId matches the given id by scanning the
 * whole map.
 */
package com.bralerex.manager;

import com.bralerex.common.Utils;
import com.bralerex.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageManager {
    private ConcurrentHashMap<Long, Message> messagePublicChats = new ConcurrentHashMap<>();

    public static MessageManager getInstance() {
        return MessageManagerHolder.INSTANCE;
    }

    public Message getMessage(long messageId) {
        return messagePublicChats.get(messageId);
    }

    public void addMessage(Message message) {
        messagePublicChats.put(message.getMsgId(), message);
    }

    /**
     * The id is matched against conId, and the matches are returned ordered by Utils.sortMessage.
     */
    public List<Message> getListMessage(long publicChatId) {
        List<Message> lstMessages = new ArrayList<>();
        for (Map.Entry<Long, Message> entry : messagePublicChats.entrySet()) {
            Message message = entry.getValue();
            if (message.getConId() == publicChatId) {
                lstMessages.add(message);
            }
        }
        return Utils.sortMessage(lstMessages);
    }

    /**
     * The int argument widens to long for the comparison; removing entries while iterating is
     * allowed because ConcurrentHashMap iterators do not throw ConcurrentModificationException.
     */
    public void clearAllByPublicChatId(int publicChatId) {
        for (Map.Entry<Long, Message> entry : messagePublicChats.entrySet()) {
            Message message = entry.getValue();
            if (message.getConId() == publicChatId) {
                messagePublicChats.remove(entry.getKey());
            }
        }
    }

    public void clearAll() {
        messagePublicChats.clear();
    }

    private static class MessageManagerHolder {
        private static final MessageManager INSTANCE = new MessageManager();
    }
}
