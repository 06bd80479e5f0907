/*
 * Shows a bottom sheet with details and actions for one of four targets: a single contact, a group
 * chat, an MMS group, or a bare number with neither contact nor conversation. The static
 * showContactSheet entry points pick the target and fill a Builder. The Builder's show() builds
 * the member rows in processMenu, hands them to the sheet and shows it; init then reads whichever
 * of contact, group or mmsGroup is set to fill the title, header color and extra actions. Row
 * clicks pass the row's MenuItem id to the listener from buildAndDisplayFrom: -1, -2 and -3 are
 * fixed actions, and ids from 0 up are member rows. For groups, every dismiss path goes through
 * the rename check on the editable title.
 */
package com.zenmevia.android.tablet.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.data.Group;
import com.zenmevia.android.tablet.i18n.I18n;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.util.AlertUtil;
import com.zenmevia.android.tablet.util.ContactDisplayUtil;
import com.zenmevia.android.tablet.util.GroupUtil;
import com.zenmevia.android.tablet.view.DismissableClosableSlidingLayout;
import com.zenmevia.android.theme.util.ColoredAvatarUtil;
import com.zenmevia.android.theme.util.RoundedAvatarDrawable;
import com.zenmevia.android.theme.util.ThemeUtil;
import com.zenmevia.android.theme.view.BottomSheet;
import com.zenmevia.android.theme.view.ClosableSlidingLayout;
import com.zenmevia.android.theme.view.ImeCloseEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet showing details and actions for a contact, a group or an MMS group.
 */
