/*
 * Binds each FileItem to a list row that shows its name, a detail line, an icon and its modified
 * date. A row is inflated once, and its child views are cached in a holder stored as the row's
 * tag. Recycled rows reuse that holder instead of looking the views up again. The detail line
 * depends on the item's kind, tested in the order device, directory, then file.
 */
package com.belvalin.directorychooser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalin.audioconverter.R;
import com.belvalin.directorychooser.model.FileItem;
import com.belvalin.util.FileUtils;

public class FileListAdapter extends ArrayAdapter<FileItem> {

    class ViewHolder {
        TextView titleView, sizeView, dateView;
        ImageView iconView;
    }

    public FileListAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item1, parent, false);
            holder = new ViewHolder();

            holder.titleView =(TextView)convertView.findViewById(android.R.id.text1);
            holder.sizeView = (TextView)convertView.findViewById(R.id.item_size);
            holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
            holder.dateView = (TextView)convertView.findViewById(R.id.item_lmdate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        FileItem file = getItem(position);
        holder.titleView.setText(file.name);
        // Device is tested first because device roots keep isDirectory false. A directory shows
        // its child count, e.g. 5 gives "5 items". Only counts above 1 take the plural, so 0 gives
        // "0 item".
        if(file.isDevice){
            holder.sizeView.setText( "Device");
            holder.iconView.setImageResource(R.mipmap.device);
        } else if (file.isDirectory) {
            holder.sizeView.setText(""+file.itemCount + " " + (file.itemCount > 1 ? "items" : "item"));
            holder.iconView .setImageResource(R.mipmap.folder);
        } else {
            holder.sizeView.setText( FileUtils.formatByteCount(file.size));
            holder.iconView .setImageResource(R.drawable.ic_menu_mute);
            holder.iconView.setImageResource(R.mipmap.file);
        }
        holder.dateView .setText(file.dateText);

        return convertView;
    }
}
