/*
 * Supports the avatar flow: the caller launches a picker, with or without a crop step, through
 * startActivityForResult and matches the result by the requestCode it passed. It then turns the
 * returned Uri into a path or a Bitmap and can round, scale and write the image as PNG. Crop
 * requests write their output to dir/fileName instead of returning pixels in the result Intent.
 */
package com.torrerex.hnem.electric.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Avatar helpers: picking and cropping a picture, decoding, scaling, rounding and saving it.
 */
public class BitmapUtils {

    /** 裁成以短边为直径的圆形图片 */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        // The circle's diameter is the shorter side, and the source square is centred on the
        // longer side; for a 300x200 bitmap, size is 200, left is 50 and top is 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Clearing to fully transparent keeps everything outside the circle transparent.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle must already be drawn before SRC_IN is set, because the bitmap is then kept
        // only where the circle is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /** 缩放到指定宽高 */
    public static Bitmap smallBm(Bitmap bitmap, int width, int height) {
        // Filtering is on for smoother scaling; the aspect ratio is not kept when width and height
        // differ in proportion from the source.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** 读取图片，读不到时返回 null */
    public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Returns null when the stream cannot be opened (the IOException path) or when its
            // content is not a decodable image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 以 PNG 保存到 path，返回该文件 */
    public static File saveBitmap(Context context, Bitmap bitmap, String path) {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /** 4.4 及以上：从相册选一张图片 */
    public static void selectImageUriAfterKitkat(Activity activity, int requestCode) {
        // OPEN_DOCUMENT with CATEGORY_OPENABLE asks for an image that can be opened as a stream;
        // the Uri arrives in onActivityResult and can then be passed to cropImageUriAfterKitkat.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /** 4.4 以下：选图并裁剪，结果写入 dir/fileName */
    public static void cropImageUri(Activity activity, int outputX, int outputY, int requestCode, String dir, String fileName) {
        // Picking and cropping happen in one request: the crop extras ask the picker to crop the
        // chosen image before returning.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        putCropExtras(intent, outputX, outputY, dir, fileName);
        activity.startActivityForResult(intent, requestCode);
    }

    /** 裁剪 uri 指向的图片，结果写入 dir/fileName */
    public static void cropImageUriAfterKitkat(Activity activity, Uri uri, int outputX, int outputY, int requestCode, String dir, String fileName) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        putCropExtras(intent, outputX, outputY, dir, fileName);
        activity.startActivityForResult(intent, requestCode);
    }

    private static void putCropExtras(Intent intent, int outputX, int outputY, String dir, String fileName) {
        // The folder is created before the output Uri is built so that the crop result can be
        // written into it.
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        intent.putExtra("crop", "true");
        // Fixes a 1:1 aspect and an outputX by outputY result; with return-data false, the result
        // is read from the EXTRA_OUTPUT file, not from the result Intent.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(folder, fileName)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }

    /** 把相册返回的 Uri 转成文件路径 */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries the path, so no query is needed.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // A media document id has the form type:number, for example "image:42"; the number 42
            // is appended to the external images Uri and that row's DATA column is read.
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            return getDataColumn(context, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)));
        }
        // Any other Uri is queried directly for the DATA column.
        return getDataColumn(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // Yields null when the query gives no cursor or no row; try-with-resources closes the
            // cursor and skips a null one.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        return null;
    }
}
