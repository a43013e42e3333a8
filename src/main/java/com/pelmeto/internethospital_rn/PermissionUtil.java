/*
 * Checks and requests Android runtime permissions for the camera, external storage reading and
 * writing, and audio recording. A private helper builds the list of those four that are not yet
 * granted; checkPermission requests them in one dialog, and checkRequirePermissions reports how
 * many are missing. The write check and the single-permission request catch any exception,
 * returning false or doing nothing.
 */
package com.pelmeto.internethospital_rn;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/*
* 权限管理类
* */
public class PermissionUtil {
    /**
     * 23 及以上需要请求权限
     */
    public static void checkPermission(Activity activity) {
        // Below API 23 the list is always empty, so no request is made.
        List<String> arr = getRequirePermissions(activity);
        if(arr.size() > 0) {
            // Request code 0 is also used by requestPermission, so a result callback cannot tell
            // the two requests apart by code.
            ActivityCompat.requestPermissions(activity, arr.toArray(new String[arr.size()]), 0);
        }
    }


    /**
     * check需要请求的权限
     * @param activity
     * @return  返回需要请求的权限数
     */
    public static int checkRequirePermissions(Activity activity){
        List<String> arr = getRequirePermissions(activity);
        if(arr.size() > 0){
            return arr.size();
        }
        // Returns -1 rather than 0 when nothing is missing; with only the camera denied the result
        // is 1.
        return -1;
    }

    private static List<String> getRequirePermissions(Activity activity){
        List<String> arr = new ArrayList<String>();
        // Before Marshmallow, permissions are granted at install time, so nothing is collected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The order of these checks sets the order of the permissions in the request array.
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                arr.add(Manifest.permission.CAMERA);
            }
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                arr.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                arr.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                arr.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        return arr;
    }

    /**
     * 检查写权限
     */
    public static boolean checkWritePermission(Activity activity) {
        // Stays false if the check throws.
        boolean flag = false;
        try {
            int hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            flag = hasPermission == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
        }
        return flag;
    }

    public static void requestPermission(Activity activity, String permissionType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API levels below 23 this does nothing.
                ActivityCompat.requestPermissions(activity, new String[]{permissionType}, 0);
            }
        } catch (Exception e) {

        }
    }
}
