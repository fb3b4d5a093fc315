/*
 * Holds the single static listener that the attach fragment calls; registering again replaces it.
 */
package com.selrador;

public class TnAttachUtils {
	public static TnAttachListener tnAttachListener;

	public static void registerTnAttachListener(TnAttachListener tnAttachListener) {
		TnAttachUtils.tnAttachListener = tnAttachListener;
	}

}
