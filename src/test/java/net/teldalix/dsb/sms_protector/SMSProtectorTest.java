package net.teldalix.dsb.sms_protector;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;


import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SMSProtectorTest {

	/** Stand-in for the SMS app's provider: content://sms/inbox, rows filtered by address. */
	public static class SmsInbox extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "thread_id", "address", "person", "date", "body"});
			for (Object[] row : rows) {
				if (args == null || args[0].equals(row[2])) cursor.addRow(row);
			}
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
		Robolectric.buildContentProvider(SmsInbox.class).create("sms");
	}

	/** A GSM SMS-DELIVER PDU, as the radio hands it in the SMS_RECEIVED broadcast. */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(4);
		out.write(from.length());
		out.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0);
		out.write(0);
		for (int b : new int[] {0x62, 0x21, 0x61, 0, 0, 0, 0}) out.write(b);
		out.write(body.length());
		byte[] data = new byte[(body.length() * 7 + 7) / 8];
		for (int i = 0; i < body.length(); i++) {
			int bit = i * 7, c = body.charAt(i);
			data[bit / 8] |= c << (bit % 8);
			if (bit % 8 > 1) data[bit / 8 + 1] |= c >> (8 - bit % 8);
		}
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	static void receive(Context context, int id, String from, String body) {
		SmsInbox.rows.add(new Object[] {id, 1, from, null, 1000L * id, body});
		context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu(from, body)}).putExtra("format", "3gpp"));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void smsFromFilteredNumberIsSecured() throws Exception {
		SMSProtectorAPI api = new SMSProtectorAPI(context);
		api.configureSMSFilterNumbers(new String[] {"5551234", "5559876"});

		receive(context, 1, "5550000", "Not from the bank");
		receive(context, 2, "5559876", "Your code is 4711");

		List<SMSObject> secured = api.getAllSecuredSMS();
		for (int i = 0; i < 60 && secured.isEmpty(); i++) {
			Thread.sleep(100);
			secured = api.getAllSecuredSMS();
		}
		Thread.sleep(1500);
		secured = api.getAllSecuredSMS();
		assertEquals(1, secured.size());
		assertEquals("5559876", secured.get(0).getOriginatingAddress());
		assertEquals("Your code is 4711", secured.get(0).getMessageBody());
		assertEquals(2000L, secured.get(0).getTimestampMillis());
	}
}
