/*
 * Runs one side of a two-party video call. onCreate wires the UI, sets up audio routing and starts
 * the remote renderer, audio capture and camera preview, then connects to the chat server through
 * the inner VideoChatConnection. Text frames reach onChatMessage and binary frames reach
 * onBinaryMessage unless a pending callback claims them by message id, and binary audio, image or
 * video frames go to the renderer. The fields peerAccepted, callEnded, closed, progressBar and
 * connection are read and written by UI listeners, worker threads and connection callbacks alike.
 * The stop button, the cancel button, timeouts, a remote stop and onStop all call endCall, which
 * restores audio, releases capture and camera, may send a stop notice, closes the connection and
 * finishes the activity.
 */
package com.jalnono.android.app.jin.talk.media;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.AppConstants;
import com.jalnono.android.app.jin.talk.ChatActivity.ChatState;
import com.jalnono.android.app.jin.talk.JinActivity;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.net.ChatMessage.Alert;
import com.jalnono.android.app.jin.talk.net.ChatMessage.ChatUser;
import com.jalnono.android.app.jin.talk.net.ChatMessage.GetClientInfo;
import com.jalnono.android.app.jin.talk.net.ChatMessage.TransferBin;
import com.jalnono.android.app.jin.talk.net.ChatMessage.TransferText;
import com.jalnono.android.app.jin.talk.net.MessageBase;
import com.jalnono.android.app.jin.talk.net.TalkConnection;
import com.jalnono.android.app.jin.talk.net.TalkConnection.ResponseCallback;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.AudioRouteHelper;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

import com.google.gson.Gson;
import okio.ByteString;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.List;

public class VideoChatActivity extends JinActivity {
	private VideoChatView videoRenderer;
	
	/**
	 * Holds 0 or 1. switchCamera toggles between the two, onCreate sets 1 before the first
	 * initCamera, and populateResolutions files a value of 1 under the front-camera preference
	 * key.
	 */
	int cameraId = 0;
	private CameraPreview previewView;
	private AudioCaptureThread audioCapture;
	private CameraHolder cameraSession;

	/**
	 * Replaced by a new instance on every connectServer call. reconnect closes it and sets it to
	 * null before connecting again.
	 */
	public VideoChatConnection connection;

	/**
	 * Filled from the "MyChatState" extra in readIntentExtras, with its group fields cleared so
	 * outgoing messages go to a single device.
	 */
	public ChatState chatRoomInfo;
	/**
	 * Taken from the "StartOption" extra. REQUEST_VIDEO_CHAT marks the calling side and
	 * ACCEPT_VIDEO_CHAT the answering side, and each one drives a different branch after
	 * connecting.
	 */
	private int startOption = ChatMessage.Option.DEFAULT;

	/**
	 * Set true by an ACCEPT_VIDEO_CHAT text addressed to this device, by any audio, image or video
	 * binary frame, or when this side sends its own accept. Set false by an ERROR_DISCONNECT alert
	 * and by reconnect. Camera tap switching, the countdown's cancel decision and the
	 * loading-dialog watchdog all read it.
	 */
	private boolean peerAccepted = false;

	/**
	 * Set when a broadcast reports a reject, disconnect or stop, so the countdown thread does not
	 * send a cancel for a call that is already over.
	 */
	private boolean remoteDisconnected = false;

	/**
	 * Filled by initCamera. The preview uses the full size before the peer accepts and one third
	 * of each side afterwards in switchCamera.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Once true, releaseResources no longer sends the stop notice and reconnect ends the call
	 * instead of reconnecting.
	 */
	private boolean callEnded = false;

	private LinearLayout settingsLayout;

	private LinearLayout waitLayout;
	private ProgressBar progressBar;
	private TextView progressText;
	private LinearLayout cancelLayout;
	private ImageView cameraButton;
	private ImageView stopButton;
	private ImageView settingsButton;

	private FrameLayout previewContainer;
	private FrameLayout remoteViewContainer;

	private ProgressDialog loadingDialog;
	/**
	 * Keeps showLoadingDialog from posting a second dialog. The dialog's dismiss listener clears
	 * it.
	 */
	private boolean loadingShown = false;
	/**
	 * Cleared when the peer accepts, so neither the countdown nor the cancel button sends
	 * CANCEL_VIDEO_CHAT after that.
	 */
	private boolean canCancel = true;

	private SeekBar volumeSeekBar;

	/**
	 * Counts only reconnect attempts. connectServer tests it before incrementing, so with a limit
	 * of 10 the reconnects that pass have counts 0 through 10, which makes eleven attempts, and
	 * the twelfth call ends the call.
	 */
	private int connectAttempts = 0;
	private int maxConnectAttempts = 10;

	private boolean closed = false;
	private TalkDatabase database;

	private ImageView securityIcon;
	/**
	 * Starts at the HIGH value of 5. onCreate overwrites it through setSendInterval from the saved
	 * transfer level.
	 */
	private int sendInterval = 5;

	private ImageView hideMenuIcon;
	private Handler handler;

	/**
	 * Set by the cancel button so the countdown thread does not send a second CANCEL_VIDEO_CHAT.
	 */
	private boolean cancelRequested = false;
	/**
	 * Speakerphone state read on entering the call. setAudioMode compares against it to decide
	 * whether this class forced the speaker on.
	 */
	private boolean speakerphoneWasOn;

	private boolean speakerphoneForced = false;
	/**
	 * -1 means no volume was saved. setAudioMode saves a volume only on the speaker path, so the
	 * same value tells on exit which route was taken on entry.
	 */
	private int savedStreamVolume = -1;
	private int originalAudioMode;
	/**
	 * Set in onResume and cleared in onDestroy.
	 */
	public static VideoChatActivity currentInstance=null;

