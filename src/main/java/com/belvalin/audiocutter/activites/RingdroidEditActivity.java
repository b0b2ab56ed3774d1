/*
 * Lets the user cut a span out of an audio file. onCreate reads the source path from the launching
 * intent's data and wires the save button. That button opens a name dialog seeded with the source
 * name minus its extension. The dialog's reply message carries the chosen name to saveCut, which
 * builds an ffmpeg command from the start and end fields and runs it asynchronously. Only a
 * successful run sets a result and finishes, so after a failure Back returns RESULT_CANCELED.
 */
package com.belvalin.audiocutter.activites;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belvalin.audioconverter.R;
import com.belvalin.audiocutter.widgets.FileSaveDialog;
import com.belvalin.util.FileUtils;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;

/**
 * Audio cutter for the file whose path comes as the ACTION_EDIT data. Save asks for a name, writes
 * the part between the start and end seconds into the Audio folder with ffmpeg, and returns the
 * new file's path in "s_src_path".
 */
public class RingdroidEditActivity extends AppCompatActivity {

    private String sourcePath;
    private EditText startField, endField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        // The intent must carry data. The path is kept for the title, the proposed name and the
        // ffmpeg input.
        sourcePath = getIntent().getData().getPath();
        setTitle(new File(sourcePath).getName());
        startField = (EditText) findViewById(R.id.start_time);
        endField = (EditText) findViewById(R.id.end_time);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = new File(sourcePath).getName();
                // The Handler is made on the main thread, so saveCut runs there. msg.obj must hold
                // the chosen name, since toString on a null obj would throw.
                Message reply = Message.obtain(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        saveCut(msg.obj.toString());
                    }
                });
                // The name must contain a dot. For song.wav the dialog is offered song.
                new FileSaveDialog(RingdroidEditActivity.this, getResources(),
                        name.substring(0, name.lastIndexOf('.')), reply).show();
            }
        });
    }

    private void saveCut(String name) {
        // The output keeps the source extension, so a name of song_trimmed for song.wav gives the
        // Audio directory plus /song_trimmed.wav.
        final String outputPath = FileUtils.getAudioDirectory() + "/" + name + "."
                + FileUtils.getExtension(sourcePath);
        // The fields are passed as typed. -y overwrites an existing output. Plain seconds such as
        // 2 and 5 give a 3-second cut, while start 5 and end 2 ends in onFailure.
        String[] cmd = {"-y", "-i", sourcePath, "-ss", startField.getText().toString(),
                "-to", endField.getText().toString(), outputPath};
        try {
            // A save while another ffmpeg command is running lands in the catch below.
            FFmpeg.getInstance(this).execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    // The new path travels back under s_src_path before finish, so the caller gets
                    // it with RESULT_OK.
                    setResult(RESULT_OK, new Intent().putExtra("s_src_path", outputPath));
                    finish();
                }

                @Override
                public void onFailure(String message) {
                    // No result is set and the activity stays open, so the user can change the
                    // times and save again.
                    Toast.makeText(RingdroidEditActivity.this, "Cannot cut this file", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Toast.makeText(this, "Conversion in progress, please wait until finish", Toast.LENGTH_SHORT).show();
        }
    }
}
