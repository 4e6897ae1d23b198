package com.valvolio.GFile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.valvolio.Logger;
import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.connect.webserver.servlets.base.WpsEnv;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.StorageUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.DialogPerssionAct;

import java.io.File;

public class DocumentUriUtil {

    //将sdcard上的路径转换为已授权根目录下的document uri
    public static Uri toDocumentUri(String path) {
        Uri documentUri = null;
        //get curretn path sd root path;
        String rootPath = StorageUtils.findExternalStoragePath();
        if (path.equals(rootPath)) {
            String storedRootUri = MydroidApp.getSettings().getLollipopExternalUri();
            Logger.debug("documentFile cur uri is root :" + storedRootUri);
            documentUri = Uri.parse(storedRootUri);
        } else {
            String realPath = path;
            //获取当前路径的相对路径
            if (!rootPath.endsWith("/")) {
                rootPath = rootPath + File.separator;
            }
            realPath = realPath.substring(rootPath.length());
            // Uri.encode also turns each slash into %2F, which keeps the whole relative path
            // inside a single document id.
            realPath = Uri.encode(realPath);
            //拼装一个当前path的生成中的uri
            String storedRootUri = MydroidApp.getSettings().getLollipopExternalUri();
            String documentUriStr = storedRootUri + realPath;
            documentUri = Uri.parse(documentUriStr);
            Logger.debug("documentFile cur uri:" + documentUri.toString());
        }
        return documentUri;
    }

    //拼装一个父目录和文件目录的新路径
    public static String joinPath(String dir, String name) {
        if (File.separator.equals(dir)) {
            return dir + name;
        }
        return dir + File.separator + name;
    }

    /**
     * opeaResult 1 means a whole volume other than primary was granted. 0 means nothing usable
     * came back: no data, the primary volume, or a folder below a volume root. 2 means the picker
     * did not return RESULT_OK.
     */
    public static void handleTreeResult(int resultCode, Intent intent, Activity activity) {
        //判断结果集是否否为空
        int opeaResult = 0;
        if (resultCode == Activity.RESULT_OK) {
            Uri treeUri = intent.getData();

            String treeStr = treeUri == null ? null : treeUri.getPath();
            if (treeStr == null) {
                //分支中，由于不清楚是否path路径是否为成功，因此先置为false，下面如果满足条件再置为true，其实就是检测操作前置
                opeaResult = 0;
            } else {
                //内部存储根目录不接受
                if (treeStr.equals("/tree/primary:")) {
                    opeaResult = 0;
                } else if (treeStr.endsWith(":")) {
                    //结果返回是/tree/XXXX:结尾表示
                    //如果满足以上条件，标识true
                    //请求读写权限,第一个参数为申请的uri，第二个参数为读写权限
                    activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String rootStr = treeUri.toString();
                    Logger.debug("root str -------" + rootStr);
                    //获取根目录后缀
                    String codeStr = rootStr.substring(rootStr.lastIndexOf("/") + 1);
                    Logger.debug("root codeStr -------" + codeStr);
                    rootStr = rootStr + "/document/" + codeStr;
                    Logger.debug("last uri -------" + rootStr);
                    //指定根目录权限
                    MydroidApp.getSettings().setLollipopExternalUri(rootStr);
                    //此为满足条件
                    opeaResult = 1;
                }
            }
        } else  {
            opeaResult = 2;
        }

        switch (opeaResult) {
            case 0://返回结果集为空，表示没有给任何权限
                // State 1 keeps waitForPermission polling, and the dialog is shown again so the
                // user can choose once more. The activity stays open for this.
                FileUtils.permissionState = 1;
                //弹出权限对话框
                if (DialogPerssionAct.sdDialog != null && !activity.isFinishing() && !DialogPerssionAct.sdDialog.isShowing()) {
                    DialogPerssionAct.sdDialog.show();
                }
                break;
            //用户点击确定按钮
            case 1:
                //关闭权限对话框
                if (DialogPerssionAct.sdDialog != null && !activity.isFinishing() && DialogPerssionAct.sdDialog.isShowing()) {
                    DialogPerssionAct.sdDialog.dismiss();
                    DialogPerssionAct.sdDialog = null;
                }
                FileUtils.permissionState = 0;
                break;
            //用户点击取消按钮
            case 2:
                CommonUtils.showToast(activity, R.string.at);
                FileUtils.permissionState = 2;
                break;
        }
        Logger.info("Onresult  ------------------ send CLOSESDTIP  opeaResult"  + opeaResult);

        // Every outcome queues the close message in MydroidApp.pending, and sends it at once when
        // a connection exists.
        MydroidApp.pending.add(WpsEnv.Msg.CLOSESDTIP.toString());
        if(InternetService.connection!=null)
        {
            InternetService.connection.send(WpsEnv.Msg.CLOSESDTIP.toString());
        }

        //如果不是用户拒绝授权即 permissionState == 0，或者 用户点击取消按钮 即 permissionState == 2，都需要关闭当前页面
        if (FileUtils.permissionState == 2 || FileUtils.permissionState == 0) {
            activity.finish();
        }
    }

    /**
     * 尚未授权sd根目录时，启动权限页面，并循环等待，直到权限状态不再为等待(1)。
     *
     * @param context
     */
    public static void waitForPermission(Context context) {
        try {
            if (MydroidApp.getSettings().getLollipopExternalUri() == null) {
                FileUtils.permissionState = 1;
                Intent intent = new Intent(context, DialogPerssionAct.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Blocks the calling thread in one-second steps. An interrupt during sleep lands
                // in the catch below and ends the wait with the state still 1.
                while (FileUtils.permissionState == 1) {
                    //休眠1秒后重试
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only for an external path on Android 5.0 or later, with no stored root, when
     * the wait ends in a state other than 0.
     */
    public static boolean ensurePermission(Context context, String path) {
        if (isExternalPath(path)) {
            //如果系统版本是5.0以上，并且未授予权限，那么判断授权
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //判断是否已经授权sd
                if (MydroidApp.getSettings().getLollipopExternalUri() == null) {
                    //半阻塞方式，启动权限页面，并判断授权情况
                    //等待权限授予状态
                    waitForPermission(context);
                    //没有权限
                    if (FileUtils.permissionState == 2) {
                        return false;
                    } else if (FileUtils.permissionState != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Also accepts /mnt aliases. With card root /storage/sdcard1, the path /mnt/sdcard1/a gives
     * restPath sdcard1/a, which starts with sdcard1. The path "/" and a null root give false.
     */
    public static boolean isExternalPath(String path) {
        if (!path.equals("/")) {
            String rootPath = StorageUtils.findExternalStoragePath();
            if (rootPath != null) {
                if (path.startsWith(rootPath)) {
                    return true;
                } else {
                    if (path.startsWith("/mnt")) {
                        String restPath = path.substring(4);
                        if (restPath.startsWith("/")) {
                            restPath = restPath.substring(1);
                        }
                        if (restPath.startsWith(new File(rootPath).getName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

}
