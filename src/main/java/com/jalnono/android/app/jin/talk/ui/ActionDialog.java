/*
 * Shows one of sixteen dialog variants from a single inflated layout, chosen by dialogType.
 * Callers create an instance, set the type, title and any type-specific values through setters,
 * then call show(). onCreateView inflates fragment_dialog and reveals the sub-layout for the type.
 * It then runs the matching bind method and finally wires the OK button, dimming and window
 * position, so most setters must be called before the view exists. Results are read back through
 * getters such as getNickname, getGroupName, getSelectedFolder and getBlockUrlInput, which read
 * views or fields filled during binding.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one dialog. Only setProfileBitmap and setOkButton push values into an
 * already-created view; every other setter is read once, in onCreateView or a bind method.
 */
public class ActionDialog extends DialogFragment {

    /**
     * A labelled action shown as one row of the default dialog's list; label is the row text, and
     * execute runs when that row is tapped.
     */
    public static abstract class DialogItem {
        String label;
        public DialogItem(String label) {
            this.label = label;
        }

        public abstract void execute();
    }
    /**
     * Insertion order is list order, so a tapped row position is used directly as an index. A
     * non-empty list also hides the OK button.
     */
    private ArrayList<DialogItem> items = new ArrayList<DialogItem>();
    /**
     * An unset type falls through to bindDialog, and that branch makes the dialog non-cancelable.
     */
    private int dialogType = TYPE_DEFAULT;
    private String title;
    /**
     * Filled by setProfileBitmap and shown by bindProfile. rawProfileBitmap below is separate and
     * is filled only by setProfileImage from a file.
     */
    private Bitmap profileBitmap;
    private String contentText;
    private EditText nicknameEdit;
    private ImageView closeButton;
    private ImageView profileImage;
    private ImageView recognizerImage;
    private EditText groupNameEdit;
    /**
     * Set either by setMainActivity or by onAttach when the host is a MainActivity. bindBookmark
     * and bindServerConfig use it directly; bindVoiceRecognizer and updateRecognizerIcon skip
     * their work when it is null.
     */
    private MainActivity mainActivity;
    private ArrayList<String> groupNames;
    private View.OnClickListener okListener;
    private String okText;
    /**
     * Holds a DialogInterface, not a listener; onDismiss calls cancel and then dismiss on it.
     */
    private DialogInterface dismissListener;
    private String signature;
    /**
     * When false, onCreateView clears the window dim flag and makes the dialog cancelable. That
     * step runs after binding, so it overrides the setCancelable(false) of the default type.
     */
    private boolean dimBehind = true;
    private boolean fullScreen = false;
    private View rootView;
    /**
     * Offsets in window coordinates. Zero in both keeps the default placement; only a value above
     * zero in either switches to top-left gravity, so negative values are ignored.
     */
    private int positionX = 0;
    private int positionY = 0;
    private String webHomeTitle;
    private String webHomeUrl;
    private String blockUrl;
    private BookmarkFolderAdapter bookmarkAdapter;
    /**
     * Replaced in bindBookmark by the activity's current folder and then by each folder the user
     * opens.
     */
    private String selectedFolder = TalkDatabase.BookmarkEntry.ROOT_FOLDER;
    private Context appContext;
    private Bitmap rawProfileBitmap;

    // Dialog types; each one selects the layout and binding used in onCreateView
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_GESTURE = 1;
    public static int TYPE_REGISTER = 2;
    public static int TYPE_CONTACT = 3;
    public static int TYPE_SEARCH_WORD = 4;
    public static int TYPE_PROFILE = 5;
    public static int TYPE_GROUP = 6;
    public static int TYPE_INPUT_PASSWORD = 7;
    public static int TYPE_ABOUT = 8;
    public static int TYPE_PERMISSION = 9;
    public static int TYPE_WEBVIEW_HOME = 10;
    public static int TYPE_VOICE_RECOGNIZER = 11;
    public static int TYPE_MUSIC_TIMER = 12;
    public static int TYPE_BOOKMARK_FOLDER = 13;
    public static int TYPE_BLOCK_URL = 14;
    /**
     * Types are compared with == in both showLayoutForType and onCreateView, so a new type needs a
     * branch in each; any unmatched value gets the default layout and bindDialog.
     */
    public static int TYPE_SERVER_CONFIG = 15;

