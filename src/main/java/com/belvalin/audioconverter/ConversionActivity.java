/*
 * Main screen that queues media jobs and shows their progress. A file path arrives from a picker
 * started for a result, from the cutter editor, or from a share intent. Convert jobs first go
 * through a format dialog, while mute jobs are probed for streams. A MediaFile row is then added
 * to the adapter and ConverterService is started with an action and extras. Progress comes back as
 * MediaFile events from EventBus on the main thread, is matched to its row by path plus output
 * extension, and is copied onto that row. EventBus registration starts in onCreate and ends in
 * onDestroy, and menu actions that start new work are refused while an FFmpeg command is running.
 */
package com.belvalin.audioconverter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belvalin.adapter.ConversionAdapter;
import com.belvalin.audiocutter.activites.RingdroidEditActivity;
import com.belvalin.converters.AudioConverter;
import com.belvalin.directorychooser.filebrowser.DirectoryChooser;
import com.belvalin.dialog.FormatDialog;
import com.belvalin.ffmpeg.MediaInfoProbe;
import com.belvalin.model.MediaFile;
import com.belvalin.model.StorageConfig;
import com.belvalin.services.ConverterService;
import com.belvalin.util.FileUtils;
import com.belvalin.util.TrackerProvider;
import com.belvalin.util.UriPathResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