	/**
	 * Registered in onCreate for "MEDIA_BROADCAST_ACTION_NAME" and unregistered in onDestroy. Each
	 * intent goes to onBroadcastReceived.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			onBroadcastReceived(intent);
		}
	};

	/**
	 * Synchronized, so the countdown thread, the watchdog thread and UI callbacks cannot
	 * interleave teardown. There is no early return on a second run: onStop and onDestroy both
	 * call it, and the second run finds callEnded already true, so no second stop notice is sent.
	 */
	private synchronized void endCall(boolean sendQuitNotice) {
		try {
			closed = true;
			// Pushing the progress to its maximum ends the startCountdown loop, whose condition is
			// progress below max.
			if (this.progressBar != null) {
				progressBar.setProgress(progressBar.getMax());
			}
			setAudioMode(false);


			// Runs before callEnded is set, so on the first run releaseResources can still send
			// the stop notice when sendQuitNotice is true.
			releaseResources(sendQuitNotice);

			this.callEnded = true;
			if (this.connection != null) {
				this.connection.close();

			}
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Display dialog message
	 * </p>
	 *
	 * @param message
	 */
	public void showDialog(final String message) {
		// Shows a non-cancelable ActionDialog with the given text. The settings listeners use it
		// for notices.
		final FragmentManager manager = getSupportFragmentManager();
		ActionDialog dialog = new ActionDialog();
		dialog.setCancelable(false);
		dialog.setAboutText(message);
		dialog.show(manager, "fragment_dialog_test");
	}

	/**
	 * <p>
	 * Request connect to the chat server and login.
	 * </p>
	 */
	public synchronized void connectServer(final boolean reconnecting) {
		System.out.println("connectServer() ============================================ ");
		// Only reconnects count toward the limit. A first connect, with reconnecting false, skips
		// the check entirely.
		if (reconnecting) {
			if (this.connectAttempts > this.maxConnectAttempts) {
				this.endCall(true);
				return;
			}
			this.connectAttempts++;
		}
		// The current time in milliseconds becomes the callback id. The server reply carrying this
		// m_id is routed back to the callback by dispatchResponse.
		final String connectRequestId = "" + System.currentTimeMillis();

		// Always makes a fresh connection. Any previous one was closed by reconnect before this
		// call.
		this.connection = new VideoChatConnection(this);
		connection.connect(true, AppPrefs.getServerUrl(this),
				new ResponseCallback(connectRequestId, null, true) {

					@Override
					public void onResponse(Object response) {
						// A reconnect resumes a call that was already under way, so it marks the
						// peer accepted and resends the accept with the public key. A first
						// connect instead fetches the peer's client info to derive the key.
						if (reconnecting) {
							peerAccepted = true;
							sendChatText("Accept video chat!", ChatMessage.Option.ACCEPT_VIDEO_CHAT, true, null);
						} else {
							final String requestId = "" + System.currentTimeMillis();

							// Looks the peer up by phone hash. The reply is a CMD_GET_CLIENT_INFO
							// message whose user object may carry the peer's public key.
							requestClientInfo(chatRoomInfo.otherPhoneHash, GetClientInfo.GET_USER_THUMBNAIL_IMAGE,
									new ResponseCallback(requestId, null, true) {

										@Override
										public void onResponse(Object response) throws ParseException {
											JSONObject _json = (JSONObject) new JSONParser().parse((String) response);
											ChatMessage _message = new ChatMessage(_json, getEncryptionKey());
											if (_message.cmd.longValue() == ChatMessage.CMD_GET_CLIENT_INFO) {
												ChatUser _user = (ChatUser) _message.toObject(ChatUser.class);
												// When the reply has no public key, agreementKey
												// keeps its current value. sendChatText uses this
												// key to encrypt text while security mode is on.
												if (_user.pub_key != null) {
													chatRoomInfo.agreementKey = securityHandler
															.generateAgreementKey(VideoChatActivity.this, _user.pub_key);
												}
												// REQUEST_VIDEO_CHAT means this side is calling. peerAccepted
												// stays false until the peer answers, and a reply
												// alert of MESSAGE_SEND_OK starts the wait countdown.
												if (startOption == ChatMessage.Option.REQUEST_VIDEO_CHAT) {
													// The reply to the request is an Alert.
													// MESSAGE_SEND_OK starts the countdown,
													// ON_THE_VIDEO_CHAT reports that the peer is busy,
													// and any other option reports that the message
													// could not be sent.
													String requestId = "" + System.currentTimeMillis();
													sendChatText(
															getString(R.string.talk_req_video_chat), ChatMessage.Option.REQUEST_VIDEO_CHAT,
															false,
															new ResponseCallback(requestId,
																	null, true) {

																@Override
																public void onResponse(Object response) throws ParseException {
																	JSONObject _json = (JSONObject) new JSONParser().parse((String) response);
																	ChatMessage _message = new ChatMessage(_json, null);
																	Alert _alert = (Alert) _message.toObject(Alert.class);
																	if (_alert.opt == ChatMessage.Option.MESSAGE_SEND_OK) {
																		startCountdown();
																	} else {
																		if (_alert.opt == ChatMessage.Option.ON_THE_VIDEO_CHAT) {
																			showConfirmDialog(
																					"[" + chatRoomInfo.otherNickname
																							+ "]"
																							+ getString(R.string.talk_on_the_video_chat),
																					new OnClickListener() {
																						@Override
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																							dialog.dismiss();
																						}
																					});
																		} else {
																			showConfirmDialog(
																					"[" + chatRoomInfo.otherNickname
																							+ "]"
																							+ getString(R.string.talk_unable_send_message),
																					new OnClickListener() {

																						@Override
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																							dialog.dismiss();
																						}
																					});
																		}

																	}
																}

															});

													// Runs right after the request is queued, before any
													// reply, so the caller starts out waiting on the
													// peer.
													peerAccepted = false;
												} else if (startOption == ChatMessage.Option.ACCEPT_VIDEO_CHAT) {
													// sendChatText returns true after queueing, so the
													// answering side marks itself accepted as soon as
													// the accept is sent.
													if (sendChatText("Accept video chat!",
															ChatMessage.Option.ACCEPT_VIDEO_CHAT, true, null)) {
														peerAccepted = true;
													}
												}

											}

										}

									});

						}

					}

				});
	}

