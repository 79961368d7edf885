/*
 * Builds the rows of a media list from three sources: device audio grouped by folder, the songs of
 * one folder, or a list of stream broadcasts. Each loader clears the shared lists, turns its
 * records into MediaInfo values and passes them to addItem, which wraps each one in a MediaItem
 * and skips repeated media ids. getView draws a row and starts a background task when its
 * thumbnail is missing; the row's tag makes a late task leave a reused row alone. The loading flag
 * is set when a load begins and cleared once the list has been refreshed.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources.Theme;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.net.ChatMessage.MusicBroadcast;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * List adapter over MediaItem rows whose thumbnails fill in lazily and whose title is highlighted
 * for the current folder or stream.
 */
public class MediaListAdapter extends BaseAdapter {

	/**
	 * Rows in display order; getCount, getItem and getView all read this list.
	 */
	private ArrayList<MediaItem> items = new ArrayList<MediaListAdapter.MediaItem>();
	/**
	 * Keys are media ids parsed as long, so addItem keeps only the first item for each id.
	 */
	private HashMap<Long,MediaItem> itemsById = new HashMap<Long, MediaListAdapter.MediaItem>();
	/**
	 * Snapshot of items taken by setPlayPath; later clears of items do not change it.
	 */
	private ArrayList<MediaItem> playItems = new ArrayList<MediaListAdapter.MediaItem>();
	private String highlightTitle = null;
	private boolean loading = false;
	private MainActivity activity;

	Bitmap defaultIcon = null;
	Bitmap musicIcon = null;
	/**
	 * Last list given to loadBroadcasts, kept so reloadBroadcasts can rebuild the same rows.
	 */
	ArrayList<MusicBroadcast> musicBroadcasts;

	public static class MediaInfo {
		/**
		 * Values for kind: 0 is a folder entry, 1 a local song, 2 a network stream.
		 */
		public static int TYPE_FOLDER=0, TYPE_LOCAL=1, TYPE_STREAM=2;
		public String path;
		public String title;
		public String mediaId;
		public int kind = TYPE_LOCAL;
		public long size;
		public long duration;
		public String imageUrl;
	}
	
	/**
	 * Formats milliseconds as [h:]m:ss, with the hour part only when it is above zero and minutes
	 * not padded. Example: 3,725,000 ms gives hours 1, minutes 125,000/60,000 = 2, seconds
	 * 5,000/1,000 = 5, so "1:2:05"; 65,000 ms gives "1:05".
	 */
	public static String formatDuration(long dur) {
		int hours = (int) (dur / (60*60*1000));
		int minutes = (int) (dur % (60*60*1000)) / (60*1000);
		long ts = dur % (60*1000);
		int seconds = (int) (ts / 1000);
		return (hours <= 0 ? "" : hours+":") +minutes+":"+(seconds < 10 ? "0"+seconds : ""+seconds);
	}
	
	public void addItem(Bitmap thumb, MediaInfo info) {
		MediaItem item = new MediaItem();
		item.setTitle(info.title);
		item.info = info;
		item.kind = info.kind;
		// The subtitle depends on kind: a stream shows its URL, a folder shows its song count, and
		// a song shows its size and duration. The folder case needs songsByFolder to hold
		// info.path as a key.
		item.setSubtitle(info.kind == MediaInfo.TYPE_STREAM ?  info.path : 
			info.kind == MediaInfo.TYPE_FOLDER ? ("MUSIC : " +songsByFolder.get(info.path).size())
				 :(FileSizeFormatter.formatSize(info.size)+", "+formatDuration(info.duration)));
		// The row id is the identity hash of the MediaInfo, not the media id.
		item.setItemId(info.hashCode());
		item.setFile(new File(info.path));
		item.setThumbnail(thumb);
		// mediaId must parse as a long, or Long.valueOf throws. A repeated id drops the new item.
		if (!itemsById.containsKey(Long.valueOf(info.mediaId))) {
			items.add(item);
			itemsById.put(Long.valueOf(info.mediaId), item);
		}
	}

	public void clearItems() {
		items.clear();
		if (songsByFolder != null) {
			songsByFolder.clear();
		}
		itemsById.clear();
	}
	
	public File getBrowseDir() {
		return browseDir;
	}

