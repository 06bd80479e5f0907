/*
 * Provides a phone number entry field that suggests stored contacts as the user types.
 * loadRecipients turns every contact number into a Recipient in the adapter's full list; the
 * adapter's filter then builds a sorted, matching subset on a worker thread and swaps it in as the
 * shown list. Picking a suggestion stores its number in address, and getAddress prefers that over
 * the typed text. Both lists belong to ContactsAdapter, and the full list is locked while it is
 * rebuilt or scanned.
 */
package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.db.ContactsDb;
import com.zenmevia.android.tablet.i18n.I18n;
import com.zenmevia.android.theme.util.ColoredAvatarUtil;
import com.zenmevia.android.theme.util.RoundedAvatarDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class CallAddressView extends AutoCompleteTextView implements AdapterView.OnItemClickListener {

  private ContactsAdapter adapter;

  /**
   * Set only when a suggestion is picked, and cleared by reset; while null, getAddress falls back
   * to the typed text.
   */
  private String address;

  // contact/recipient information
  public class Recipient {
    private Contact contact;
    private String name;
    private String msisdn;
    private String msisdnType;
  }

  /**
   * After a pick the field shows the contact's name, because getItem returns the name, so the
   * number must come from address instead of the text.
   */
  public String getAddress() {
    return address == null ? getText().toString() : address;
  }

  public void reset() {
    address = null;
    setText("");
    closeIme();
  }

  protected CallAddressView() {
    super(null);

  }

  public CallAddressView(Context context, AttributeSet attrs) {
    // The adapter must exist before loadRecipients, which locks and fills its full list.
    super(context, attrs);
    adapter = new ContactsAdapter();
    loadRecipients();
    setAdapter(adapter);
    setOnItemClickListener(this);
  }

  /**
   * The suggestions from the stored contacts; again whenever they change.
   */
  void loadRecipients() {
    // Locked because performFiltering reads this list on a worker thread; the shown list is not
    // refreshed here, so reloaded entries appear on the next filtering pass.
    synchronized (adapter.allRecipients) {
      adapter.allRecipients.clear();
      // One suggestion per number, so a contact with two numbers can be called on either.
      for (Contact contact : ContactsDb.getContacts()) {
        for (String msisdn : contact.getMsisdns()) {
          Recipient recipient = new Recipient();
          recipient.contact = contact;
          recipient.name = contact.getName();
          recipient.msisdn = msisdn;
          // May be null, in which case getMsisdnText shows the number alone.
          recipient.msisdnType = contact.getMsisdnType(msisdn);
          adapter.add(recipient);
        }
      }
    }
  }

  private void closeIme() {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  private class RecipientsComparator implements Comparator<Recipient> {

    @Override
    public int compare(Recipient r1, Recipient r2) {
      // Equal names, including two null names, fall back to the number, so "Ann 555" sorts before
      // "Ann 777".
      if (TextUtils.equals(r1.name, r2.name)) {
        return r1.msisdn.compareTo(r2.msisdn);
      } else if (r1.name == null || r2.name == null) {
        // Recipients without a name come last.
        return r1.name == null ? 1 : -1;
      } else {
        return r1.name.compareTo(r2.name);
      }
    }

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes the filtered list, which is what the dropdown shows.
    address = adapter.getRecipient(position).msisdn;
    closeIme();
  }

  private class ContactsAdapter extends BaseAdapter implements Filterable {

    /**
     * Every suggestion, guarded by its own lock; recipients is the filtered subset that getCount,
     * getView and getRecipient read.
     */
    final List<Recipient> allRecipients = new ArrayList<Recipient>();
    List<Recipient> recipients = new ArrayList<Recipient>();

    private Filter filter;

    public ContactsAdapter() {
      filter = new RecipientsFilter();
    }

    public void add(Recipient item) {
      allRecipients.add(item);
    }

    @Override
    public int getCount() {
      return recipients.size();
    }

    public Recipient getRecipient(int position) {
      return recipients.get(position);
    }

    @Override
    public boolean isEmpty() {
      return recipients.size() == 0;
    }

    @Override
    public CharSequence getItem(int position) {
      // AutoCompleteTextView passes this value through convertResultToString to get the text
      // written into the field after a pick.
      return recipients.get(position).name;
    }

    @Override
    public long getItemId(int position) {
      // Positions serve as ids, and hasStableIds is false because each filtering pass replaces the
      // whole list.
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public Filter getFilter() {
      return filter;
    }

    private CharSequence getMsisdnText(TextView view, String msisdn, String msisdnType) {
      if (msisdnType == null) {
        return msisdn;
      }

      SpannableStringBuilder builder = new SpannableStringBuilder(msisdn);
      builder.append(" ").append(msisdnType);

      int color = view.getTextColors().getDefaultColor();
      // Keeps the text colour's RGB and sets alpha to 0x60, so 0xFF202020 becomes 0x60202020, a
      // faded shade for the type label.
      color &= 0x00ffffff;
      color |= 0x60000000;
      // Only the appended type is coloured: for "5550100" with type "home" the text is 12
      // characters and the span covers 8 to 12.
      builder.setSpan(new ForegroundColorSpan(color), builder.length() - msisdnType.length(),
          builder.length(), 0);

      return builder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Recipient recipient = recipients.get(position);

      View result = convertView;
      // Reuses the row view handed back by the list and inflates a new one only when none is
      // given.
      if (result == null) {
        result = LayoutInflater.from(getContext()).inflate(
            R.layout.recipients_editor_item_view, parent, false);
      }

      ImageView avatar = (ImageView) result.findViewById(R.id.avatar);
      TextView nameText = (TextView) result.findViewById(R.id.name);
      TextView numberText = (TextView) result.findViewById(R.id.number);

      if (recipient.contact != null) {
        ContactsCache.getInstance().setAvatarImage(recipient.contact, avatar, true);
      } else {
        // use letter avatar
        Bitmap avatarImage = ColoredAvatarUtil.create(getContext(), recipient.name,
            I18n.normalizeMsisdnApi(recipient.msisdn));
        avatar.setImageDrawable(new RoundedAvatarDrawable(avatarImage));

        // remove any reference to contact
        avatar.setTag(null);
      }

      nameText.setText(recipient.name);
      numberText.setText(getMsisdnText(numberText, recipient.msisdn, recipient.msisdnType));

      return result;
    }

    private class RecipientsFilter extends Filter {

      @Override
      public CharSequence convertResultToString(Object value) {
        // Values are the names returned by getItem, already CharSequences.
        return (CharSequence) value;
      }

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        // performFiltering() is always called on a worker thread.

        String msisdn = null;
        Pattern pattern = null;

        // A null constraint leaves both matchers null and lets every recipient through unsorted by
        // text.
        if (constraint != null) {
          // Number-like input is matched as a substring of each normalized msisdn. Any other input
          // is matched case-insensitively at word starts in names, so "an" matches "Jo Anna". The
          // input is quoted so that characters such as '+' or '(' match literally.
          if (I18n.isMsisdnAllowed(constraint.toString(), true, false)) {
            // The typed number and each stored number are both normalized, so formatting
            // differences between them do not block a match.
            msisdn = I18n.normalizeMsisdn(constraint.toString());
          } else {
            pattern = Pattern.compile("\\b" + Pattern.quote(constraint.toString()),
                Pattern.CASE_INSENSITIVE);
          }
        }

        FilterResults results = new FilterResults();
        ArrayList<Recipient> recip = new ArrayList<Recipient>();

        synchronized (allRecipients) {
          for (Recipient recipient : allRecipients) {
            if (constraint == null) {
              // no filter
              recip.add(recipient);
            } else if (pattern != null && recipient.name != null
                && pattern.matcher(recipient.name).find()) {
              // pattern matches name
              recip.add(recipient);
            } else if (pattern == null
                && I18n.normalizeMsisdn(recipient.msisdn).contains(msisdn)) {
              // msisdn matches
              recip.add(recipient);
            }
          }
        }

        if (recip.size() > 0) {
          Collections.sort(recip, new RecipientsComparator());
        }

        results.values = recip;
        results.count = recip.size();

        return results;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // When nothing matches, the previous suggestions stay in place instead of being replaced
        // by an empty list.
        if (results.count > 0) {
          recipients = (List<Recipient>) results.values;
          notifyDataSetChanged();
        }
      }
    }
  }
}
