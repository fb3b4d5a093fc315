/*
 * Mutable holder for one notification's title, content lines, summary, counts and Intent; contents
 * starts as an empty list.
 */
package com.bralerex.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class NotificationInfo {
    public String title;
    public List<String> contents;
    public String sum;
    public int unread;
    public int numCon;

    public Intent intent;

    public NotificationInfo(){
        contents = new ArrayList<>();
    }
}
