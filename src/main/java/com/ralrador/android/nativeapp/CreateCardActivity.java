/*
 * Runs the screen for creating or editing a card. The presenter fills the screen by calling back
 * into the add methods, which append nickname views and element groups both to one layout and to
 * lists it later reads through the getters. Date and time fields work in a fixed order: the
 * presenter first sets the current edit field, pattern and calendar, then shows the date or time
 * picker. The pickers write the formatted result into that edit field. Image fields store the
 * requesting view and a target file Uri before starting a chooser; onActivityResult then either
 * shows the image in that view or undoes the request through clickMinusButton.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.FileHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.LogHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.ScreenHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.SyncThread;
import com.ralrador.android.common.ui.interfaces.ICreateCardCallback;
import com.ralrador.android.common.ui.view.interfaces.ICreateCardView;
import com.ralrador.android.nativeapp.presenter.CreateCardPresenter;
import com.ralrador.android.nativeapp.ui.component.NewElementCardGroup;
import com.ralrador.android.nativeapp.ui.component.NewElementCardView;
import com.ralrador.android.nativeapp.ui.component.NicknameView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the view for CreateCardPresenter and as the callback target for the element components,
 * so most public methods either forward to the presenter or expose widgets and lists to it.
 */
public class CreateCardActivity extends WalletActivity implements View.OnFocusChangeListener, ICreateCardView, ICreateCardCallback {

    // PRIVATE MEMBERS
    private CreateCardPresenter mPresenter;
    /**
     * Calendar behind the picker dialogs; the date and time pickers share it, so a time chosen
     * after a date keeps the chosen day.
     */
    private Calendar mCurFieldDate;

    /**
     * Element groups in the order they were added; the presenter reads them back through
     * getNewElementCardGroupList.
     */
    private List<NewElementCardGroup> mNewElementGroupList = new ArrayList<NewElementCardGroup>();
    private List<NicknameView> mNickNameList = new ArrayList<NicknameView>();
    /**
     * Only addNickNameView(boolean) assigns this, and getNickNameText and setNickNameText read it.
     */
    private EditText mNicknameEdit;
    /**
     * Edit field that receives the picker result, formatted with mCurFieldPattern.
     */
    private EditText mCurFieldEdit;

    private String mCurFieldPattern;
    private ImageButton mImageButton;
    private Button mPromptButton;
    private LinearLayout mNegListLayout;
    /**
     * Element view that asked for an image, kept until onActivityResult delivers the result.
     */
    private NewElementCardView mBufferNewElementCardView;
    /**
     * Counter handed out through incrementFieldId, starting at zero.
     */
    private int mFieldId = 0;
    /**
     * File Uri the camera writes into and a gallery pick is copied to; its file name is the
     * millisecond time at request.
     */
    private Uri mOutputFileUri;
    /**
     * Matched in onActivityResult to recognise the image chooser result.
     */
    private final static int SELECT_PICTURE_REQUEST_CODE = 1000;

    @Override
    protected void onCreate(Bundle pBundle) {
        super.onCreate(pBundle);
        // All view setup happens here, because setActivityView is left empty.
        setActivityViewInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the references to the presenter, view lists and widgets once the platform teardown
        // has run.
        mPresenter = null;
        mNewElementGroupList = null;
        mNickNameList = null;
        mNicknameEdit = null;
        mNegListLayout = null;
        mCurFieldDate = null;
        mCurFieldEdit = null;
        mCurFieldPattern = null;
        mImageButton = null;
        mPromptButton = null;
    }

    @Override
    protected void setActivityView() {
    }

