/*
 * Turns a list of TnFile entries into rows of a file explorer list. Each row shows the name, an
 * optional summary, a check state and an icon chosen from the file's type code. setFiles replaces
 * the list and tells the attached list view to redraw.
 */
package com.ralmeren.file;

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
import com.selrador.file.TnFile;

import java.util.List;

public class TnFileAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private List<TnFile> files;

    public TnFileAdapter(Context mContext, List<TnFile> files) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Swaps the whole backing list. The adapter keeps the given list reference itself, so later
     * edits to that list show up after the next redraw.
     */
    public void setFiles(List<TnFile> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and convertView is ignored, so visibility changes
        // made below for one file never carry over to another row. The holder is only a local
        // grouping of the looked-up views.
        convertView = mInflater.inflate(R.layout.row_file_explorer, null);
        final ViewHolder holder = new ViewHolder();
        holder.tvFileName = convertView.findViewById(R.id.tv_file_name);
        holder.tvFileSum = convertView.findViewById(R.id.tv_file_sum);
        holder.imFileType = convertView.findViewById(R.id.im_type_file);
        holder.cbSelect = convertView.findViewById(R.id.cb_select);
        holder.imFile = convertView.findViewById(R.id.im_file);


        final TnFile cusFile = files.get(position);
        holder.tvFileName.setText(cusFile.getName());
        // The summary line shows only for a positive size; a zero or negative size hides it.
        if (cusFile.getSize() > 0) {
            holder.tvFileSum.setText(cusFile.getSum());
            holder.tvFileSum.setVisibility(View.VISIBLE);
        } else {
            holder.tvFileSum.setVisibility(View.GONE);
        }

        // The check box only mirrors the stored flag; this adapter attaches no listener to it.
        holder.cbSelect.setChecked(cusFile.isChecked());

        // The codes match TnFileUtils.checkTypeFile: 1 is a folder, 4 an image, 6 an archive, 7
        // text, 8 PDF and 9 a Word document. Code 2 also gets the text icon, 3 and 5 get the
        // generic icon, and 0 or any unknown code falls to the default generic icon.
        switch (cusFile.getType()) {
            // Code -1 hides the type icon and shows nothing in its place.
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
            // Images swap the type icon for a thumbnail of the file itself, loaded from its path.
            case 4:
                holder.imFileType.setVisibility(View.GONE);
                holder.imFile.setVisibility(View.VISIBLE);
                Utils.loadPhotoMessage(mContext, cusFile.getPath(), holder.imFile);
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

        return convertView;
    }

    private class ViewHolder {
        TextView tvFileName;
        TextView tvFileSum;
        ImageView imFileType;
        ImageView imFile;
        CheckBox cbSelect;
    }
}
