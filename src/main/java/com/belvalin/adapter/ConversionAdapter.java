/*
 * Backs a ListView of conversion tasks. Each MediaFile is kept once in a list, and a map from its
 * source path plus output extension to its list index lets later updates find the same row.
 * addItem ignores a key it already holds and refreshes the list otherwise. findItem looks a row up
 * by that same key. getView fills a recycled row with one task's name, sizes, extensions,
 * progress, speed, remaining time, failure state and output folder, using a ViewHolder.
 */
package com.belvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvalin.audioconverter.R;
import com.belvalin.model.MediaFile;
import com.belvalin.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversionAdapter extends BaseAdapter {

    private final Context context;
    private List<MediaFile> items;
    /**
     * Maps path+outputExtension to the task's index in items. items is only ever appended to, so
     * every stored index stays valid.
     */
    private final HashMap<String,Integer> keyIndex;

    public ConversionAdapter(Context context) {
        this.context = context;
        items=new ArrayList<>();
        keyIndex=new HashMap<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public MediaFile getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, which matches how getItemAt indexes the list.
        return position;
    }

    public void addItem(MediaFile item){
        // The key is a plain concatenation with no separator, e.g. "/sdcard/a.mp4" + "mp3" gives
        // "/sdcard/a.mp4mp3". A second add with the same key is dropped and the list is not
        // refreshed; the stored index is the slot just filled, so the third item added gets 2.
        if(!keyIndex.containsKey(item.path+item.outputExtension)){
            items.add(item);
            keyIndex.put(item.path+item.outputExtension,(items.size()-1));
            notifyDataSetChanged();
        }
    }

    /**
     * The key must be built exactly as in addItem. Returns null when no task has that key.
     */
    public  MediaFile findItem(String key){
        if(keyIndex.containsKey(key)){
            return items.get(keyIndex.get(key));
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false because the ListView attaches the returned row itself; the
            // parent is passed only for layout params.
            convertView = inflater.inflate(R.layout.list_item_conversion, parent, false);
            // well set up the ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.filename);

            viewHolder.srcSize = (TextView) convertView.findViewById(R.id.src_size);
            viewHolder.dstSize = (TextView) convertView.findViewById(R.id.dst_size);

            viewHolder.srcExtension = (TextView) convertView.findViewById(R.id.src_extension);
            viewHolder.dstExtension = (TextView) convertView.findViewById(R.id.dst_extension);

            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            viewHolder.progressText= (TextView) convertView.findViewById(R.id.progress_txt);
            viewHolder.failedStatus=(TextView)convertView.findViewById(R.id.failed_status);
            viewHolder.filePath=(TextView)convertView.findViewById(R.id.filepath);
            viewHolder.speed=(TextView)convertView.findViewById(R.id.speed);
            viewHolder.remainingTime=(TextView)convertView.findViewById(R.id.elipse_time);
            // store the holder with the view.
            convertView.setTag(viewHolder);
        } else {
            // we've just avoided calling findViewById() on resource every time
            // just use the viewHolder
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every field below is set on every call, because a recycled row still shows the values of
        // whatever task used it last.
        MediaFile mediaTask=getItemAt(position);
        viewHolder.fileName.setText(mediaTask.nameWithoutExtension);
        viewHolder.srcSize.setText(FileUtils.formatByteCount(mediaTask.sizeBytes));
        viewHolder.srcExtension.setText(mediaTask.extension);

        // outputSize is shown as the destination size in bytes.
        viewHolder.dstSize.setText(FileUtils.formatByteCount(mediaTask.outputSize));
        viewHolder.dstExtension.setText(mediaTask.outputExtension);

        // progress is a percentage. -1 means there is no figure yet, so the bar
        // spins and the text is blanked.
        if(mediaTask.progress==-1){
            viewHolder.progressBar.setIndeterminate(true);
            viewHolder.progressText.setText("");
        }else{
            viewHolder.progressBar.setIndeterminate(false);
            viewHolder.progressBar.setProgress(mediaTask.progress);
            viewHolder.progressText.setText(mediaTask.progress+"%");
        }
        viewHolder.remainingTime.setText(FileUtils.formatDuration(mediaTask.remainingTime));
        viewHolder.speed.setText(mediaTask.speed);
        // This runs after the progress text is set, so a failed row (status 2) ends with blank
        // text and a hidden bar. The else branch must restore visibility because a recycled view
        // may come from a failed row.
        if(mediaTask.status==2){
            viewHolder.failedStatus.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.progressText.setText("");
        }else{
            viewHolder.failedStatus.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        }
        // Shows only the output folder: the substring up to and including the last slash, e.g.
        // "/storage/x/out.mp3" gives "/storage/x/". With no slash, lastIndexOf is -1 and the text
        // is empty.
        viewHolder.filePath.setText(mediaTask.outputPath.substring(0,mediaTask.outputPath.lastIndexOf("/")+1));
        return convertView;
    }

    /**
     * Caches the row's child views once per inflated row; it is stored as the row's tag and read
     * back when the row is reused.
     */
    private class  ViewHolder {
        TextView fileName;
        TextView srcExtension;
        TextView dstExtension;
        TextView srcSize;
        TextView dstSize;
        ProgressBar progressBar;
        TextView progressText;
        TextView failedStatus;
        TextView filePath;
        TextView speed;
        TextView remainingTime;
    }
}