	/**
	 * <p>
	 * Decrypt message with decryption key.
	 * </p>
	 *
	 * @param cipher_data
	 * @param secret
	 * @param m_id
	 * @return
	 */
	public byte[] decryptBytes(byte[] cipher_data, byte[] secret, String m_id) {
		// The message id's bytes are the third argument to decrypt. Any exception is printed and
		// null is returned.
		byte[] plain_data = null;
		try {
			plain_data = this.securityHandler.decrypt(cipher_data, secret, m_id.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plain_data;
	}

	/**
	 * <p>
	 * Encrypt message with encryption key.
	 * </p>
	 *
	 * @param plain_data
	 * @param secret
	 * @param m_id
	 * @return
	 */
	public byte[] encryptBytes(byte[] plain_data, byte[] secret, String m_id) {
		// Mirrors decryptBytes: the message id's bytes are the third argument, and null is
		// returned on any exception.
		byte[] cipher_data = null;
		try {
			cipher_data = this.securityHandler.encrypt(plain_data, secret, m_id.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipher_data;
	}

	/**
	 * <p>
	 * Get audio recorder related to sound capture
	 * </p>
	 *
	 * @return
	 */
	public AudioRecord getAudioRecord() {
		// Returns null before the capture thread exists. Otherwise it delegates to the thread's
		// recorder.
		if (this.audioCapture != null) {
			return this.audioCapture.getRecorder();
		}

		return null;
	}

	/**
	 * @return the peerAccepted
	 */
	public boolean isPeerAccepted() {
		return peerAccepted;
	}

	public int getSendInterval() {
		return sendInterval;
	}

	public void initSettings() {
		// Checks the radio button for the saved bitrate level. The group's listener only shows the
		// notice dialog and writes no preference.
		int level = AppPrefs.getBitrateSetting(this);
		if (level == AppConstants.LEVEL_LOW) {
			((RadioButton) findViewById(R.id.bit_8000)).setChecked(true);
		} else if (level == AppConstants.LEVEL_MIDDLE) {
			((RadioButton) findViewById(R.id.bit_16000)).setChecked(true);
		} else if (level == AppConstants.LEVEL_HIGH) {
			((RadioButton) findViewById(R.id.bit_44100)).setChecked(true);
		}
		((RadioGroup) findViewById(R.id.video_chat_bitrate_group)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						showDialog(getString(R.string.notice_product_free));
					}
				}
		);

		volumeSeekBar = findViewById(R.id.volume_seek_bar);
		// The saved value, when present, replaces the shared static default. Both the seek bar and
		// the volume keys in onKeyDown write it back under the same key.
		AppConstants.audioVolume = AppPrefs.getInt(this, "VIDEO_CHAT_AUDIO_VOLUME", AppConstants.audioVolume);
		volumeSeekBar.setProgress(AppConstants.audioVolume);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				AppConstants.audioVolume = seekBar.getProgress();
				AppPrefs.putInt(getApplicationContext(), "VIDEO_CHAT_AUDIO_VOLUME", AppConstants.audioVolume);
			}
		});

		SeekBar videoChatQuality = findViewById(R.id.quality_seek_bar);
		// Loads the saved quality into the shared static. The listener below only shows a notice
		// when the bar is released above 50, and it writes no preference.
		AppConstants.videoQuality = AppPrefs.getInt(this, "VIDEO_CHAT_QUALITY", AppConstants.videoQuality);

