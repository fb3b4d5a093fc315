/*
 * Feeds a list view with one row per TnFile entry, in list order. Each row shows the name, a size
 * text only when the stored size is above zero, a check box that mirrors the entry's checked flag,
 * and either an icon chosen by the entry's numeric type or, for images, a loaded thumbnail.
 * Calling setFiles swaps the list and refreshes the bound view.
 */
package com.selrador.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;

import java.util.List;

public class TnFileAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
    private Context mContext;

	/**
	 * Held by reference, so changes the caller makes to this list show up after
	 * notifyDataSetChanged.
	 */
	private List<TnFile> files;

	public TnFileAdapter(Context context, List<TnFile> files) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an entry's id changes when the list changes.
        return i;
    }

    /**
     * Replaces the backing list and asks the attached view to redraw.
     */
    public void setFiles(List<TnFile> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the offered recycled view is ignored, so a
        // change made on one row, such as the hidden type icon, never carries over to another row.
        view = mInflater.inflate(R.layout.row_file_explorer, null);

        ViewHolder holder = new ViewHolder();
        holder.tvFileName = view.findViewById(R.id.tv_file_name);
        holder.tvFileSum = view.findViewById(R.id.tv_file_sum);
        holder.imFileType = view.findViewById(R.id.im_type_file);
        holder.cbSelect = view.findViewById(R.id.cb_select);
        holder.imFile = view.findViewById(R.id.im_file);

        TnFile cusFile = files.get(position);
        holder.tvFileName.setText(cusFile.getName());

        // Sizes are whole kilobytes, so a file under 1024 bytes has size 0 and shows no size text.
        if(cusFile.getSize() > 0) {
            holder.tvFileSum.setText(cusFile.getSum());
            holder.tvFileSum.setVisibility(View.VISIBLE);
        } else{
            holder.tvFileSum.setVisibility(View.GONE);
        }

        holder.cbSelect.setChecked(cusFile.isChecked());

        // Type -1 hides the icon, and 5 and any unlisted value fall back to the generic file icon.
        // TnFileUtils.checkTypeFile yields 1 for folders, 4 for images, 6 for archives, 7 for
        // .txt, 8 for .pdf, 9 for .doc and .docx, and 0 otherwise, so 0 also gets the generic
        // icon.
        switch (cusFile.getType()) {
            case -1:
                holder.imFileType.setVisibility(View.GONE);
                break;
            case 1:
                holder.imFileType.setImageResource(R.drawable.explorer_folder);
                break;
            case 2:
                holder.imFileType.setImageResource(R.drawable.explorer_text);
                break;
            case 3:
                holder.imFileType.setImageResource(R.drawable.explorer_file);
                break;
            case 4:
                // images show a thumbnail instead of a type icon
                holder.imFileType.setVisibility(View.GONE);
                holder.imFile.setVisibility(View.VISIBLE);
                Utils.loadPhotoMessage(mContext, cusFile.getPath(),holder.imFile);
                break;
            case 5:
                holder.imFileType.setImageResource(R.drawable.explorer_file);
                break;
            case 6:
                holder.imFileType.setImageResource(R.drawable.explorer_zip);
                break;
            case 7:
                holder.imFileType.setImageResource(R.drawable.explorer_text);
                break;
            case 8:
                holder.imFileType.setImageResource(R.drawable.explorer_pdf);
                break;
            case 9:
                holder.imFileType.setImageResource(R.drawable.explorer_doc);
                break;
            default:
                holder.imFileType.setImageResource(R.drawable.explorer_file);
                break;
        }

        return view;
    }

    /**
     * Holds the row's child views for the current call only; it is never stored on the row.
     */
    private class ViewHolder {
        TextView tvFileName;
        TextView tvFileSum;
        ImageView imFileType;
        CheckBox cbSelect;
        ImageView imFile;
    }
}