public class ContactDetailSheet extends BottomSheet implements ImeCloseEditText.OnImeCloseListener,
	ImeCloseEditText.OnImeDoneListener {
    
    /**
     * Set after the first global layout pass so the slide-in animation starts only once, although
     * layout passes repeat.
     */
    private boolean animationShown = false;
    private ImageView avatarImage;
    private BaseAdapter adapter;
    private View bottomSheetBackground;
    private View bottomSheetHeader;
    private View sheetBody;
    private ImageView headerBackgroundImage;
    private Conversation conversation;
    private DismissableClosableSlidingLayout dialogView;
    /**
     * Builder.show sets this from the inherited limit, and init multiplies it by the column count.
     */
    private int displayedItemsLimit;
    /**
     * Receives the id of the clicked MenuItem; when null, a row click only dismisses the sheet.
     */
    private DialogInterface.OnClickListener listener;
    private GridView list;
    private TextView titleDisplay;
    private TextView numberDisplay;
    private TextView numberTypeDisplay;
    private TextView groupCount;
    private View groupLeaveIcon;
    private ImeCloseEditText titleEditor;
    /**
     * The first of contact, group and mmsGroup that is non-null picks the mode, tested in that
     * order by initTitle and initViews; when all three are null the sheet shows a bare number.
     */
    private Contact contact = null;
    /**
     * The number shown and acted on; if still null when init runs, it is taken from the
     * conversation.
     */
    private String usedMsisdn;
    private Group group = null;
    private String mmsGroup = null;

    /**
     * Builder.show replaces this with its own list, and showSingleContactActions then appends
     * invite and call rows to it during init.
     */
    private List<MenuItem> menuItems = new ArrayList<MenuItem>();
    
    public ContactDetailSheet(final Context context) {
		super(context);
	}
    
    /**
     * Builder.setConversation decides from the conversation's number whether this becomes a group,
     * MMS group or contact sheet.
     */
    private static void buildAndDisplayFrom(final Context context, final Conversation conversation) {
	buildAndDisplayFrom(context, new ContactDetailSheet.Builder(context).setConversation(conversation), conversation);
    }

    /**
     * A sheet opened for a bare number has no conversation; it has no row of id -1, the only one
     * that reads it.
     */
    private static void buildAndDisplayFrom(final Context context, final Builder builder, final Conversation conversation) {
	// Dispatches by MenuItem id, and the sheet passed in is cast back to read its number and rows;
	// member ids start at 0, so they never collide with the negative action ids.
	builder
		.listener(new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int id) {
			if (id == -1 && Contact.isGroupChat(conversation.getMsisdn())) {
			    GroupUtil.addGroupMembers(context, conversation);
			} else if (id == -2) {
			    new InviteFriendDialog(context, ((ContactDetailSheet)dialog).getUsedMsisdn()).show();
			} else if (id == -3) {
			    String msisdn = ((ContactDetailSheet)dialog).getUsedMsisdn();
			    if (!TextUtils.isEmpty(msisdn)) {
				CallsCache.getInstance().placeCall(msisdn);
			    }
			} else {
			    ContactDetailSheet sheet = (ContactDetailSheet)dialog;
			    List<MenuItem> items = sheet.getMenuItems();
			    for (MenuItem item : items) {
				if (id == item.id) {
				    // A member with no conversation yet opens a new message to that number;
				    // otherwise its conversation list opens.
				    if (ConversationsCache.getInstance().getConversation(item.msisdn) == null) {
					context.startActivity(App.getIntentComposeMessage(context, item.msisdn));
				    } else {
					context.startActivity(App.getIntentConversationList(context, item.msisdn));
				    }
				    break;
				}
			    }
			}
		    }
		}).show();
    }
    
    /**
     * A solid square as large as the avatar, filled with the category text color, which
     * RoundedAvatarDrawable then rounds as the group avatar.
     */
    private Bitmap getGroupAvatarBackground() {
	int size = getContext().getResources().getDimensionPixelSize(R.dimen.contactSheetAvatarSize);
	Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
	Canvas canvas = new Canvas(bmp);
	Paint paint = new Paint();
	paint.setColor(getContext().getResources().getColor(R.color.category_text_color));
	canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), paint);
	return bmp;
    }

    /**
     * Only the group branch leaves the editable title visible and prefilled with the group name;
     * dismiss later compares the edited text against that name.
     */
    private void initTitle() {
	// title
	if (contact!=null) {
	    titleDisplay.setText(contact.getName());
	    titleDisplay.setVisibility(View.VISIBLE);
	    titleEditor.setVisibility(View.GONE);
	} else if (group!=null) {
	    titleEditor.setText(group.getName());
	}
	else if (mmsGroup!=null) {
	    titleDisplay.setText( ContactDisplayUtil.getMmsGroupNameByMsisdns(mmsGroup).getConcatenatedName() );
	    titleDisplay.setVisibility(View.VISIBLE);
	    titleEditor.setVisibility(View.GONE);
	} else {
	    // usedMsisdn must be non-null here; init fills it from the conversation before this runs.
	    // The echo address shows a fixed name instead of the raw number.
	    if (usedMsisdn.equals(Contact.ECHO_CONTACT_ADDRESS)) {
		titleDisplay.setText(Contact.ECHO_CONTACT_NAME);
	    }
	    else {
		titleDisplay.setText(usedMsisdn);
	    }
	    titleDisplay.setVisibility(View.VISIBLE);
	    titleEditor.setVisibility(View.GONE);
	}
    }
    
    /**
     * Colors the header from an identifier per mode, so the same contact, group or member set
     * always gets the same color.
     */
    private void initViews() {
	if (contact!=null) {
	    numberDisplay.setVisibility(View.VISIBLE);
	    numberDisplay.setText(usedMsisdn);
	    // A contact's color comes from its normalized number, so it matches the color used for
	    // that number elsewhere through ColoredAvatarUtil.
	    long id = I18n.normalizeMsisdnApi(usedMsisdn);
	    final int color = ColoredAvatarUtil.getColorFromIdentifier(id);
	    bottomSheetHeader.setBackgroundColor(color);
	    ContactsCache.getInstance().retrieveExistingAvatarImage(contact, avatarImage,
		    bmp -> avatarImage.setImageDrawable(new RoundedAvatarDrawable(bmp)));
	    // The type label appears only when the contact knows a type for this exact number, and is
	    // shown in upper case.
	    String msisdnType = this.contact.getMsisdnType(this.usedMsisdn);
	    if (msisdnType != null) {
		numberTypeDisplay.setVisibility(View.VISIBLE);
		numberTypeDisplay.setText(msisdnType.toUpperCase());
	    }
	    showSingleContactActions();
	}
	else if (group!=null) {
	    // The group color comes from the group id and is reused for the member count text.
	    final int color = ColoredAvatarUtil.getColorFromIdentifier(group.getId());
	    
	    final View groupMenu = dialogView.findViewById(R.id.groupMenu);
	    groupMenu.setVisibility(View.VISIBLE);
	    Drawable bg = getContext().getResources().getDrawable(R.drawable.bottom_sheet_groupavatar);
	    headerBackgroundImage.setImageDrawable(bg);
	    bottomSheetHeader.setBackgroundColor(color);
	    avatarImage.setImageDrawable(new RoundedAvatarDrawable(getGroupAvatarBackground()));
	    avatarImage.setScaleType(ImageView.ScaleType.FIT_START);
	    groupCount.setText(String.valueOf(this.group.getUserCount()));
	    groupCount.setVisibility(View.VISIBLE);
	    groupCount.setTextColor(color);
	}
	else  if (mmsGroup != null) {
	    Drawable bg = getContext().getResources().getDrawable(R.drawable.bottom_sheet_groupavatar);
	    headerBackgroundImage.setImageDrawable(bg);
	    
	    // MMS color comes from the sum of member ids, so order does not matter: ids 100 and 250
	    // give 350 either way.
	    List<Long> memberIds = ContactDisplayUtil.getMmsGroupMembers(mmsGroup);
	    long acc = 0;
	    for (int i=0; i<memberIds.size(); i++) {
		acc += memberIds.get(i);
	    }
	    final int color = ColoredAvatarUtil.getColorFromIdentifier(acc);
	    bottomSheetHeader.setBackgroundColor(color);
	    avatarImage.setImageDrawable(new RoundedAvatarDrawable(getGroupAvatarBackground()));
	    avatarImage.setScaleType(ImageView.ScaleType.FIT_START);
	    groupCount.setText(String.valueOf(memberIds.size()));
	    groupCount.setVisibility(View.VISIBLE);
	    groupCount.setTextColor(color);
	}
	else {
	    numberDisplay.setVisibility(View.VISIBLE);
	    numberDisplay.setText(usedMsisdn);

	    int color;
	    // The echo address uses a fixed color; an allowed number uses its normalized value, and
	    // anything else uses the sum of its character codes, e.g. "ab" gives 97+98 = 195.
	    if (usedMsisdn.equals(Contact.ECHO_CONTACT_ADDRESS)) {
		color = getContext().getResources().getColor(R.color.contact_sheet_background_mysms);
	    }
	    else {
		long id;
		if (I18n.isMsisdnAllowed(usedMsisdn, false, false)) {
		    id = I18n.normalizeMsisdnApi(usedMsisdn);
		}
		else {
		    id = 0;
		    for (int i=0; i<usedMsisdn.length(); i++) {
			id += usedMsisdn.charAt(i);
		    }
		}
		color = ColoredAvatarUtil.getColorFromIdentifier(id);
	    }
	    bottomSheetHeader.setBackgroundColor(color);
	    Drawable bg = getContext().getResources().getDrawable(R.drawable.bottom_sheet_avatarbg);
	    headerBackgroundImage.setImageDrawable(bg);
	    showSingleContactActions();
	    // A number that is not allowed gets no invite or call rows, so the action area is hidden.
	    if (!I18n.isMsisdnAllowed(usedMsisdn, false, false)) {
		sheetBody.setVisibility(View.GONE);
	    }
	}
	// A sheet with no rows at all hides its body instead of showing an empty grid.
	if (menuItems.size()==0) {
	    sheetBody.setVisibility(View.GONE);
	}
    }
    
    /**
     * An existing conversation is preferred so group and MMS chats are detected; otherwise the
     * contact lookup may return null, and a null contact gives the bare-number sheet.
     */
    public static void showContactSheet(final Context context, final String msisdn) {
	final Conversation conversation = ConversationsCache.getInstance().getConversation(msisdn);
	if (conversation!=null) {
	    showContactSheet(context, conversation);
	} else {
	    final Contact contact = ContactsCache.getInstance().getContact(msisdn);
	    showContactSheet(context, contact, msisdn);
	}

    }
    
    /**
     * No conversation is passed, so the click listener never reaches the -1 branch that would read
     * it.
     */
    public static void showContactSheet(final Context context, final Contact contact, final String usedMsisdn) {
	buildAndDisplayFrom(context, new ContactDetailSheet.Builder(context).setContact(contact).setContactMsisdn(usedMsisdn), null);
    }

    /**
     * Group members are fetched on a worker thread behind an indeterminate, non-cancelable
     * progress dialog; the handler is bound to the calling thread's looper, so this must be called
     * from a thread with a looper.
     */
    public static void showContactSheet(final Context context, final Conversation conversation) {
	if(Contact.isGroupChat(conversation.getMsisdn())) {
	    final ProgressDialog progressDlg = ProgressDialog.show(context, null,
		    context.getString(R.string.progress_fetching_group_users_text), true, false);
	    final Handler handler = new Handler();
	    new Thread() {
		public void run() {
		    // fetchGroupUsers runs on this worker thread, so the UI stays responsive while it
		    // waits.
		    final int errorCode = GroupsCache.getInstance().fetchGroupUsers(Contact.getGroupId(conversation.getMsisdn()));

		    handler.post(new Runnable() {
			public void run() {
			    progressDlg.dismiss();

			    // Only 0 and UNAVAILABLE open the sheet. Any other code shows an alert instead.
			    if (errorCode == 0 || errorCode == ApiClient.UNAVAILABLE) {
				buildAndDisplayFrom(context, conversation);
			    } else {
				AlertUtil.showDialog(context, errorCode, R.string.alert_general_title);
				progressDlg.dismiss();
			    }
			}
		    });
		}
	    }.start();
	}
	else {
	    buildAndDisplayFrom(context, conversation);
	}
    }

    /**
     * Adds invite (-2) only for an allowed number that is not yet a friend, and call (-3) for an
     * allowed number when calls are placed locally or remote calling is enabled; the call label
     * follows the remote flag.
     */
    private void showSingleContactActions() {
	boolean validPhone = I18n.isMsisdnAllowed(usedMsisdn, false, false);
	if (!ContactsCache.getInstance().isFriend(usedMsisdn) && validPhone) {
	    MenuItem inviteFriend = new MenuItem();
	    inviteFriend.id = -2;
	    inviteFriend.icon = getContext().getResources().getDrawable(R.drawable.ic_new_friend);
	    inviteFriend.text = getContext().getString(R.string.contact_detail_sheet_invite_to_mysms);
	    menuItems.add(inviteFriend);
	}
	if (validPhone && (!CallsCache.PLACE_CALLS_REMOTELY || App.getPreferences().isCallInitEnabled()) ) {
	    MenuItem callMirror = new MenuItem();
	    callMirror.id = -3;
	    callMirror.icon = getContext().getResources().getDrawable(R.drawable.call_init);
	    callMirror.text = getContext().getString(
		    CallsCache.PLACE_CALLS_REMOTELY
		    ? R.string.contact_detail_sheet_remote_call
			    : R.string.contact_detail_sheet_call_on_mirror);
	    menuItems.add(callMirror);
	}
    }
    
    /**
     * Full height and content width, with the soft input panning the window instead of resizing
     * it.
     */
    @Override
    protected void changeWindowAttrs() {
	WindowManager.LayoutParams windowAttrs = getWindow().getAttributes();
	windowAttrs.height = WindowManager.LayoutParams.MATCH_PARENT;
	windowAttrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
	getWindow().setAttributes(windowAttrs);
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * For a group, the trimmed title is compared with the stored name: unchanged closes at once,
     * too short shows an alert and keeps the sheet open, otherwise a rename runs and the sheet
     * closes only after it succeeds. For example, "Team " trims to "Team" and closes directly.
     */
    @Override
    public void dismiss() {
	if (group==null) {
	    super.dismiss();
	    return;
	}
	
	String orgName = group.getName();
	String currentName = titleEditor.getText().toString().trim();
	if (orgName.equals(currentName)) {
	    super.dismiss();
	    return;
	}

	int minNameLength = getContext().getResources().getInteger(R.integer.min_group_name_length);
	if (currentName.length()<minNameLength) {
	    new AlertDialog.Builder(getContext())
	    .setTitle(R.string.alert_general_title)
	    .setMessage(getContext().getResources().getString(R.string.info_group_name_length_text, minNameLength))
	    .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    // Only the alert closes, so the name can be edited again.
		    dialog.dismiss();
		}
	    })
	    .show();
	    return;
	}
	
	// Rename callbacks may arrive off the main thread, so UI work is posted to the main looper.
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	final ProgressDialog progressDlg = ProgressDialog.show(getContext(), null, getContext().getString(R.string.progress_renaming_group), true);
	
	GroupUtil.renameGroupDirectly(group.getId(), currentName, new GroupsCache.GroupCallback() {
	    @Override
	    public void onError(final int errorCode) {
		mainHandler.post(new Runnable() {
		    public void run() {
			progressDlg.dismiss();
			AlertUtil.showDialog(getContext(), errorCode, R.string.alert_general_title);
		    }
		});
	    }

	    @Override
	    public void onGroupsLeft(int[] errorCodes, boolean isV2) {
		App.debug("onGroupsLeft called after renameGroup, this should not happen here");
	    }

	    @Override
	    public void onGroupRenamed(int errorCode) {
		mainHandler.post(new Runnable() {
		    public void run() {
			progressDlg.dismiss();
			// Calls the base dismiss directly, because this override would run the rename check
			// again.
			ContactDetailSheet.super.dismiss();
			Toast.makeText(getContext(), R.string.info_group_renamed_text, Toast.LENGTH_SHORT).show();
		    }
		});
	    }
	});
    }
    
    /**
     * Only groups have an editable title; while it has focus the window shrinks to its content,
     * and resetLayoutParams restores full height.
     */
    protected void fixLayoutParamsForIme() {
	if (group==null) return;
	WindowManager.LayoutParams windowAttrs = getWindow().getAttributes();
	windowAttrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
	windowAttrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
	getWindow().setAttributes(windowAttrs);
    }
    
    /**
     * Read by the listener from buildAndDisplayFrom after it casts the dialog back to this class.
     */
    List<MenuItem> getMenuItems() {
	return menuItems;
    }
    
    String getUsedMsisdn() {
	return usedMsisdn;
    }

    /**
     * Order matters: usedMsisdn must be filled before initTitle and initViews, and initViews
     * appends the action rows before the adapter reads menuItems.
     */
    @Override
    public void init(final Context context) {
	setCanceledOnTouchOutside(true);
	dialogView = (DismissableClosableSlidingLayout)View.inflate(context, R.layout.contact_sheet_layout, null);
	setContentView(dialogView);
	dialogView.setSlideListener(new ClosableSlidingLayout.SlideListener() {
	    public void onOpened() {
		
	    }
	    @Override
	    public void onClosed() {
		dismiss();
	    }
	});
	titleEditor = (ImeCloseEditText)dialogView.findViewById(R.id.titleContactEdit);
	titleEditor.setOnImeCloseListener(this);
	titleEditor.setOnImeDoneListener(this);
	titleDisplay = (TextView)dialogView.findViewById(R.id.titleContact);
	numberDisplay = (TextView)dialogView.findViewById(R.id.numberContact);
	numberTypeDisplay = (TextView)dialogView.findViewById(R.id.numberType);
	list = (GridView)dialogView.findViewById(R.id.bottom_sheet_gridview);
	groupLeaveIcon = dialogView.findViewById(R.id.groupLeaveIcon);
	bottomSheetHeader = dialogView.findViewById(R.id.contactBottomSheetHeader);
	sheetBody = dialogView.findViewById(R.id.sheetBody);
	headerBackgroundImage = (ImageView)dialogView.findViewById(R.id.backgroundImage);
	avatarImage = (ImageView)dialogView.findViewById(R.id.avatarImage);
	groupCount = (TextView)dialogView.findViewById(R.id.groupCount);
	bottomSheetBackground = dialogView.findViewById(R.id.bottomSheetBackground);
	sheetBody.setBackgroundColor(context.getResources().getColor(R.color.window_background_color));

	// The sheet itself handles this click; onClick runs the leave-group flow.
	groupLeaveIcon.setOnClickListener(this);
	
	// With no number from the builder, a conversation must have been set, or this throws.
	if (usedMsisdn==null) {
	    usedMsisdn = conversation.getMsisdn();
	}
	
	dialogView.setmTarget(list);
	dialogView.setInnerView(bottomSheetBackground);
	
	// init grid content
	list.setNumColumns(1);
	initTitle();
	initViews();
	
	// The item limit is scaled by the column count.
	displayedItemsLimit *= getNumColumns();

	// One view type, with row views reused through a ViewHolder stored in each view's tag.
	adapter = new BaseAdapter() {
	    @Override
	    public int getCount() {
		return menuItems.size();
	    }

	    @Override
	    public MenuItem getItem(int position) {
		return menuItems.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
		return position;
	    }

	    @Override
	    public int getItemViewType(int position) {
		return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView==null) {
		    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.bottom_sheet_list_entry, null);
		    holder = new ViewHolder();
		    holder.title = (TextView)convertView.findViewById(R.id.bs_list_title);
		    holder.image = (ImageView)convertView.findViewById(R.id.bs_list_image);
		    holder.imageRight = (ImageView)convertView.findViewById(R.id.bs_list_image_right);
		    convertView.setTag(holder);
		}
		else {
		    holder = (ViewHolder)convertView.getTag();
		}

		// Marks the add-member row (id -1 at position 0), which gets the branded text color and no
		// right icon.
		boolean isBranded = false;
		if (group!=null) {
		    holder.imageRight.setVisibility(View.VISIBLE);
		}
		else {
		    holder.imageRight.setVisibility(View.GONE);
		}

		final MenuItem item = getItem(position);
		if (item.icon==null) {
		    holder.image.setVisibility(View.GONE);
		}
		else {
		    holder.image.setVisibility(View.VISIBLE);
		    // Group and MMS icons keep their own colors; icons on contact rows are tinted with the
		    // primary text color.
		    if (group!=null || mmsGroup!=null) {
			holder.image.setImageDrawable(item.icon);
		    }
		    else {
			holder.image.setImageDrawable(ThemeUtil.getTintDrawable(getContext(), item.icon, R.color.primary_text_color, true));
		    }

		    if (position==0 && item.id==-1) {
			holder.imageRight.setVisibility(View.GONE);
			isBranded = true;
		    }
		    else if (item.id!=-2 && item.id!=-3) {
			if (!CallsCache.PLACE_CALLS_REMOTELY || App.getPreferences().isCallInitEnabled()) {
			    holder.imageRight.setVisibility(View.VISIBLE);
			    final Drawable callIcon = context.getResources().getDrawable(R.drawable.bottom_sheet_call);
			    holder.imageRight.setImageDrawable(ThemeUtil.getTintDrawable(getContext(), callIcon, R.color.primary_text_color, true));
			    holder.imageRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    if (!TextUtils.isEmpty(item.msisdn)) {
					CallsCache.getInstance().placeCall(item.msisdn);
				    }
				    dismiss();
				}
			    });
			}
			else {
			    holder.imageRight.setVisibility(View.GONE);
			}
		    }
		}

		holder.title.setText(item.text);
		if (isBranded) {
		    holder.title.setTextColor(context.getResources().getColor(R.color.branded_text_color));
		}
		else {
		    holder.title.setTextColor(context.getResources().getColor(R.color.primary_text_color));
		}

		return convertView;
	    }

	    @Override
	    public int getViewTypeCount() {
		return 1;
	    }

	    @Override
	    public boolean areAllItemsEnabled() {
		return false;
	    }

	    // getItemViewType always returns 0, so every row is enabled even though areAllItemsEnabled
	    // reports false.
	    @Override
	    public boolean isEnabled(int position) {
		final int viewType = getItemViewType(position);
		return viewType == 0;
	    }

	    class ViewHolder {
		private TextView title;
		private ImageView image;
		private ImageView imageRight;
	    }

	};
	list.setAdapter(adapter);
	// Forwards the row's MenuItem id rather than its position, then dismisses; for groups that
	// dismiss may start a rename.
	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
		if (ContactDetailSheet.this.listener!=null)
		    ContactDetailSheet.this.listener.onClick(ContactDetailSheet.this, ((MenuItem) adapter.getItem(position)).id);
		ContactDetailSheet.this.dismiss();
	    }
	});

	setListLayout(list);
	
	// The first layout pass starts the slide-in animation and makes the sheet visible.
	dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	    @Override
	    public void onGlobalLayout() {
		if (!animationShown) {
		    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
		    bottomSheetBackground.setAnimation(animation);
		    dialogView.setVisibility(View.VISIBLE);
		    animationShown = true;
		}
	    }
	});
	
	// Focusing the title editor, which only groups show, shrinks the window for the keyboard.
	titleEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
		    fixLayoutParamsForIme();
		}
	    }
	});
    }

    /**
     * Leaving a group reports success with a toast and failure with an alert, both posted to the
     * main looper; the sheet is dismissed at once either way.
     */
    @Override
    public void onClick(View view) {
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	if(view.equals(groupLeaveIcon) && group!=null) {
	    GroupUtil.leaveGroup(getContext(), conversation, new GroupsCache.GroupCallback() {
		@Override
		public void onError(final int errorCode) {
		    mainHandler.post(new Runnable() {
			public void run() {
			    AlertUtil.showDialog(getContext(), errorCode, R.string.alert_general_title);
			}
		    });
		}

		@Override
		public void onGroupRenamed(int errorCode) {
		    App.debug("onGroupRenamed called after leaveGroup, this should not happen here");
		}

		@Override
		public void onGroupsLeft(int[] errorCodes, boolean isV2) {
		    mainHandler.post(new Runnable() {
			public void run() {
			    Toast.makeText(getContext(), R.string.info_group_left_text, Toast.LENGTH_SHORT).show();
			}
		    });
		}
	    });
	}
	dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }
    
    /**
     * Closing the keyboard ends editing and restores the full-height window.
     */
    @Override
    public void onImeClose() {
	titleEditor.clearFocus();
        resetLayoutParams();
    }
    
    /**
     * Pressing done also hides the soft keyboard, which does not close on its own here.
     */
    @Override
    public void onImeDone() {
	titleEditor.clearFocus();
        resetLayoutParams();
	InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(titleEditor.getWindowToken(), 0);
    }
    
    protected void resetLayoutParams() {
	if (group==null) return;
	WindowManager.LayoutParams windowAttrs = getWindow().getAttributes();
	windowAttrs.height = WindowManager.LayoutParams.MATCH_PARENT;
	windowAttrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
	getWindow().setAttributes(windowAttrs);
    }

    void setButtonClickListener(final DialogInterface.OnClickListener listener) {
	this.listener = listener;
    }
    
    void setContact(final Contact contact) {
	this.contact = contact;
    }
    
    void setContactMsisdn(final String msisdn) {
	this.usedMsisdn = msisdn;
    }

    void setConversation(final Conversation conversation) {
	this.conversation = conversation;
    }

    void setDisplayedItemsLimit(final int displayedItemsLimit) {
	this.displayedItemsLimit = displayedItemsLimit;
    }

    void setGroup(final Group group) {
	this.group = group;
    }
    
    void setMenuItems(final List<MenuItem> menuItems) {
	this.menuItems = menuItems;
    }
    
    void setMmsGroup(String mmsGroup) {
	this.mmsGroup = mmsGroup;
    }

    /**
     * Creates the sheet in its constructor, so every setter writes straight into it; only the
     * group, MMS group and member rows are kept here until show.
     */
    public static class Builder extends BottomSheet.Builder {
	
	private final ContactDetailSheet dialog;
	private Group group=null;
	private String mmsGroup=null;
	private final ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	
	public Builder(Context context) {
	    super(context);
	    dialog = new ContactDetailSheet(context);
	}
	
	/**
	 * With no usable group, only an MMS group yields rows. Otherwise an add-member row with id -1
	 * comes first, then one row per user with ids counting from 0: users a and b give ids -1, 0, 1
	 * at positions 0, 1, 2, and the listener matches by id.
	 */
	private void processMenu() {
	    if (group==null || group.getUserCount()<=0 || group.getUsers()==null) {
		if (mmsGroup!=null) {
		    int i = 0;
		    List<String> users = ContactDisplayUtil.getMmsGroupMembersStrings(mmsGroup);
		    for (String msisdn : users) {
			Contact contact = ContactsCache.getInstance().getContact(msisdn);
			MenuItem item = new MenuItem();
			item.id = i++;
			item.msisdn = msisdn;
			item.icon = context.getResources().getDrawable(R.drawable.bottom_sheet_message);
			if (contact!=null) {
			    item.text = contact.getName();
			    // A row counts as a contact only when the cached contact has an id above 0.
			    item.isContact = contact.getId()>0;
			}
			else {
			    // An unknown number is shown in normalized form.
			    item.text = I18n.normalizeMsisdn(msisdn);
			    item.isContact = false;
			}
			menuItems.add(item);
		    }
		}
		return;
	    }
	    
	    MenuItem item = new MenuItem();
	    item.text = context.getString(R.string.contact_detail_sheet_add_group_member);
	    item.id = -1;
	    item.icon = context.getResources().getDrawable(R.drawable.bottom_sheet_add);
	    menuItems.add(item);	    
	    
	    int i = 0;
	    for (long msisdnLong : group.getUsers()) {
		String msisdn = I18n.normalizeMsisdn(msisdnLong);
		Contact contact = ContactsCache.getInstance().getContact(msisdn);
		item = new MenuItem();
		item.id = i++;
		item.msisdn = msisdn;
		item.icon = context.getResources().getDrawable(R.drawable.bottom_sheet_message);
		if (contact!=null) {
		    item.text = contact.getName();
		    item.isContact = contact.getId()>0;
		}
		else {
		    item.text = I18n.normalizeMsisdn(msisdnLong);
		    item.isContact = false;
		}
		menuItems.add(item);
	    }
	}
	
	public ContactDetailSheet.Builder listener(final DialogInterface.OnClickListener listener) {
	    dialog.setButtonClickListener(listener);
	    return this;
	}
	
	public ContactDetailSheet.Builder setContact(Contact contact) {
	    dialog.setContact(contact);
	    return this;
	}
	
	public ContactDetailSheet.Builder setContactMsisdn(String msisdn) {
	    dialog.setContactMsisdn(msisdn);
	    return this;
	}
	
	/**
	 * If the group cache has no such group, group stays null and the sheet falls through to the
	 * bare-number branches using the conversation's number.
	 */
	public ContactDetailSheet.Builder setConversation(final Conversation conversation) {
	    dialog.setConversation(conversation);
	    if(Contact.isGroupChat(conversation.getMsisdn())) {
		group = GroupsCache.getInstance().getGroup(Contact.getGroupId(conversation.getMsisdn()));
		dialog.setGroup(group);
	    }
	    else if (Contact.isMmsGroupChat(conversation.getMsisdn())) {
		mmsGroup = conversation.getMsisdn();
		dialog.setMmsGroup(mmsGroup);
	    }
	    else {
		Contact contact = ContactsCache.getInstance().getContact(conversation.getMsisdn());
		dialog.setContact(contact);
	    }
	    return this;
	}
	
	/**
	 * Rows are built before show so they exist when the sheet's views are filled; the inherited
	 * limit is passed to the sheet after show.
	 */
	public BottomSheet show() {
	    processMenu();
	    dialog.setMenuItems(menuItems);
	    dialog.show();
	    dialog.setDisplayedItemsLimit(limit);
	    return dialog;
	}
    }
}