    /**
     * Toggled by updateRecognizerIcon; true means the next call applies the accent tint.
     */
    boolean recognizing = true;

    /**
     * Lets anonymous listeners reach this fragment through getSelf().
     */
    DialogFragment self = this;

    private void setTitle(String t) {
        title = t;
    }

    /**
     * Fills the title and the two home fields from the values given to setWebHome.
     */
    public void bindWebViewHome(View rootView) {
        TextView dialogTitle = rootView.findViewById(R.id.jin_dialog_title);
        dialogTitle.setText(title);

        ((EditText)rootView.findViewById(R.id.webview_setting_home_title_text)).setText(webHomeTitle);
        ((EditText)rootView.findViewById(R.id.webview_setting_home_url_text)).setText(webHomeUrl);
    }

    public void setBlockUrl(String blockHostUrl) {
        this.blockUrl = blockHostUrl;
    }

    /**
     * A null bitmap is ignored, so the previous one stays. If a profile image view is already
     * bound it updates at once; otherwise bindProfile shows the stored bitmap later.
     */
    public void setProfileBitmap(Bitmap b) {
        if (b != null) {
            profileBitmap = b;
            if (profileImage != null)
                profileImage.setImageBitmap(b);
        }
    }

    public void setAboutText(String vname) {
        contentText = vname;
    }

    /**
     * Appends in argument order, after any items already added.
     */
    public void addItems(DialogItem... args) {
        for(int i=0;i < args.length;i++)
            items.add(args[i]);
    }

    public void setTypeAndTitle(int type, String t) {
        dialogType = type;
        setTitle(t);
    }

    public void setFullScreen(boolean b) {
        fullScreen = b;
    }

    public void setGroupNames(ArrayList<String> ngroupNames) {
        groupNames = ngroupNames;
    }

    public void setWebHome(String title, String url) {
        this.webHomeTitle = title;
        this.webHomeUrl = url;
    }

