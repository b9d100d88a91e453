/*
 * Runs one chat conversation screen: it loads the message list from the server, renders it with
 * timestamp separators and left, right and centre bubble layouts, and sends text, location and
 * image messages. All server calls go through MessageLoadTask, whose onLoadResult dispatches on
 * the response type string and updates the shared fields chatId, nearbyMode, groupId, userIdList
 * and fullRefresh, which later URL building in refreshViewData and sendMessage depends on. Images
 * take a separate path: camera or gallery result, then ImageUploadTask scales and uploads the
 * bitmap, and then a type 3 message is sent with the returned URL. A static reference to the
 * resumed instance lets outside code ask for the open chat id and trigger a refresh on the UI
 * thread.
 */
package com.jalnedex.kangado.a;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.ShareDialog;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements ShareDialog.ShareListener {

	/**
	 * Holds the activity only between onResume and onPause, so a non-null value means this chat is
	 * in the foreground.
	 */
	private static ChatActivity currentInstance;

    private ListView messageListView;
    /**
     * chatId 0 means no server chat exists yet; partnerId is set only for a 'P' chat opened with a
     * single chat_with id.
     */
    private long chatId, partnerId;
    /**
     * First character of the chat_type extra, or 'X' when none was given; only 'P' is tested by
     * the code here.
     */
    private char chatType;
    private boolean newChat, profileLinksEnabled;
    private long groupId;
    /**
     * Comma-terminated list of recipient ids, for example "3,8,", sent as postList with each new
     * message.
     */
    private String userIdList;
    private EditText messageInput;
	private long userId;
	private boolean resultOk;
	private boolean nearbyMode;
	/**
	 * True until a list response carrying a title arrives; while true, lists are requested with
	 * "/all" and a loading popup.
	 */
	private boolean fullRefresh;
    /**
     * Filled from the response's collection1 array, keyed by listCode; listValues2 supplies
     * per-sender avatar URLs in MessageAdapter.getView.
     */
    private HashMap listValues = null, listValues2 = null;
	private LinearLayout panel;
	private boolean panelShown;
	private Uri cameraImageUri;
	private ImageView toggleButton;
    private MessageLoadTask loadTask = null;
    private ImageUploadTask uploadTask = null;
    /**
     * Registered as a field initializer so registration happens before the activity is started,
     * which registerForActivityResult requires.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            granted -> onCameraPermissionResult(granted));

    /**
     * Returns 0 when no ChatActivity is resumed, which also matches the "no chat yet" value of
     * chatId.
     */
    public static long getCurrentChatId() {

        if (currentInstance == null)
            return 0;
        return currentInstance.getChatId();
    }

    /**
     * Posts the refresh through the list view so it runs on the UI thread; the second null check
     * inside run covers the activity pausing between post and execution.
     */
    public static void refreshCurrentViewData() {
        KangoUtils.ignoreString("refreshCurrentViewData");
        if (currentInstance != null) {
            currentInstance.messageListView.post(new Runnable() {
                @Override
                public void run() {
                    if (currentInstance != null) {
                        KangoUtils.ignoreString("refreshCurrentViewData - run");
                        currentInstance.refreshViewData();
                    }
                    else
                        KangoUtils.ignoreString("refreshCurrentViewData - not run");
                }
            });
        }
        else
            KangoUtils.ignoreString("refreshCurrentViewData - null");
    }

	/**
	 * Starts the capture immediately when CAMERA is already granted; otherwise the launcher's
	 * callback, onCameraPermissionResult, starts it only if the user grants it.
	 */
	private void ensureCameraPermission() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			launchCameraCapture();
		} else {
			permissionLauncher.launch(Manifest.permission.CAMERA);
		}
	}

	private void onCameraPermissionResult(Boolean granted) {
		if (granted) {
			launchCameraCapture();
		}
	}

	/**
	 * Opens the system camera via ACTION_IMAGE_CAPTURE.
	 * The captured image is written to a FileProvider URI passed via EXTRA_OUTPUT and is
	 * uploaded in onActivityResult when RESULT_OK is returned.
	 * Returns true when the camera intent was started.
	 */
	private boolean launchCameraCapture() {
		// createTempFile appends its own unique part after this "kango_<timestamp>_" prefix, so
		// two captures in the same second still get distinct files.
		final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		final String imageFileName = "kango_" + timeStamp + "_";
		final File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		try {
			final File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
			// The authority string passed here must match the FileProvider this app declares, or
			// getUriForFile throws and the capture is skipped.
			cameraImageUri = FileProvider.getUriForFile(this,
					"com.jalnedex.kangado.a.fileprovider",
					imageFile);
		} catch (final Exception ignored) {
		}

		if (cameraImageUri != null) {
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The grant flags let the camera app write the full-size JPEG into the provider URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			// Request code 99 is matched in onActivityResult, which uploads cameraImageUri and
			// then clears it.
			startActivityForResult(intent, 99);
			return true;
		}

		return false;
	}

    /**
     * Used when the chat type is unknown; the "message/gettype" response sets nearbyMode if the
     * type is "N" and then calls refreshViewData.
     */
    private void loadChatType() {

        KangoUtils.ignoreString("getChatType - " + chatId);
        if (chatId != 0) {
            final String loadUrl = "message/gettype/" + KangoUtils.getUserId() + "/" + chatId;
            loadTask = new MessageLoadTask(null);
            loadTask.execute(loadUrl);
        }
    }

    /**
     * Builds the list URL from the current state, e.g. user 7, chat 42, not nearby and fullRefresh
     * true gives "message/list/7/42/all". With no chatId, a 'P' chat falls back to
     * "message/list2/<user>/<partner>", whose response supplies the chatId so later refreshes take
     * the first branch.
     */
    private void refreshViewData() {

        KangoUtils.ignoreString("refreshViewData - " + chatId);
		if (chatId != 0) {
			String loadUrl = nearbyMode ? "nearbychat/list/" : "message/list/";
			loadUrl += KangoUtils.getUserId() + "/" + chatId;
			loadUrl += fullRefresh ? "/all" : "/min";
			loadTask = new MessageLoadTask(fullRefresh ? "Loading..." : null);
			loadTask.execute(loadUrl);
		}
        else if (chatType == 'P' && partnerId != 0) {
            String loadUrl = "message/list2/" + KangoUtils.getUserId() + "/" + partnerId;
            loadTask = new MessageLoadTask("Loading...");
            loadTask.execute(loadUrl);
        }
    }

    public long getChatId() {
        return chatId;
    }

	/**
	 * Only sets the result; callers call finish or super.onBackPressed themselves. resultOk
	 * becomes true after a message is created or deleted, or on back press.
	 */
	private void finishWithResult() {

		final Intent resultIntent = new Intent();
		if (resultOk)
			setResult(Activity.RESULT_OK, resultIntent);
		else
			setResult(Activity.RESULT_CANCELED, resultIntent);
	}

    /**
     * messageType 0 is text, 2 is location and 3 is an image. For user 7 the URL is
     * "message/create/7/1" for a new chat and ".../0" otherwise; in nearby mode with group 5 it is
     * "nearbychat/create/7/5".
     */
    private void sendMessage(int messageType, String messageText, String latitude, String longitude,
                             String imageUrl, long imageWidth, long imageHeight) {

        String createUrl = nearbyMode ? ("nearbychat/create/" + userId + "/" + groupId) : ("message/create/" + userId + (newChat ? "/1" : "/0"));
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("chatId", chatId);
            parameters.put("userId", userId);
            parameters.put("messageType", messageType);
            if (userIdList != null && userIdList.length() > 0)
                parameters.put("postList", userIdList);
            // Text messages always carry messageText, even when null; other types carry it only
            // when one is given.
            if (messageType == 0 || messageText != null)
                parameters.put("messageText", messageText);
            if (latitude != null && longitude != null) {
                parameters.put("latitude", latitude);
                parameters.put("longitude", longitude);
            }
            if (imageUrl != null) {
                parameters.put("imageUrl", imageUrl);
                // Image dimensions are sent as decimal strings, not JSON numbers.
                parameters.put("imageWidth", Long.valueOf(imageWidth).toString());
                parameters.put("imageHeight", Long.valueOf(imageHeight).toString());
            }
            loadTask = new MessageLoadTask(null);
            loadTask.execute(createUrl, parameters);
            // The input is cleared as soon as the request is queued, before the server answers.
            messageInput.setText("");
        } catch (Exception ignored) {
        }
    }

	@Override
	public void onShareConfirmed(boolean anyoneOption, String anyoneFilter, Set userIdSet, long selectedGroupId) {

		if (selectedGroupId != 0) {
			nearbyMode = true;
			groupId = selectedGroupId;
		} else if (userIdSet != null && userIdSet.size() > 0) {
			final StringBuilder sb = new StringBuilder();
			final Iterator iterator = userIdSet.iterator();
			while (iterator.hasNext()) {
				final Long userId = (Long) iterator.next();
				sb.append(userId);
				sb.append(',');
			}
			userIdList = sb.toString();
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles 99 (camera capture), 100 (gallery chooser) and 101 (map location picker); other
        // codes, such as 202 from the image viewer, are ignored.
        if (resultCode == RESULT_OK) {
			if (requestCode == 99 && cameraImageUri != null) {
				uploadTask = new ImageUploadTask(cameraImageUri);
				uploadTask.execute();
				cameraImageUri = null;
            } else if (requestCode == 100) {
                // For the gallery path the picked content URI comes from the result intent and is
                // reused through cameraImageUri before being cleared again.
                cameraImageUri = data.getData();
                uploadTask = new ImageUploadTask(cameraImageUri);
                uploadTask.execute();
                cameraImageUri = null;
            } else if (requestCode == 101) {
                try {
                    String locationText = data.getStringExtra("location_str");
                    // Missing coordinates default to -1 and are still sent, as strings, with the
                    // location text as the message body.
                    double locationLatitude = data.getDoubleExtra("latitude", -1);
                    double locationLongitude = data.getDoubleExtra("longitude", -1);
                    sendMessage(2, locationText, Double.valueOf(locationLatitude).toString(),
                            Double.valueOf(locationLongitude).toString(), null, 0, 0);
					setPanelHidden(true);
                } catch (Exception ignored) {
                }
            } // end if (requestCode ...
        }
    }

	@Override
	public void onBackPressed() {
		// Back press always reports RESULT_OK, unlike the toolbar navigation, which reports the
		// current resultOk.
		resultOk = true;
		finishWithResult();
		super.onBackPressed();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar menuToolbar = findViewById(R.id.menuToolbar);
        KangoUtils.setupToolbar(this, menuToolbar, true);
        menuToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finishWithResult();
                ChatActivity.this.finish();
            }
        });

        messageListView = findViewById(R.id.messageList);
		messageListView.setClickable(true);
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Timestamp rows have senderId -1, so only real location messages open a map.
				final ChatMessage message = (ChatMessage) messageListView.getAdapter().getItem(position);
				if (message.senderId != -1 && message.messageType == 2) {
					// Locale.ENGLISH forces '.' as the decimal separator so the geo URI parses in
					// any device locale.
					final String mapGeoUri = String.format(Locale.ENGLISH,"geo:%f,%f?q=%f,%f (%s)",
							message.latitude, message.longitude, message.latitude, message.longitude, message.text);
					final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapGeoUri));
					ChatActivity.this.startActivity(mapIntent);
				} else if (message.messageType == 3) {
					final Intent viewIntent = new Intent(ChatActivity.this,ChatImageViewActivity.class);
					viewIntent.putExtra("image_url", message.imageUrl);
					viewIntent.putExtra("image_title", ChatActivity.this.getTitle());
					ChatActivity.this.startActivityForResult(viewIntent, 202);
				}
			}
		});

		final Intent intent = ChatActivity.this.getIntent();
		chatId = intent.getLongExtra("chat_id", 0);
		newChat = intent.getBooleanExtra("new_chat", false);
        String chatTypeStr = intent.getStringExtra("chat_type");
        groupId = intent.getLongExtra("group_id", 0);
        String chatWithStr = intent.getStringExtra("chat_with");
        chatType = 'X';
		partnerId = 0;
        if (chatTypeStr != null) {
            chatType = chatTypeStr.charAt(0);
        }
		if (chatWithStr != null && chatWithStr.length() > 0) {
			// A single chat_with id becomes a one-entry recipient list, e.g. "15" gives "15,", and
			// marks the chat as new.
			userIdList = chatWithStr + ",";
			newChat = true;
            if (chatType == 'P') {
                partnerId = Long.parseLong(chatWithStr);
            }
		}
        userId = KangoUtils.getUserId();

        messageInput = findViewById(R.id.messageInput);
		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					setPanelHidden(true);
				}
			}
		});
        Button sendButton = findViewById(R.id.postButton);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (messageInput.length() > 0) {
                    sendMessage(0, messageInput.getText().toString(), null, null, null, 0, 0);
                }
            }
        });

		fullRefresh = true;
		resultOk = false;
		profileLinksEnabled = false;
		// Picks the first load: an existing chat with a known type refreshes directly, and an
		// unknown type asks the server first. A new chat without a partner opens the recipient
		// picker, and a new chat with a partner refreshes, which for a 'P' chat uses the list2
		// path.
		if (newChat == false) {
			if (chatTypeStr != null) {
				if (chatTypeStr.compareToIgnoreCase("N") == 0)
					nearbyMode = true;
				refreshViewData();
			} else
				loadChatType();
		} else if (chatWithStr == null) {
			final ShareDialog shareDialog = new ShareDialog();
			shareDialog.configure(1, null, false, null, false, false, this);
			// Recipients chosen in this dialog come back through onShareConfirmed; no list is
			// loaded until a message is sent.
			shareDialog.show(getFragmentManager(), "share_picker");
		} else
			refreshViewData();

		panelShown = false;
		toggleButton = findViewById(R.id.toggleButton);
		toggleButton.setClickable(true);
		toggleButton.setImageResource(R.drawable.menu_chat_button1);

		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// panelShown true hides the panel, false shows it (see setPanelHidden).
				setPanelHidden(panelShown);
			}
		});

		panel = findViewById(R.id.panelLayout);
		panel.setVisibility(View.GONE);

		ImageButton photoLibraryButton = findViewById(R.id.photoLibraryButton);
        photoLibraryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent photoIntent = new Intent();
                photoIntent.setType("image/*");
                photoIntent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 100 routes the picked image to ImageUploadTask in onActivityResult.
                startActivityForResult(Intent.createChooser(photoIntent, "Select Picture"), 100);
            }
        });

		ImageButton cameraButton = findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatActivity.this.ensureCameraPermission();
			}
		});

		ImageButton locationButton = findViewById(R.id.locationButton);
		locationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent locationIntent = new Intent(ChatActivity.this, ChatMapViewActivity.class);
				// Request code 101 expects location_str, latitude and longitude extras back.
				ChatActivity.this.startActivityForResult(locationIntent, 101);
			}
		});

	}

	/**
	 * Keeps panelShown, the panel's visibility and the toggle icon in step; every show or hide
	 * must go through here so the three stay consistent.
	 */
	private void setPanelHidden(boolean hidden) {
		if (hidden) {
			panelShown = false;
			panel.setVisibility(View.GONE);
			toggleButton.setImageResource(R.drawable.menu_chat_button1);
		} else {
			panelShown = true;
			panel.setVisibility(View.VISIBLE);
			toggleButton.setImageResource(R.drawable.menu_chat_button2);
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finishWithResult();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		// Clears the static reference only if it still points here, so a newer instance that has
		// already resumed is not cleared.
		if (currentInstance == this)
			currentInstance = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		currentInstance = this;
	}

    /**
     * senderId -1 marks a synthetic timestamp row; messageType follows the numbering used by
     * sendMessage.
     */
    private class ChatMessage {
		public String text;
		public long senderId;
		public short messageType;
        public String imageUrl;
        public double latitude, longitude;
    }

    private class MessageAdapter extends BaseAdapter {

        private List items;
        private LayoutInflater inflater;

        public MessageAdapter(Context context, List items) {

            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Three view types, 0 timestamp, 1 own message and 2 other sender, match getViewTypeCount,
         * so a recycled convertView always has the layout and holder fields of its type.
         */
        @Override
        public int getItemViewType(int position) {

            int ret = 0;
            ChatMessage msg = (ChatMessage) getItem(position);

            if (msg.senderId == -1)
                ret = 0;
            else if (msg.senderId == userId)
                ret = 1;
            else
                ret = 2;
            return ret;
        }

        @Override
        public int getViewTypeCount() {

            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ChatMessage msg = (ChatMessage) getItem(position);

            if (view == null) {
                ViewHolder viewHolder = new ViewHolder();
                if (msg.senderId == -1) {
                    view = this.inflater.inflate(R.layout.item_chat_center, null);
                    viewHolder.textView = view.findViewById(R.id.timestampText);
                } else if (msg.senderId == userId) {
                    view = this.inflater.inflate(R.layout.item_chat_right, null);
                    viewHolder.textView = view.findViewById(R.id.text1);
                    viewHolder.avatarView = view.findViewById(R.id.avatarImage);
                    viewHolder.imageView = view.findViewById(R.id.imageView);
                    viewHolder.bubbleLayout = view.findViewById(R.id.bubbleFrame);
                    viewHolder.locationTextView = view.findViewById(R.id.locationText);
                } else {
                    view = this.inflater.inflate(R.layout.item_chat_left, null);
                    viewHolder.textView = view.findViewById(R.id.text1);
                    viewHolder.avatarView = view.findViewById(R.id.avatarImage);
                    viewHolder.imageView = view.findViewById(R.id.imageView);
                    viewHolder.bubbleLayout = view.findViewById(R.id.bubbleFrame);
					viewHolder.locationTextView = view.findViewById(R.id.locationText);
                    // Attached once when the row is inflated; because rows are recycled, the click
                    // handler finds the current position from the row view instead of capturing
                    // it.
                    viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                if (profileLinksEnabled) {
                                    final View listItem = (View) v.getParent();
                                    if (listItem != null) {
                                        final int position = messageListView.getPositionForView(listItem);
										final ChatMessage message = (ChatMessage) getItem(position);
										// Timestamp rows carry -1, so only real senders open a
										// profile.
										if (message.senderId >= 0) {
											final Intent intent = new Intent(ChatActivity.this, ProviderProfileActivity.class);
											intent.putExtra("user_id", message.senderId);
											startActivity(intent);
										}
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
                view.setTag(viewHolder);
            }

			if (msg != null) {
                ViewHolder holder = (ViewHolder)view.getTag();
				if (msg.senderId != -1) {
                    // Avatar precedence: a URL from the response's listValue2 map, then AppState's
                    // cached URL, then the default avatar.
                    if (listValues2 != null && listValues2.containsKey(msg.senderId))
                        KangoUtils.loadImage(holder.avatarView, (String) listValues2.get(msg.senderId), AppState.getDefaultAvatar());
                    else if (AppState.getAvatarUrl(msg.senderId) != null)
                        KangoUtils.loadImage(holder.avatarView, AppState.getAvatarUrl(msg.senderId), AppState.getDefaultAvatar());
                    else
                        holder.avatarView.setImageDrawable(AppState.getDefaultAvatar());
					if (msg.messageType == 0) {
						holder.textView.setText(msg.text);
						holder.textView.setVisibility(View.VISIBLE);
						holder.imageView.setVisibility(View.GONE);
						holder.bubbleLayout.setVisibility(View.GONE);
					} else if (msg.messageType == 2) {
                        holder.locationTextView.setText(msg.text);
						holder.textView.setVisibility(View.GONE);
						holder.imageView.setVisibility(View.GONE);
						holder.bubbleLayout.setVisibility(View.VISIBLE);
					} else {
						holder.textView.setVisibility(View.GONE);
						holder.imageView.setVisibility(View.VISIBLE);
						holder.bubbleLayout.setVisibility(View.GONE);
						KangoUtils.loadImage(holder.imageView, msg.imageUrl, AppState.getDefaultAvatar());
					}
                } else {
					// Timestamp rows only use their text view, which holds the formatted date.
					holder.textView.setText(msg.text);
				}
			}
            return view;
        }

    } // end class MessageAdapter

    static class ViewHolder {

        public TextView textView;
        public ImageView avatarView;
        public ImageView imageView;
        public LinearLayout bubbleLayout;
        public TextView locationTextView;

    }

    /**
     * Runs one server call per instance: args[0] is the URL and an optional args[1] is the JSON
     * body. The result is handled on the UI thread by onLoadResult, which also clears loadTask.
     */
    private class MessageLoadTask extends AsyncTask {

		String loadingMessage;
        private View rootView;
		ApiResponse result;
		PopupWindow progressPopup;

        MessageLoadTask(String loadingMessage) {

            this.loadingMessage = loadingMessage;
            this.rootView = messageListView.getRootView();
        }

		@Override
		protected void onPreExecute() {

            if (this.loadingMessage != null) {
			    // The popup is created in a posted runnable, so progressPopup is only assigned
			    // once the root view processes it.
			    rootView.post(new Runnable() {
				    @Override
					public void run() {
                        progressPopup = KangoUtils.showPopup(outerActivity(), rootView, loadingMessage);
					}
				});
            }
		}

		@Override
		protected ApiResponse doInBackground(Object... args) {

			try {
				String url = (String) args[0];
                JSONObject body = null;
                if (args.length > 1) {
                    Object arg = args[1];
                    if (arg != null) {
                        body = (JSONObject) args[1];
                    }
                }
				return KangoUtils.postJsonObject(outerActivity(), url, body);
			} catch (final Exception e) {
				// Exceptions become an error response instead of propagating, so onPostExecute
				// always receives an ApiResponse to report.
				result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
				return result;
			}
		}

		@Override
		protected void onPostExecute(Object localResult) {
			onLoadResult((ApiResponse) localResult);
		}

		protected void onLoadResult(ApiResponse apiResult) {

            loadTask = null;
            progressPopup = KangoUtils.dismissPopup(progressPopup);

            // A non-zero code shows the response message in an alert and leaves the screen
            // unchanged.
            if (apiResult.code == 0) {
                if (apiResult.type.compareTo("message/gettype") == 0) {
                    String chatType = "P";
                    try {
                        chatType = apiResult.data.getString("param1");
                    } catch (Exception ignored) {
                    }
                    if (chatType.compareToIgnoreCase("N") == 0) {
                        nearbyMode = true;
                    }
                    refreshViewData();
                } else if (apiResult.type.compareTo("message/create") == 0 || apiResult.type.compareTo("nearbychat/create") == 0) {
                    try {
                        if (apiResult.data.has("param1"))
                            chatId = Long.valueOf(apiResult.data.getString("param1"));
                    } catch (Exception ignored) {
                    }
                    resultOk = true;
                    newChat = false;
                    refreshViewData();
				} else if (apiResult.type.compareTo("message/delete") == 0 || apiResult.type.compareTo("nearbychat/delete") == 0) {
					resultOk = true;
					refreshViewData();
				} else {
                    // list2 responses are treated as a list only when param3, the resolved chatId,
                    // is present.
                    if (apiResult.type.compareTo("message/list") == 0 || (apiResult.type.compareTo("message/list2") == 0 && apiResult.data.has("param3")) || apiResult.type.compareTo("nearbychat/list") == 0) {
                        try {
                            JSONArray listJsonArray = apiResult.data.getJSONArray("messageList");
                            List items = new ArrayList();
                            long lastTimeStamp = 0;
                            long newTimeStamp = 0;
                            if (apiResult.type.compareTo("message/list2") == 0) {
                                chatId = Long.parseLong(apiResult.data.getString("param3"));
                            }
                            if (apiResult.data.has("collection1")) {
                                JSONArray subListArray = apiResult.data.getJSONArray("collection1");
                                // Both maps are rebuilt on each response that has collection1, and
                                // are left as they were when it is absent.
                                listValues = new HashMap();
                                listValues2 = new HashMap();
                                for (int ix = 0; ix < subListArray.length(); ix++) {
                                    JSONObject listJsonObject = (JSONObject) subListArray.get(ix);
                                    Long listCode = listJsonObject.getLong("listCode");
                                    if (listJsonObject.has("listValue")) {
                                        listValues.put(listCode, listJsonObject.getString("listValue"));
                                    }
                                    if (listJsonObject.has("listValue2")) {
                                        listValues2.put(listCode, listJsonObject.getString("listValue2"));
                                    }
                                }
                            }
                            for (int i = 0; i < listJsonArray.length(); i++) {
                                final JSONObject listJsonObject = (JSONObject) listJsonArray.get(i);
                                String msgTime = listJsonObject.getString("modifiedDate");
                                newTimeStamp = KangoUtils.parseDate(msgTime, 0).getTime();
                                // A timestamp row is inserted when a message is more than 120000
                                // ms (2 minutes) after the last inserted timestamp, not after the
                                // previous message. For messages at 0 s, 90 s and 180 s, headers
                                // appear before the first and the third only. The first message
                                // always gets one because lastTimeStamp starts at 0.
                                if (newTimeStamp > (lastTimeStamp + (2 * 60 * 1000))) {
                                    ChatMessage timestampMsg = new ChatMessage();
                                    timestampMsg.text = KangoUtils.formatDateAndTime(msgTime);
									timestampMsg.senderId = -1L;
                                    items.add(timestampMsg);
                                    lastTimeStamp = newTimeStamp;
                                }
                                ChatMessage chatMsg = new ChatMessage();
                                chatMsg.messageType = (short) listJsonObject.getInt("messageType");
								if (listJsonObject.has("messageText"))
									chatMsg.text = listJsonObject.getString("messageText");
								else
									chatMsg.text = "Chat type = " + chatMsg.messageType;
								chatMsg.senderId = listJsonObject.getLong("userId");
								if (listJsonObject.has("imageUrl"))
									chatMsg.imageUrl = listJsonObject.getString("imageUrl");
                                if (listJsonObject.has("latitude"))
                                    chatMsg.latitude = Double.valueOf(listJsonObject.getString("latitude"));
                                if (listJsonObject.has("longitude"))
                                    chatMsg.longitude = Double.valueOf(listJsonObject.getString("longitude"));
								items.add(chatMsg);
							}
                            MessageAdapter messageAdapter = new MessageAdapter(outerActivity(), items);
                            messageListView.setAdapter(messageAdapter);
                            // Scrolls to the newest message, the last item.
                            messageListView.setSelection(messageAdapter.getCount() - 1);

                            // Chat metadata is read only on full refreshes: param1 is the type,
                            // param2 the title, param3 the group and param4 enables profile links.
                            if (fullRefresh) {
                                String chatTitle = null, chatType = null;
                                long chatGroup = 0;
                                if (apiResult.data.has("param1"))
                                    chatType = apiResult.data.getString("param1");
                                if (apiResult.data.has("param2"))
                                    chatTitle = apiResult.data.getString("param2");
								if (apiResult.data.has("param3"))
                                    chatGroup = Long.parseLong(apiResult.data.getString("param3"));
                                if (chatType.compareToIgnoreCase("N") == 0) {
                                    nearbyMode = true;
                                    groupId = chatGroup;
                                } else {
                                    // For non-nearby chats the participant ids rebuild userIdList,
                                    // e.g. [3, 8] gives "3,8,".
                                    JSONArray userJsonArray = apiResult.data.getJSONArray("messageUsers");
                                    StringBuffer sb = new StringBuffer();
                                    long messageUserId = 0;
                                    for (int i = 0; i < userJsonArray.length(); i++) {
                                        messageUserId = userJsonArray.getLong(i);
                                        sb.append(messageUserId);
                                        sb.append(',');
                                    }
                                    userIdList = sb.toString();
                                }
                                if (chatTitle != null) {
                                    setTitle(chatTitle);
                                    // fullRefresh turns off only once a title has been received,
                                    // so later polls request "/min" without a popup.
                                    fullRefresh = false;
                                }
								if (apiResult.data.has("param4")) {
									profileLinksEnabled = true;
								}
                            }
                        } catch (Exception e) {
                            KangoUtils.showAlertDialog(outerActivity(), 0, "Kango", e.getLocalizedMessage());
                        }
                    }
                }
            } else {
                KangoUtils.showAlertDialog(outerActivity(), 0, "Kango", apiResult.message);
            }
        }

        @Override
        protected void onCancelled() {

            loadTask = null;
            progressPopup = KangoUtils.dismissPopup(progressPopup);
        }

        final ChatActivity outerActivity() {
            return ChatActivity.this;
        }

    } // end class MessageLoadTask

    /**
     * Reads the picked image, scales and rotates it to a 480-pixel target width using its EXIF
     * orientation, and uploads it as "chat/<chatId>?type=jpeg". A successful upload then sends a
     * type 3 message through sendMessage.
     */
    private class ImageUploadTask extends AsyncTask {

		Uri imageUri;
		ApiResponse result;
		PopupWindow progressPopup;
		/**
		 * These dimensions are what the image message reports to the server: those of the
		 * uploaded bitmap.
		 */
		long imageWidth = 150, imageHeight = 200;

		ImageUploadTask(Uri imageUri) {
			this.imageUri = imageUri;
		}

		@Override
		protected ApiResponse doInBackground(Object... args) {

			InputStream is = null;
			try {

                String fileName = "chat/" + chatId;
                String bitmapMimeType = "?type=jpeg";
                int targetWidth = 480;

				ContentResolver contentResolver = outerActivity().getContentResolver();
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri);
				is = contentResolver.openInputStream(imageUri);
				Bitmap scaledBitmap;
				ExifInterface exifInterface = new ExifInterface(is);
				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				scaledBitmap = KangoUtils.scaleAndRotate(bitmap, targetWidth, true, orientation);
				if (scaledBitmap != null) {
					bitmap = scaledBitmap;
					imageWidth = bitmap.getWidth();
					imageHeight = bitmap.getHeight();
                    result = KangoUtils.uploadImage(outerActivity(), fileName + bitmapMimeType, bitmap);
				} else {
					result = new ApiResponse(-99,
                            "Unable to access the image, please try a different image.", "Error", null);
				}
			} catch (final Exception e) {
				result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
			} finally {
				if (is != null) {
					try { is.close(); } catch (Exception ignored) { }
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object localResult) {
			onUploadResult((ApiResponse) localResult);
		}

		protected void onUploadResult(ApiResponse apiResult) {

            uploadTask = null;
            progressPopup = KangoUtils.dismissPopup(progressPopup);

            if (apiResult.code == 0) {
                try {
                    if (apiResult.type.compareTo("upload") == 0) {
						// The upload response's message field is used as the image URL of the new
						// message, along with the dimensions recorded in doInBackground.
						sendMessage(3, null, null, null, apiResult.message, imageWidth, imageHeight);
						setPanelHidden(true);
                    }
                } catch (Exception e) {
                    KangoUtils.showAlertDialog(outerActivity(), 0, "Kango", e.getLocalizedMessage());
                }
            } else {
                KangoUtils.showAlertDialog(outerActivity(), 0, "Kango", apiResult.message);
            }
        }

        @Override
        protected void onPreExecute() {

			// Shown directly, since onPreExecute already runs on the UI thread.
			progressPopup = KangoUtils.showPopup(outerActivity(), messageListView.getRootView(), "Uploading");
        }

        @Override
        protected void onCancelled() {

            // On cancellation the task reference and popup are cleared just as after a normal
            // result, but no message is sent.
            uploadTask = null;
            progressPopup = KangoUtils.dismissPopup(progressPopup);
        }

        final ChatActivity outerActivity() {
            return ChatActivity.this;
        }

    } // end class ImageUploadTask

} // end class ChatActivity
