package com.ralmeren.file;

import com.ralmeren.TnAttachUtils;
import com.selrador.file.TnFile;

/**
 * The team tab's file picker: the com.selrador one, reporting to the team listener.
 */
public class TnFileExplorerActivity extends com.selrador.file.TnFileExplorerActivity {

    @Override
    protected void sendFile(TnFile file) {
        if (TnAttachUtils.tnAttachListener != null) {
            TnAttachUtils.tnAttachListener.onAttachFileTeam(file);
        }
    }
}
