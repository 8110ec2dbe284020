/*
 * Gathers sensor-derived device state into one DeviceSensors object. It combines a face-down flag
 * from the "dsb_preferences" shared preferences with battery and position histories read from two
 * pipe-delimited log files under WebUtilsHelper.getDSBFilesDir. getDeviceSensors is the entry
 * point and calls each reader in turn, and the lazily created singleton keeps the Context of the
 * first getInstance call. Both readers give an empty array when their file is absent and otherwise
 * parse every line, so one malformed line aborts that file's whole parse.
 */
package net.teldalix.dsb.device_protector.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.teldalix.dsb.device_protector.analytics.status.BatteryInfo;
import net.teldalix.dsb.device_protector.analytics.status.DeviceSensors;
import net.teldalix.dsb.device_protector.analytics.status.Position;
import net.teldalix.dsb.web_protector.antiphishing.WebUtilsHelper;

public class DeviceSensorsAnalytics {

    private Context myContext;
    private SharedPreferences preferences;

    public DeviceSensorsAnalytics(Context myContext) {
        this.myContext = myContext;
        preferences   = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Built once on first use; Contexts passed on later calls are ignored.
     */
    private static volatile DeviceSensorsAnalytics INSTANCE = null;
    public static DeviceSensorsAnalytics getInstance(Context myContext){
        createInstance(myContext);
        return INSTANCE;
    }
    private static void createInstance(Context myContext) {
        if (INSTANCE == null) {
            synchronized (DeviceNetworkAnalytics.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DeviceSensorsAnalytics(myContext);
                }
            }
        }
    }

    /**
     * Each call rereads the preference and both log files, so the result reflects whatever is on
     * disk at that moment.
     */
    public DeviceSensors getDeviceSensors () {
            DeviceSensors sensors  = new DeviceSensors();
            sensors.isDeviceFaceDown = isPhoneFaceDown ();
            BatteryInfo[] logBattery = readBatteryLog();
            sensors.deviceBatteryLog = logBattery;
            Position [] logPosition  = readPositionLog();
            sensors.devicePositionLog = logPosition;
            return sensors;
    }

    public boolean isPhoneFaceDown () {
        // Returns false when the "face_down" preference has never been stored.
        return preferences.getBoolean("face_down", false);
    }

    private Position [] readPositionLog (){
        File logFile = new File (WebUtilsHelper.getDSBFilesDir (myContext) + "/position_log.txt");
        Position [] arrayPosition = null;
        if (logFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(logFile));
                String line = "";
                List<Position> listPositionItem = new ArrayList<>();
                String[] elementPositionSplit = null;
                // Each line holds date|x|y|z|proximity; for example, "1000|0.5|9.7|0.1|true" gives
                // date 1000, x 0.5, y 9.7, z 0.1 and proximity true.
                while ((line = br.readLine()) != null)
                {
                    elementPositionSplit = line.split("\\|");
                    Position positionItem = new Position();
                    positionItem.date  = Long.valueOf(elementPositionSplit[0]);
                    positionItem.x     = Float.valueOf(elementPositionSplit[1]);
                    positionItem.y     = Float.valueOf(elementPositionSplit[2]);
                    positionItem.z     = Float.valueOf(elementPositionSplit[3]);
                    // Boolean.parseBoolean yields true only for "true", ignoring case; any other
                    // text gives false.
                    positionItem.proximity  = Boolean.parseBoolean(elementPositionSplit[4]);
                    listPositionItem.add(positionItem);
                }
                br.close();
                arrayPosition = listPositionItem.toArray(new Position[listPositionItem.size()]);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the reader even after a failure. On success it was already closed, and
                // closing a BufferedReader again has no effect.
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            arrayPosition = new Position [0];
        }
        return arrayPosition;
    }

    private BatteryInfo [] readBatteryLog (){
        File logFile = new File (WebUtilsHelper.getDSBFilesDir (myContext) + "/battery_log.txt");
        BatteryInfo [] arrayBattery = null;
        if (logFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(logFile));
                String line = "";
                List<BatteryInfo> listBatteryItem = new ArrayList<>();
                String[] elementBatterySplit = null;
                while ((line = br.readLine()) != null)
                {
                    // Each line holds date|plugged|level; for example, "1000|true|85" gives date
                    // 1000, plugged true and level 85.
                    elementBatterySplit = line.split("\\|");
                    BatteryInfo batteryItem = new BatteryInfo();
                    batteryItem.date    = Long.valueOf(elementBatterySplit[0]);
                    batteryItem.plugged = Boolean.parseBoolean(elementBatterySplit[1]);
                    batteryItem.level   = Integer.valueOf(elementBatterySplit[2]);
                    listBatteryItem.add(batteryItem);
                }
                br.close();
                arrayBattery = listBatteryItem.toArray(new BatteryInfo[listBatteryItem.size()]);

            } catch (Exception e) {
                // Unlike the position reader, a failure here gives an empty array. Entries already
                // parsed are dropped.
                arrayBattery = new BatteryInfo [0];
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            arrayBattery = new BatteryInfo [0];
        }
        return arrayBattery;
    }
}
