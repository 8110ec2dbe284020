package net.teldalix.dsb.sms_protector;

import static net.teldalix.dsb.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.teldalix.dsb.DSB;
import net.teldalix.dsb.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SMSProtectorTest {

	/** Stand-in for the SMS app's provider: content://sms/inbox, rows filtered by address. */
	public static class SmsInbox extends ContentProvider {
		/**
		 * Rows as {_id, thread_id, address, person, date, body}, in the order added. They are
		 * static so the tests and the provider instance Robolectric builds share them, which is
		 * why setUp clears them.
		 */
		static final List<Object[]> rows = new ArrayList<>();
		/**
		 * Every cursor query returned, kept so a test can check that each was closed. The
		 * copy-on-write list tolerates an add while the test iterates it.
		 */
		static final List<Cursor> handedOut = new CopyOnWriteArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "thread_id", "address", "person", "date", "body"});
			for (int i = rows.size() - 1; i >= 0; i--) { // newest first, as the SMS app sorts
				// A null args returns all rows. Otherwise args[0] is matched against the address
				// column and the selection string is ignored, so a query for one sender sees only
				// that sender's rows.
				if (args == null || args[0].equals(rows.get(i)[2])) cursor.addRow(rows.get(i));
			}
			handedOut.add(cursor);
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		SmsInbox.rows.clear();
		SmsInbox.handedOut.clear();
		Robolectric.buildContentProvider(SmsInbox.class).create("sms");
	}

	/** A GSM SMS-DELIVER PDU, as the radio hands it in the SMS_RECEIVED broadcast. */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(4);
		// The address length is counted in digits, before any padding.
		out.write(from.length());
		out.write(0x81);
		// An odd-length number gets an F pad so the digits pair up, e.g. 5551234 becomes 5551234F.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written with its digits swapped: 55, 51, 23, 4F become the bytes 0x55,
			// 0x15, 0x32, 0xF4.
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0);
		out.write(0);
		for (int b : new int[] {0x62, 0x21, 0x61, 0, 0, 0, 0}) out.write(b);
		// The length in characters is written as one byte, so a body must stay at most 255
		// characters.
		out.write(body.length());
		// Each character takes 7 bits, rounded up to whole bytes: 17 characters are 119 bits, and
		// (119 + 7) / 8 = 15 bytes.
		byte[] data = new byte[(body.length() * 7 + 7) / 8];
		for (int i = 0; i < body.length(); i++) {
			int bit = i * 7, c = body.charAt(i);
			// The character's low bits go at its bit offset; the implicit byte cast of |= drops
			// any bits that overflow.
			data[bit / 8] |= c << (bit % 8);
			// From offset 2 up, 7 bits no longer fit in the current byte, so the rest spills into
			// the next. At bit 7 (i = 1) one bit lands in data[0] and six in data[1]. Characters
			// must fit in 7 bits.
			if (bit % 8 > 1) data[bit / 8 + 1] |= c >> (8 - bit % 8);
		}
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/** An SMS in one PDU per part, as a long message comes; the inbox holds the parts joined. */
	static void receive(Context context, int id, String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) pdus[i] = pdu(from, parts[i]);
		// The inbox row is dated 1000 * id with thread 1 and person null, and its body is the
		// parts joined.
		SmsInbox.rows.add(new Object[] {id, 1, from, null, 1000L * id, String.join("", parts)});
		context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", pdus).putExtra("format", "3gpp"));
		// Runs the main looper until idle so the broadcast's receivers have run before the caller
		// checks anything.
		ShadowLooper.idleMainLooper();
	}

	/** The texts a view shows, in order, each followed by "|". */
	static String texts(View v) {
		// Pre-order walk: a TextView's text comes before its children's. A Button is a TextView,
		// so its label appears too.
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static String date(String format, long millis) {
		return DateFormat.format(format, millis).toString();
	}

	static String shown(Intent intent) {
		// setup() takes the activity through create, start and resume, so its content view is
		// built before its texts are read.
		return texts(Robolectric.buildActivity(SMSActivity.class, intent).setup().get().findViewById(android.R.id.content));
	}

	static ViewGroup row(int position) {
		// A null convertView makes the adapter build a fresh row from its current data at that
		// position.
		return (ViewGroup) SMSListActivity.list.getAdapter().getView(position, null, SMSListActivity.list);
	}

	@Test
	public void smsFromFilteredNumberIsSecured() throws Exception {
		TestSupport.reset();
		SMSProtectorAPI api = DSB.sdk(context).SMS_PROTECTOR_API;
		api.configureSMSFilterNumbers(new String[] {"5551234", "5559876"});

		// 5550000 is not a filter number, so of the three messages only ids 2 and 3 should be
		// secured.
		receive(context, 1, "5550000", "Not from the bank");
		receive(context, 2, "5559876", "Your code is 4711");
		// Two parts give two PDUs; the secured body must be their join.
		receive(context, 3, "5551234", "Your transfer of 500 to account 12345678 ", "is on hold until you call us");

		await(() -> api.getAllSecuredSMS().size() == 2);
		// Once the count reaches 2, a pause gives any late save time to happen, so the next check
		// shows the unfiltered message stayed unsecured.
		Thread.sleep(1500);
		List<SMSObject> secured = api.getAllSecuredSMS();
		assertEquals(2, secured.size());
		assertEquals("5559876", secured.get(0).getOriginatingAddress());
		assertEquals("Your code is 4711", secured.get(0).getMessageBody());
		// 2000 is the inbox date of id 2. Every PDU carries the same fixed time bytes, so this
		// matches the inbox row, not the PDU.
		assertEquals(2000L, secured.get(0).getTimestampMillis());
		assertEquals("Your transfer of 500 to account 12345678 is on hold until you call us", secured.get(1).getMessageBody());
	}

	@Test
	public void securedSMSListAndScreen() throws Exception {
		SMSProtectorAPI api = new SMSProtectorAPI(context);
		api.configureSMSFilterNumbers(new String[] {"5559876"});
		receive(context, 1, "5559876", "Code 1");
		await(() -> api.getAllSecuredSMS().size() == 1);

		api.displaySecuredSMS();
		// displaySecuredSMS starts the list screen by intent, and the test builds that activity
		// from the captured intent.
		ActivityController<SMSListActivity> screen = Robolectric.buildActivity(SMSListActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		// A row reads address, body, the date to the day from inbox date 1000, and then the Remove
		// button.
		assertEquals("5559876|Code 1|" + date("dd-MM-yyyy", 1000) + "|Remove|", texts(row(0)));
		// A new SMS that arrives while the screen is open must reach the list without reopening
		// it.
		receive(context, 2, "5559876", "Code 2");
		await(() -> SMSListActivity.list.getAdapter().getCount() == 2);
		assertEquals("5559876|Code 2|" + date("dd-MM-yyyy", 2000) + "|Remove|", texts(row(1)));

		// Child 0 of the row opens the detail screen, which shows the date to the second.
		row(1).getChildAt(0).performClick();
		assertEquals("5559876|Code 2|" + date("dd-MM-yyyy HH:mm:ss", 2000) + "|",
				shown(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
		// Child 2 is Remove: it drops Code 1 from the list and from the secured store.
		row(0).getChildAt(2).performClick();
		assertEquals(1, SMSListActivity.list.getAdapter().getCount());
		assertEquals("Code 2", api.getAllSecuredSMS().get(0).getMessageBody());

		screen.pause().stop().destroy();
		// LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so this
		// checks that the destroyed screen unregistered its Msg receiver.
		assertFalse("the closed list still hears new SMS", LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("Msg")));
	}

	@Test
	public void scanNotifiesAlteredAndRogueSMS() throws Exception {
		SMSProtectorAPI api = new SMSProtectorAPI(context);
		api.configureSMSFilterNumbers(new String[] {"5559876", "5551234"});
		receive(context, 1, "5559876", "Code 1");
		receive(context, 2, "5551234", "Pay 10");
		await(() -> api.getAllSecuredSMS().size() == 2);
		// Row 0 is id 1, whose inbox body now differs from the secured copy.
		SmsInbox.rows.get(0)[5] = "Code 9";
		// Id 3 comes from a filter number but was never received, so it is not secured.
		SmsInbox.rows.add(new Object[] {3, 1, "5551234", null, 3000L, "Pay 99"});

		api.scanInboxSMS();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are keyed by SMS id: 1 for the altered message, 3 for the rogue one.
		Notification altered = shadowOf(manager).getNotification(1), rogue = shadowOf(manager).getNotification(3);
		assertEquals(2, shadowOf(manager).size());
		assertEquals(SMSProtectorPreferences.SMS_DEFAULT_TITLE_EN, rogue.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(SMSProtectorPreferences.SMS_DEFAULT_MESSAGE_EN, altered.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(android.R.drawable.ic_dialog_alert, altered.getSmallIcon().getResId());
		String list = "";
		// Each scanned SMS as body and state; only the unchanged Pay 10 reads true.
		for (SMSObject sms : api.getscanMessagelist()) list += sms.getMessageBody() + " " + sms.getState() + "|";
		assertEquals("Pay 10 true|Code 1 false|Pay 99 false|", list);

		String time = "dd-MM-yyyy HH:mm:ss";
		// The altered screen shows the secured original and the current inbox version, both dated
		// 1000.
		assertEquals("SMS original|5559876|Code 1|" + date(time, 1000) + "|SMS altered|5559876|Code 9|" + date(time, 1000) + "|",
				shown(shadowOf(altered.contentIntent).getSavedIntent()));
		assertEquals("Rogue SMS Detected|5551234|Pay 99|" + date(time, 3000) + "|", shown(shadowOf(rogue.contentIntent).getSavedIntent()));
		// Showing both screens cleared both notifications.
		assertEquals(0, shadowOf(manager).size());

		// The new icon, title and text replace the defaults for later rogue notifications.
		api.configureRogueSMSNotification(android.R.drawable.ic_secure, "SMS alert", "Check your SMS");
		api.scanInboxSMS();
		rogue = shadowOf(manager).getNotification(3);
		assertEquals("SMS alert", rogue.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Check your SMS", rogue.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(android.R.drawable.ic_secure, rogue.getSmallIcon().getResId());
		int open = 0;
		// Counts the cursors still open across both scans.
		for (Cursor cursor : SmsInbox.handedOut) open += cursor.isClosed() ? 0 : 1;
		assertEquals("inbox cursors left open", 0, open);
	}

	@Test
	public void securedStoreAndInboxImport() throws Exception {
		SMSProtectorAPI api = new SMSProtectorAPI(context);
		// Import is turned on before the filter numbers are set.
		api.importSMSinbox(true);
		api.configureSMSFilterNumbers(new String[] {"5559876"});
		// These rows go straight into the inbox with no broadcast, so only an import can secure
		// them.
		SmsInbox.rows.add(new Object[] {1, 1, "5559876", null, 1000L, "Old"});
		SmsInbox.rows.add(new Object[] {2, 1, "5550000", null, 2000L, "Other"});
		receive(context, 3, "5559876", "New");
		await(() -> api.getAllSecuredSMS().size() == 2);
		// Old, the imported row, comes first, and Other, from 5550000, is left out.
		assertEquals("Old", api.getAllSecuredSMS().get(0).getMessageBody());

		api.deleteSecuredSMS(api.getAllSecuredSMS().get(0));
		// Old was deleted, and the import that runs with this SMS must not bring it back from the
		// inbox.
		receive(context, 4, "5559876", "Newer");
		await(() -> api.getAllSecuredSMS().size() == 2);
		String list = "";
		for (SMSObject sms : api.getAllSecuredSMS()) list += sms.getMessageBody() + "|";
		assertEquals("New|Newer|", list);
		api.scanInboxSMS();
		// Old is still in the inbox but no longer secured, and the scan posts no notification for
		// it.
		assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		api.deleteAllSecuredSMS();
		assertEquals(0, api.getAllSecuredSMS().size());
	}
}
