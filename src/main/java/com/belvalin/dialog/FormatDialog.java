/*
 * Builds the conversion-format dialog: the constructor inflates the layout, fills the bitrate
 * spinner at once and asks the prober for the input's audio and video codecs. When the probe
 * reports codecs, a FormatListLoader built from them runs on a single-thread executor, builds the
 * target format list tagged "[fast]" or "[slow]", and posts back through the handler to fill the
 * format spinner. showWhenReady and showFormats share the showRequested and ready flags, so the
 * dialog appears once both a request and the list exist, whichever comes last. selectedFormat and
 * the codec getters read state the loader sets, so they need a probe result first.
 */
package com.belvalin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.belvalin.audioconverter.R;
import com.belvalin.converters.AudioConverter;
import com.belvalin.ffmpeg.FormatCodecs;
import com.belvalin.ffmpeg.MediaInfoProbe;
import com.belvalin.model.CodecChoice;
import com.belvalin.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FormatDialog extends AlertDialog.Builder {

    /**
     * Created with no arguments, so it is tied to the looper of the thread that builds the dialog,
     * and loader results are handed to that thread.
     */
    private Handler handler = new Handler();
    /**
     * One worker thread, so loaders run one at a time off the calling thread until show() shuts it
     * down.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private String fileName, inputPath;
    private ArrayAdapter<String> formatAdapter, bitrateAdapter;
    private Spinner formatSpinner, bitrateSpinner;
    private MediaInfoProbe prober;
    /**
     * showRequested is set by showWhenReady and ready by showFormats; each checks the other flag,
     * so whichever runs second calls show().
     */
    private boolean showRequested, ready;
    /**
     * Stays null until the probe reports codecs; the codec getters read through it.
     */
    private FormatListLoader loader;

    public FormatDialog(Context context, MediaInfoProbe prober, String fileName, String inputPath) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.dialog_conversion_format, null);
        setView(view);
        formatSpinner = (Spinner) view.findViewById(R.id.format);
        bitrateSpinner = (Spinner) view.findViewById(R.id.bitrate);
        this.fileName = fileName;
        this.inputPath = inputPath;
        this.prober = prober;

        setUp();
    }

    /**
     * Bitrates are fixed and set synchronously, while the format list only arrives later from the
     * probe.
     */
    private void setUp() {
        populateBitrates();
        probeFile();
    }

    public String selectedFormat() {
        // Entries carry a tag after the format, so "mp3   [fast]" splits on spaces to "mp3".
        // formatAdapter exists only after showFormats has run.
        return formatAdapter.getItem(formatSpinner.getSelectedItemPosition()).split(" ")[0];
    }

    public String selectedBitrate() {
        return bitrateAdapter.getItem(bitrateSpinner.getSelectedItemPosition());
    }

    public String getVideoCodec() {
        return loader.videoCodec;
    }

    public String getAudioCodec() {
        return loader.audioCodec;
    }

    /**
     * "Auto" comes first, so it is the spinner's initial selection at position 0.
     */
    private void populateBitrates() {
        List<String> bitrates = new ArrayList<>();
        bitrates.add("Auto");
        bitrates.add("128k");
        bitrates.add("160k");
        bitrates.add("192k");
        bitrates.add("320k");
        bitrateAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, bitrates);
        bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(bitrateAdapter);
        bitrateAdapter.notifyDataSetChanged();

    }

    private void probeFile() {
        prober.probe(inputPath, new MediaInfoProbe.ProbeCallback() {
            @Override
            public void onProbeResult(String audioCodec, String videoCodec) {
                loader = new FormatListLoader(videoCodec, audioCodec);
                executor.submit(loader);
            }

            @Override
            public void onProbeError(String errorText, int errorCode) {
                Toast.makeText(getContext(), "Unsupported files", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When the list is not ready yet, the flag alone is left for showFormats to act on.
     */
    public void showWhenReady() {
        showRequested = true;
        if (ready) {
            show();
        }
    }

    @Override
    public AlertDialog show() {
        // After shutdown the executor takes no new loaders, though one already submitted still
        // runs to the end.
        executor.shutdown();
        return super.show();
    }

    private class FormatListLoader implements Runnable {
        private final String videoCodec, audioCodec;

        public FormatListLoader(String videoCodec, String audioCodec) {
            this.videoCodec = videoCodec;
            this.audioCodec = audioCodec;
        }

        /**
         * Container formats join the list when the source has a video codec and audio formats when
         * it has an audio codec; the input's own extension is then dropped.
         */
        protected List<String> buildFormatList() {

            List<String> allFormats = new ArrayList<>();
            // Compared with list entries by equals, so the lowercase form is what gets removed.
            final String inputFormat = FileUtils.getExtension(fileName).toLowerCase();
            if (!TextUtils.isEmpty(videoCodec)) {
                allFormats.addAll(AudioConverter.getInstance().getContainerFormats());
            }

            if (!TextUtils.isEmpty(audioCodec)) {
                allFormats.addAll(AudioConverter.getInstance().getAudioFormats());
            }

            // Formats selected should not match the input format
            allFormats.remove(inputFormat);

            // Each entry is swapped in place for its tagged text, so the list keeps its order and
            // size.
            for (int i = 0; i < allFormats.size(); i++) {
                String format = allFormats.get(i);
                CodecChoice codecChoiceA = FormatCodecs.getAudioCodecs(format);
                CodecChoice codecChoiceV = FormatCodecs.getVideoCodecs(format);
                String formatDesc;
                // Tag each format by whether its codecs accept the source codecs
                if (TextUtils.isEmpty(videoCodec)) {
                    // Audio-only source: "[fast]" only when the format has an audio codec choice
                    // that accepts the source audio codec.
                    if (codecChoiceA != null && codecChoiceA.matches(audioCodec)) {
                        formatDesc = format + "   [fast]";
                    } else {
                        formatDesc = format + "   [slow]";
                    }
                } else {
                    // Source with video: the audio choice must accept the audio codec, and the
                    // video choice must accept the video codec or be absent; a null audio choice
                    // always gives "[slow]".
                    if (codecChoiceA != null && codecChoiceA.matches(audioCodec) &&
                            (codecChoiceV == null || codecChoiceV.matches(videoCodec))) {
                        formatDesc = format + "   [fast]";
                    } else {
                        formatDesc = format + "   [slow]";
                    }
                }
                allFormats.remove(allFormats.get(i));
                allFormats.add(i, formatDesc);
            }
            return allFormats;
        }

        /**
         * Runs on the handler's thread, where spinner adapters are replaced.
         */
        protected void showFormats(List<String> formats) {
            formatAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, formats);
            formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            formatSpinner.setAdapter(formatAdapter);
            formatAdapter.notifyDataSetChanged();
            ready = true;
            if (showRequested) {
                show();
            }
        }

        @Override
        public void run() {
            // The list is built on the executor thread, and only the finished list crosses back
            // through handler.post.
            final List<String> formats = buildFormatList();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showFormats(formats);
                }
            });
        }
    }
}
