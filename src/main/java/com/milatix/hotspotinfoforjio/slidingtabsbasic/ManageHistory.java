/*
 * Adds one usage reading to the shared history map on a background thread and writes the map back
 * to the private data/map file. The constructor stores the hour key, usage text and context and
 * starts the task at once, so creating an instance is the whole call. doInBackground reloads the
 * map, falls back to a new 70-entry map, puts the reading and saves it; NotificationService does
 * the same steps on the same file and field.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class ManageHistory extends AsyncTask {

    String dateTime;
    String dataUse;
    Context context;
    public ManageHistory(String dateTime, String dataUse,Context context) {
        this.dataUse = dataUse;
        this.dateTime = dateTime;
        this.context = context;
        // AsyncTask.execute has to be called from the main thread, so the constructor does too.
        execute();
    }

    /**
     * Builds an access-ordered map that drops the least recently used entry once its size exceeds
     * maxEntries; for 70 the initial capacity is 70*10/7 = 100 at load factor 0.7.
     */
    public static <K,V> Map<K,V> createLRUMap(final int maxEntries) {
        return new LinkedHashMap<K,V>(maxEntries*10/7, 0.7f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
                return size() > maxEntries;
            }
        };
    }

    private void saveHistToFile() {
        File file = new File(context.getDir("data", Context.MODE_PRIVATE), "map");
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(file));
        } catch (IOException e1) {

        }


        try {
            output.writeObject(MainActivity.history);
        } catch (IOException e1) {

        }
        try {
            output.flush();
        } catch (IOException e) {

        }
        try {
            output.close();
        } catch (IOException e) {

        }
    }


    @Override
    protected Object doInBackground(Object[] params) {
        try {

            MainActivity.history = readHistFromFile();
            if(MainActivity.history==null)   MainActivity.history = ManageHistory.createLRUMap(70);
            // A reading in an hour already present replaces the earlier value.
            MainActivity.history.put(dateTime,dataUse);
            saveHistToFile();
        }catch (Exception e){}
        return true;
    }

    public Map<String,String> readHistFromFile() {
        final File file = new File(context.getDir("data",Context.MODE_PRIVATE), "map");
        Map<String,String> data =null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ObjectInputStream input = new ObjectInputStream(in);
            data = (Map<String,String>) input.readObject();
            input.close();
        } catch (ClassNotFoundException e1) {

        }catch (IOException e1) {

        } finally {
            try { if (in != null) in.close(); } catch (IOException e) {}
        }

        return data;
    }
}
