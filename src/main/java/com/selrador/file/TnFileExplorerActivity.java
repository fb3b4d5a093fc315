package com.selrador.file;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bralerex.activity.CusAppCompatActivity;
import com.selrador.TnAttachUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * File picker started from the attach panel. It opens at the external storage root; a tap on a
 * folder lists it, Back climbs to its parent, and a tap on a file goes to sendFile and closes.
 */
public class TnFileExplorerActivity extends CusAppCompatActivity {
	private String folder;
	private TnFileAdapter fileAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView lvFile = new ListView(this);
		setContentView(lvFile);
		fileAdapter = new TnFileAdapter(this, new ArrayList<TnFile>());
		lvFile.setAdapter(fileAdapter);
		lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TnFile file = (TnFile) fileAdapter.getItem(position);
				if (file.getType() == 1) {
					openFolder(file.getPath());
				} else {
					sendFile(file);
					finish();
				}
			}
		});
		openFolder(TnFileUtils.getStorage(this));
	}

	/**
	 * A null path (storage not mounted) or an empty folder shows an empty list.
	 */
	private void openFolder(String path) {
		folder = path;
		getSupportActionBar().setTitle(path);
		ArrayList<TnFile> files = path == null ? null : TnFileUtils.getFiles(path, null, 1);
		fileAdapter.setFiles(files == null ? new ArrayList<TnFile>() : files);
	}

	@Override
	public void onBackPressed() {
		if (folder != null && !folder.equals(TnFileUtils.getStorage(this))) {
			openFolder(new File(folder).getParent());
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Hands the picked file to the chat. The team tab's explorer overrides this to reach its own
	 * listener.
	 */
	protected void sendFile(TnFile file) {
		if (TnAttachUtils.tnAttachListener != null) {
			TnAttachUtils.tnAttachListener.onAttachFile(file);
		}
	}
}