public class ConversionActivity extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

    /**
     * Owns the rows shown in listView. onMessageEvent updates rows in place and then asks this
     * adapter to redraw.
     */
    private ConversionAdapter adapter;
    private AdView adView;
    private ListView listView;
    /**
     * Holds the output folder. The storage menu writes it, and the converted-files browser opens
     * it.
     */
    private StorageConfig outputPrefs;

    /**
     * A single probe shared by the mute flow and by every FormatDialog.
     */
    private MediaInfoProbe mediaProbe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);
        AudioConverter.getOrCreate(this,null);
        // The result is not used here. When the permission is missing, the request goes out with
        // request code 987.
        checkStoragePermission();
        mediaProbe =new MediaInfoProbe(this);
        outputPrefs=new StorageConfig();
        listView=(ListView)findViewById(R.id.listView);
        adapter=new ConversionAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.empty_view));
        // Registration lets onMessageEvent receive service progress. The check keeps the activity
        // from registering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Handles the intent that started the activity. Intents that reach an existing instance
        // arrive through onNewIntent instead.
        handleSendIntent(getIntent());
        loadBannerAd();
        configureLibrary();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The banner is made visible only after an ad has actually loaded.
     */
    private void loadBannerAd(){
        adView =(AdView)findViewById(R.id.adView);
        AdRequest adRequest =new AdRequest.Builder()
                .addTestDevice("DD80C58FFF1045293DA924D13D38B36E")
                .addTestDevice("4FACFDC6A441E5663B6716F2A5E7E23D")
                .addTestDevice("EE4B1B892D0A4BE10FD45A261C184CCD")
                .build();

        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Loads a full-screen ad and shows it as soon as it loads. onMessageEvent calls this when a
     * task first reaches 100%.
     */
    private void loadInterstitialAd(){
        final InterstitialAd interstitial=new InterstitialAd(getApplicationContext());
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adReadyReq=new AdRequest.Builder()
                .addTestDevice("DD80C58FFF1045293DA924D13D38B36E")
                .addTestDevice("4FACFDC6A441E5663B6716F2A5E7E23D")
                .addTestDevice("EE4B1B892D0A4BE10FD45A261C184CCD")
                .build();
        interstitial.loadAd(adReadyReq);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitial.show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSendIntent(intent);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it asks the system and
     * returns false without waiting for the answer.
     */
    private boolean checkStoragePermission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},987);
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.menu_conversion_activity,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId=item.getItemId();
        switch(itemId) {
            case R.id.menu_storage:
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("Choose storage location");
                // One app-specific directory per storage volume. An entry can be null for an
                // unavailable volume, and such entries are skipped. Index 0 is the primary volume.
                File[] externalStorages=ContextCompat.getExternalFilesDirs(this, null);
                final List<Pair<String,String>> entries=new ArrayList<>();
                for(int index=0; index<externalStorages.length; index++) {
                    // For the primary volume, the app-specific suffix is cut off and a folder at
                    // the volume root is offered instead. Other volumes offer their app directory
                    // as is.
                    if(index==0&&externalStorages[index]!=null) {
                        // Example:
                        // "/storage/emulated/0/Android/data/com.belvalin.audioconverter/files"
                        // gives "/storage/emulated/0/Media Converter".
                        String internalStoragePath=externalStorages[index].getAbsolutePath()
                                .substring(0,externalStorages[index].getAbsolutePath()
                                        .lastIndexOf("/Android/data/com.belvalin.audioconverter"))+"/Media Converter";
                        // Creates the folder so it exists before it is offered. The mkdir result
                        // is not checked.
                        new File(internalStoragePath).mkdir();
                        entries.add(new Pair<>("Internal Storage: "+internalStoragePath,internalStoragePath));
                    }
                    else if(externalStorages[index]!=null) {
                        entries.add(new Pair<>("External Storage: "+externalStorages[index].getAbsolutePath(),externalStorages[index].getAbsolutePath()));
                    }
                }
                CharSequence[] labels=new CharSequence[entries.size()];
                int pos=0;
                // Stays 0, the first entry, when the saved path matches none of the offered paths.
                int selectedIndex=0;
                for(Pair<String,String> pair:entries) {
                    if(outputPrefs.getStoragePath().equals(pair.second))
                        selectedIndex=pos;
                    labels[pos]=pair.first;
                    pos++;
                }
                // A tap stores the chosen path right away; the dialog has no confirm button.
                builder.setSingleChoiceItems(labels,selectedIndex,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        outputPrefs.setStoragePath(entries.get(which).second);
                    }
                });
            builder.create().show();
            break;
            case R.id.menu_converted_files:
                Intent ccIntent=new Intent(this,DirectoryChooser.class);
                // "mode.view" opens the chooser for browsing the output folder rather than for
                // picking a file; no result is expected.
                ccIntent.putExtra("mode.view",true);
                ccIntent.putExtra("folder.path",outputPrefs.getStoragePath());
                startActivity(ccIntent);
                break;
            case R.id.menu_rate:
                String appPkgName=getPackageName();
                // Tries the store app first and falls back to the web page when nothing handles
                // the market scheme.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+appPkgName)));
                }catch(ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+appPkgName)));
                }
                break;
            case R.id.menu_support:
                Intent txtIntent=new Intent(Intent.ACTION_VIEW);
                txtIntent.setData(Uri.parse("https://www.messenger.com/t/1000000000000000"));
                try {
                    startActivity(txtIntent);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menu_convert:
                // Only one FFmpeg command may run at a time, so no new pick is started while one
                // is running.
                if(FFmpeg.getInstance(this).isFFmpegCommandRunning()){
                    Toast.makeText(this,"Conversion in progress, please wait until finish",Toast.LENGTH_SHORT).show();
                }else {
                    // Request code 982: the picked file's path goes to the format dialog in
                    // onActivityResult.
                    startActivityForResult(new Intent(this,DirectoryChooser.class),982);
                }
                break;
            case R.id.menu_mute:
                 if(FFmpeg.getInstance(this).isFFmpegCommandRunning()){
                     Toast.makeText(this,"Conversion in progress, please wait until finish",Toast.LENGTH_SHORT).show();
                 }else {
                     Intent intent=new Intent(this,DirectoryChooser.class);
                     // Limits the picker to video files. Request code 983 leads to addMuteTask.
                     intent.putExtra("video.only",true);
                     startActivityForResult(intent,983);
                 }
            break;
            case R.id.menu_cutter:
                if(FFmpeg.getInstance(this).isFFmpegCommandRunning()){
                    Toast.makeText(this,"Conversion in progress, please wait until finish",Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent=new Intent(this,DirectoryChooser.class);
                    // Limits the picker to these three audio formats. Request code 984 opens the
                    // picked file in the editor.
                    intent.putExtra("file.formats",new String[]{"mp3","aac","wav"});
                    startActivityForResult(intent,984);
                }
            break;
            case R.id.menu_about:
                final AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
                LayoutInflater inflater =(LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.dialog_about, null);
                TextView tv=(TextView)view.findViewById(R.id.about_version);
                tv.setText(getResources().getString(R.string.version)+" "+FileUtils.getAppVersion(this)+"\n");
                tv.append(getResources().getString(R.string.copyright));
                tv.append("\n\n");
                tv.append("icon credit: "+"http://www.flaticon.com");
                alertDialog.setView(view);
                alertDialog.create().show();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 982) {
                if(data!=null){
                    Uri uri=data.getData();
                    // The returned Uri's path is used directly as a file system path.
                    showConvertDialog(uri.getPath());
                }
            }else if (requestCode==983){
                //strip the audio track from the picked video
                if(data!=null){
                    Uri uri=data.getData();
                    String videoPath=uri.getPath();
                    addMuteTask(videoPath);
                }
            }else if(requestCode==984){
                //open the picked audio in the editor
                Uri uri=data.getData();
                String audioPath=uri.getPath();
                // The path is wrapped in a Uri as the edit target. The editor's result comes back
                // with request code 985.
                Intent trimIntent=new Intent(Intent.ACTION_EDIT,Uri.parse(audioPath));
                trimIntent.setClass(this, RingdroidEditActivity.class);
                startActivityForResult(trimIntent,985);
            }else if(requestCode==986){
                // This result carries the file to convert in the "extra.out.path" extra; an empty
                // or missing value is ignored.
                String filePath=data.getStringExtra("extra.out.path");
                if(!TextUtils.isEmpty(filePath)) {
                    showConvertDialog(filePath);
                }
            }else if(requestCode==985){
                // The editor returns the saved file under "s_src_path", which is then offered for
                // conversion.
                String mediaPath=data.getStringExtra("s_src_path");
                if(!TextUtils.isEmpty(mediaPath))
                    showConvertDialog(mediaPath);
            }
        }
    }

    private void addMuteTask(final String path){
        // The probe reports asynchronously. The checks run in order: with no video stream the file
        // is rejected as not a video, and with a video stream but no audio there is nothing to
        // strip.
        mediaProbe.probe( path, new MediaInfoProbe.ProbeCallback() {
            @Override
            public void onProbeResult(String audioCodec, String videoCodec) {
                if(TextUtils.isEmpty(videoCodec)){
                    Toast.makeText(ConversionActivity.this,"Not a video file",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(audioCodec)){
                    Toast.makeText(ConversionActivity.this,"Audio stream not found",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The mute row is created with no output format.
                MediaFile mediaFile=new MediaFile(path,null);
                adapter.addItem(mediaFile);
                // Scrolling to the count, one past the last index, brings the new last row into
                // view.
                listView.smoothScrollToPosition(adapter.getCount());
                Intent intent=new Intent(ConversionActivity.this, ConverterService.class);
                // The service receives only the action and the source path. Its progress returns
                // through onMessageEvent.
                intent.setAction("cmd.mute.audio");
                intent.putExtra("extra.path",path);
                startService(intent);
                // Analytics errors are caught, so the task already started is not affected by
                // tracking failures.
                try {
                    Tracker tracker= TrackerProvider.getTracker(ConversionActivity.this);
                    tracker.setScreenName("Mute Audio Task "+path);
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onProbeError(String cause, int code) {
                Toast.makeText(ConversionActivity.this,"Unsupported files",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Offers format, bitrate and codec options for one file. Convert adds the row and starts the
     * service, and Cancel only closes the dialog.
     */
    private void showConvertDialog(final String path){
        final FormatDialog dialog=new FormatDialog(this, mediaProbe,new File(path).getName(), path);
        dialog.setTitle("Options");
        dialog.setPositiveButton("Convert", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
                // The row is added before the service starts, so the list shows the task at once.
                // A progress event that finds no row would add its own.
                MediaFile mediaTask=new MediaFile(path,dialog.selectedFormat());
                adapter.addItem(mediaTask);
                listView.smoothScrollToPosition(adapter.getCount());
                Intent cIntent=new Intent(ConversionActivity.this, ConverterService.class);
                // The service gets the source path, format, bitrate and the audio and video codecs
                // picked in the dialog.
                cIntent.setAction("cmd.convert");
                cIntent.putExtra("extra.path",path);
                cIntent.putExtra("extra.format",dialog.selectedFormat());
                cIntent.putExtra("extra.bitrate",dialog.selectedBitrate());
                cIntent.putExtra("extra.a.codec",dialog.getAudioCodec());
                cIntent.putExtra("extra.v.codec",dialog.getVideoCodec());
                startService(cIntent);
                try {
                    Tracker tracker= TrackerProvider.getTracker(ConversionActivity.this);
                    tracker.setScreenName("Conversion Task "+dialog.selectedFormat()+" "+dialog.selectedBitrate()+" "+FileUtils.getFileSizeText(path)+" "+path);
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.showWhenReady();
    }

    /**
     * Delivered on the main thread, so the adapter and list can be changed directly.
     */
    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onMessageEvent(MediaFile mediaTask){
        // The lookup key is built the same way ConversionAdapter.addItem builds it.
        MediaFile mTask=adapter.findItem(mediaTask.path+mediaTask.outputExtension);
        if(mTask!=null){
            // The ad loads only on the step to 100: stored 97 with incoming 100 loads it, while
            // stored 100 with incoming 100 does not. Repeated final events therefore show no
            // second ad.
            if(mTask.progress<mediaTask.progress&& mediaTask.progress==100){
                loadInterstitialAd();
            }
            // Fields are copied onto the adapter's own instance instead of replacing it, so the
            // adapter's index stays valid.
            mTask.progress=mediaTask.progress;
            mTask.outputSize=mediaTask.outputSize;
            mTask.status=mediaTask.status;
            mTask.remainingTime=mediaTask.remainingTime;
            mTask.speed=mediaTask.speed;
            // A failed status (2) is kept as sent. Otherwise the status is derived from progress,
            // overriding the sender: 100 or more gives 3 (finished) and 45 gives 1.
            if(mediaTask.status!=2){
                if(mediaTask.progress>=100){
                    mTask.status=3;
                }else {
                    mTask.status=1;
                }
            }
            // A single redraw after all fields are copied.
            adapter.notifyDataSetChanged();
        }else{
            // An event with no matching row becomes a new row at the end of the list.
            adapter.addItem(mediaTask);
            listView.smoothScrollToPosition(adapter.getCount());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaFile mediaTask=adapter.getItemAt(position);
        // Only finished rows (status 3) open. Taps on other rows do nothing.
        if(mediaTask.status==3){
            File outputFile=new File(mediaTask.outputPath);
            Intent intent=null;
            // From Android N, file Uris may not be handed to other apps, so a FileProvider content
            // Uri is used. Its authority is the package name.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                Uri uri= FileProvider.getUriForFile(this,getPackageName(),outputFile);
                intent=FileUtils.createChooserIntent(this,uri,"Open via");
            }else{
                intent=FileUtils.createFileIntent(outputFile,"Open via");
            }
            // When no app can open the file, the tap does nothing instead of throwing
            // ActivityNotFoundException.
            if(intent.resolveActivity(getPackageManager())!=null){
                startActivity(intent);
            }
        }
    }

    private void configureLibrary(){
        // Sets the conditions for the rating prompt: 2 install days, 5 launches and a remind
        // interval of 2. monitor records this launch, and the next call shows the prompt only once
        // the conditions are met.
        AppRate.with(this).setInstallDays(2).setLaunchTimes(5).setRemindInterval(2).setShowLaterButton(true).setShowTitle(false).setOnClickButtonListener(new OnClickButtonListener() {
            @Override
            public void onClickButton(int i) {

            }
        }).setShowNeverButton(true).monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the onCreate registration so the bus stops delivering events to a destroyed
        // activity.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Only ACTION_SEND is handled; any other action, such as a normal launch, does nothing here.
     * The shared stream Uri is resolved to a file path, a null path is skipped without notice, and
     * any exception is reported with a toast.
     */
    private void handleSendIntent(Intent intent){
        String action=intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            if(FFmpeg.getInstance(this).isFFmpegCommandRunning()){
                Toast.makeText(this,"Conversion in progress, please wait until finish",Toast.LENGTH_SHORT).show();
            }else {
                try {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    String path = UriPathResolver.resolve(this, uri);
                    if (path != null) {
                        Log.e("filepath",path);
                        showConvertDialog(path);
                    }
                } catch (Exception e) {
                    Toast.makeText(this,"Cannot process shared file",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

}
