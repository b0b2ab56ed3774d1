/*
 * Lets the user browse storage volumes and do one of three things: pick a file, whose path is
 * returned as the result data; pick the current directory with the choose button; or, in
 * "mode.view", open files in another app. pathStack records the opened directories from a volume
 * root downward, with the shown folder on top; an empty stack means the root list in items is
 * shown. Directory listings run on a one-thread executor and reach the adapter through handler
 * posts on the main thread. The static savedDirectory lets a later instance reopen the last folder
 * visited.
 */
package com.belvalin.directorychooser.filebrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belvalin.audioconverter.R;
import com.belvalin.directorychooser.adapter.FileListAdapter;
import com.belvalin.directorychooser.model.FileItem;
import com.belvalin.ffmpeg.FormatCodecs;
import com.belvalin.util.FileUtils;
import com.belvalin.util.TrackerProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DirectoryChooser extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{

	public String testUri="content://com.android.externalstorage.documents/document/F0E9-334E/test.txt";

	private ProgressBar progressBar;
	private ListView listView;

	private FileListAdapter adapter;
	private AdView adView;
	private List<FileItem> items;
	private TextView pathView;
	private List<String> pathStack;
	private Uri uri;
	private OutputStream outputStream;
	private InputStream inputStream;

	private List<String> formats;
	private Handler handler = new Handler();

	/**
	 * Static, so it outlives this activity for the life of the process. It is set when a directory
	 * is opened outside view mode, and cleared on cancel or on backing out of the root list.
	 */
	private static String savedDirectory = "";

	private Future<?> loadTask;
	private ExecutorService executor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory_chooser);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new FileListAdapter(this);
		pathView = (TextView)findViewById(R.id.pathBar);
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.empty_view));
		progressBar = (ProgressBar)findViewById(R.id.progress);

		// A single thread runs loads one at a time, in submission order.
		executor = Executors.newFixedThreadPool(1);

		// A root list supplied by the caller takes the place of the storage scan below, which runs
		// only while items is still null.
		if(getIntent().hasExtra("initial.directory.list")){
			items =getIntent().getParcelableArrayListExtra("initial.directory.list");
		}

		// Accepted extensions come from the first extra present among audio.only, video.only and
		// file.formats, otherwise audio plus video. isAcceptedFile compares them with a
		// lower-cased extension, so an entry containing capitals never matches.
		formats = new ArrayList<String>();
		if(getIntent().hasExtra("audio.only")){
			Collections.addAll(formats,FormatCodecs.audioFormats);

		}else if(getIntent().hasExtra("video.only")){
			Collections.addAll(formats,FormatCodecs.videoFormats);
		}else if(getIntent().hasExtra("file.formats")){
			String[] fmts=  getIntent().getStringArrayExtra("file.formats");
			Collections.addAll(formats,fmts);
		}else{
			Collections.addAll(formats,FormatCodecs.audioFormats);
			Collections.addAll(formats,FormatCodecs.videoFormats);
		}
		pathStack=new ArrayList<String>();
		// View mode lists folder.path as it is, with no filter, no hidden-file skip and no
		// sorting. It leaves pathStack empty, so this folder acts as the root list.
		if(getIntent().hasExtra("mode.view")){
			String folder=  getIntent().getStringExtra("folder.path");
			items=new ArrayList<FileItem>();
			File fd=new File(folder);
			File[] filelist=fd.listFiles();
			if(filelist!=null) {
				for (File itemFd : filelist) {
					FileItem item=new FileItem(itemFd.getAbsolutePath());
					items.add(item);
				}
			}
			pathView.setText(folder);
			adapter.addAll(items);

		} else if (items == null)
		{
			items = new ArrayList<FileItem>();
			// Returns one app-specific directory per storage volume, primary first; null entries
			// stand for volumes that are not mounted.
			for (File mountedPath : ContextCompat.getExternalFilesDirs(DirectoryChooser.this, null))
			{
				if (mountedPath == null)
					continue; // no SD card

				String path = mountedPath.getAbsolutePath();
				// Cuts the path at the app's Android/data folder to get the volume root, e.g.
				// "/storage/emulated/0/Android/data/<package>/files" becomes
				// "/storage/emulated/0". The first root kept is labelled internal and later ones
				// external.
				path = path.substring(0, path.indexOf("/Android/data/com.belvalin.audioconverter"));
				if (items.size()==0)
					items.add(new FileItem(path, "Internal Storage"));
				else
					items.add(new FileItem(path, "External Storage"));
			}
			adapter.addAll(items);

			if(TextUtils.isEmpty(savedDirectory)) {
				pathView.setText("Devices");
			}else{
				// Rebuilds the stack from the first root that prefixes the saved folder. With root
				// "/storage/emulated/0" and saved ".../0/Music/Rock", it pushes the root,
				// ".../Music" and ".../Music/Rock", so back steps through each ancestor. Empty
				// segments from the leading slash are skipped.
				if(new File(savedDirectory).exists()){
					for(FileItem item:items){
						if(savedDirectory.startsWith(item.path)){
							String dir=savedDirectory.substring(0, item.path.length());
							pathStack.add(dir);
							String[] segments=savedDirectory.substring(dir.length(), savedDirectory.length()).split("/");
							for(String segment:segments){
								if(!TextUtils.isEmpty(segment)){
									dir=dir+"/"+segment;
									pathStack.add(dir);
								}
							}

							pathView.setText(dir);
							loadDirectory(dir);
							break;
						}
					}

				}
			}
		}

		

		listView.setOnItemClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.choose).setOnClickListener(this);
		findViewById(R.id.create_folder).setOnClickListener(this);
		findViewById(R.id.create_folder).setVisibility(View.INVISIBLE); // folder creation has no handler in onClick
		setupAds();
		// Analytics failures are caught so they cannot stop the screen from opening.
		try {
			Tracker tracker = TrackerProvider.getTracker(this);
			tracker.setScreenName("Choosing  file ");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	private void setupAds() {
		adView = (AdView)findViewById(R.id.adView);
		final AdRequest adRequest = new AdRequest.Builder()

				.addTestDevice("DD80C58FFF1045293DA924D13D38B36E")
				.addTestDevice("7D85A2681E1E33E363A98246C0BC691F")
				.build();

		// The ad view is made visible only once an ad has loaded.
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
	 * Cancels any earlier load, interrupting it if it is already running, then queues a loader for
	 * dir on the worker thread.
	 */
	private void loadDirectory(String dir){
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask=null;
		}
		loadTask = executor.submit(new DirectoryLoader(dir, pathStack.size()));
	}



	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		executor.shutdownNow();
	}

	/**
	 * Directories always pass so the user can descend into them. A file passes only when its
	 * lower-cased extension equals an entry in acceptedExtensions.
	 */
	private boolean isAcceptedFile(File file, String[] acceptedExtensions)
	{
		if (file != null && file.isDirectory())
			return true;

		for (String ext : acceptedExtensions)
			if (ext.equals(getExtension(file.getName()).toLowerCase()))
				return true;
		return false;
	}

	private String getExtension(String path)
	{
		// lastIndexOf is at most length minus one, so any non-empty name takes this branch. A name
		// with no dot returns itself lower-cased, e.g. "README" gives "readme".
		if (!TextUtils.isEmpty(path) && path.lastIndexOf(".") < path.length())
			return path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		else
			return "";
	}

	private boolean isReadableDirectory(File directory)
	{
		return directory != null && directory.isDirectory() && directory.canRead();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			FileItem selected = adapter.getItem(position);
			
			// A file ends the walk. Outside view mode its path goes back as the result data. In
			// view mode it is offered to other apps: through a FileProvider content URI, whose
			// authority is the package name, on API 24 and up, and through a file URI below that.
			// The intent starts only if some activity can handle it.
			if (!new File(selected.path).isDirectory())
			{
				Intent result = new Intent();
				result.setData(Uri.parse(selected.path));
				if(getIntent().hasExtra("mode.view")){
					File file=new File(selected.path);
					Intent openIntent;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						openIntent=FileUtils.createChooserIntent(this,FileProvider.getUriForFile(this,getPackageName(),file),"Open via");
					} else {

						openIntent=FileUtils.createFileIntent(file,"Open via");
					}
					if (openIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(openIntent);
					}
				}else{
					setResult(RESULT_OK, result);
					finish();
				}
				return;
			}
			// A directory is pushed and loaded; outside view mode it also becomes the folder
			// reopened next time.
			if(!getIntent().hasExtra("mode.view")){
				savedDirectory = selected.path;
			}
			pathStack.add(selected.path);
			pathView.setText(selected.path);


			loadDirectory(selected.path);
		}catch (Exception e){e.printStackTrace();}
	}
	@Override
	public void onBackPressed()
	{
		// With more than one entry, pops back to the parent and reloads it. With exactly one,
		// returns to the root list from items without a load. With an empty stack, forgets the
		// saved folder (outside view mode) and leaves the screen.
		if (pathStack.size() > 1)
		{
			pathStack.remove(pathStack.size() - 1);
			loadDirectory(pathStack.get(pathStack.size() - 1));
			pathView.setText(pathStack.get(pathStack.size() - 1));

		}
		else if (pathStack.size() == 1)
		{
			pathStack.remove(pathStack.size() - 1);
			adapter.clear();
			adapter.addAll(items);
			if(!getIntent().hasExtra("mode.view")){
				pathView.setText("Devices");
			}

			findViewById(R.id.create_folder).setVisibility(View.INVISIBLE);
		}
		else if (pathStack.size() == 0)
		{
			if(!getIntent().hasExtra("mode.view")){
				savedDirectory = "";
			}
			super.onBackPressed();
		}

	}
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.choose)
		{
			// Checks by creating a real file. On the device list, with an empty stack, no folder
			// is chosen.
			if (!pathStack.isEmpty() && canWriteTo(pathStack.get(pathStack.size()-1)))
			{
				Intent result = new Intent();
				result.setData(Uri.parse(pathStack.get(pathStack.size()-1)));
				setResult(RESULT_OK, result);
				finish();
			}
			else
				Toast.makeText(this, "Cannot write into this directory, permission denied", Toast.LENGTH_SHORT).show();
		}
		else if (v.getId() == R.id.cancel)
		{
			setResult(RESULT_CANCELED);
			if(!getIntent().hasExtra("mode.view")){
				savedDirectory = "";
			}
			finish();
		}
	}

	/**
	 * Probes by creating an empty file named after the current time in milliseconds, then deleting
	 * it. Returns false when creation throws or a file of that name already exists.
	 */
	private boolean canWriteTo(String directoryPath)
	{
		String testFileName = System.currentTimeMillis() + "";
		File testFile = new File(directoryPath, testFileName);
		try
		{
			if (testFile.createNewFile())
			{
				testFile.delete();
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 only logs; request code 500 reads the returned document line by line into
		// the log.
		if (requestCode == 1) {
			Log.e("Permission", "granted");
		}

		if (requestCode == 500) {
			if (resultCode == RESULT_OK) {
				Log.e("file path", data.getDataString());

				try {
					uri = Uri.parse(testUri);
					outputStream = getContentResolver().openOutputStream(data.getData());
					inputStream = getApplicationContext().getContentResolver().openInputStream(data.getData());

					BufferedReader reader = new BufferedReader(new
							InputStreamReader(inputStream));
					String str = "";


					while ((str = reader.readLine()) != null) {
						Log.e("Result", str);
					}



				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}




			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Lists one directory off the main thread. The first post clears the list and shows the
	 * spinner; the second, queued after it on the same handler, adds the results, so the clear
	 * always runs first.
	 */
	private class DirectoryLoader implements Runnable {

		private final String path;
		private final int depth;

		protected void showLoading() {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setAnimation(AnimationUtils.loadAnimation(DirectoryChooser.this, android.R.anim.fade_in));
			adapter.clear();
		}

		public DirectoryLoader(String path,int depth) {
			this.path = path;
			this.depth=depth;

		}

		/**
		 * Keeps the entries of a readable directory whose names do not start with a dot and that
		 * pass the format filter. They are sorted by lower-cased name, so "apple" comes before
		 * "Banana". An unreadable path yields an empty list.
		 */
		private List<FileItem> listDirectory(String path) {
			List<FileItem> localFiles = new ArrayList<FileItem>();


			if (isReadableDirectory(new File(path)))
			{
				for (File file : new File(path).listFiles())
				{

					if (file.getName().startsWith("."))
						continue;
					if (isAcceptedFile(file, formats.toArray(new String[0])))
					{
						localFiles.add(new FileItem(file.getAbsolutePath()));
					}
				}
			}

			//local sorting

			Collections.sort(localFiles, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem object1, FileItem object2) {
					return object1.name.toLowerCase().compareTo(object2.name.toLowerCase());
				}
			});

			return localFiles;
		}

		protected void showResults(final List<FileItem> items) {

			adapter.addAll(items);
			progressBar.setVisibility(View.GONE);
			progressBar.setAnimation(AnimationUtils.loadAnimation(DirectoryChooser.this, android.R.anim.fade_out));
		}

		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showLoading();
				}
			});
			final List<FileItem> files = listDirectory(path);

			handler.post(new Runnable() {
				@Override
				public void run() {
					showResults(files);
				}
			});
		}
	}
}