    /**
     * Every variant lives in the one inflated layout. Only the sub-layout for dialogType is made
     * visible here, and the others keep whatever visibility the layout gives them.
     */
    public void showLayoutForType(View rootView, int dialogType) {
        LinearLayout defaultLayout = rootView.findViewById(R.id.default_layout);
        LinearLayout profileLayout = rootView.findViewById(R.id.simple_profile_layout);
        LinearLayout gestureLayout = rootView.findViewById(R.id.gesture_setting_layout);
        LinearLayout addContactLayout = rootView.findViewById(R.id.add_contact_layout);
        LinearLayout videoChatLayout = rootView.findViewById(R.id.req_video_chat_layout);
        LinearLayout omniboxSearchLayout = rootView.findViewById(R.id.webview_search_word_layout);
        LinearLayout profileinfoLayout = rootView.findViewById(R.id.contact_profile_layout);
        LinearLayout groupinfoLayout = rootView.findViewById(R.id.add_group_layout);
        LinearLayout emptyInputLayout = rootView.findViewById(R.id.input_password_layout);
        LinearLayout aboutLayout = rootView.findViewById(R.id.about_layout);
        LinearLayout permissionLayout = rootView.findViewById(R.id.permission_notice_layout);
        LinearLayout webviewHomeLayout = rootView.findViewById(R.id.webview_setting_home_layout);
        LinearLayout voiceRecognizerLayout = rootView.findViewById(R.id.voice_recognizer_layout);
        LinearLayout musicTimerLayout = rootView.findViewById(R.id.music_timer_setting);
        LinearLayout bookmarkFolderLayout = rootView.findViewById(R.id.move_bookmark_folder);
        LinearLayout blockUrlLayout = rootView.findViewById(R.id.webview_block_url_layout);
        LinearLayout serverConfigLayout = rootView.findViewById(R.id.server_connect_config_layout);

        // profileImage must be assigned here, because onCreateView calls bindRegister right after
        // this, and bindRegister may call setProfileImage, which uses it.
        if (dialogType == TYPE_REGISTER) {
            profileLayout.setVisibility(View.VISIBLE);
            profileImage = rootView.findViewById(R.id.profile_image);
            profileImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The picker is started from the activity with request code 2, so the result
                    // is delivered to the activity's onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(intent,
                            2);
                }
            });
        } else if (dialogType == TYPE_GESTURE) {
            gestureLayout.setVisibility(View.VISIBLE);

        }  else if (dialogType == TYPE_CONTACT) {
            addContactLayout.setVisibility(View.VISIBLE);

        }  else if (dialogType == TYPE_SEARCH_WORD) {
            omniboxSearchLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_PROFILE) {
            profileinfoLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_GROUP) {
            groupinfoLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_INPUT_PASSWORD) {
            emptyInputLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_ABOUT) {
            aboutLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_PERMISSION) {
            permissionLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_WEBVIEW_HOME) {
            webviewHomeLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_VOICE_RECOGNIZER) {
            voiceRecognizerLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_MUSIC_TIMER) {
            musicTimerLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_BOOKMARK_FOLDER) {
            bookmarkFolderLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_BLOCK_URL) {
            blockUrlLayout.setVisibility(View.VISIBLE);

        } else if (dialogType == TYPE_SERVER_CONFIG) {
            serverConfigLayout.setVisibility(View.VISIBLE);

        } else {
            // Any type value without its own branch lands here.
            defaultLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setMainActivity(MainActivity ma) {
        this.mainActivity = ma;
    }

    /**
     * Before onCreateView, rootView is null and the listener is only stored; onCreateView installs
     * it later. Afterwards it is attached immediately. okText is only stored, so a new text shows
     * on the next view creation. A null text leaves the button's layout text.
     */
    public void setOkButton(View.OnClickListener okListener, String text) {
        this.okListener = okListener;
        if (okListener != null && rootView != null) {
            Button btn = rootView.findViewById(R.id.dialog_ok_btn);
            if (btn != null)
                btn.setOnClickListener(this.okListener);
        }
        okText = text;
    }

    public void setDismissListener(DialogInterface dl) {
        dismissListener = dl;
    }

    public void setSignature(String signMD5) {
        signature = signMD5;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (fullScreen) {
           Dialog dialog = getDialog();
           if ( dialog != null ) {
               dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Read only in onCreateView, so it takes effect only if called before show().
     */
    public void setPosition(int left, int top) {
        positionX = left;
        positionY = top;
    }

    /**
     * Loads the photo through ImageUtils.loadRotatedBitmap, displays it, and saves its path under
     * SETTING_PROFILE_IMAGE so the next bindRegister reloads it. photo must be non-null, and
     * profileImage must already be bound by the register layout or bindProfile.
     */
    public void setProfileImage(File photo) {

        rawProfileBitmap = ImageUtils.loadRotatedBitmap(photo.getAbsolutePath());

        profileImage.setImageBitmap(rawProfileBitmap);

        AppPrefs.putString(getActivity(),
                "SETTING_PROFILE_IMAGE", photo.getAbsolutePath());
    }


    public void setDimBehind(boolean b) {
        dimBehind = b;
    }

    /**
     * Each call flips the tint: with recognizing true it applies the accent colour and sets it
     * false, otherwise it clears the tint and sets it true. onloadingImage clears the tint
     * afterwards but does not undo the flip. For example, call(false) tints, and a following
     * call(true) clears, leaving recognizing true. It needs rootView from onCreateView and does
     * nothing without mainActivity.
     */
    public void updateRecognizerIcon(boolean onloadingImage) {
        if (mainActivity != null) {
            recognizerImage = rootView.findViewById(R.id.voice_recognizer_image);
            if (recognizing) {
                recognizerImage.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorAccent));
                recognizing = false;
            } else {
                 recognizerImage.setColorFilter(null);
                recognizing = true;
            }
            if (onloadingImage)
                recognizerImage.setColorFilter(null);
        }
    }

    /**
     * Prefixes the text, so "hello" becomes "A : hello". It needs the view to be created; the
     * target view sits in the voice recognizer layout.
     */
    public void setAnswerText(String answerText) {
        TextView answerView = rootView.findViewById(R.id.voice_recognizer_result);
        answerView.setText("A : "+answerText);
    }

    public void setQuestionText(String questionText) {
        TextView questionView = rootView.findViewById(R.id.voice_recognizer_text);
        questionView.setText("Q : "+questionText);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The super call is skipped when isVisible() returns true.
        if (! isVisible()) {
           super.show(manager, tag);
        }
    }

    /**
     * Same as addItems for a single item; it must come before onCreateView to appear in the list.
     */
    public void addItem(DialogItem item) {
        items.add(item);
    }

    public Bitmap getProfileBitmap() {
        return profileBitmap;
    }

    /**
     * Reads the live field and trims surrounding whitespace, so "  example.com " returns
     * "example.com". Valid only while the view exists.
     */
    public String getBlockUrlInput() {
        EditText urlInput = rootView.findViewById(R.id.webview_block_url_input);
        return urlInput.getText().toString().trim();
    }

    public DialogFragment getSelf() {
        return self;
    }

    /**
     * groupNameEdit is assigned only in bindGroup, so this works only for TYPE_GROUP after the
     * view is created.
     */
    public String getGroupName() {
        return groupNameEdit.getText().toString();
    }

    /**
     * Looks up an ImageView in the view returned by getView().
     */
    public ImageView findImageViewById(int id) {
        // getView() is null before onCreateView returns or after the view is destroyed.
        return (ImageView)getView().findViewById(id);
    }

    /**
     * nicknameEdit is assigned only in bindRegister, so this works only for TYPE_REGISTER after
     * the view is created.
     */
    public String getNickname() {
        return nicknameEdit.getText().toString();
    }

    /**
     * Null until setProfileImage has loaded a file.
     */
    public Bitmap getRawProfileBitmap() {
        return rawProfileBitmap;
    }

    /**
     * The id of the folder last shown in the bookmark dialog, or the root constant if bindBookmark
     * has not run.
     */
    public String getSelectedFolder() {
        return selectedFolder;
    }

    /**
     * contentText comes from setAboutText. Without a signature the signature field is hidden
     * entirely instead of shown empty.
     */
    public void bindAbout(View rootView) {
        TextView dialogTitle = rootView.findViewById(R.id.jin_dialog_title);
        dialogTitle.setText(title);
        TextView versionText = rootView.findViewById(R.id.about_content_tv);

        versionText.setText(contentText);
        EditText signText = rootView.findViewById(R.id.about_package_signature_edit);
        if (signature != null)
            signText.setText(signature);
        else
            signText.setVisibility(View.GONE);
    }

    /**
     * The spinner lists the values of CountryCodes.countryCodes in map iteration order. The
     * preselected position comes from CountryCodes.getPosition for the SIM country code, so both
     * must use the same order for the right entry to be selected.
     */
    public void bindContact(View rootView) {
        Object[] countryCodeObjects = CountryCodes.countryCodes.values().toArray();
        Spinner countryCodeSpinner = rootView.findViewById(R.id.spinner_country_code);

        ArrayAdapter codeAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                countryCodeObjects);
        countryCodeSpinner.setAdapter(codeAdapter);

        String simCountryCode = CountryCodes.getSimCountryCode(getActivity());

        countryCodeSpinner.setSelection(CountryCodes.getPosition(simCountryCode));


        EditText nameEdit = rootView.findViewById(R.id.jin_dialog_contact_name_et);
        nameEdit.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                    } });
        EditText contactTel = rootView.findViewById(R.id.jin_dialog_contact_phone_et);
        contactTel.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                    } });
    }

    /**
     * Joins names with a comma after each one, so ["A", "B"] shows "A,B,". A null or empty list
     * shows empty text.
     */
    public void bindGroup(View rootView) {
        groupNameEdit = rootView.findViewById(R.id.talk_group_name);
        TextView groupTxt = rootView.findViewById(R.id.talk_group_txt);

        String groupNameStr = "";
        if(groupNames != null) {
            for(int i=0; i<groupNames.size(); i++) {
                String gName = groupNames.get(i);
                groupNameStr += gName+",";
            }
        }

        groupTxt.setText(groupNameStr);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
        if ( context instanceof MainActivity ) {
            mainActivity = (MainActivity)context;
        }
    }

    /**
     * Hides the default button row and shows the title close button instead. closeButton is looked
     * up in onCreateView before this runs.
     */
    public void bindProfile(View rootView) {
        profileImage = rootView.findViewById(R.id.contact_profile_image);
        profileImage.setImageBitmap(profileBitmap);

        LinearLayout defaultbtnLayout = rootView.findViewById(R.id.dialog_default_btn_layout);
        defaultbtnLayout.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if ( dismissListener != null ) {
            dismissListener.cancel();
            dismissListener.dismiss();
        }
    }

    /**
     * The title falls back to a default string when unset. With no content the text view is
     * hidden, and with no title either the whole title bar is hidden.
     */
    public void bindDialog(View rootView) {
        LinearLayout dialogTitleLayout = rootView.findViewById(R.id.jin_dialog_title_layout);
        TextView dialogTitle = rootView.findViewById(R.id.jin_dialog_title);
        TextView contentTv = rootView.findViewById(R.id.content_tv);

        if (title == null) {
            dialogTitle.setText(R.string.default_dialog_title_txt);
        } else {
            dialogTitle.setText(title);
        }
        if (contentText != null) {
            contentTv.setText(contentText);
        } else {
            if (title == null) {
                dialogTitleLayout.setVisibility(View.GONE);
            }
            contentTv.setVisibility(View.GONE);
        }
        if (items.size() > 0) {
            ListView lv = rootView.findViewById(R.id.jin_dialog_list_view);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_list_item_1);

            // Items are copied into a final list so the click listener indexes a fixed snapshot;
            // items added after binding are not shown. The capacity of 1 is only a starting size.
            final List<DialogItem> itemList = new ArrayList<DialogItem>(1);
            for(DialogItem item : items) {
                itemList.add(item);

            }
            for(DialogItem item : itemList) {
                adapter.add(item.label);

            }
            lv.setAdapter(adapter);
            lv.setDivider(null);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                    // The item runs before dismiss() is called.
                    DialogItem item = itemList.get(position);
                    item.execute();
                    dismiss();
                }
            });
        }
    }

    /**
     * Prefills the field with the value from setBlockUrl, which getBlockUrlInput later reads back.
     */
    public void bindBlockUrl(View rootView) {
        EditText urlInput = rootView.findViewById(R.id.webview_block_url_input);
        urlInput.setText(blockUrl);
    }

    /**
     * Loads five preferences with defaults: enable and visible off, the three commands on. All
     * five are saved only from the OK button, so closing any other way leaves them unchanged.
     */
    public void bindGesture(View rootView) {
        CheckBox enableCbx = rootView.findViewById(R.id.enable_gesture_cbx);
        CheckBox visibleCbx = rootView.findViewById(R.id.visible_gesture_cbx);
        CheckBox bookmarkCbx = rootView.findViewById(R.id.gesture_bookmark_cbx);
        CheckBox removeBCbx = rootView.findViewById(R.id.gesture_remove_bookmark_cbx);
        CheckBox captureCbx = rootView.findViewById(R.id.gesture_capture_cbx);

        boolean gestureActive = AppPrefs.getBoolean(getActivity(), "GESTURE_ENABLE", false);
        enableCbx.setChecked(gestureActive);

        boolean gestureVisible = AppPrefs.getBoolean(getActivity(), "GESTURE_VISIBLE", false);
        visibleCbx.setChecked(gestureVisible);


        boolean bookmarkCMDActive = AppPrefs.getBoolean(getActivity(), "GESTURE_BOOKMARK_ACTIVE", true);
        bookmarkCbx.setChecked(bookmarkCMDActive);

        boolean removeBookmarkActive = AppPrefs.getBoolean(getActivity(), "GESTURE_REMOVE_BOOKMARK_ACTIVE", true);
        removeBCbx.setChecked(removeBookmarkActive);

        boolean captureActive = AppPrefs.getBoolean(getActivity(), "GESTURE_CAPTURE_SCREEN_ACTIVE", true);
        captureCbx.setChecked(captureActive);

        enableCbx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enableCbx.isChecked();
            }
        } );
        // rootView is already assigned here, so the listener is attached at once; onCreateView
        // then installs the same stored listener again.
        setOkButton(new View.OnClickListener() {
            public void onClick(View v) {
                AppPrefs.putBoolean(getActivity(), "GESTURE_ENABLE", enableCbx.isChecked());
                AppPrefs.putBoolean(getActivity(), "GESTURE_VISIBLE", visibleCbx.isChecked());
                AppPrefs.putBoolean(getActivity(), "GESTURE_BOOKMARK_ACTIVE", bookmarkCbx.isChecked());
                AppPrefs.putBoolean(getActivity(), "GESTURE_REMOVE_BOOKMARK_ACTIVE", removeBCbx.isChecked());
                AppPrefs.putBoolean(getActivity(), "GESTURE_CAPTURE_SCREEN_ACTIVE", captureCbx.isChecked());

                getSelf().dismiss();
            }
        }, null);
    }

    public void bindNoContent(View rootView) {
    }

    /**
     * Builds a folder-only list from appContext and lets taps move between folders. It needs
     * mainActivity for the starting folder and for parent lookups.
     */
    public void bindBookmark(View rootView) {
        final TextView titleText = rootView.findViewById(R.id.jin_dialog_title);
        final ListView lv = rootView.findViewById(R.id.bookmark_folder_list);

        bookmarkAdapter = new BookmarkFolderAdapter(appContext);
        bookmarkAdapter.setCheckboxVisible(false);

        lv.setAdapter(bookmarkAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView a, View v, int position, long id) {
                BookmarkFolderAdapter.BookmarkFolderItem item = (BookmarkFolderAdapter.BookmarkFolderItem) a.getItemAtPosition(position);
                String folderTitle = item.getTitle();


                // type 5 opens the folder, type 6 goes back up to the parent folder
                if ( item.getType() == 5) {
                    System.out.println("select folder ========================== "+item.getPath());
                    titleText.setText(folderTitle);
                    bookmarkAdapter.refresh(5, item.getId());
                    // selectedFolder follows the folder shown, entering it or going up
                    selectedFolder = item.getId();
                }  else if ( item.getType() == 6) {
                    System.out.println("parent ========================== "+item.getPath());
                    // An item of type 6 carries its target folder id in getDate(). The title
                    // becomes that entry's title, or the default bookmark text when no entry is
                    // found.
                    TalkDatabase db = TalkDatabase.getInstance(mainActivity);
                    TalkDatabase.BookmarkEntry entry = db.findEntry(mainActivity, item.getDate());
                    if(entry != null) {
                        titleText.setText(entry.title);
                    } else {
                        titleText.setText(getString(R.string.gesture_bookmark_txt));
                    }
                    bookmarkAdapter.refresh(5, item.getDate());
                    selectedFolder = item.getDate();
                }
            }
        });
        // Starts at the activity's current folder, so confirming without navigating returns that
        // folder.
        selectedFolder = mainActivity.getCurrentBookmarkFolder();
        bookmarkAdapter.refresh(5, mainActivity.getCurrentBookmarkFolder());
    }

    /**
     * Restores the saved timer choice, defaulting to the first option. If the saved string equals
     * the third option, index 2 is selected; a string matching no option leaves index 0.
     */
    public void bindMusicTimer(View rootView) {
        TextView dialogTitle = rootView.findViewById(R.id.jin_dialog_title);
        dialogTitle.setText(R.string.music_timer_setting);

        Object[] timerObjects = CountryCodes.musicTimerOptions.toArray();
        Spinner timerSpinner = rootView.findViewById(R.id.spinner_music_timer);

        ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                timerObjects);
        timerSpinner.setAdapter(spinnerAdapter);

        String selectedTimer = AppPrefs.getPref(getActivity(), "MUSIC_TIMER_SET", (String) timerObjects[0]);
        int selectedIndex = 0;
        for(int i=0; i<timerObjects.length; i++) {
            if(selectedTimer.equals(timerObjects[i])) {
                selectedIndex = i;
                break;
            }
        }
        timerSpinner.setSelection(selectedIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_dialog, container, false);

        // Removes the platform dialog title so the layout's own title row is the only header.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must run before binding, since the register branch sets profileImage for bindRegister.
        showLayoutForType(rootView, dialogType);

        // Found before binding because bindProfile makes it visible.
        closeButton = rootView.findViewById(R.id.jin_dialog_title_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        } );

        // A generic title fill; bind methods that set the title again, such as bindMusicTimer with
        // its fixed string, override it.
        if (title != null) {
            TextView dialogTitle = rootView.findViewById(R.id.jin_dialog_title);
            dialogTitle.setText(title);
        }

        if ( dialogType == TYPE_GESTURE ) {
            bindGesture(rootView);
        } else if ( dialogType == TYPE_REGISTER ){
            bindRegister(rootView);
        } else if ( dialogType == TYPE_CONTACT ){
            bindContact(rootView);
        } else if ( dialogType == TYPE_SEARCH_WORD ){
            bindEmpty(rootView);
        } else if ( dialogType == TYPE_PROFILE ){
            bindProfile(rootView);
        } else if ( dialogType == TYPE_GROUP ){
            bindGroup(rootView);
        } else if ( dialogType == TYPE_INPUT_PASSWORD ){
            bindNoContent(rootView);
        } else if ( dialogType == TYPE_ABOUT ){
            bindAbout(rootView);
        } else if ( dialogType == TYPE_PERMISSION ){
            bindPermission(rootView);
        } else if ( dialogType == TYPE_WEBVIEW_HOME ){
            bindWebViewHome(rootView);
        } else if ( dialogType == TYPE_VOICE_RECOGNIZER ){
            bindVoiceRecognizer(rootView);
        } else if ( dialogType == TYPE_MUSIC_TIMER ){
            bindMusicTimer(rootView);
        } else if ( dialogType == TYPE_BOOKMARK_FOLDER ){
            bindBookmark(rootView);
        } else if ( dialogType == TYPE_BLOCK_URL ){
            bindBlockUrl(rootView);
        } else if ( dialogType == TYPE_SERVER_CONFIG ){
            bindServerConfig(rootView);
        } else {
            bindDialog(rootView);
            // Only the default list dialog is made non-cancelable here, so back press and outside
            // taps do not close it unless dimBehind is off.
            setCancelable(false);

        }

        // With dimming off the dim flag is cleared and setCancelable is called with true.
        if ( ! dimBehind ) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            setCancelable(true);
        }

        // OK button wiring happens after binding so a listener set during binding (bindGesture
        // calls setOkButton) is the one installed here; with no listener the button runs
        // getSelf().dismiss().
        Button okBtn = rootView.findViewById(R.id.dialog_ok_btn);

        View.OnClickListener listener = okListener == null ? new View.OnClickListener() {
            public void onClick(View v) {
                getSelf().dismiss();
            }
        } : okListener;

        okBtn.setOnClickListener(listener);

        if ( okText != null ) {
            okBtn.setText(okText);
        }
        // When list items are present the OK button is hidden, because tapping an item already
        // runs it and then calls dismiss().
        if (items.size() > 0) {
            okBtn.setVisibility(View.GONE);
        }

        // For example, setPosition(40, 0) moves the window 40 from the left edge at the top; (0,
        // 0) keeps the default centred placement.
        if ( positionX > 0 || positionY > 0) {
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.LEFT | Gravity.TOP);

            WindowManager.LayoutParams params = window.getAttributes();
            params.x = positionX;
            params.y = positionY;


            window.setAttributes(params);

        }

        return rootView;
    }

    /**
     * Agree stores IS_AGREEMENT_PERMISSION as true before dismissing, while close dismisses
     * without storing anything. The default button row is hidden, so these two buttons are the
     * only actions.
     */
    public void bindPermission(View rootView) {

        TextView dialogTitle = rootView.findViewById(R.id.jin_dialog_title);
        dialogTitle.setText(title);

        Button closeBtn = rootView.findViewById(R.id.permission_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        } );
        Button agreeBtn = rootView.findViewById(R.id.permission_agree_btn);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppPrefs.putBoolean(getActivity(), "IS_AGREEMENT_PERMISSION", true);
                dismiss();
            }
        } );

        LinearLayout defaultbtnLayout = rootView.findViewById(R.id.dialog_default_btn_layout);
        defaultbtnLayout.setVisibility(View.GONE);
    }

    /**
     * Prefills the host name and the three URLs from AppPrefs; it needs mainActivity as the
     * context.
     */
    public void bindServerConfig(View rootView) {
        EditText hostName = rootView.findViewById(R.id.server_config_host_name);
        EditText httpUrl = rootView.findViewById(R.id.server_config_http_url);
        EditText talkUrl = rootView.findViewById(R.id.server_config_talk_url);
        EditText videoUrl = rootView.findViewById(R.id.server_config_video_url);

        hostName.setText(AppPrefs.getHostName(mainActivity));
        httpUrl.setText(AppPrefs.getHttpUrl(mainActivity));
        talkUrl.setText(AppPrefs.getServerUrl(mainActivity));
        videoUrl.setText(AppPrefs.getVideoUrl(mainActivity));

    }

    /**
     * The password row appears only while IS_REGISTER_CLIENT is false. A saved profile image is
     * restored only if its file still exists. The nickname defaults to an empty string.
     */
    public void bindRegister(View rootView) {

        if (!AppPrefs.getBoolean(getActivity(),
                "IS_REGISTER_CLIENT")) {
            LinearLayout passwordLayout = rootView.findViewById(R.id.talk_setting_sign_password_layout);
            passwordLayout.setVisibility(View.VISIBLE);
        }

        String imagePath = AppPrefs.getPref(getActivity(), "SETTING_PROFILE_IMAGE", null);
        if (imagePath != null) {
            File profileFile = new File(imagePath);
            if (profileFile.exists()) {
                setProfileImage(profileFile);
            }
        }
        nicknameEdit = rootView.findViewById(R.id.jin_dialog_nickname_et);
        nicknameEdit.setText(AppPrefs.getPref(getActivity(),
                "MY_NICKNAME", ""));
        nicknameEdit.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                    } });
    }

    /**
     * Without mainActivity, only the image view is looked up and nothing is wired. The icon starts
     * recognition through the activity. The auto-close checkbox saves on every click, unlike the
     * gesture settings, which save only on OK.
     */
    public void bindVoiceRecognizer(View rootView) {
        recognizerImage = rootView.findViewById(R.id.voice_recognizer_image);
        if (mainActivity != null) {
            recognizerImage.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            mainActivity.startVoiceRecognizer(false);

                        } });

            CheckBox autoCloseCbx = rootView.findViewById(R.id.auto_close_recognizer_cbx);

            boolean active = AppPrefs.getBoolean(getActivity(), "AUTO_CLOSE_RECOGNIZER", false);
            if (active)
                autoCloseCbx.setChecked(true);
            autoCloseCbx.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppPrefs.putBoolean(getActivity(), "AUTO_CLOSE_RECOGNIZER", autoCloseCbx.isChecked());
                }
            });
            TextView autoCloseTv = rootView.findViewById(R.id.auto_close_recognizer_text);
            autoCloseTv.setText(R.string.auto_close_recognizer);
        }
    }

    /**
     * Adds nothing; this type relies on the layout plus the title and OK handling in onCreateView.
     */
    public void bindEmpty(View rootView) {
    }
}
