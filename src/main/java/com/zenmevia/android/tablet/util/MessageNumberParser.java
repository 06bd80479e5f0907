/*
 * Finds phone numbers in message text and replaces each with the cached contact's name, or with
 * the number itself when no contact matches. Optionally it makes each number clickable and bolds
 * or hides a number at the very start of the text, which marks the sender. Clicking a number opens
 * its existing conversation, or a new message to it.
 */
package com.zenmevia.android.tablet.util;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.i18n.I18n;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageNumberParser {
	
	/**
	 * Matches an optional plus, a digit, at least seven digits, slashes, parentheses, hyphens or
	 * spaces, and a final digit, so at least nine characters in all, for example "+49 (0)30
	 * 1234567".
	 */
	static private final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9/\\(\\)\\- ]{7,}[0-9]");

	public static SpannableStringBuilder replaceNumbers(SpannableStringBuilder spannable, boolean clickable, boolean boldOwn) {
		// The cast holds because text with a number comes back as a new builder, and text without
		// one comes back as the same builder.
		return (SpannableStringBuilder) replaceNumbers(spannable, clickable, false, boldOwn);
	}
	
	public static CharSequence replaceNumbers(CharSequence text, boolean clickable, boolean boldOwn) {
		return replaceNumbers(text, clickable, false, boldOwn);
	}
	
	/**
	 * Returns the first number only when the body begins with it, otherwise null.
	 */
	public static String getGroupSender(String body) {
		Matcher m = PHONE.matcher(body);
		if (m.find()) {
			if (m.start() == 0) {
				return m.group();
			}
		}
		return null;
	}

	public static CharSequence replaceNumbers(CharSequence body, boolean clickable, boolean hideOwn, boolean boldOwn) {
		if (body == null) {
			return null;
		}
		Matcher m = PHONE.matcher(body);
		if (m.find()) {
			ContactsCache contactsCache = ContactsCache.getInstance();
			// Matcher positions refer to the original body while replacements change the builder's
			// length, so dCh holds the accumulated difference. For example, a 12-character number
			// replaced by a 4-character name makes dCh -8, which moves a later match at 20 to 12.
			int dCh = 0;
			SpannableStringBuilder spannable = new SpannableStringBuilder(body);
			do {
				String msisdn = m.group();
				Contact contact = contactsCache.getContact(I18n.normalizeMsisdn(msisdn));

				int start = m.start() + dCh;
				int end = m.end() + dCh;

				// Only a number at index 0 of the original body counts as the sender's own.
				boolean own = (hideOwn || boldOwn) && m.start() == 0;
				if (clickable) {
					// Only numbers that are not the sender's get the link look; the sender's
					// number stays clickable but is drawn plain.
					spannable.setSpan(new ClickableNumberSpan(!own, msisdn), start, end, 0);
				}

				if (own && boldOwn && !hideOwn) {
					spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
				}

				String name = own && hideOwn ? "" : contact != null ? contact.getName() : msisdn;
				spannable.replace(start, end, name);

				dCh += name.length() - msisdn.length();

				// Once the sender's number has been replaced by an empty string, a leading ": "
				// separator is stripped too, and dCh is reduced to match.
				boolean hasPrefix = spannable.length() > 1 && spannable.subSequence(0, 2).toString().equals(": ");
				if (own && hideOwn && hasPrefix) {
					spannable.replace(0, 2, "");
					dCh -= 2;
				}
			} while (m.find());
			return spannable;
		}
		return body;
	}

	private static class ClickableNumberSpan extends ClickableSpan {

		private boolean urlStyle = false;
		private String msisdn = null;

		public ClickableNumberSpan(boolean urlStyle, String msisdn) {
			super();
			this.urlStyle = urlStyle;
			// Normalizing here means the conversation lookup on click uses the same form as the
			// contact lookup.
			this.msisdn = I18n.normalizeMsisdn(msisdn);
		}

		@Override
		public void onClick(View widget) {
			boolean hasConversation = ConversationsCache.getInstance().getConversation(msisdn) != null;
			Intent intent = hasConversation
					? App.getIntentConversationList(widget.getContext(), msisdn)
					: App.getIntentComposeMessage(widget.getContext(), msisdn);
			widget.getContext().startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Skipping the superclass leaves the text color and underline unchanged.
			if (urlStyle) {
				super.updateDrawState(ds);
			}
		}
	}
}