	public File getMusicDir() {
		return musicDir;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	

	@Override
	public Object getItem(int position) {
		MediaItem item = null;
		try {
			item = items.get(position);
		} catch (Exception e ) {}
		return item;
	}
	
	@Override
	public long getItemId(int position) {
		long result = 0L;
		try {
			MediaItem item = items.get(position);
			result = item.getItemId();
		} catch (Exception e ) {}
		return result;
	}

	/**
	 * Folder path to its songs, rebuilt by each loadItems call and read by addItem for folder
	 * subtitles.
	 */
	private HashMap<String,ArrayList<MediaInfo>> songsByFolder;
	private File browseDir;
	private File musicDir;
	
	int normalColor, highlightColor;
	
	/**
	 * The context must be a MainActivity, or the cast throws. The normal title color is resolved
	 * from the theme's textColor attribute.
	 */
	public MediaListAdapter(Context context) {
		
		activity = (MainActivity)context;
		defaultIcon  =BitmapFactory.decodeResource(context.getResources(), R.drawable.directory_icon);
		musicIcon  =BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_music);
		
        TypedValue typedValue = new TypedValue();
        Theme theme = activity.getTheme();
        theme.resolveAttribute (android.R.attr.textColor, typedValue, true);
        normalColor = typedValue.data;
        highlightColor = Color.parseColor("#ff9900");        
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();

		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_media_list_view, parent, false);
		}

        ImageView imageView = convertView.findViewById(R.id.imageView1);
        TextView titleView = convertView.findViewById(R.id.textView1);
        TextView subtitleView = convertView.findViewById(R.id.textView2);
        ImageView btnClose = convertView.findViewById(R.id.tab_item_close_btn);
        CheckBox checkBox = convertView.findViewById(R.id.list_check_box);
        
        btnClose.setVisibility(View.GONE);
        checkBox.setVisibility(View.GONE);

        // A recycled row may still hold an earlier item's bitmap until the async task below
        // finishes. The tag names the row's item, so a task for an earlier item leaves it alone.
        MediaItem item = items.get(position);
        imageView.setTag(item);

        if (item.kind == MediaInfo.TYPE_STREAM) {
	        // Streams are fetched again until a download succeeds, because only a successful
	        // decode sets thumbnailLoaded.
	        if (!item.thumbnailLoaded) {
				new RemoteImageTask(imageView).execute(item);
	        } else {
		        imageView.setImageBitmap(item.getThumbnail());
	        }
        } else {
	        // Folder rows come with the folder icon, so only local songs, which are added with no
	        // thumbnail, start a load here.
	        if(item.thumbnail == null){
	        	new ThumbnailLoadTask(imageView, item).execute();
	        } else{
		        imageView.setImageBitmap(item.getThumbnail());
	        }
       }
        
        titleView.setText(item.getTitle());
        subtitleView.setText(item.getSubtitle());
        int titleColor = normalColor;
        if (item.info.kind == MediaInfo.TYPE_STREAM) {
			if (highlightTitle != null && highlightTitle.equals(item.getTitle())) {
				titleColor = highlightColor;
			}
        } else {
	        // Only the last path component is compared, so any row whose file name matches the
	        // music folder's name is highlighted.
	        if (getMusicDir() != null && getMusicDir().getName().equals(item.getFile().getName())) {
	        	titleColor = highlightColor;
			}
        }
        titleView.setTextColor(titleColor);

		return convertView;
	}
	
	/**
	 * Loads a local song's embedded cover art off the UI thread and stores it on the item, so
	 * later getView calls reuse it.
	 */
	class ThumbnailLoadTask extends AsyncTask<Object, Void, Bitmap> {
		private ImageView view;

		public ThumbnailLoadTask(ImageView imageView, MediaItem item) {
			view = imageView;
			this.item = item;
		}

		private MediaItem item; 
	
		@Override
		protected Bitmap doInBackground(Object... params) {
	        Bitmap result = item.getThumbnail();
	        File file = item.getFile();

	        if(file != null){
		        if(file.exists() && file.isFile()){
					// loadEmbeddedArt already falls back to the music icon, so the null check
					// below only adds a second fallback.
					result = loadEmbeddedArt(file.getAbsolutePath());
					if(result == null){
						result = musicIcon;
					}
		        	item.setThumbnail(result);
		        }
	        }
	        
			return result;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// The row has been reused for another item, so the bitmap is still kept on the item
			// but not shown.
			if (view.getTag() != item) return;
			// onPostExecute already runs on the UI thread, so this block runs at once.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        if(result == null || view == null){
			        	view.setImageBitmap(defaultIcon);
			        } else{
				        view.setVisibility(View.VISIBLE);
			        	view.setImageBitmap(result);
			        }
			    }
			});
	    }
	}
	
	/**
	 * Reads the picture embedded in an audio file's metadata and decodes it; on any failure, or
	 * when the file has none, it returns the music icon.
	 */
	public Bitmap loadEmbeddedArt(String path) {

	    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
	    
		Bitmap result = null;
		
	    try {

		    mmr.setDataSource(path);
		    byte []data = mmr.getEmbeddedPicture();

		    if(data != null){
		        result = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
		    }
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The retriever is released whether or not reading succeeded.
			try { mmr.release(); } catch (Exception e) {}
		}

	    return (result == null ? musicIcon : result);
	
	}
	/**
	 * Queries external audio in the given sort order and groups the rows by each file's parent
	 * directory's absolute path. With a display-name sort, each folder's list is in name order.
	 */
	public HashMap<String,ArrayList<MediaInfo>> queryMediaByFolder(Context context, String sortOrder) {
		HashMap<String,ArrayList<MediaInfo>> result = new HashMap<String, ArrayList<MediaInfo>>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION
        };

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null, sortOrder);

        while (cursor != null && cursor.moveToNext()) {
        	MediaInfo mediaInfo = new MediaInfo();
        	// Columns are read by their index in the projection: id, data path, display name,
        	// size, duration.
        	mediaInfo.mediaId = cursor.getString(0);
        	mediaInfo.path = cursor.getString(1);
        	mediaInfo.title = cursor.getString(2);
        	mediaInfo.kind = MediaInfo.TYPE_LOCAL;
        	mediaInfo.size = cursor.getLong(3);
        	mediaInfo.duration = cursor.getLong(4);
        	
        	File file = new File(mediaInfo.path);
        	String dir = file.getParentFile().getAbsolutePath();
        	if (!result.containsKey(dir)) {
        		ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();
        		list.add(mediaInfo);
        		result.put(dir,list);
        	} else {
        		result.get(dir).add(mediaInfo);
        	}
        }
        if (cursor != null) cursor.close();
		return result;
    } 
	
	public ArrayList<MediaItem> getPlayItems() {
		return playItems;
	}
	
	/**
	 * With showProgress false the load runs straight on the UI thread. Otherwise a spinner dialog
	 * is shown, and once it is visible loadItems runs on a new thread, which dismisses it.
	 * Exceptions from loadItems are swallowed.
	 */
	public void loadMedia(final String folder, final boolean showProgress, final boolean quiet) {
		
		try {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (!showProgress) {
						try {
							loadItems(null,folder, quiet);
						} catch (Exception e) {}
						return ;
					}
					final ProgressDialog dialog = new ProgressDialog(activity);
					dialog.setTitle("Please wait");
					dialog.setMessage("Now loading");
	
					dialog.setCancelable(false);
					dialog.setIndeterminate(true);
					
					Window window = dialog.getWindow();
				    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					
				    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						
						@Override
						public void onShow(DialogInterface dialogInterface) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										loadItems(dialog, folder, quiet);
									} catch( Exception e) {
									}
								}
							}).start();
						}
					});
					dialog.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * A null path lists one folder entry per directory, sorted by path. A non-null path lists the
	 * songs of that exact directory key. The UI refresh, the path display and clearing loading are
	 * all posted to the UI thread; an error clears loading at once.
	 */
	public void loadItems(final ProgressDialog dialog, final String path, boolean quiet) {
		try {
			// The folder map is rebuilt on every load, so folder counts reflect the media store at
			// this moment.
			songsByFolder = queryMediaByFolder(activity, MediaStore.Audio.Media.DISPLAY_NAME + " ASC");
			if (songsByFolder.size() > 0) {
				if (path == null) {
					browseDir = null;
					ArrayList<String> keyList = new ArrayList<String>(songsByFolder.keySet());
					Collections.sort(keyList);
	
					for (int i = 0; i < keyList.size(); i++) {
						String p = keyList.get(i);
						File dir = new File(p);
						MediaInfo mi = new MediaInfo();
						mi.path = dir.getAbsolutePath();
						mi.duration = 0;
						// Folder ids are their index in the sorted keys, so each folder gets a
						// distinct id for addItem.
						mi.mediaId = i+"";
						mi.title = dir.getName();
						mi.kind = MediaInfo.TYPE_FOLDER;
						mi.size = 0;
						addItem(defaultIcon, mi);
					}
				} else {
					// The path must match a key exactly, as an absolute parent path; an unknown
					// path adds nothing.
					ArrayList<MediaInfo> list = songsByFolder.get(path);
					browseDir = new File(path);
					if  ( list != null ) {
						for (int k = 0; k < list.size(); k++) {
							addItem(null, list.get(k));
						}
					}
				}
			}
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
					if (path != null) {
						// The shown path drops the external storage prefix; the folder list shows
						// an empty path.
						String newDir = path.replace(Environment.getExternalStorageDirectory()+"","");
						activity.showMusicPath(newDir, false);
					} else {
						activity.showMusicPath("",false);
					}
					loading = false;
				}
			});
			
		} catch (Exception ex) {

			ex.printStackTrace();
			loading = false;

		} finally {

			// Runs before the posted refresh, but items were filled synchronously above, so the
			// empty check sees the loaded count.
			if (dialog != null) {
				dialog.dismiss();
			}
			
			if (!quiet && items.size() == 0) {
				activity.onMediaListEmpty();
			}
			
		}
	}

	public void reloadBroadcasts() {
		if (musicBroadcasts != null) {
			loadBroadcasts(musicBroadcasts);
		}
	}
	/**
	 * Two passes, both case-insensitive: first a plain substring match, then one that ignores
	 * whitespace. Example: "mysong" misses "My Song" in the first pass and matches in the second.
	 * The first match in list order wins; any exception gives null.
	 */
	public MediaItem findItemByTitle(String title) {
		MediaItem result = null;
		try {
			for (int i = 0; i < items.size(); i++) {
				MediaItem item = items.get(i);
				if (item.getTitle().toLowerCase().indexOf(title.toLowerCase()) > -1) {
					result = item;
					break;
				}
			}
			if (result == null) {
				for (int i = 0; i < items.size(); i++) {
					MediaItem item = items.get(i);
					if (item.getTitle().toLowerCase().replaceAll("\\s", "").indexOf(title.toLowerCase().replaceAll("\\s", "")) > -1) {
						result = item;
						break;
					}
				}
			}
		} catch (Exception e) {}
		return result;
	}

	/**
	 * One row; info keeps the source record, and thumbnail is filled by addItem or a background
	 * task.
	 */
	public class MediaItem {
		private long itemId;
		private File file;
		public int kind;
		public MediaInfo info;
		private Bitmap thumbnail;
		public boolean thumbnailLoaded = false;

		private String title;
		private String subtitle;
		public String getSubtitle() {
			return subtitle;
		}
		public File getFile() {
			return file;
		}
		public Bitmap getThumbnail() {
			return thumbnail;
		}
		public long getItemId() {
			return itemId;
		}
		public String getTitle() {
			return title;
		}
		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}
		public void setFile(File file) {
			this.file = file;
		}
		public void setThumbnail(Bitmap thumbnail) {
			this.thumbnail = thumbnail;
		}
		public void setItemId(long itemId) {
			this.itemId = itemId;
		}
		public void setThumbnailLoaded(boolean thumbnailLoaded) {
			this.thumbnailLoaded = thumbnailLoaded;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}


	public void setMusicDir(File musicDir) {
		this.musicDir = musicDir;
		notifyDataSetChanged();
	}

	/**
	 * Saves the path in preferences and copies the current rows into playItems; ArrayList.clone
	 * copies the list but shares the items.
	 */
	public void setPlayPath(String path) {
		AppPrefs.putString(activity, "PLAY_MUSIC_DIR_PATH", path);
		playItems.clear();
		playItems = (ArrayList<MediaItem>) items.clone();
	}
	public void setHighlightTitle(String highlightTitle) {
		this.highlightTitle = highlightTitle;
	}

	public void loadFolder(String path) {
		beginLoad(path, false);
	}
	
	/**
	 * Marks loading, empties the rows and loads without a progress dialog; loadFolder uses quiet
	 * false so an empty result calls onMediaListEmpty.
	 */
	public void beginLoad(final String path,final boolean quiet) {
		loading = true;
		clearItems();
		loadMedia(path, false, quiet);
	}
	
	/**
	 * Downloads a stream's image from its imageUrl, stores it on the item and marks it loaded only
	 * on success.
	 */
	private class RemoteImageTask extends AsyncTask<MediaItem, Void, Bitmap> {
		ImageView view;
		MediaItem item;

		public RemoteImageTask(ImageView view) {
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(MediaItem... params) {
			Bitmap result = null;
			item = params[0];
			InputStream is = null;
			try {
				is = new URL(item.info.imageUrl).openStream() ;
				result  = BitmapFactory.decodeStream(is);
				item.setThumbnail(result);
				item.setThumbnailLoaded(true);
			
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) try { is.close(); } catch (Exception ex) {}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Sets the result, possibly null, only if the row still shows this item.
			if (view.getTag() == item) view.setImageBitmap(result);
	    }
	}

	/**
	 * Replaces the rows with one stream entry per broadcast, using the list index as media id, and
	 * refreshes at once. The list is kept for reloadBroadcasts.
	 */
	public void loadBroadcasts(ArrayList<MusicBroadcast> broadcasts) {
		loading = true;
		clearItems();
		this.musicBroadcasts = broadcasts;
		
		for (int i = 0; i < broadcasts.size(); i++) {
			MusicBroadcast rb = broadcasts.get(i);
			MediaInfo mi = new MediaInfo();
			mi.path = rb.url;
			mi.duration = 0;
			mi.mediaId = ""+i;
			mi.title = rb.title;
			mi.imageUrl = rb.img;
			mi.kind = MediaInfo.TYPE_STREAM;
			mi.size = 0;
			addItem(musicIcon, mi);
		}
		notifyDataSetChanged();
		setLoading(false);
	}
}
