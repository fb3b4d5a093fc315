/*
 * Holds one static attach listener; registering again replaces the earlier one.
 */
package com.ralmeren;

public class TnAttachUtils {


    public static TnAttachTeamListener tnAttachListener;

    public static void registerTnAttachListener(TnAttachTeamListener listener){
        tnAttachListener = listener;
    }


}
