/*
 * Builds each list row in code, without XML layouts, for one SMSObject. A row shows the sender and
 * the first line of the body on the left, the date as dd-MM-yyyy next to them, and a Remove button
 * on the right. Tapping the text or the date opens SMSActivity with the message's timestamp, body
 * and address as extras. Tapping Remove passes the message to SMSListActivity.removesms. The
 * adapter reads modelList on every call and keeps no copy, so the list must not change while the
 * ListView is showing it.
 */
package net.teldalix.dsb.sms_protector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CustomListAdapter extends BaseAdapter {

    Context context;
    /**
     * Shared with the caller by reference; getCount, getItem and getView all index straight into
     * it, so valid positions run from 0 to size()-1.
     */
    List<SMSObject> modelList;

    public CustomListAdapter(Context context, List<SMSObject> modelList){
        this.context      = context;
        this.modelList = modelList;
    }

    public int getCount() {
        return modelList.size();
    }

    public Object getItem(int position) {
        return modelList.get(position);
    }

    /**
     * The position doubles as the id, so ids shift when an item is removed; SMSListActivity copes
     * by installing a whole new adapter after each change.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * The recycled view argument is ignored, and a fresh row is built on every call.
     */
    public View getView(final int position, View view, ViewGroup parent) {


        /**
         * Creating a LinearLayout to lay out the row horizontally
         */
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        /**
         * Creating a vertical LinearLayout for the address and message text
         */
        LinearLayout contentText = new LinearLayout(context);
        contentText.setOrientation(LinearLayout.VERTICAL);

        // Width 0 with weight 1 makes the text column take all horizontal space left over after
        // the date and the button have taken their natural widths.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT);
        params.weight=1;
        contentText.setLayoutParams(params);

        TextView addresstext = new TextView(context);

        addresstext.setText(modelList.get(position).getOriginatingAddress());
        addresstext.setTypeface(Typeface.DEFAULT_BOLD);
        addresstext.setTextSize(14);

        TextView messagetext = new TextView(context);
        // Only one line of the body fits in the row; SMSActivity receives the full text when the
        // row is tapped.
        messagetext.setLines(1);

        messagetext.setText(modelList.get(position).getMessageBody());

        Button removeButton = new Button(context);

        String removetext = "Remove";
        // Only Spanish gets a translated label, and every other language falls back to English;
        // the locale is read again for each row.
        String currentLanguage = context.getResources().getConfiguration().locale.getLanguage();
        if (currentLanguage.equalsIgnoreCase("es"))
            removetext = "Borrar";
        removeButton.setText(removetext);
        // Clearing the transformation method stops the Button from showing its label in all
        // capitals.
        removeButton.setTransformationMethod(null);

        contentText.addView(addresstext);
        contentText.addView(messagetext);

        content.addView(contentText);
        contentText.setPadding(30, 0, 0, 0);

        TextView textview = new TextView(context);
        textview.setText(getDate(modelList.get(position).TimestampMillis));

        LinearLayout layout2 = new LinearLayout(context);
        layout2.setGravity(Gravity.TOP);
        layout2.addView(textview);
        layout2.setPadding(0, 0, 30, 0);

        content.addView(layout2);

        content.addView(removeButton);

        removeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // removesms is static and uses the controller and ListView that
                        // SMSListActivity stored in its onCreate, so that activity must have been
                        // created first.
                        SMSListActivity.removesms(modelList.get(position));
                    }
                });

        contentText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, SMSActivity.class);
                        // NEW_TASK is needed because context can be the application context, which
                        // SMSListActivity passes in, and that context cannot start an activity
                        // inside an existing task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // These extra keys must match the ones SMSActivity.onCreate reads from its
                        // bundle.
                        i.putExtra("TimestampMillis",  modelList.get(position).getTimestampMillis());
                        i.putExtra("MessageBody",  modelList.get(position).getMessageBody());
                        i.putExtra("OriginatingAddress",  modelList.get(position).getOriginatingAddress());

                        context.startActivity(i);
                    }
                });

        // Builds the same intent as the text column, so tapping the date also opens the detail
        // screen.
        layout2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, SMSActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("TimestampMillis",  modelList.get(position).getTimestampMillis());
                        i.putExtra("MessageBody",  modelList.get(position).getMessageBody());
                        i.putExtra("OriginatingAddress",  modelList.get(position).getOriginatingAddress());
                        context.startActivity(i);
                    }
                });

        content.setPadding(0,20,0,0);
        /**
         * Returns the LinearLayout
         */
        return content;
    }

    private String getDate(long time){
        // The pattern keeps a two-digit day, a two-digit month and a four-digit year joined by
        // hyphens, and drops the time of day.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        String date = DateFormat.format("dd-MM-yyyy", cal).toString();
        return date;
    }
}
