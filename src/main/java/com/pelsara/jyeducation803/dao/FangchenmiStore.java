/*
 * Keeps two values in small files. The password lives in the app's private file area, opened
 * through the Activity. The time setting lives at a fixed path on external storage, opened
 * directly. Each read method catches its exceptions and falls back: "" for the password, 518400
 * for the time setting. The password methods need the constructor that takes an Activity; the
 * time-set methods work with either constructor.
 */
package com.pelsara.jyeducation803.dao;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FangchenmiStore {
    /**
     * A bare name resolved by openFileInput and openFileOutput inside the app's private files
     * directory.
     */
    private final String pwdFileName = "FangchenmiPwd.bin";
    /**
     * An absolute path opened with FileInputStream and FileOutputStream, so it needs no Activity.
     */
    private final String timeSetFileName = "/mnt/sdcard/simu/d/sys_data/fangchenmiTimeSet.bin";
    private final String saveCountFileName = "/mnt/sdcard/simu/d/sys_data/fangchenmiSaveCount.bin";

    private Activity activity;

    public FangchenmiStore()
    {

    }
    public FangchenmiStore(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Returns "" when the file cannot be opened or is empty, because len stays 0 in both cases;
     * the bytes are decoded with the platform default charset.
     */
    public String readPassword()
    {
        byte[] content = new byte[64];
        FileInputStream fis = null;
        int len = 0;
        try {
            fis = activity.openFileInput(pwdFileName);
            if(fis == null){
                return "";
            }
            // the whole file is read
            content = new byte[fis.available()];
            len = fis.read(content);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(fis != null)
            {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String contentStr = "";
        if(len > 0)
        {
            // Decodes only the bytes actually read, not the whole buffer.
            contentStr = new String(content,0,len);
        }
        return contentStr;
    }

    /**
     * MODE_PRIVATE replaces any existing content. The text is encoded with the default charset,
     * which matches how readPassword decodes it. Only FileNotFoundException and IOException are
     * caught.
     */
    public void writePassword(String password)
    {
        FileOutputStream fs = null;
        try{
            fs = activity.openFileOutput(pwdFileName,Context.MODE_PRIVATE);
            if(fs == null){
                return;
            }
            try{
                fs.write(password.getBytes());
            }catch(IOException e)
            {
                e.printStackTrace();
            }
        }catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        finally {
            if (fs != null)
            {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads at most 64 bytes into the buffer, so a longer file is cut off at 64 bytes before
     * parsing.
     */
    public int readTimeSet()
    {
        byte[] content = new byte[64];
        FileInputStream fis = null;
        int len = 0;
        try{
            fis = new FileInputStream(timeSetFileName);
            len = fis.read(content);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(fis != null)
            {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String contentStr = "";
        if(len > 0)
        {
            contentStr = new String(content,0,len);
        }
        // default value when the file is missing or empty
        if(contentStr.length() == 0){
            contentStr = String.valueOf(518400);
        }
        // The text must be a plain decimal integer: content such as "60\n" makes Integer.parseInt
        // throw NumberFormatException, which is not caught here.
        return Integer.parseInt(contentStr);
    }


    /**
     * timeSet is written unchanged and later parsed by readTimeSet as an integer.
     */
    public void writeTimeSet(String timeSet)
    {
        FileOutputStream fs = null;
        try{
            // Opening without append mode truncates the file, so it holds only the latest value.
            // If the directory does not exist, FileNotFoundException is caught and nothing is
            // written.
            fs = new FileOutputStream(timeSetFileName);
            try{
                fs.write(timeSet.getBytes());
            }catch(IOException e)
            {
                e.printStackTrace();
            }
        }catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        finally {
            if (fs != null)
            {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
