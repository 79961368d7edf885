/*
 * Binds chat messages to list rows. getView either inflates a row or reuses a recycled one, and
 * keeps the row's child views in a ViewHolder stored as the view tag. It then fills in the text,
 * bubble side, unread badge, secure icon and an attachment area. How that area looks and what a
 * click does depends on MediaInfo.state. Binding a row can also call into ChatActivity, to mark a
 * received message checked or to send a receive check. Thumbnails load off the UI thread.
 * animateProgress records each frame in the MediaInfo, so a row that is bound again resumes from
 * that value. writeAttachmentChunk appends downloaded bytes for the download classes.
 */
package com.jalnono.android.app.jin.talk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.ChatItem.MediaInfo;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.Columns;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Backs a chat list with the caller's list (kept by reference, not copied) plus messageMap keyed
 * by getMessageId(). addMessage, clearMessages and removeMessage update both, so they stay in step.
 */
public class ChatAdapter extends BaseAdapter  {
	
	/**
	 * Holds the child views of one inflated row, so a recycled row skips the findViewById lookups.
	 * createViewHolder fills it once, and getView keeps it as the row's tag.
	 */
	static class ViewHolder {
		public TextView messageText;
		public LinearLayout attachmentNoticeLayout;
		public TextView attachmentNoticeText;
		public LinearLayout messageLayout;
		public LinearLayout contentBackgroundLayout;
		public TextView nicknameText;
		public TextView dateTimeText;
		public TextView unreadCountText;
		public FrameLayout progressLayout;
		public ImageView attachImage;
		public ProgressBar progressBar;
		public TextView progressText;
		public ImageView secureIcon;
		public FrameLayout securitySignLayout;

		private ViewHolder() {}
	}
	
    /**
     * The caller's list, so getItem and getCount follow this list's order exactly.
     */
    private final List<ChatItem> messages;
    /**
     * Lookup by id for getMessage, updateMessageBody and the download callback. When ids repeat,
     * it holds the item added last.
     */
    private final HashMap<String,ChatItem> messageMap = new HashMap<String,ChatItem>();
	/**
	 * Left package-visible because the download classes reach the activity's client and chatState
	 * through adapter.chatActivity.
	 */
	ChatActivity chatActivity;
	private TalkDatabase chatDatabase;
	
	
    /**
     * The Activity passed in must be a ChatActivity, or the cast throws ClassCastException.
     */
    public ChatAdapter(Activity context, List<ChatItem> messages) {
    	this.chatActivity = ((ChatActivity)context);
    	this.messages = messages;	
    	this.chatDatabase = TalkDatabase.getInstance(context);
    }
    
    /**
     * Called only when a new row is inflated. The message argument is not read here.
     */
    private ViewHolder createViewHolder(View view, ChatItem message) {
		ViewHolder holder = new ViewHolder();
		holder.messageText = view.findViewById(R.id.chat_message_view);
		holder.attachmentNoticeLayout = view.findViewById(R.id.chat_notice_layout);
		holder.attachmentNoticeText = view.findViewById(R.id.chat_notice_txt);
		holder.messageLayout = view.findViewById(R.id.chat_message_layout); 
		holder.contentBackgroundLayout = view.findViewById(R.id.contentWithBackground);
		holder.nicknameText = view.findViewById(R.id.chat_nickname);
		holder.dateTimeText = view.findViewById(R.id.chat_date_time);
		holder.unreadCountText = view.findViewById(R.id.not_read_count_txt);
		holder.progressLayout = view.findViewById(R.id.chat_progress_layout);
		holder.progressBar = view.findViewById(R.id.chat_progress_bar);
		holder.progressText = view.findViewById(R.id.chat_progress_text);
		holder.secureIcon = view.findViewById(R.id.secure_icon);
		holder.attachImage = view.findViewById(R.id.chat_img_attach);
		holder.securitySignLayout = view.findViewById(R.id.chat_security_sign_icon_layout);
		return holder;
	}    

