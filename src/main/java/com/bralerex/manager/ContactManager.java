/*
 * Holds contacts in a process-wide singleton with two concurrent maps keyed by user id, the main
 * contact map and a separate nearby map. getContact reads through to Common.db on a cache miss and
 * caches what it finds, so callers can treat a null result as unknown to both memory and database.
 */
package com.bralerex.manager;

import com.bralerex.common.Common;
import com.bralerex.model.Contact;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactManager {
    private ConcurrentHashMap<Long, Contact> contacts = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, Contact> nearbyContacts = new ConcurrentHashMap<>();

    public static ContactManager getInstance() {
        return ContactManagerHolder.INSTANCE;
    }

    /**
     * A miss in memory queries the database and caches any hit, so later lookups of that id skip
     * the database; null comes back only when neither has the id.
     */
    public Contact getContact(long userId) {
        Contact contact = contacts.get(userId);
        if (contact == null) {
            contact = Common.db.getContact(userId);
            if (contact != null) {
                addContact(contact);
            }
        }
        return contact;
    }

    public void addContact(Contact user) {
        contacts.put(user.getUserId(), user);
    }

    /**
     * Returns the live map itself, so changes made by a caller alter the cache directly.
     */
    public Map<Long, Contact> getContacts() {
        return contacts;
    }

    public void addContactNearBy(Contact user) {
        nearbyContacts.put(user.getUserId(), user);
    }

    public Contact getContactNearBy(long userId) {
        return nearbyContacts.get(userId);
    }

    public ConcurrentHashMap<Long, Contact> getNearbyContacts() {
        return nearbyContacts;
    }

    /**
     * Replaces the whole map reference; later getContact and addContact calls work on the passed
     * map.
     */
    public void setContacts(ConcurrentHashMap<Long, Contact> users) {
        this.contacts = users;
    }

    public void removeContactByUserId(int id) {
        // keys are Long, so box the id as a long
        contacts.remove((long) id);
    }

    /**
     * Empties both maps; a later getContact can still refill entries from the database.
     */
    public void clearAll() {
        contacts.clear();
        nearbyContacts.clear();
    }

    private static class ContactManagerHolder {
        private static final ContactManager INSTANCE = new ContactManager();
    }
}
