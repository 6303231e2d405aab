package com.belvitro.iqoo.payment.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.vivo.sdkplugin.Utils.MResource;

import java.io.File;

/**
 * installSlient is the pay screens' one; this class adds the manual install offered when it fails.
 */
public class InstallHelper extends com.evmerel.payment.util.InstallHelper {

    /**
     * Asks the user to install the APK; on confirm the package installer opens it (a view intent
     * of the file, in a new task).
     */
    public static void showInstallAppDialog(final Activity activity, final String apkPath) {
        new AlertDialog.Builder(activity)
                .setTitle(MResource.getIdByName(activity, "string", "bbk_install_plugin_title"))
                .setMessage(MResource.getIdByName(activity, "string", "bbk_install_plugin_msg"))
                .setPositiveButton(MResource.getIdByName(activity, "string", "bbk_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(MResource.getIdByName(activity, "string", "bbk_install_plugin_cancel"), null)
                .show();
    }
}