	/**
	 * Finds the MediaStore row whose DATA column equals filePath, takes its _ID, asks for the
	 * MICRO_KIND thumbnail, and rotates it when the EXIF angle is above zero. It returns null when
	 * no row matches or when any step throws, because exceptions are printed and swallowed. The
	 * queries block, so ThumbnailLoadTask calls this from a worker thread.
	 */
	public static Bitmap getImageThumbnail(ContentResolver cr, String filePath) {
		Bitmap bitmap = null;
		try {
		    Cursor cursor = cr.query(
		            Media.EXTERNAL_CONTENT_URI, 
		            new String[] { Media._ID } , Media.DATA + "=?",
		            new String[] {filePath}, null);
		
		    if (cursor != null && cursor.moveToFirst()) {
		        int id = cursor.getInt
		          (cursor.getColumnIndex(Media._ID));
		        // Only the id is needed from the cursor, so it is closed before the thumbnail and
		        // EXIF work.
		        cursor.close();
		        int exifRotation = ImageUtils.getExifRotation(filePath);
		        bitmap = MediaStore.Images.Thumbnails.getThumbnail
		        (cr, id, Images.Thumbnails.MICRO_KIND, null);
		        if (exifRotation > 0) {
		        	bitmap = ImageUtils.rotateBitmap(bitmap, exifRotation);
		        }
		    }else {
		    	cursor.close();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    return bitmap;
	}      
	
	/**
	 * Rows are recycled, so both branches set the background and gravity every time, and nothing
	 * is left over from the other side. Messages not sent by me get in_message_bg and RIGHT
	 * gravity; mine get out_message_bg and LEFT. Inside the bubble, message text and nickname
	 * always sit left and the date sits right.
	 */
	private void setBubbleAlignment(ViewHolder holder, boolean sentByMe) {
		LinearLayout.LayoutParams lp = null;
	    if (!sentByMe) {
	    	holder.contentBackgroundLayout.setBackgroundResource(R.drawable.in_message_bg);
	    	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentBackgroundLayout.getLayoutParams();
	    	layoutParams.gravity = Gravity.RIGHT;        		
	    	holder.contentBackgroundLayout.setLayoutParams(layoutParams);
			lp = (LinearLayout.LayoutParams) holder.messageLayout.getLayoutParams();
			lp.gravity = Gravity.RIGHT;
	    } else {
	    	holder.contentBackgroundLayout.setBackgroundResource(R.drawable.out_message_bg);        	
	    	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentBackgroundLayout.getLayoutParams();
	    	layoutParams.gravity = Gravity.LEFT;        	
	    	holder.contentBackgroundLayout.setLayoutParams(layoutParams);        		
			lp = (LinearLayout.LayoutParams) holder.messageLayout.getLayoutParams();
			lp.gravity = Gravity.LEFT;
	    }
	    holder.messageLayout.setLayoutParams(lp);
	    
		lp = (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
		lp.gravity = Gravity.LEFT;
		holder.messageText.setLayoutParams(lp);	    
	    
		lp = (LinearLayout.LayoutParams) holder.nicknameText.getLayoutParams();
		lp.gravity = Gravity.LEFT;
		holder.nicknameText.setLayoutParams(lp);	 
		
		lp = (LinearLayout.LayoutParams) holder.dateTimeText.getLayoutParams();
		lp.gravity = Gravity.RIGHT;
		holder.dateTimeText.setLayoutParams(lp);	
	}
	
    /**
     * Neither branch calls notifyDataSetChanged, so the list shows the change only after the
     * caller does.
     */
    public void addMessage(ChatItem message, boolean isNew) {
    	if(isNew) {
    		this.messages.add(message); // to end
    	}else {
    		this.messages.add(0, message); // to top
    	}
    	// A duplicate getMessageId() replaces the map entry, but the list keeps both copies.
    	this.messageMap.put(message.getMessageId(),message);
    }
    
    public void clearMessages() {
    	this.messages.clear();
    	this.messageMap.clear();
    }
    
    /**
     * Returns null for an id that was never added or has since been removed.
     */
    public ChatItem getMessage(String messageId) {
    	if(this.messageMap.containsKey(messageId)) {
    		return this.messageMap.get(messageId);
    	}
    	return null;
    }
	
    /**
     * position must be within 0 to getCount()-1, or List.get throws IndexOutOfBoundsException.
     */
    @Override
    public ChatItem getItem(int position) {
    	if(this.messages != null) {
    		return this.messages.get(position);
    	}
    	return null;
    }

    @Override
    public int getCount() {
    	if(this.messages != null) {
    		return this.messages.size();
    	}
    	return 0;
    }

    /**
     * The id is the position. Adding an item at index 0 therefore shifts the id of every later
     * item by one.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams") 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final ChatItem message = getItem(position);
    	ViewHolder viewHolder;
    	if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) this.chatActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout root's own layout params are not
            // applied, which is why InflateParams is suppressed.
            convertView = inflater.inflate(R.layout.adapter_list_item_chat_message, null);
    		viewHolder = createViewHolder(convertView, message);
    		convertView.setTag(viewHolder);
    	} else {
    		viewHolder = (ViewHolder) convertView.getTag();
    	}
        
    	// A notice row shows only the notice text and returns before any other view is touched.
    	// For every other type, the next lines hide the notice layout again.
    	if(message.getType() == Columns.TYPE_NOTICE) {
            viewHolder.attachmentNoticeLayout.setVisibility(View.VISIBLE);
            viewHolder.messageLayout.setVisibility(View.GONE);
            viewHolder.attachmentNoticeText.setText(message.getBody());
            return convertView;
    	}
    	    	
        viewHolder.attachmentNoticeLayout.setVisibility(View.GONE);
        viewHolder.messageLayout.setVisibility(View.VISIBLE);     	        
        // Runs on every bind of a non-notice row, which includes rebinding while the list scrolls.
        this.chatActivity.setMessageDate(message.getMessageId());     
        setBubbleAlignment(viewHolder, message.isSentByMe());
        
        viewHolder.messageText.setText(message.getBody());
        viewHolder.nicknameText.setText(message.getNickname());
        viewHolder.dateTimeText.setText(message.getDateText());
        viewHolder.progressLayout.setVisibility(View.GONE);
        viewHolder.messageText.setTextColor( Color.BLACK);
        
        // Security-sign rows show the sign layout in place of the message text.
        if(message.getType() == Columns.TYPE_SECURITY_SIGN) {
        	viewHolder.securitySignLayout.setVisibility(View.VISIBLE);
        	viewHolder.messageText.setVisibility(View.GONE);
        }else {
        	viewHolder.securitySignLayout.setVisibility(View.GONE);
        	viewHolder.messageText.setVisibility(View.VISIBLE);
	        if(message.getType() == Columns.TYPE_TEXT) {
	        	if(message.getBody().trim().indexOf("http") > -1 ){
	        		try {
	        			// The offsets come from the trimmed on-screen text, which is the same
	        			// string the builder holds, so they line up with the span.
	        			String bodyTxt = viewHolder.messageText.getText().toString().trim();
	        			SpannableStringBuilder sp = new SpannableStringBuilder(viewHolder.messageText.getText().toString().trim());
	        			int httpIndex = bodyTxt.indexOf("http");
	        			int endIndex = bodyTxt.indexOf(" ",httpIndex);
	        			if(endIndex == -1) {
	        				endIndex = bodyTxt.length();
	        			}
	        			//CR이 있는 경우
	        			int spIndex = bodyTxt.indexOf('\n', httpIndex);
	        			// Requiring spIndex > httpIndex also rules out -1, which indexOf returns
	        			// when no newline follows.
	        			if(spIndex > httpIndex && spIndex < endIndex){
	        				endIndex = spIndex;
	        			}
	        			
	        			sp.setSpan(new ForegroundColorSpan(Color.BLUE), httpIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        			viewHolder.messageText.setText(sp);
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
        }
        
        // An unreadCount of 0 hides the badge.
        if(message.unreadCount == 0) {
        	viewHolder.unreadCountText.setVisibility(View.GONE);
        }else {
        	viewHolder.unreadCountText.setVisibility(View.VISIBLE);
        	viewHolder.unreadCountText.setText(""+message.unreadCount);
        }
        
        // The status becomes CHECKED only when chatActivity.updateReceiveCheck(...) returns true.
        if(message.getStatus() == Columns.STATUS_RECEIVED) {
        	if(this.chatActivity.updateReceiveCheck(message,Columns.STATUS_CHECKED))
        		message.setStatus(Columns.STATUS_CHECKED);
        }
        // This runs on every bind. sendReceiveCheck repeats each time the row is drawn while
        // readState stays NOT_READ and the other conditions hold.
        if(message.readState == Columns.NOT_READ && message.getType() != Columns.TYPE_SECURITY_SIGN && message.getType() != Columns.TYPE_INFO && message.getType() != Columns.TYPE_CONTROL && message.retryCount !=Columns.NO_RETRY){
        	if(this.chatActivity.isOtherUserSide()) {
            	this.chatActivity.sendReceiveCheck(message.getMessageId(), message.getTime());
        	}
        }
        
        if(message.isSecure()){
        	viewHolder.secureIcon.setVisibility(View.VISIBLE);
        }else{
        	viewHolder.secureIcon.setVisibility(View.GONE);
        }

        // Clearing the tag means a ThumbnailLoadTask started for this row's previous message no
        // longer matches, so it cannot draw into the row.
        viewHolder.progressLayout.setVisibility(View.GONE);
        viewHolder.attachImage.setVisibility(View.GONE);
        viewHolder.attachImage.setTag(null);
        final MediaInfo media = message.getMedia();
        // TYPE_IMAGE means finished; AUDIO and VIDEO show Cancel with progress; TEXT means not
        // yet downloaded; NONE means uploading. size holds the total bytes.
        if(media != null) {        	
        	// Shown by default for every attachment state. Only TYPE_IMAGE hides it again just
        	// below.
        	viewHolder.progressLayout.setVisibility(View.VISIBLE);        	
    		if(media.state == MediaInfo.TYPE_IMAGE) {
    			viewHolder.progressLayout.setVisibility(View.GONE);
    			// The bar is filled to 100 of 100 and labelled OPEN, although the layout stays
    			// hidden in this state.
    			viewHolder.progressBar.setMax(100);
    			viewHolder.progressBar.setProgress(100);
	        	viewHolder.progressText.setText("OPEN");
    			// Only names whose lowercase form ends in jpg, png, gif or jpeg get a thumbnail.
    			// Other finished files show no image.
    			if(this.isImageFile(media.fileName)) {
    	        	viewHolder.attachImage.setVisibility(View.VISIBLE);
    	        	// A thumbnail already held in media is drawn at once. Otherwise one is loaded
    	        	// from media.path; the task draws it but does not store it in media.
    	        	if(media.thumbnail != null) {
    	        		viewHolder.attachImage.setImageBitmap(media.thumbnail);
    	        	}else {
    	        		ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(viewHolder.attachImage,this.chatActivity.getContentResolver(), media.path);
    	        		// the row's image takes this load's result only while the row still shows it
    	        		viewHolder.attachImage.setTag(thumbnailLoadTask);
    	        		thumbnailLoadTask.execute();
    	        	}
    			}
    		}else if(media.state == MediaInfo.TYPE_AUDIO){
            	int transferred = message.getMedia().transferredBytes;
            	viewHolder.progressBar.setMax((int) media.size);
            	viewHolder.progressBar.setProgress(transferred);
            	viewHolder.progressText.setText("Cancel");
            	// Animates from the last shown value to the bytes transferred, so
            	// the bar does not jump back when the row is rebound.
            	this.animateProgress(media, viewHolder.progressBar, media.shownProgress, transferred, (int) media.size, null);
            	// Cancel in the AUDIO state sets TYPE_FILE, cancels the upload through
            	// chatActivity, and drops the message from the adapter.
            	viewHolder.progressLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
		            	System.out.println("attachment.state  ==================== "+media.state);
						media.state = MediaInfo.TYPE_FILE;
						chatActivity.cancelUpload(message.getMessageId());
						// Drops the message from both the list and the map, so
						// notifyDataSetChanged removes the row.
						ChatAdapter.this.removeMessage(message);
						notifyDataSetChanged();					
					}
				});
    		}else if(media.state == MediaInfo.TYPE_VIDEO) {
            	int transferred = message.getMedia().transferredBytes;
            	viewHolder.progressBar.setMax((int) media.size);
            	viewHolder.progressBar.setProgress(transferred);
            	viewHolder.progressText.setText("Cancel");
            	this.animateProgress(media, viewHolder.progressBar, media.shownProgress, transferred, (int) media.size, null);
            	viewHolder.progressLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// DownloadClickListener sets TYPE_VIDEO when a download starts, so this
						// click stops a running download. The message's response callback is
						// removed, then a cancel packet is sent with no callback, under a fresh id
						// taken from the current time in milliseconds.
						chatActivity.chatClient.removeCallback(message.getMessageId());
						String messageId = System.currentTimeMillis()+"";
						ChatMessage requestDownloadCancel = new ChatMessage(ChatMessage.CMD_CANCEL_DOWNLOAD_FILE, messageId, null);
						String download_request_packet = requestDownloadCancel.toJsonString(false);		
						chatActivity.chatClient.sendPacket(download_request_packet.getBytes() ,null);
					
						// State goes back to TYPE_TEXT and both counters to zero, so the next bind
						// shows DOWN and a new click can start over.
						media.state = MediaInfo.TYPE_TEXT;
						media.transferredBytes = 0;
						media.shownProgress = 0;
						File talkRoomDir = new File(Environment.getExternalStorageDirectory().toString()+"/"+AppConstants.TALK_DIR);
						if(!talkRoomDir.exists()) {
							talkRoomDir.mkdir();
						}
						String filePath = talkRoomDir.getAbsolutePath()+"/"+media.fileName;
						File targetFile = new File(filePath);
						// The file is deleted only when its resolved path stays inside talkRoomDir.
						if(isInsideDir(talkRoomDir, targetFile) && targetFile.exists()) {
							targetFile.delete();
						}
						
						// The click already runs on the UI thread, so runOnUiThread runs the
						// redraw at once.
						chatActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ChatAdapter.this.notifyDataSetChanged();
							}
						});
					
					}
				});
    		}else if(media.state == MediaInfo.TYPE_TEXT) {
            	// Not yet downloaded: an empty bar labelled DOWN, with a DownloadClickListener
            	// bound to this message and this holder.
            	viewHolder.progressBar.setMax((int) media.size);
            	viewHolder.progressBar.setProgress(0);
            	viewHolder.progressText.setText("DOWN");
            	        				
				// Zeroed so that a later download and its animation both start from the bottom of
				// the bar.
				media.transferredBytes = 0;
				media.shownProgress = 0;
				viewHolder.progressLayout.setOnClickListener(new DownloadClickListener(this,media,message,viewHolder));
    		}else if(media.state == MediaInfo.TYPE_NONE)  { //업로드 중이면
            	viewHolder.progressBar.setMax((int) media.size);
            	// a recycled row keeps no progress or click of the message it showed before
            	viewHolder.progressBar.setProgress(0);
            	viewHolder.progressLayout.setOnClickListener(null);
            	viewHolder.progressText.setText("UP");
    		}
        }
        return convertView;
    }

	/**
	 * Compares the end of the lowercase name against each extension, so "photo.JPEG" matches jpeg.
	 * A null fileName throws.
	 */
	public boolean isImageFile(String fileName) {
		String[] imgExts = new String[] {"jpg", "png", "gif", "jpeg"};
		for(String eExt : imgExts) {
			if(fileName.toLowerCase().endsWith(eExt)) {
				return true;
			}
		}
		return false;
	}	
    
	/**
	 * List.remove matches by ChatItem.equals, while the map drops the entry for the id. The list
	 * is not redrawn here.
	 */
	public void removeMessage(ChatItem message) {
		this.messages.remove(message);
		this.messageMap.remove(message.getMessageId());
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. Appending the separator stops a sibling such as "talk2" from passing as inside "talk",
	 * and the directory itself does not count as inside. Any IOException is treated as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * animateProgress runs this in onAnimationEnd, before the list redraws. Because it is an inner
	 * class, subclasses need an enclosing ChatAdapter instance.
	 */
	abstract class OnFinishListener {
		public abstract void onFinish();
	}

	/**
	 * Loads one thumbnail with getImageThumbnail in the background. It draws the result only if
	 * the ImageView's tag still points at this task; getView sets the tag before execute and
	 * clears it on every rebind.
	 */
	class ThumbnailLoadTask extends AsyncTask<Object, Void, Bitmap> {
		
		private ImageView imageView;
		private ContentResolver contentResolver;
		private String imagePath;

		public ThumbnailLoadTask(ImageView imageView, ContentResolver contentResolver, String imagePath) {
			this.imageView = imageView;
			this.contentResolver = contentResolver;
			this.imagePath = imagePath;
		}
		
        /**
         * Runs on AsyncTask's worker thread. The args are not read.
         */
        protected Bitmap doInBackground(Object... args) {
       
        	return ChatAdapter.getImageThumbnail(
        			this.contentResolver, 
        			this.imagePath);
        }
        /**
         * onPostExecute already runs on the UI thread, so runOnUiThread runs the body at once. A
         * null bitmap, or a view that shows another row by now, leaves the view unchanged.
         */
        protected void onPostExecute(final Bitmap bitmap) {
        	chatActivity.runOnUiThread(new Runnable() {
				public void run() {
	            	if(bitmap != null && imageView != null && imageView.getTag() == ThumbnailLoadTask.this) {
	            		imageView.setVisibility(View.VISIBLE);
	    	        	imageView.setImageBitmap(bitmap);
	            	}
    			}
           });
        }        
    }	
	
	/**
	 * Animates the bar from startValue to endValue over one second, easing in and out, and writes
	 * each frame to media.shownProgress. Example: shownProgress 200 and 800 transferred bytes give
	 * frames rising from 200 to 800, and a rebind part-way starts its next animation from the last
	 * frame reached. maxValue is not read, so callers set the bar's max first. Exceptions are
	 * printed and swallowed.
	 */
	public void animateProgress(final MediaInfo media, final ProgressBar progressBar, int startValue, int endValue, int maxValue, final OnFinishListener callback) {
		try {
	        final ValueAnimator animator = ValueAnimator.ofInt(startValue,endValue);
	        animator.setInterpolator(new AccelerateDecelerateInterpolator());
	        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        	int lastValue = 0;
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					lastValue = (int) valueAnimator.getAnimatedValue();
					// Each frame stores the value in media.shownProgress, so a rebound row resumes from
					// it.
					media.shownProgress = lastValue;
					progressBar.setProgress(lastValue);
				}
			});
	        animator.addListener(new AnimatorListenerAdapter() {
	    		// The optional callback runs before notifyDataSetChanged, so the redraw shows any
	    		// state the callback changes, as DownloadFinishCallback does. That redraw rebinds
	    		// rows, and getView may start a new animation for a row still transferring.
	    		public void onAnimationEnd(Animator animation) {
	    			if(callback != null) {
	    				callback.onFinish();
	    			}
	    			animator.cancel();
	    			ChatAdapter.this.notifyDataSetChanged();
	    		}
			});
	        animator.setDuration(1000);            
	        animator.start();
	        media.cached = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Sets the in-memory body to newContent, then rewrites the stored row for roomId and
	 * messageId. It parses the row's JSON body, sets the nested "body" object's "message" key to
	 * talkBodyMessage, and writes the whole JSON back. It returns true only when the update
	 * changes at least one row. If no row is found, the in-memory change and the redraw still
	 * happen. Any exception, including one for a messageId missing from the map, is printed and
	 * the method returns false.
	 */
	public boolean updateMessageBody(Context context, String messageId, String roomId, String newContent, String talkBodyMessage) {
		boolean isUpdated = false;
		try {
			this.messageMap.get(messageId).setBody(newContent);
			String selection = Columns.COL_ROOM_ID+"=? and "+Columns.COL_MESSAGE_ID+"=?";
			String[] selectionArgs = new String[]{roomId,messageId};
			ArrayList<Columns> chatDataColumns = chatDatabase.query(context, selection, selectionArgs, null);
			if(chatDataColumns.size() > 0) {
				Columns eColumns = chatDataColumns.get(0);
				String body = eColumns.body;
				org.json.simple.JSONObject oldBodyJsonObj = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(body); 	        				        		
				org.json.simple.JSONObject copyOldBodyJsonObj = (org.json.simple.JSONObject) oldBodyJsonObj.get("body");
				copyOldBodyJsonObj.put("message", talkBodyMessage);
				oldBodyJsonObj.put("body", copyOldBodyJsonObj);
				ContentValues newContentValue = new ContentValues();
				newContentValue.put(Columns.COL_BODY, oldBodyJsonObj.toString());
				int updateCount = chatDatabase.update(context, newContentValue, selection, selectionArgs);
				if(updateCount > 0) {
					isUpdated = true;
				}
			}
			// Posting the redraw puts it on the UI thread, whichever thread calls this method.
			this.chatActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					ChatAdapter.this.notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUpdated;
	}

	/**
	 * Appends receivedBytes to filePath, creating the file on first write, then returns true once
	 * the file's length reaches attachment.f_size. Example: f_size 1000, a file already at 900
	 * bytes and a 100-byte chunk return true. Synchronized on the adapter, so chunks written
	 * through it do not interleave. A failed write is printed and returns false.
	 */
	public synchronized boolean writeAttachmentChunk(String filePath, ChatMessage.TransferAttachment attachment, byte[] receivedBytes, boolean isEnd) {
		boolean isFileEnd = false;
		FileOutputStream fos = null;
		try {
			File targetFile = new File(filePath);
	        fos = new FileOutputStream(filePath,true);
	        fos.write(receivedBytes , 0, receivedBytes.length);
	        fos.flush();
	        if(targetFile.length() >= attachment.f_size) {
	        	isFileEnd = true;
	        }
	        long progress = (targetFile.length() /  attachment.f_size);
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			// Closed in finally even after a failed write. Errors from close are ignored.
			if(fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
				}
			}
		}
		return isFileEnd;
	}
}
