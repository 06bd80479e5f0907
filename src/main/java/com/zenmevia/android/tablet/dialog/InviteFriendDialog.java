/*
 * Asks whether to invite a contact with a sponsored SMS carrying the invite text. show() inflates
 * the layout, fills the header and title with the cached contact's name or, when no contact is
 * cached for the number, the raw number, and displays the dialog. A click on send then runs the
 * send in an AsyncTask behind a progress dialog. show() must come before any click, because
 * onClick relies on the send button and dialog that it sets.
 */
package com.zenmevia.android.tablet.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.i18n.I18n;
import com.zenmevia.android.tablet.net.api.endpoints.SmsEndpoint;
import com.zenmevia.android.tablet.util.AlertUtil;
import com.zenmevia.android.theme.util.ThemeUtil;

public class InviteFriendDialog implements View.OnClickListener {

	private Context context = null;
	private String msisdn = null;
	private Dialog dialog = null;
	private Button send = null;
	private ProgressDialog progress = null;
	private Contact contact = null;
	
	public InviteFriendDialog(Context context, String msisdn) {
		this.context = context;
		this.msisdn = msisdn;
		this.contact = ContactsCache.getInstance().getContact(msisdn);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(send)) {
			// The final true makes the progress dialog cancelable; cancelling it only hides it,
			// and the send task keeps running.
			progress = ProgressDialog.show(context, null, 
				context.getString(R.string.progress_sms_sending_text), true, true);
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					return SmsEndpoint.sendSponsored(I18n.normalizeMsisdnApi(msisdn),
						context.getString(R.string.friends_invite_sms_text)).getErrorCode();
				}

				@Override
				protected void onPostExecute(Integer result) {
					progress.cancel();
					// 0 shows a toast and closes the dialog; 204 closes it without a message; any
					// other code shows an error alert and leaves the dialog open so the user can
					// try again.
					if (result == 0) {
						Toast.makeText(context, context.getString(R.string.info_sms_send_text), Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					} else if (result != 204) {
						AlertUtil.showDialog(context, result, R.string.alert_general_title);
					} else {
						dialog.dismiss();
					}
				}
			}.execute();
		}
	}

	public void show() {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View content = inflater.inflate(R.layout.invite_friend_dialog, null, false);
		
		TextView header = (TextView) content.findViewById(R.id.header);
		send = (Button) content.findViewById(R.id.send);
		// Falls back to the raw number when the contact cache has no entry for it.
		header.setText(context.getString(R.string.friends_invite_sms_header, contact != null ? contact.getName() : msisdn));
		send.setOnClickListener(this);
		
		ImageView icon = (ImageView) content.findViewById(R.id.icon);
		icon.setImageDrawable(ThemeUtil.getTintDrawable(context,
            context.getResources().getDrawable(R.drawable.ic_new_friend), R.color.primary_text_color, true));
		
		dialog = new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.friends_invite_sms_title, contact != null ? contact.getName() : msisdn))
		.setView(content)
		.show();
	}
}
