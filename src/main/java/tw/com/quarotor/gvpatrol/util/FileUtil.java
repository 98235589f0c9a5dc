/*
 * Static helpers for the app's photo and file handling. They build photo paths under the app's
 * external files folder, create folder chains, and copy, move or delete files and folder trees.
 * They also decode photos into bitmaps, turning them upright from their EXIF orientation and
 * halving their size. The move helpers are built on the copy and delete helpers, and the delete
 * helpers call each other recursively.
 */
package tw.com.quarotor.gvpatrol.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class FileUtil {
    /**
     * The path is app-specific external storage plus "/GVPatrol". Nothing is created here;
     * genPhotoFilePath does that through mkDirs.
     */
    public static String getPhotoRootPath(Context context) {
        return context.getExternalFilesDir(null).toString() + "/" + "GVPatrol";
    }

    /**
     * Gives a fixed temp.jpg under the photo root, so each call reuses the same name. Returns null
     * when an old copy exists and cannot be deleted. The folder itself is not created here.
     */
    public static File genPhotoTempFile(Context context) {
        String strTempFilePath = getPhotoRootPath(context) + "/" + "temp.jpg";
        File fTemp = new File(strTempFilePath);// 照相後的暫存檔
        if (fTemp.exists()) {
            if (!fTemp.delete()) {
                return null;
            }
        }
        return fTemp;
    }

    /**
     * mkDirs returns the folder with a trailing '/', so the file name can be appended directly.
     */
    public static String genPhotoFilePath(PatrolDataUtil.Log h, int iWhichPhoto, Context context) {
        //[cardNo]_[patrolTime]_pic_[iWhichPhoto].jpg, in the photo root folder, which is created here
        return mkDirs(getPhotoRootPath(context)) +
                h.mPatrolPoint.mCardNo + "_" + h.getPatrolTime() + "_pic_" + iWhichPhoto + ".jpg";
    }

    /**
     * Only builds a File for the name inside the app cache folder; no file is created or checked.
     */
    public static File genHeadPhotoFile(Context context, String photoFileName) {
        // step 1. 取得暫時存放圖片目錄路徑
        String rootPath = context.getCacheDir().getPath();

        // step2. 進入暫時目錄
        File imagePath = new File(rootPath);

        // step3. 建立 File 物件，用於儲存拍照後的圖片
        File tempFile = new File(imagePath + File.separator
                + photoFileName);
        return tempFile;
    }

    /**
     * Maps each entry's name to its absolute path, for files and subfolders alike, but only one
     * level deep. This reads a GVPatrol folder at the root of shared external storage, not the
     * app-specific root used above.
     */
    public static HashMap<String, String> getPackagePlayData() throws Exception {

        HashMap<String, String> packageMap = new HashMap<>();

        File f = new File(Environment.getExternalStorageDirectory() + "/" + "GVPatrol");
        File files[] = f.listFiles();
        // listFiles gives null when the folder is missing or cannot be listed, and the loop test
        // then ends at once with an empty map.
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            packageMap.put(file.getName(), file.getAbsolutePath());
        }

        return packageMap;
    }

    /* 新建資料夾 沒有的話建立 */
    public static String mkDirs(String outputPath) {
        // Either '/' or '\\' counts as a separator, and empty segments are skipped. Each level is
        // created in turn, e.g. "a\\b//c" creates a, a/b, a/b/c and returns "a/b/c/". An absolute
        // path keeps its leading '/'.
        String dir[] = outputPath.split("[/]|\\\\");
        StringBuffer sb = new StringBuffer(outputPath.startsWith("/") ? "/" : "");
        for (int i = 0; i < dir.length; i++) {
            if (!dir[i].equals("")) {
                sb.append(dir[i] + "/");
                File tmp = new File(sb.toString());
                if (!tmp.exists()) {
                    tmp.mkdir();
                }
            }
        }
        return sb.toString();
    }

    /* 刪除檔案 */
    public static void delFile(String strFilePath) {
        try {
            File myDelFile = new File(strFilePath);
            if (myDelFile.exists()) {
                // The boolean from delete is ignored, so a file that cannot be removed stays
                // without any report.
                myDelFile.delete();
            }
        } catch (Exception e) {
            Log.e("GVPatrol", "刪除檔操作出錯");
            e.printStackTrace();
        }
    }

    /* 刪除資料夾 */
    public static void delFolder(String strFolderPath) {
        try {
            // The folder is emptied first because File.delete cannot remove a non-empty directory.
            delAllFile(strFolderPath);
            File myFilePath = new File(strFolderPath);
            myFilePath.delete();
        } catch (Exception e) {
            Log.e("GVPatrol", "刪除資料夾操作出錯");
            e.printStackTrace();
        }
    }

    /* 刪除資料夾內所有檔案 */
    public static void delAllFile(String strFolderPath) {
        //刪除完裡面所有內容
        File file = new File(strFolderPath);
        if (!file.exists()) {
            return;
        }
        if (!file.isDirectory()) {
            return;
        }
        String[] tempList = file.list();
        File temp = null;
        // Files are deleted in place. Each subfolder is emptied and then removed, while the folder
        // given keeps existing, only empty.
        for (int i = 0; i < tempList.length; i++) {
            if (strFolderPath.endsWith(File.separator)) {
                temp = new File(strFolderPath + tempList[i]);
            } else {
                temp = new File(strFolderPath + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                delAllFile(strFolderPath + "/" + tempList[i]);//刪除資料夾裡面的資料
                // delFolder empties this subfolder again before deleting it; by then it is already
                // empty.
                delFolder(strFolderPath + "/" + tempList[i]);//刪除資料夾
            }
        }
    }

    /* 複製單個檔案 */
    public static boolean copyFile(String oldPath, String newPath) {
        // Does nothing when oldPath is missing. An existing newPath is overwritten. Failures are
        // logged. Returns true only when the file was copied.
        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //檔案存在時
                // try-with-resources closes both streams even when read or write throws. The
                // exception then reaches the outer catch and false is returned.
                try (InputStream inStream = new FileInputStream(oldPath); //讀入原檔
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                }
                // Reached only after both streams are closed, so the data is complete on disk when
                // true is returned.
                return true;
            }
        } catch (Exception e) {
            Log.e("GVPatrol", "複製單個檔操作出錯");
            e.printStackTrace();

        }
        return false;
    }

    /* 複製整個資料夾內容 */
    public static boolean copyFolder(String oldPath, String newPath) {

        // Recurses into subfolders and creates the destination chain with mkdirs. When oldPath is
        // not a listable folder, list() gives null and the length access throws; the catch turns
        // that into false.
        try {
            (new File(newPath)).mkdirs(); //如果資料夾不存在 則建立新資料夾
            File oldDir = new File(oldPath);
            String[] file = oldDir.list();
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }

                if (temp.isFile()) {
                    try (FileInputStream input = new FileInputStream(temp);
                         FileOutputStream output = new FileOutputStream(newPath + "/" + temp.getName())) {
                        byte[] b = new byte[1024 * 5];
                        int len;
                        while ((len = input.read(b)) != -1) {
                            output.write(b, 0, len);
                        }
                        output.flush();
                    }
                }
                if (temp.isDirectory()) { //如果是子資料夾
                    // A failing subfolder stops the whole copy and returns false at once. Anything
                    // copied before that stays at the destination.
                    if (!copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i])) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("GVPatrol", "複製整個資料夾內容操作出錯");
            e.printStackTrace();
        }
        return false;
    }

    /* 移動檔 */
    public static void moveFile(String oldPath, String newPath) {
        // This is a copy followed by a delete, not a rename. A failed copy keeps the source.
        if (copyFile(oldPath, newPath)) {
            delFile(oldPath);
        }
    }

    /* 移動資料夾 */
    public static void moveFolder(String oldPath, String newPath) {
        // The destination is wiped first, so existing content at newPath is replaced, not merged.
        // A failed copy keeps the source.
        delFolder(newPath);
        // The source is deleted only after the full tree copied without error.
        if (copyFolder(oldPath, newPath)) {
            delFolder(oldPath);
        }
    }

    /**
     * Full-size decode in 32-bit ARGB. BitmapFactory gives null when the path cannot be decoded.
     */
    public static Bitmap getBitmapFromPath(String strPhotoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(strPhotoPath, options);
    }

    public static Bitmap getResizedBitmap(String strPhotoPath) {
        // Step1. 取得圖片的寬與高
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into options.outWidth and outHeight; no pixels
        // are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strPhotoPath, options);

        // Step2. 將圖片檔轉換成 Bitmap
        Bitmap originBM = BitmapFactory.decodeFile(strPhotoPath,
                new BitmapFactory.Options());

        ExifInterface exif;
        int iOrientation = 1;
        try {
            // If the EXIF block cannot be read, the IOException is logged and iOrientation stays
            // 1, the normal orientation.
            exif = new ExifInterface(strPhotoPath);
            String orientString = exif
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            iOrientation = orientString != null
                    ? Integer.parseInt(orientString)
                    : ExifInterface.ORIENTATION_NORMAL;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Step3. 設定照片的旋轉資訊
        int iRotationAngle = 0;
        switch (iOrientation) {
            // 旋轉 0 度
            case ExifInterface.ORIENTATION_NORMAL:
                iRotationAngle = 0;
                break;
            // 旋轉 90 度
            case ExifInterface.ORIENTATION_ROTATE_90:
                iRotationAngle = 90;
                break;
            // 旋轉 180 度
            case ExifInterface.ORIENTATION_ROTATE_180:
                iRotationAngle = 180;
                break;
            // 旋轉 270 度
            case ExifInterface.ORIENTATION_ROTATE_270:
                iRotationAngle = 270;
                break;
            // The flip, transpose, transverse and undefined cases leave the angle at 0, so
            // mirrored photos are not mirrored back.
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
                break;
            default:
                iRotationAngle = 0;
                break;
        }

        Matrix matrix = new Matrix();

        // The source rectangle below is the whole image, so the output size comes from the
        // rectangle mapped through the matrix. For example, a 4000x3000 photo tagged ROTATE_90
        // turns to 3000x4000 and then, halved, to 1500x2000.
        matrix.setRotate(iRotationAngle, originBM.getWidth() / 2f, originBM.getHeight() / 2f);

        // 寬與高各縮小為一半
        float swidth = 0.5f;
        float sheight = 0.5f;
        matrix.postScale(swidth, sheight);
        Bitmap bitmap = Bitmap.createBitmap(originBM, 0, 0,
                options.outWidth, options.outHeight, matrix, true);
        return bitmap;
    }

}