		videoChatQuality.setProgress(AppConstants.videoQuality);
		videoChatQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.getProgress() > 50) {
					showDialog(getString(R.string.notice_product_free));
				}
			}
		});

		SeekBar videoChatFrameRate = findViewById(R.id.frame_rate_seek_bar);
		// Shows the saved frame rate, 15 when none is saved. Releasing the bar above 20 shows the
		// notice.
		videoChatFrameRate.setProgress(AppPrefs.getInt(this, "VIDEO_CHAT_FRAME_RATE", 15));
		videoChatFrameRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.getProgress() > 20) {
					showDialog(getString(R.string.notice_product_free));
				}
			}
		});

		// Transfer level, MIDDLE by default. The listener maps the checked button to a level,
		// applies it through setSendInterval and saves it.
		level = AppPrefs.getInt(this, "VIDEO_CHAT_TRANSFER_VELOCITY", AppConstants.LEVEL_MIDDLE);
		if (level == AppConstants.LEVEL_LOW) {
			((RadioButton) findViewById(R.id.low_transfer)).setChecked(true);
		} else if (level == AppConstants.LEVEL_MIDDLE) {
			((RadioButton) findViewById(R.id.middle_transfer)).setChecked(true);
		} else if (level == AppConstants.LEVEL_HIGH) {
			((RadioButton) findViewById(R.id.high_transfer)).setChecked(true);
		}
		((RadioGroup) findViewById(R.id.video_chat_transfer_group)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// An id outside the three buttons falls back to LOW.
						int level = AppConstants.LEVEL_LOW;
						if (checkedId == R.id.low_transfer) {
							level = AppConstants.LEVEL_LOW;
						} else if (checkedId == R.id.middle_transfer) {
							level = AppConstants.LEVEL_MIDDLE;
						} else if (checkedId == R.id.high_transfer) {
							level = AppConstants.LEVEL_HIGH;
						}

						setSendInterval(level);

						AppPrefs.putInt(getApplicationContext(), "VIDEO_CHAT_TRANSFER_VELOCITY", level);
					}
				}
		);

		// Playback level, MIDDLE by default. The listener applies it to the renderer's play sleep
		// time and saves it.
		level = AppPrefs.getInt(this, "VIDEO_CHAT_PLAY_VELOCITY", AppConstants.LEVEL_MIDDLE);
		if (level == AppConstants.LEVEL_LOW) {
			((RadioButton) findViewById(R.id.low_play)).setChecked(true);
		} else if (level == AppConstants.LEVEL_MIDDLE) {
			((RadioButton) findViewById(R.id.middle_play)).setChecked(true);
		} else if (level == AppConstants.LEVEL_HIGH) {
			((RadioButton) findViewById(R.id.high_play)).setChecked(true);
		}
		((RadioGroup) findViewById(R.id.video_chat_play_group)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int level = AppConstants.LEVEL_LOW;
						if (checkedId == R.id.low_play) {
							level = AppConstants.LEVEL_LOW;
						} else if (checkedId == R.id.middle_play) {
							level = AppConstants.LEVEL_MIDDLE;
						} else if (checkedId == R.id.high_play) {
							level = AppConstants.LEVEL_HIGH;
						}

						// The listener fires only on a later user change, after onCreate has
						// created videoRenderer. The setChecked calls above run before the
						// listener is attached.
						videoRenderer.setPlaySleepTime(level);

						AppPrefs.putInt(getApplicationContext(), "VIDEO_CHAT_PLAY_VELOCITY", level);
					}
				}
		);
	}

	public boolean isClosed() {
		return this.closed;
	}

	public void reconnect(String message) {
		// A call already ended, or an activity state other than 2, tears down without a stop
		// notice instead of reconnecting.
		if (this.callEnded || this.getActivityState() != 2) {
			endCall(false);

		} else {
			try {
				this.connection.close();
				this.connection = null;
				this.peerAccepted = false;
				// Sleeps three seconds on the calling thread, the connection's failure callback,
				// before the next connect attempt.
				Thread.sleep(3000);

				this.connectServer(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * Display loading dialog.
	 * </p>
	 */
	public void showLoadingDialog() {
		if (this.loadingShown) {
			return;
		}
		this.loadingShown = true;

		// The dialog is built lazily and shown one second later, and only while the activity state
		// is 2.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog == null) {
					loadingDialog = new ProgressDialog(VideoChatActivity.this);
					loadingDialog.setMessage("Now loading");
					loadingDialog.setCancelable(true);
					loadingDialog.setIndeterminate(false);
					loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// This clears the guard so that a later ERROR_DISCONNECT alert can show the
							// dialog again.
							loadingShown = false;
						}
					});
					loadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							// Watchdog that polls peerAccepted once a second. If acceptance has
							// not come back by the time count exceeds 10, about eleven seconds, it
							// ends the call with a stop notice. Otherwise it cancels the dialog.
							Thread _thread = new Thread(new Runnable() {
								@Override
								public void run() {
									int count = 0;
									while (!peerAccepted) {
										if (count > 10) {

											endCall(true);

											return;
										} else {
											count++;

											try {
												Thread.sleep(1000);
											} catch (Exception e) {
											}

										}
									}

									if (loadingDialog != null && loadingDialog.isShowing()) {
										loadingDialog.cancel();
									}

								}
							});
							_thread.start();
						}
					});

				}
				if (loadingDialog != null && getActivityState() == 2) {
					loadingDialog.show();
				}
			}
		}, 1000);

	}

	/**
	 * <p>
	 * Process binary messages.
	 * </p>
	 *
	 * @param json
	 * @param payload
	 */
	public void onBinaryMessage(JSONObject json, byte[] payload) {
		// Only CMD_TRANSFER_BIN frames are handled here. Other commands are ignored.
		ChatMessage _message = new ChatMessage(json);
		if (_message.cmd.longValue() == ChatMessage.CMD_TRANSFER_BIN) {
			TransferBin _binary = (TransferBin) _message.toObject(TransferBin.class);
			if (_binary.type == TransferBin.AUDIO_TYPE || _binary.type == TransferBin.IMAGE_TYPE
					|| _binary.type == TransferBin.VIDEO_TYPE) {
				// Any media frame from the peer proves the call is live, so it counts as
				// acceptance even when no accept text arrived.
				this.peerAccepted = true;
				if (loadingDialog != null && loadingDialog.isShowing()) {
					// The dialog is cancelled on the UI thread because this runs on the
					// connection's callback thread.
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loadingDialog != null) {
								loadingDialog.cancel();
							}
						}
					});

				}
				if (videoRenderer != null) {
					// The message id goes to the renderer with the binary descriptor and the raw
					// payload bytes.
					videoRenderer.receiveTransfer(_message.m_id, _binary, payload);
				}

			}
		}
	}

	/**
	 * <p>
	 * Process text messages.
	 * </p>
	 *
	 * @param message
	 */
	public void onChatMessage(ChatMessage message) {
		boolean is_close = false;
		if (message.cmd.longValue() == ChatMessage.CMD_TRANSFER_TEXT) {
			TransferText text = (TransferText) message.toObject(TransferText.class);
			if (text.opt == ChatMessage.Option.ACCEPT_VIDEO_CHAT) {
				// An accept counts only when addressed to this device. It also clears canCancel,
				// so no cancel is sent afterwards.
				if (text.to_d_id.equals(this.chatRoomInfo.myDId)) {
					this.peerAccepted = true;
					this.canCancel = false;
				}

			} else if (text.opt == ChatMessage.Option.STOP_VIDEO_CHAT && text.from_d_id.equals(this.chatRoomInfo.otherDId)) {
				is_close = true;
			}
		} else if (message.cmd.longValue() == ChatMessage.CMD_ALERT) {
			final Alert alert = (Alert) message.toObject(Alert.class);
			if (alert.opt == ChatMessage.Option.ERROR_DISCONNECT) {
				// The loading dialog's watchdog now waits for the peer to be accepted again, which
				// happens after a reconnect or when media frames arrive.
				this.showLoadingDialog();
				this.peerAccepted = false;
			} else if (alert.opt == ChatMessage.Option.IDLE_TIME_OUT) {
				// Setting callEnded first stops the endCall below from sending a stop notice.
				this.callEnded = true;
				is_close = true;

			} else if (alert.opt == ChatMessage.Option.ERROR_SEND_PUSH_MESSAGE) {
				showMessage("[" + this.chatRoomInfo.otherNickname + "]"
						+ getString(R.string.talk_unable_send_message));
			} else if (alert.opt == ChatMessage.Option.ERROR_MESSAGE_MAX_SIZE) {
				// Capture and camera are released at once, and the call ends only when the
				// dialog's OK button is pressed or the dialog is dismissed.
				releaseResources(true);
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final FragmentManager manager = getSupportFragmentManager();
						ActionDialog dialog = new ActionDialog();
						dialog.setAboutText(
								getString(R.string.notice_product_free_1) + "[" + alert.msg + "MB]");
						dialog.setOkButton(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								endCall(true);
							}
						}, getString(R.string.jin_close_txt));
						// The anonymous DialogInterface's dismiss ends the call. Its cancel does
						// nothing.
						dialog.setDismissListener(new DialogInterface() {
							@Override
							public void dismiss() {
								endCall(true);
							}

							@Override
							public void cancel() {

							}
						});
						dialog.show(manager, "");
					}
				});

			}
		}
		// Stops received from the peer and idle timeouts end the call here, without a stop notice.
		if (is_close) {
			this.endCall(false);
		}
	}

	public void onInfoShown(String message) {

	}

	public void onWarningShown(String message) {

	}

	public void onErrorShown(String message) {

	}

	/**
	 * <p>
	 * Process broadcast intents.
	 * </p>
	 *
	 * @param intent
	 */
	public void onBroadcastReceived(Intent intent) {
		// Reads the "msg" extra. Any of the three listed values marks a remote disconnect and ends
		// the call without a stop notice.
		String action = intent.getStringExtra("msg");
		if (action != null) {
			try {
				if (action.equals("REJECT_VIDEO_CHAT") || action.equals("ERROR_DISCONNECT") || action.equals(
						"STOP_VIDEO_CHAT")) {
					this.remoteDisconnected = true;
					endCall(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * <p>
	 * Read parameters passed from other activity.
	 * </p>
	 */
	public void readIntentExtras() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("MyChatState")) {
					String jsonString = extras.getString("MyChatState");
					// Each extra is removed once read, and the finally block below wipes the
					// intent, so a later read finds nothing to apply again.
					getIntent().removeExtra("MyChatState");

					Gson _gson = new Gson();
					this.chatRoomInfo = _gson.fromJson(jsonString, ChatState.class);
					// Clearing the group fields keeps outgoing messages addressed to one device.
					this.chatRoomInfo.groupId = null;
					this.chatRoomInfo.groupName = null;
					this.chatRoomInfo.groupMemberCount = 0;
					// securityIcon and waitLayout must already be found, which is why onCreate
					// calls this only after its findViewById calls.
					if (this.chatRoomInfo.isSecurityMode) {
						this.securityIcon.setImageResource(R.drawable.ic_lock_outline);
					} else {
						this.securityIcon.setImageResource(R.drawable.ic_lock_open);
					}
				}

				if (extras.containsKey("StartOption")) {
					startOption = extras.getInt("StartOption");
					if (startOption == ChatMessage.Option.REQUEST_VIDEO_CHAT) {
						this.waitLayout.setVisibility(View.VISIBLE);
					}
					getIntent().removeExtra("StartOption");
				}

				extras.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after an exception and leaves the intent with empty extras, an empty
			// action, no data and no flags.
			intent.replaceExtras(new Bundle());
			intent.setAction("");

			intent.setData(null);
			intent.setFlags(0);
		}
	}

	/**
	 * <p>
	 * Resize preview.
	 * </p>
	 *
	 * @param hideWait
	 * @param width
	 * @param height
	 */
	public void resizePreview(final boolean hideWait, final int width, final int height) {
		// Posted to the UI thread because callers may run elsewhere. With hideWait set, the
		// progress is pushed to its maximum, which also stops the countdown loop.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (hideWait) {
					waitLayout.setVisibility(View.GONE);
					if (progressBar != null) {
						progressBar.setProgress(progressBar.getMax());
					}
				}

				ViewGroup.LayoutParams layout = previewView.getLayoutParams();
				layout.width = width;
				layout.height = height;
				previewView.setLayoutParams(layout);
				hideMenuIcon.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * <p>
	 * Send chat message with server.
	 * </p>
	 *
	 * @param text
	 * @param option
	 * @param send_pubkey
	 * @param callback
	 * @return
	 */
	public boolean sendChatText(String text, Integer option, boolean send_pubkey,
								ResponseCallback callback) {
		System.out.println("sendMessage() >> " + text);
		// When a callback is given, its id becomes the m_id so the reply is routed to it.
		// Otherwise the timestamp is used. The encryption call below always takes the timestamp
		// bytes as its third argument.
		final Long timestamp = System.currentTimeMillis();
		JSONObject _json = new JSONObject();
		_json.put("cmd", ChatMessage.CMD_TRANSFER_TEXT);
		_json.put("m_id", "" + (callback != null ? callback.getCallbackId() : timestamp));

		MessageBase _chatMessage = new ChatMessage(_json);
		TransferText _textObject = new TransferText();
		_textObject.from_d_id = this.chatRoomInfo.myDId;
		_textObject.from_u_nickname = this.chatRoomInfo.myNickname;
		_textObject.from_hash_p_num = this.chatRoomInfo.myPhoneHash;
		// The stored Diffie-Hellman public key is attached to every text, whatever send_pubkey
		// says.
		_textObject.from_pub_key = AppPrefs.getPref(this, "DH_PUB_KEY").trim();
		if (this.chatRoomInfo.isSecurityMode) {
			_textObject.security = true;
			try {
				// In security mode the text is encrypted with the agreement key derived in
				// connectServer and sent as Base64 with security set to true.
				byte[] encrypted = this.securityHandler.encrypt(text.getBytes(), this.chatRoomInfo.agreementKey,
						("" + timestamp).getBytes());
				_textObject.message = new String(Base64.encode(encrypted, Base64.DEFAULT));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			_textObject.message = text;
		}
		_textObject.to_d_id = this.chatRoomInfo.otherDId;
		_textObject.title = this.getString(R.string.talk_message_title);
		_textObject.u_agent = "android";
		_textObject.g_id = this.chatRoomInfo.groupId;
		_textObject.g_name = this.chatRoomInfo.groupName;
		_textObject.g_num = this.chatRoomInfo.groupMemberCount;

		if (option != null) {
			_textObject.opt = option;
		}
		// The message is built from the envelope and body, then queued with the callback, which
		// may be null.
		String message = _chatMessage.generateMessage(false, _textObject, null, false);
		connection.sendTextWithCallback(message, callback);
		return true;
	}

	/**
	 * Entering a call saves the original speakerphone state and audio mode. Leaving restores only
	 * what this class changed, by the route taken on entry: a headset plugged in or pulled out
	 * during the call changes nothing here. Volume is read and written on the voice call stream.
	 */
	public void setAudioMode(boolean inCall) {
		try {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (inCall) {
				if (audioManager != null) {
					// Tells the media player to stop through a local broadcast before the audio
					// routing changes.
					Intent stopIntent = new Intent("MAIN_BROADCAST_ACTION_NAME");
					stopIntent.putExtra("FROM_MEDIA_PLAYER_SERVICE", "STOP");
					LocalBroadcastManager.getInstance(this).sendBroadcast(stopIntent);
					speakerphoneWasOn = audioManager.isSpeakerphoneOn();
					originalAudioMode = audioManager.getMode();

					// With a headset present, audio goes over Bluetooth SCO and no volume is
					// saved, which leaves savedStreamVolume at -1.
					if (AudioRouteHelper.isHeadsetConnected(VideoChatActivity.this)) {
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.startBluetoothSco();
						audioManager.setBluetoothScoOn(true);


					} else {
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						// The speaker is turned on only if it was off, and speakerphoneForced
						// records this so exit turns it off again.
						if (!speakerphoneWasOn) {
							audioManager.setSpeakerphoneOn(true);
							speakerphoneForced = true;
						}


						// Saves the voice call volume once, then raises the stream to its maximum.
						// A later entry keeps the first saved value because the field is tested
						// for -1.
						if (savedStreamVolume == -1) {
							savedStreamVolume = audioManager.getStreamVolume(
									AudioManager.STREAM_VOICE_CALL);
						}
						int maxVolume = audioManager.getStreamMaxVolume(
								AudioManager.STREAM_VOICE_CALL);
						audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
								maxVolume, 0);
					}
				}

			} else {
				if (audioManager != null) {
					// Exit sets the mode to MODE_NORMAL rather than to originalAudioMode.
					audioManager.setMode(AudioManager.MODE_NORMAL);
					// Only the speaker path of entry saves a volume.
					boolean headsetOnEntry = savedStreamVolume == -1;
					if (headsetOnEntry) {
						audioManager.stopBluetoothSco();
						audioManager.setBluetoothScoOn(false);
					} else {
						if (speakerphoneForced) {
							audioManager.setSpeakerphoneOn(false);
							speakerphoneForced = false;
						}
						// Puts back the voice call volume saved on entry. The field is not reset
						// to -1 here.
						audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
								savedStreamVolume, 0);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Initialize camera device
	 * </p>
	 *
	 * @param cameraIndex
	 */
	public void initCamera(int cameraIndex) {
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// getSize is used on API 13 and later, and the older width and height getters below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point point = new Point();
			display.getSize(point);
			screenWidth = point.x;
			screenHeight = point.y;
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		// Opens the camera at the given index and sets its display orientation before a preview is
		// attached.
		this.cameraSession = new CameraHolder(this, cameraIndex);
		CameraHolder.setCameraDisplayOrientation(this, cameraIndex, this.cameraSession.getCamera());
		// Any existing preview is stopped before a new one replaces it.
		if (this.previewView != null) {
			this.previewView.stop();
		}
		// Rebuilds the resolution choices for this camera before the preview starts.
		populateResolutions(this.cameraSession.getCamera(), cameraIndex);
		this.previewView = new CameraPreview(this, this.cameraSession.getCamera(), cameraIndex);
		// Before the peer accepts, the preview fills the whole screen.
		previewContainer.addView(previewView, this.screenWidth, this.screenHeight);
		previewView.setZOrderMediaOverlay(true);
		previewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the preview switches camera only once the peer has accepted.
				if (peerAccepted) {

					switchCamera(true);
				}
			}
		});


	}

	public void populateResolutions(Camera camera, final int cameraIndex) {
		// Lists at most three preview sizes with widths from 300 to 800, and each button's id is
		// the size's index in the supported list. With sizes 1280x720, 800x600, 640x480, 352x288
		// and 320x240, buttons 1, 2 and 3 are shown and index 2 becomes the default.
		RadioGroup _group = this.findViewById(R.id.video_chat_resolution_group);
		_group.clearCheck();
		_group.removeAllViews();
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> list = parameters.getSupportedPreviewSizes();

		int defaultSizeIndex = -1;
		int max_cam_resolution = 3;
		int counter = 0;
		// The counter caps shown buttons at three. Sizes outside the width range neither count nor
		// add a button.
		for (int i = 0, size = list.size(); i < size && counter < max_cam_resolution; i++) {
			try {
				if (list.get(i).width <= 800 && list.get(i).width >= 300) {
					// The default is set only when 640x480 appears among the kept sizes. Otherwise
					// it falls back to index 0, which may match no shown button.
					if (list.get(i).width == 640 && list.get(i).height == 480) {
						defaultSizeIndex = i;
					}
					String camera_size = list.get(i).width + "*" + list.get(i).height;
					System.out.println("camera_size : " + i + " : " + camera_size);

					RadioButton _radioButton = new RadioButton(this);
					_radioButton.setText(camera_size);
					_radioButton.setId(i);
					_radioButton.setLayoutParams(
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					_group.addView(_radioButton);
					_radioButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The id saved here is the size's index in the supported list.
							// switchCamera(false) then reopens the same camera and rebuilds this
							// group.
							RadioButton _selectedRadioButton = (RadioButton) v;
							// A camera index of 1 stores the choice under the front-camera key,
							// and any other value uses the back-camera key.
							if (cameraIndex == 1) {
								AppPrefs.putInt(VideoChatActivity.this,
										"VIDEO_CHAT_FRONT_RESOLUTION", _selectedRadioButton.getId());
							} else {
								AppPrefs.putInt(VideoChatActivity.this,
										"VIDEO_CHAT_BACK_RESOLUTION", _selectedRadioButton.getId());
							}

							switchCamera(false);
						}
					});
					_radioButton.setChecked(false);
					counter++;


				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (defaultSizeIndex < 0) {
			defaultSizeIndex = 0;
		}
		_group.invalidate();
		String PREF_NAME = "";
		if (cameraIndex == 1) {
			PREF_NAME = "VIDEO_CHAT_FRONT_RESOLUTION";
			// The default is stored only once per camera. After that, the user's choice,
			// saved by the click handler, wins.
			if (AppPrefs.getInt(this, PREF_NAME, -1) == -1) {
				AppPrefs.putInt(this,
						PREF_NAME, defaultSizeIndex);
			}
		} else {
			PREF_NAME = "VIDEO_CHAT_BACK_RESOLUTION";
			if (AppPrefs.getInt(this, PREF_NAME, -1) == -1) {
				AppPrefs.putInt(this,
						PREF_NAME, defaultSizeIndex);
			}
		}


		// Checks the button whose id equals the saved index. If none matches, the group stays
		// unchecked.
		int pref_id = AppPrefs.getInt(this,
				PREF_NAME, defaultSizeIndex);
		for (int i_1 = 0, len = _group.getChildCount(); i_1 < len; i_1++) {

			try {
				RadioButton _radio_button = (RadioButton) _group.getChildAt(i_1);
				if (_radio_button.getId() == pref_id) {
					_radio_button.setChecked(true);
				}
			} catch (Exception e) {

			}
		}


	}

	/**
	 * <p>
	 * Set sending interval for the selected transfer level
	 * </p>
	 *
	 * @param level
	 */
	public void setSendInterval(int level) {
		// LOW gives 20, MIDDLE gives 10 and HIGH gives 5. Any other level keeps the current
		// interval.
		if (level == AppConstants.LEVEL_LOW) {
			sendInterval = 20;
		} else if (level == AppConstants.LEVEL_MIDDLE) {
			sendInterval = 10;
		} else if (level == AppConstants.LEVEL_HIGH) {
			sendInterval = 5;
		}

	}

	/**
	 * <p>
	 * Start count down to wait remote client respond.
	 * </p>
	 */
	public void startCountdown() {
		// Background thread that adds one to the progress bar each second until it reaches its
		// maximum. endCall, resizePreview, the cancel button and the confirmation dialog's cancel
		// set the progress to max, which ends it early.
		Thread _thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (progressBar.getProgress() < progressBar.getMax()) {
					try {
						progressBar.setProgress(progressBar.getProgress() + 1);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Label text is posted to the UI thread as progress over max,
								// followed by a fixed suffix.
								progressText.setText(progressBar.getProgress() + "/" + progressBar.getMax() + "초");
							}
						});

						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Time ran out with no acceptance and no remote disconnect, so a cancel is sent if
				// the connection is open, cancelling is still allowed and none was sent yet, and
				// the call ends without a stop notice.
				if (!remoteDisconnected && !peerAccepted) {
					if (connection != null && !connection.isClosed() && canCancel) {
						if (!cancelRequested) {
							sendChatText(getString(R.string.talk_cancel_req_video_chat), ChatMessage.Option.CANCEL_VIDEO_CHAT, false,
									null);
						}

					}
					endCall(false);
				}
			}
		});

		_thread.start();
	}

	/**
	 * <p>
	 * Release resources that are related to video chatting
	 * </p>
	 *
	 * @param sendQuitNotice
	 */
	public void releaseResources(boolean sendQuitNotice) {
		// Stops audio capture, the preview and the renderer, and releases the camera, before any
		// notice is sent.
		try {
			if (this.audioCapture != null) {
				this.audioCapture.stopRecording();
			}
			if (this.previewView != null) {
				this.previewView.stop();
			}
			if (this.videoRenderer != null) {
				this.videoRenderer.stop();
			}
			this.cameraSession.release();


			// The quit notice goes out only if the call has not already been marked ended and the
			// caller asked for it. Its STOP_VIDEO_CHAT option is the same value that onChatMessage
			// treats as the peer hanging up.
			if (!this.callEnded && sendQuitNotice) {
				// The stop notice takes System.nanoTime as its m_id and is sent without a
				// callback. Its message text embeds this side's nickname.
				JSONObject _json = new JSONObject();
				_json.put("cmd", ChatMessage.CMD_TRANSFER_TEXT);
				_json.put("m_id", "" + System.nanoTime());

				MessageBase _chatMessage = new ChatMessage(_json);
				TransferText _textObject = new TransferText();
				_textObject.from_d_id = this.chatRoomInfo.myDId;
				_textObject.from_u_nickname = this.chatRoomInfo.myNickname;
				_textObject.to_d_id = this.chatRoomInfo.otherDId;
				_textObject.g_id = this.chatRoomInfo.groupId;
				_textObject.opt = ChatMessage.Option.STOP_VIDEO_CHAT;
				_textObject.message = "[" + this.chatRoomInfo.myNickname + "]님이 영상통화를 종료하였습니다.";

				String message = _chatMessage.generateMessage(false, _textObject, null, false);
				this.connection.sendText(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Switch between front-camera and back-camera
	 * </p>
	 *
	 * @param switchCameraID
	 */
	public void switchCamera(boolean switchCameraID) {
		try {
			// With true, switches between camera 0 and camera 1. With false, reopens the same
			// camera, as the resolution buttons do after saving a new size.
			if (switchCameraID) {

				this.cameraId = this.cameraId == 0 ? 1 : 0;
			}

			// The old preview is stopped and its camera released before the new camera is opened.
			this.previewView.stop();
			this.cameraSession.release();
			this.cameraSession = null;

			this.cameraSession = new CameraHolder(this, this.cameraId);
			CameraHolder.setCameraDisplayOrientation(this, this.cameraId, this.cameraSession.getCamera());

			previewContainer.removeView(this.previewView);
			populateResolutions(this.cameraSession.getCamera(), this.cameraId);
			this.previewView = null;

			this.previewView = new CameraPreview(this, this.cameraSession.getCamera(),
					this.cameraId);
			// After acceptance, the preview shrinks to a third of the screen on a framed
			// background. Before that, it fills the screen.
			if (peerAccepted) {
				previewContainer.setBackgroundResource(R.drawable.video_preview);
				previewContainer.addView(this.previewView, this.screenWidth / 3, this.screenHeight / 3);
			} else {
				previewContainer.addView(this.previewView, this.screenWidth, this.screenHeight);
			}
			previewView.setZOrderMediaOverlay(true);
			previewView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (peerAccepted) {

						switchCamera(true);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press closes the settings panel, and the next one reaches the default
		// handling.
		if (settingsLayout.getVisibility() == View.VISIBLE) {
			settingsLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	public void requestClientInfo(String d_p_num, int request_opt,
								   ResponseCallback callback) {

		// The m_id is the callback's id, so the reply is routed back to that callback. The body
		// asks for the record whose "u_pn" field equals the given value, with request_opt choosing
		// what to return.
		JSONObject _json = new JSONObject();
		_json.put("cmd", ChatMessage.CMD_GET_CLIENT_INFO);
		_json.put("m_id", callback.getCallbackId());
		JSONObject _body = new JSONObject();
		_body.put("field", "u_pn");
		_body.put("value", d_p_num);
		_body.put("opt", request_opt);
		_json.put("body", _body);

		String message = _json.toJSONString();
		connection.sendTextWithCallback(message, callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().hide();
		setContentView(R.layout.activity_video_chat);
		// Lets the call show over the lock screen and turn the screen on, through the API 27
		// methods or the window flags on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}




		// The receiver handles reject, disconnect and stop notices delivered by local broadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(
				"MEDIA_BROADCAST_ACTION_NAME"));
		this.database = TalkDatabase.getInstance(this);
		this.remoteViewContainer = this.findViewById(R.id.camera_remoteview);
		this.waitLayout = this.findViewById(R.id.video_chat_wait_layout);
		this.previewContainer = this.findViewById(R.id.camera_preview);
		this.progressBar = this.findViewById(R.id.chat_progress_bar);
		this.progressText = this.findViewById(R.id.chat_progress_text);
		this.cancelLayout = this.findViewById(R.id.chat_cancel_layout);
		// Pushes the progress to its maximum to stop the countdown, sends a cancel when the
		// connection is open and cancelling is still allowed, and ends the call without a stop
		// notice.
		this.cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progressBar.setProgress(progressBar.getMax());
				if (connection != null && !connection.isClosed() && canCancel) {
					sendChatText(getString(R.string.talk_cancel_req_video_chat), ChatMessage.Option.CANCEL_VIDEO_CHAT, false, null);
					cancelRequested = true;
				}
				endCall(false);
			}
		});
		setSendInterval(
				AppPrefs.getInt(this, "VIDEO_CHAT_TRANSFER_VELOCITY", AppConstants.LEVEL_MIDDLE));

		this.securityIcon = findViewById(R.id.video_chat_security_icon);
		this.securityIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only flips the flag on chatRoomInfo. Later sendChatText calls encrypt or not
				// based on it.
				if (!chatRoomInfo.isSecurityMode) {
					chatRoomInfo.isSecurityMode = true;
					securityIcon.setImageResource(R.drawable.ic_lock_outline);

					showMessage(getString(R.string.talk_setting_security_mode));
				} else {
					chatRoomInfo.isSecurityMode = false;
					securityIcon.setImageResource(R.drawable.ic_lock_open);
					showMessage(getString(R.string.talk_setting_normal_mode));
				}
			}
		});
		this.settingsLayout = findViewById(R.id.video_chat_setting_layout);
		this.cameraButton = findViewById(R.id.video_chat_camera_btn);
		this.cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera(true);
			}
		});
		this.settingsButton = findViewById(R.id.video_chat_setting_btn);
		this.settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingsLayout.setVisibility(settingsLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		initSettings();
		this.stopButton = findViewById(R.id.video_chat_stop_btn);
		this.stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall(true);
			}
		});
		this.hideMenuIcon = findViewById(R.id.preview_hide_menu_icon);
		this.hideMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previewContainer.setVisibility(previewContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		this.handler = new Handler();
		// Runs after the views are found because it updates securityIcon and waitLayout.
		this.readIntentExtras();
		// Saves the current audio state and routes audio for the call before any media starts.
		setAudioMode(true);

		// The renderer is started and attached before connecting, so early binary frames have a
		// target.
		if (this.videoRenderer == null) {
			this.videoRenderer = new VideoChatView(this);
			this.videoRenderer.start();

			this.remoteViewContainer.addView(this.videoRenderer);
		}

		// The first camera opened is index 1, which populateResolutions treats as the front
		// camera.
		this.cameraId = 1;

		if (this.audioCapture == null) {
			this.audioCapture = new AudioCaptureThread(this);
			this.audioCapture.start();
		}
		this.initCamera(this.cameraId);

		// REQUEST_VIDEO_CHAT, the calling side, asks for confirmation before connecting. Declining
		// ends the call without contacting the server.
		if (this.startOption == ChatMessage.Option.REQUEST_VIDEO_CHAT) {
			showConfirmCancelDialog(getString(R.string.alert_3g_lte), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.cancel();
					connectServer(false);
				}
			}, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.cancel();
					// Ends the call before any server contact, with the countdown stopped and no
					// stop notice.
					progressBar.setProgress(progressBar.getMax());
					endCall(false);
				}
			});

		} else {
			connectServer(false);
		}
	}

	@Override
	protected void onStop() {
		// Any stop of the activity, such as leaving the screen, ends the call with a stop notice.
		endCall(true);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		endCall(true);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
		// Cleared after teardown, matching the assignment in onResume.
		currentInstance=null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume up adds 5, capped at 100, so 97 becomes 100. Volume down subtracts 5, and a
		// result of 0 or less keeps 5. Either key saves the value and updates the seek bar, and
		// every case returns false.
		boolean returnValue = false;
		int seekbarValue = 0;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				returnValue = true;
				seekbarValue = volumeSeekBar.getProgress() + 5;
				AppConstants.audioVolume = ((seekbarValue < 100) ? seekbarValue : 100);
				AppPrefs.putInt(getApplicationContext(), "VIDEO_CHAT_AUDIO_VOLUME",
						AppConstants.audioVolume);
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				returnValue = true;
				seekbarValue = volumeSeekBar.getProgress() - 5;
				// A result of 0 or less keeps 5, and the seek bar below shows the kept value.
				AppConstants.audioVolume = ((seekbarValue > 0) ? seekbarValue : 5);
				AppPrefs.putInt(getApplicationContext(), "VIDEO_CHAT_AUDIO_VOLUME",
						AppConstants.audioVolume);

				break;

			case KeyEvent.KEYCODE_BACK:
				// The back key goes through onBackPressed, so an open settings panel is closed
				// first.
				onBackPressed();
				break;
		}

		if (returnValue)
			volumeSeekBar.setProgress(AppConstants.audioVolume);

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Publishes this instance while it is in the foreground.
		currentInstance=this;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Ties the shared TalkConnection to this activity. It logs in after the socket opens, routes
	 * replies to pending callbacks by message id, passes all other frames to the activity, and
	 * turns failures into a reconnect.
	 */
	public class VideoChatConnection extends TalkConnection {
		VideoChatActivity activity = null;

		public VideoChatConnection(Context ctx) {
			super(ctx);
			// The context handed to the constructor must be this activity, since it is cast here.
			activity = (VideoChatActivity) context;
		}

		@Override
		public void onOpen(final ResponseCallback callback) {
			// On open it first asks for server info and then logs in with the callback from
			// connect, so connectServer's callback runs only after login.
			this.requestServerInfo(new ResponseCallback(null, null, true) {
				@Override
				public void onResponse(Object response) {
					VideoChatConnection.this.login(callback);
				}

			});
		}

		@Override
		public void onTextMessage(String message) {
			try {
				System.out.println("VideoChatActivity.onChatMessage() : " + message);
				JSONObject _json = (JSONObject) new JSONParser().parse(message);
				// Parsed and decrypted with the encryption key. dispatchResponse returns true when
				// a pending callback with this m_id took the message, and only unclaimed messages
				// reach onChatMessage.
				ChatMessage _message = new ChatMessage(_json, getEncryptionKey());
				if (this.dispatchResponse(_message.m_id, message)) {
					return;
				}
				this.activity.onChatMessage(_message);


			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String log) {
			// Every failure goes to reconnect, which either tries again after three seconds or
			// ends the call.
			reconnect(getString(R.string.talk_server_reconnect));
		}

		@Override
		public void onClosed(String log) {
		}

		@Override
		public void onBinaryMessage(ByteString _payload) {
			// parsePacket splits the frame into a JSON header and a payload. A pending callback
			// with a matching m_id receives the whole parsed packet, and anything else goes to the
			// activity's binary handler.
			ParsedPacket p = this.parsePacket(_payload.toByteArray());
			ChatMessage _message = new ChatMessage(p.json);
			if (this.dispatchResponse(_message.m_id, p)) {
				return;
			}
			this.activity.onBinaryMessage(p.json, p.payload);

		}
	}


}