    protected void setActivityViewInit() {

        // Layouts, ids, strings and drawables are all resolved by name at runtime through
        // GlobalHelper rather than through compiled resource constants.
        setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "create_card"));

        // The add methods append to this layout, so it must be found before any of them runs.
        mNegListLayout = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "new_elements"));

        // The presenter is created before createActionBar, which queries it for the message type
        // and help info.
        mPresenter = new CreateCardPresenter(this);
        mPresenter.init();

        setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "create_card_layout"));
        createActionBar();
    }

    @Override
    public void createActionBar() {
        super.createActionBar();
        mImageButton = (ImageButton) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));
        // The right icon defaults to a save image and switches to an email image for P2P messages;
        // either way its clicks reach onClick.
        if (mImageButton != null) {
            mImageButton.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_save"));
            if (mPresenter.isP2PMessage()) mImageButton.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_email"));
            mImageButton.setOnClickListener(this);
        }

        // Without help info the prompt button is hidden; if the view is absent nothing changes.
        if (!mPresenter.hasHelpInfo()) {
            mPromptButton = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "menu_prompt"));
            if (mPromptButton != null) {
                mPromptButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A conn_test click is handed to the parent class; the same click then still goes through
        // the checks below.
        if (id == GlobalHelper.getResourceIdByName(getPackageName(), "id", "conn_test")) {
            super.onClick(view);
        }

        if (id == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_left_icon")) {
            // The left icon and the back key both go through showSavePrompt, so leaving is always
            // confirmed.
            showSavePrompt();
        } else if (id == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon")) {
            // Submitting with false is the normal save; the true variant is used only from the
            // leave-confirmation dialog.
            mPresenter.submitCard(false, getApplicationContext());
        }
    }

    private void showSavePrompt() {
        // Plain cards get dialog 13, which offers save, discard or cancel; messages of either kind
        // get dialog 18, which only asks whether to quit.
        if (!mPresenter.isP2PMessage() && !mPresenter.isMessage()) {
            showDialog(13);
        } else {
            showDialog(18);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.isRunning();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity does not close until a dialog
        // button calls finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showSavePrompt();
            return true;
        }
        // Keys other than back call ScreenHelper.feedDog before the default handling.
        ScreenHelper.feedDog(this);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case 0:
                // The progress dialog is also stored in the inherited field, so other code can
                // dismiss it.
                mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
                dialog = mProgressDialog;
                break;

            case 2:
                dialog = new AlertDialog.Builder(this).setIcon(ConfigHelper.disable_icon() ? null
                        : GlobalHelper.err_icon).setTitle(
                        GlobalHelper.err_title).setMessage(GlobalHelper.err_msg).setPositiveButton(
                        GlobalHelper.getResourceIdByName(getPackageName(), "string", "ContinueCmd"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Compares resource ids. After a confirmation, the button either
                                // shows progress and starts a SyncThread or closes the screen; for
                                // any other title it closes only when mClose is set.
                                if(GlobalHelper.err_title == GlobalHelper.getResourceIdByName(getPackageName(), "string", "ConfirmationTitle")){

                                    if (mPresenter.isShowProgress()) {

                                        UIHelper.showProgress(CreateCardActivity.this, GlobalHelper
                                                .getResourceIdByName(getPackageName(), "string", "VaultLabel4"), GlobalHelper
                                                .getResourceIdByName(getPackageName(), "string", "VaultLabel5"));

                                        new SyncThread(CreateCardActivity.this, CreateCardActivity.this, GlobalHelper
                                                .getVaultClient(), GlobalHelper.getConfiguration()).start();
                                    } else {
                                        finish();
                                    }

                                } else {
                                    if(mClose) finish();
                                }
                            }
                        }).setCancelable(false).create();
                break;

            case 5:
                dialog = AlertDialogHelper.makeSyncPromptDlg(this,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
                break;

            case 6:
                dialog = AlertDialogHelper.makeSyncConfirmDlg(CreateCardActivity.this);
                break;

            case 9:
                dialog = mPresenter.makeHelpDialog();
                break;

            case 11:

                // Falls back to the current date and time when the presenter supplied no calendar.
                if (mCurFieldDate == null) {
                    mCurFieldDate = Calendar.getInstance();
                }

                dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
                        mCurFieldDate.set(Calendar.YEAR, year);
                        mCurFieldDate.set(Calendar.MONTH, monthOfYear);
                        mCurFieldDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Formats with the field's pattern; for example "MM/dd/yyyy hh:mm" prints
                        // only the date now, and because it contains "mm" the time dialog follows
                        // and fills in the time on the same calendar.
                        mCurFieldEdit.setText(new SimpleDateFormat(mCurFieldPattern)
                                .format(mCurFieldDate.getTime()));

                        // If the "mm" is presented in our pattern then we must prompt user to
                        // enter minutes
                        // "mm" are minutes in contrast with "MM" which are months
                        if (mCurFieldPattern.contains("mm")) {
                            // Chains the date picker into the time picker, so date-and-time fields
                            // need two steps.
                            showDialog(12);
                        }
                    }

                }, mCurFieldDate.get(Calendar.YEAR), mCurFieldDate.get(Calendar.MONTH),
                        mCurFieldDate.get(Calendar.DAY_OF_MONTH));
                break;

            case 12:

                if (mCurFieldDate == null) {
                    mCurFieldDate = Calendar.getInstance();
                }

                // An empty or missing pattern is treated as "hh:mm a", a 12-hour time with an
                // am/pm marker.
                String pattern = mCurFieldPattern;
                if (pattern == null || pattern.length() == 0) {
                    pattern = "hh:mm a";
                }

                boolean is24HourView = true;
                // The picker uses the 24-hour style unless the pattern has "mm a": "HH:mm" gives
                // 24-hour and "hh:mm a" gives 12-hour; "hh:mma", without the space, still gives
                // 24-hour.
                if (pattern != null && pattern.indexOf("mm a") != -1) {
                    is24HourView = false;
                }

                dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The default is recomputed here because the cached dialog may outlive the
                        // pattern that was current when it was built; the listener always uses the
                        // current field and pattern.
                        String pattern = mCurFieldPattern;
                        if (pattern == null || pattern.length() == 0) {
                            pattern = "hh:mm a";
                        }
                        mCurFieldDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mCurFieldDate.set(Calendar.MINUTE, minute);
                        // Seconds are zeroed so the stored time matches what the picker can show.
                        mCurFieldDate.set(Calendar.SECOND, 0);
                        mCurFieldEdit.setText(new SimpleDateFormat(pattern)
                                .format(mCurFieldDate.getTime()));
                    }
                }, mCurFieldDate.get(Calendar.HOUR_OF_DAY), mCurFieldDate.get(Calendar.MINUTE),
                        is24HourView);
                break;

            case 13:
                dialog = new AlertDialog.Builder(this).setIcon(
                        ConfigHelper.disable_icon() ? null : GlobalHelper.err_icon).setMessage(
                        GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelBackConfirmation")).setPositiveButton(
                        GlobalHelper.getResourceIdByName(getPackageName(), "string", "YesCmd"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Yes saves through the true submit path and then closes; No
                                // closes without saving; Cancel has no listener and only dismisses
                                // the dialog.
                                mPresenter.submitCard(true, getApplicationContext());
                                finish();
                            }
                        }).setNeutralButton(GlobalHelper.getResourceIdByName(getPackageName(), "string", "NoCmd"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).setNegativeButton(GlobalHelper.getResourceIdByName(getPackageName(), "string", "CancelCmd"), null).create();
                break;

            case 18:
                // Used for messages: Yes closes without saving, and No just dismisses.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(ConfigHelper.disable_icon() ? null : GlobalHelper.err_icon)
                        .setMessage(GlobalHelper.getResourceIdByName(getPackageName(), "string", "MessageQuit"))
                        .setPositiveButton(GlobalHelper.getResourceIdByName(getPackageName(), "string", "YesCmd"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }).setNegativeButton(GlobalHelper.getResourceIdByName(getPackageName(), "string", "NoCmd"), null).create();
                break;

            default:
                break;
        }

        return dialog;
    }

    @Override
    public void createCommonMenu(Menu menu) { }

    @Override
    public void createCustomMenu(Menu menu) {

        // Adds the help item as menu id 18 only when help info exists; selecting it opens dialog
        // 9, built by the presenter. Menu id 18 and dialog id 18 are unrelated.
        if (mPresenter.hasHelpInfo()) {
            menu.add(
                    Menu.NONE,
                    18,
                    513,
                    GlobalHelper.getResourceIdByName(getPackageName(), "string", "HelpCmd"))
                    .setIcon(
                            GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_help"));
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        boolean processed = true;

        // Local ids are handled only when the parent class did not consume the item; processed
        // stays true when the parent handled it.
        if (true != super.onMenuItemSelected(featureId, item)) {
            switch (item.getItemId()) {

                case 16:
                    // Menu id 16 submits the same way as the right action bar icon.
                    mPresenter.submitCard(false, getApplicationContext());
                    break;

                case 18:
                    showDialog(9);
                    break;

                default:
                    processed = false;
                    break;
            }
        }

        return processed;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();
        // Once an element_name field gains focus it stops being focusable in touch mode, so later
        // touches do not focus it again.
        if (id == GlobalHelper.getResourceIdByName(getPackageName(), "id", "element_name")) {
            if (hasFocus) {
                v.setFocusableInTouchMode(false);
            }
        }
    }

    @Override
    public void processFrequencyChange(String freq) {
        // These three handlers forward the changes reported by the element components to the
        // presenter unchanged.
        mPresenter.processFrequencyChange(freq);
    }

    @Override
    public void processOccursChange(int position) {
        mPresenter.processOccursChange(position);

    }

    @Override
    public void processRefillsNumber(int position) {
        mPresenter.processRefillsNumber(position);

    }

    @Override
    public void showDialogActivity(int pId) {
        // The presenter shows dialogs by id through this; removeDialogActivity discards a cached
        // dialog so the next show rebuilds it with the current date and pattern.
        showDialog(pId);
    }

    @Override
    public void removeDialogActivity(int pId) {
        removeDialog(pId);
    }

    @Override
    public void setCurrentEditField(EditText pEditText) {
        // setCurrentEditField, setCurrentPattern and setCurrentDateField must all be called before
        // dialog 11 or 12 is shown, because the picker listeners write to these fields.
        mCurFieldEdit = pEditText;
    }

    @Override
    public void setCurrentPattern(String pPattern) {
        mCurFieldPattern = pPattern;
    }

    @Override
    public void setCurrentDateField(Calendar pCalendar) {
        mCurFieldDate = pCalendar;
    }

    @Override
    public void show_errorActivity(String msg) {
        show_error(msg);
    }

    @Override
    public boolean isPrescription() {
        return mPresenter.isPrescription();
    }

    @Override
    public int getFieldId() {
        return mFieldId;
    }

    @Override
    public int incrementFieldId() {
        // Post-increment: it returns the current value and then advances, so successive calls
        // return 0, 1, 2 and so on.
        return mFieldId++;
    }

    @Override
    public void addNickNameView(boolean pIsvisible) {

        // A nickname view with no card; it is added to the layout and the list and becomes the
        // edit field behind getNickNameText.
        NicknameView nickname_view = new NicknameView(this, null);
        mNegListLayout.addView(nickname_view);
        mNickNameList.add(nickname_view);
        mNicknameEdit = nickname_view.getEditText();

        if (!pIsvisible) {
            // Hidden views stay in the layout and in the list, so the presenter can still read
            // them.
            nickname_view.setVisibility(View.GONE);
        }
    }

    @Override
    public void addNewElementCardGroup(DatasetElement protoElement) {

        // The view and the list are appended together, so list order matches on-screen order.
        NewElementCardGroup neg = new NewElementCardGroup(this, protoElement, null, this);
        mNegListLayout.addView(neg);
        mNewElementGroupList.add(neg);

    }

    @Override
    public void addNewElementCardGroup(DatasetElement protoElement, String pDefaultValue) {

        NewElementCardGroup neg = new NewElementCardGroup(this, protoElement, null, this, pDefaultValue);
        mNegListLayout.addView(neg);
        mNewElementGroupList.add(neg);

    }

    @Override
    public void addNonVisibleNewElementCardGroup(DatasetElement protoElement, String pDefaultValue) {

        NewElementCardGroup neg = new NewElementCardGroup(this, protoElement, null, this, pDefaultValue);
        // The group is hidden but kept in the list, so the presenter still sees its default value.
        neg.setVisibility(View.GONE);
        mNegListLayout.addView(neg);
        mNewElementGroupList.add(neg);

    }

    @Override
    public void addNickNameView(Card pCard, boolean pIsVisible) {

        // Unlike the boolean overload, this one leaves mNicknameEdit unchanged.
        NicknameView nickname_view = new NicknameView(this, pCard);
        mNegListLayout.addView(nickname_view);
        mNickNameList.add(nickname_view);

        if (!pIsVisible) {
            nickname_view.setVisibility(View.GONE);
        }
    }

    @Override
    public void addNewElementCardGroup(DatasetElement protoElement, Card pCard) {

        NewElementCardGroup neg = new NewElementCardGroup(this, protoElement, pCard, this);
        mNegListLayout.addView(neg);
        mNewElementGroupList.add(neg);

    }

    @Override
    public void showError(String pError) {

        // After the message, every element value view in all groups is shaken. A running index
        // across groups alternates the two animations, so views 0, 2 and 4 shake one way and 1 and
        // 3 the other.
        show_error(pError);
        int i = 0;

        Animation shake = AnimationUtils.loadAnimation(CreateCardActivity.this,
                GlobalHelper.getResourceIdByName(getPackageName(), "anim", "shake"));
        Animation shakeOpposite = AnimationUtils.loadAnimation(
                CreateCardActivity.this, GlobalHelper.getResourceIdByName(getPackageName(), "anim",
                        "shake_opposite"));

        for (NewElementCardGroup eachNewElementCardGroup : getNewElementCardGroupList()) {
            for (NewElementCardView eachNewElementCardView : eachNewElementCardGroup
                    .getNewElementViewList()) {

                Animation animation = ((i % 2 == 0) ? shake : shakeOpposite);
                if (eachNewElementCardView != null
                        && eachNewElementCardView.getNewValue() != null) {
                    eachNewElementCardView.getNewValue().startAnimation(animation);
                }

                i++;
            }

        }

    }

    @Override
    public String getNickNameText() {
        return mNicknameEdit.getText().toString();
    }

    @Override
    public void setNickNameText(String pValue) {
        mNicknameEdit.setText(pValue);
    }

    @Override
    public List<NewElementCardGroup> getNewElementCardGroupList() {
        return mNewElementGroupList;
    }

    @Override
    public List<NicknameView> getNicknameViewList() {
        return mNickNameList;
    }

    @Override
    public Resources getViewResources() {
        return getResources();
    }

    @Override
    public void openImageIntent(NewElementCardView pNewElementCardView) {

        // Stores the requesting view and the output Uri before the chooser opens, because
        // onActivityResult only receives the request code.
        mBufferNewElementCardView = pNewElementCardView;
        // Determine Uri of camera image to save.
        final File root = FileHelper.getApplicationFileFolderPlain(getApplicationContext());
        final String fname = String.valueOf(System.currentTimeMillis());
        final File outputFile = new File(root, fname);
        mOutputFileUri = Uri.fromFile(outputFile);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Builds one explicit capture intent for each activity that handles image capture, each
        // told through EXTRA_OUTPUT to write to mOutputFileUri.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName,
                    res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        // The gallery GET_CONTENT intent is the chooser's base, and the camera intents are added
        // as extra initial choices.
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));

        startActivityForResult(chooserIntent, SELECT_PICTURE_REQUEST_CODE);
     }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The image is assigned only when the result is OK, the request code matches, and the
        // steps below succeed.
        boolean assignImage = false;

        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE_REQUEST_CODE) {

                assignImage = true;

                // Check if we want to copy the image
                boolean isCamera; // Check if image from camera
                // With no result data, or with the image capture action, the result is treated as
                // a camera result; data with no action is treated as a gallery pick.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                // 2nd copy the image if necessary
                if (isCamera) {
                    // The camera already wrote to mOutputFileUri, so nothing is copied.
                    Uri selectedImageUri = mOutputFileUri;
                    if ( selectedImageUri == null){
                        assignImage = false;
                    }

                } else {

                    try {

                        Uri selectedImageUri = data == null ? null : data.getData();
                        if (selectedImageUri == null) {
                            assignImage = false;
                        }

                        if (!assignImage) {
                            // Image was not created.
                        } else {

                            // Uses the Uri path as a file path first; when no file exists there,
                            // it looks up the path in the MediaStore DATA column.
                            File fileSrc = new File(selectedImageUri.getPath());
                            //check it for existence
                            if (!fileSrc.exists()) {
                                //get real file path
                                String realPath = getRealPathFromURI(selectedImageUri);
                                fileSrc = new File(realPath);
                            }
                            File fileDest = new File(mOutputFileUri.getPath());
                            // A source inside the app data directory is not copied and the image
                            // is not assigned.
                            if (isInsideAppDataDir(fileSrc)) {
                                assignImage = false;
                            } else {
                                // Copies the picked file to mOutputFileUri, so the gallery and
                                // camera cases both end with the image at the same Uri.
                                FileHelper.copyFile(fileSrc, fileDest);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure during lookup or copying cancels the assignment instead of
                        // failing the result.
                        LogHelper.addErrorLog("File copy error", ex);
                        assignImage = false;
                    }
                }
            }
        }

        if (assignImage) {
            try {
                // Shows the image in the element's value view and tags the element with the file
                // name, which is the millisecond name set in openImageIntent.
                UIHelper.setViewImage(mOutputFileUri, (ImageView) mBufferNewElementCardView.getNewValue(), this);

                // Set source image name as the view tag
                mBufferNewElementCardView.setTag(mOutputFileUri.getLastPathSegment());
            } catch (Exception ex) {
                LogHelper.addErrorLog("Image parse error", ex);
            }
        }

        // A cancelled, failed or refused pick undoes the request through the element's minus
        // button.
        if (!assignImage) {
            // Cancel attempt to set image
            mBufferNewElementCardView.clickMinusButton();
        }
    }

    private boolean isInsideAppDataDir(File file) throws IOException {
        // Canonical paths resolve links and ".." parts, so the check uses the real location. The
        // separator is appended so that "/x/appdata" does not count as inside "/x/app".
        String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    private String getRealPathFromURI(Uri contentUri) {
        // Reads the DATA column of the first row returned for the Uri, and closes the cursor
        // whether or not the read succeeds.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver()
                .query(contentUri, proj, null, null, null);
        try {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
