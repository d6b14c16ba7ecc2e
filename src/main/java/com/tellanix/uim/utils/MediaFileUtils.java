/*
 * Static helpers for the app's media files, attachments, URLs, version strings and device
 * settings. Two methods return Play services Tasks built with a TaskCompletionSource:
 * copyToStorage completes its Task before returning, while fetchUser completes it later on a new
 * thread after a Realm lookup. compressImage decodes a downsampled bitmap and stores it through
 * FileUtils.saveBitmap under a name from getCurrentTimestamp, and getFileForType sends image
 * attachments through it with a 1920 limit. isNewerVersion depends on parseVersionNumber to turn
 * version strings into comparable numbers, and extractUrls percent-encodes text with encodeUrl
 * before matching. Several methods reach the application context through App.shared().
 */
package com.tellanix.uim.utils;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.call.model.AttachmentType;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Attachment;
import com.tellanix.uim.manager.realm.entities.User;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.io.Files;

import io.realm.RealmList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFileUtils {

    /**
     * Copies the file at path into a "uim" folder under external storage and returns a Task that
     * is already finished when the method returns. It fails with an IOException if the source is
     * missing or the copy throws; otherwise its result is the new file.
     */
    public static Task<File> copyToStorage(String path, String fileName) {
        TaskCompletionSource<File> source = new TaskCompletionSource<>();


        File file = new File(Environment.getExternalStorageDirectory(), "uim");
        if (!file.exists()) {
            file.mkdir();
        }

        File originalFile = new File(path);
        if (!originalFile.exists()) {
            source.setException(new IOException("File not exist"));
            return source.getTask();
        }

        // With no name given, the name is the millisecond clock value plus the source extension,
        // so a path ending in clip.mp4 gives that number followed by ".mp4". A source with no
        // extension gives a name ending in a bare dot.
        if (TextUtils.isEmpty(fileName)) {
            fileName = System.currentTimeMillis() + "." + Files.getFileExtension(path);
        }
        Log.i("Utils", "copyToStorage fileName= " + fileName);

        // Guava's Files.copy writes over any file of the same name already in the folder.
        File resultFile = new File(file, fileName);

        try {
            Files.copy(originalFile, resultFile);
            source.setResult(resultFile);
        } catch (IOException e) {
            source.setException(e);
        }

        return source.getTask();
    }

    /**
     * Only the extension of the name is used, so the result is null for names with no extension or
     * one MimeTypeMap does not know.
     */
    public static String getMimeType(File file)  {
        String extension = Files.getFileExtension(file.getName());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Returns whole seconds, truncated: 90500 ms gives 90. MediaPlayer.create returns null when
     * the media cannot be prepared, and that case yields 0.
     */
    public static int getMediaDuration(String path) {
        MediaPlayer mp = MediaPlayer.create(App.shared().getApplicationContext(), Uri.parse(path));
        if (mp == null) {
            return 0;
        }

        int duration = mp.getDuration() / 1000;
        mp.release();
        return duration;
    }

    /**
     * The directory part is dropped first, then everything from the last dot on:
     * "dir/archive.tar.gz" gives "archive.tar", a name with no dot comes back whole, and
     * ".profile" gives an empty string.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int pathSeparatorIndex = fileName.lastIndexOf(System.getProperty("file.separator"));
        if (pathSeparatorIndex != -1) {
            fileName = fileName.substring(pathSeparatorIndex + 1);
        }

        int extensionIndex = fileName.lastIndexOf(".");
        if (extensionIndex == -1) {
            return fileName;
        }

        return fileName.substring(0, extensionIndex);
    }

    /**
     * Null and empty input return false before the pattern runs.
     */
    public static boolean isValidEmail(String target) {
        return !(TextUtils.isEmpty(target)) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Returns null for a null or empty path or one with no file behind it, so callers only receive
     * files that existed at the time of the check.
     */
    public static File getExistingFile(String path) {
        if (path == null) {
            return null;
        }

        if (TextUtils.isEmpty(path)) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        return file;
    }

    /**
     * True when extractUrls finds at least one match.
     */
    public static boolean containsUrl(String inputStr) {
        List<String> urlList = extractUrls(inputStr);
        return urlList.size() > 0;
    }

    /**
     * Second resolution only, so two calls within the same second with the same suffix give the
     * same name: fourteen digits, a dot, then the suffix.
     */
    public  static String createTimestampedName(String suffix) {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

        return String.format("%s.%s", timeStamp, suffix);
    }

    /**
     * Opens the system details screen for the given package; NEW_TASK lets it be started from a
     * non-activity context.
     */
    public static Intent createAppSettingsIntent(String packageName) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * A lock held elsewhere, an overlapping lock or an I/O failure is reported as locked. Any lock
     * taken here is released and the file closed before returning.
     */
    public static boolean isFileLocked(File file) throws IOException {
        // lock is kept so the catch blocks can release it; fileLock carries the tryLock result to
        // the checks after the try.
        FileLock lock = null;
        FileLock fileLock;
        @SuppressWarnings("resource")
        RandomAccessFile stream = null;

        try {
            // Mode "rw" creates the file if it does not exist yet.
            stream = new RandomAccessFile(file, "rw");
            FileChannel fc = stream.getChannel();
            // tryLock returns null when another process holds a lock on the file and throws
            // OverlappingFileLockException when this process already does.
            lock = fc.tryLock();
            fileLock = lock;
        } catch (OverlappingFileLockException | IOException e) {
            e.printStackTrace();
            if (lock != null) {
                lock.release();
            }
            if (stream != null) {
                stream.close();
            }
            return true;
        } catch (Throwable e) {
            if (lock != null) {
                lock.release();
            }
            if (stream != null) {
                stream.close();
            }
            throw e;
        }

        // A null lock means another process holds the file, so it counts as locked.
        if (fileLock == null) {
            stream.close();
            return true;
        }
        // The lock is only a probe: it is released at once, and a false result means the file was
        // free at the moment of the check.
        fileLock.release();
        stream.close();

        return false;
    }

    /**
     * Whitespace is stripped, each string is turned into one number by parseVersionNumber, and
     * version is newer only if its number is strictly greater. "1.2.10" gives 10210 and "1.2.9"
     * gives 10209, so the first is newer. A part of 100 or more spills into the next place:
     * "1.100" and "2.0" both give 20000, so neither is newer.
     */
    public static boolean isNewerVersion(String version, String currentVersion) {
        String v = version.replaceAll("\\s+", "");
        String cV = currentVersion.replaceAll("\\s+", "");

        try {
            Pattern pattern = Pattern.compile("(\\d+)");

            Matcher matcherVersion = pattern.matcher(v);
            Matcher matcherCurrentVersion = pattern.matcher(cV);

            BigDecimal preVersionDigits = parseVersionNumber(matcherVersion);
            BigDecimal currentVersionDigits = parseVersionNumber(matcherCurrentVersion);

            return preVersionDigits.compareTo(currentVersionDigits) > 0;

        } catch (NumberFormatException ignored) {
        }

        return false;
    }

    /**
     * The text is percent-encoded before matching, so the URLs in the list are in encoded form.
     * The list is empty when nothing matches.
     */
    public static List<String> extractUrls(String inputStr) {
        List<String> containedUrls = new ArrayList<>();

        String encodedText = encodeUrl(inputStr);

        Matcher urlMatcher = Patterns.WEB_URL.matcher(encodedText);

        while (urlMatcher.find()) {
            String urlStr = urlMatcher.group();

            if (!urlStr.startsWith("http")) {
                urlStr = "http://" + urlStr;
            }

            containedUrls.add(urlStr);
        }

        return containedUrls;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void openFileWithIntent(Context context, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // This authority must match the provider declared in the manifest; getUriForFile
                // throws IllegalArgumentException for a file outside the provider's configured
                // paths, and this catch does not handle that.
                String authority = context.getApplicationContext().getPackageName() + ".com.tellanix.uim.provider";
                Uri uri = FileProvider.getUriForFile(context, authority, file);

                // An explicit mimeType takes precedence; otherwise it is looked up from the file's
                // extension.
                intent.setDataAndType(uri, mimeType == null ? getMimeType(file) : mimeType);

            } else {
                intent.setDataAndType(Uri.fromFile(file), mimeType == null ? getMimeType(file) : mimeType);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            System.out.println(e.getLocalizedMessage());
        } catch (FileUriExposedException e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    /**
     * Seventeen digits down to milliseconds. compressImage uses it as the saved image's name.
     */
    public static String getCurrentTimestamp() {
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date(System.currentTimeMillis());
        return s.format(date);
    }

    /**
     * Only the first attachment's preview path is checked. A null or empty list, a blank path or a
     * missing file each give null.
     */
    public static File getPreviewFile(RealmList<Attachment> previews) {
        if (previews != null && previews.size() != 0) {
            Attachment first = previews.first();
            if (TextUtils.isEmpty(first.getPreviewAbsolutePath())) {
                return null;
            }

            File file = new File(first.getPreviewAbsolutePath());
            if (!file.exists()) {
                return null;
            }


            return file;

        }

        return null;
    }

    public static String resolveMimeType(Context context, Uri uri) {
        String mimeType;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);

        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase()
            );
        }

        return mimeType;
    }

    /**
     * The APIUser always carries the id. Name and avatar are filled only when the local Realm has
     * that user. Each call starts its own thread, and the Task completes on that thread, not the
     * caller's.
     */
    public static Task<APIUser> fetchUser(final Integer userId, final String realmName) {
        final TaskCompletionSource<APIUser> source = new TaskCompletionSource<APIUser>();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                APIUser user = new APIUser(userId.toString());

                User localUser = RealmManager.getInstance(realmName).getUser(userId);

                if (localUser != null) {
                    user.setFullName(localUser.getName());
                    user.setAvatar(localUser.getAvatar());
                }

                source.setResult(user);
            }
        };
        new Thread(runnable).start();

        return source.getTask();
    }

    public static Intent createGetContentIntent(String[] mimeTypes, boolean localFile) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        if (mimeTypes != null)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, localFile);

        return intent;
    }

    /**
     * Reads the duration metadata in milliseconds, converts it to seconds and formats it; 125400
     * ms gives 125 s and "02:05". If the source cannot be read or has no duration, it returns
     * "Unknown".
     */
    public static String getVideoDurationText(File file) {

        String durationString = "";

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(App.shared().getApplicationContext(), Uri.fromFile(file));
                durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                // The retriever is released even when setDataSource throws; a failing release is
                // caught by the outer handler.
                retriever.release();
            }
        } catch (RuntimeException | IOException exception) {
            Log.i("Utils", "checkVideoDurationValidation: " + exception);
        }

        if (TextUtils.isEmpty(durationString)) {
            return "Unknown";
        }

        int parsedDurationMsec = Integer.parseInt(durationString);
        int parsedDurationSec = parsedDurationMsec / 1000;
        return formatDuration(parsedDurationSec);
    }

    /**
     * Takes seconds. 3725 splits into 1 h, 2 min, 5 s and gives "01:02:05"; 59 gives "00:59". The
     * hour field appears only when non-zero and grows past two digits beyond 99 hours.
     */
    public static String formatDuration(long duration) {
        String formattedTime;

        long hours = duration / 3600;
        long minutes = (duration - hours * 3600) / 60;
        long seconds = duration - ((hours * 3600) + (minutes * 60));

        if (hours > 0) {
            formattedTime = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            formattedTime = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }

        return formattedTime;
    }

    @SuppressWarnings("SameParameterValue")
    private static BigDecimal parseVersionNumber(Matcher matcher) {
        List<String> digits = new ArrayList<>();

        while (matcher.find()) {
            digits.add(matcher.group(0));
        }

        BigDecimal result = new BigDecimal("0");
        BigDecimal multiplicator = new BigDecimal("10000");
        BigDecimal temp = new BigDecimal("100");

        for (String digit : digits) {
            result = result.add(new BigDecimal(digit).multiply(multiplicator));
            // Dividing by 100 always ends in a finite decimal, so the exact BigDecimal division
            // never throws.
            multiplicator = multiplicator.divide(temp);
        }

        return result;
    }

    public static String encodeUrl(String url) {
        // characters left unencoded: -![.:/,%?&=]
        String allow = "-![.:/,%?&=]";
        // Uri.encode also keeps letters, digits and its own unreserved marks and UTF-8
        // percent-encodes everything else. Because "%" is allowed, sequences that are already
        // encoded pass through unchanged.
        return Uri.encode(url, allow);
    }

    @SuppressWarnings("SameParameterValue")
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplies the dp value by the display density, so 16 dp on a density of 2.0 gives 32
        // px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    public static File compressImage(String sourcePath, float maxWidth, float maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions into options and allocates no pixels. The
        // second decode, after this flag is cleared, loads the downsampled image.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(sourcePath, options);

        options.inJustDecodeBounds = false;
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;

        int inSampleSize = 1;

        // The sample size comes from the longer side, e.g. 4000×3000 with a max of 1920 gives
        // 4000/1920 → 2. Square images take the height branch.
        if (actualWidth > actualHeight) {
            if (actualWidth > maxWidth) {
                inSampleSize = (int) (actualWidth / maxWidth);
            }
        } else {
            if (actualHeight > maxHeight) {
                // The ratio is truncated to an int, and BitmapFactory rounds the sample size down
                // to a power of two, so a ratio of 3 decodes at half size.
                inSampleSize = (int) (options.outHeight / maxHeight);
            }
        }

        // Keeps the sample size at least 1.
        options.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;

        Bitmap bmp = BitmapFactory.decodeFile(sourcePath, options);

        String uuid = MediaFileUtils.getCurrentTimestamp();
        return FileUtils.saveBitmap(bmp, uuid, true);
    }

    /**
     * A negative time lets the retriever pick a representative frame. The frame is stored through
     * FileUtils.saveBitmap under thumbName. Errors are only printed, and the retriever is released
     * in every case.
     */
    public static void saveVideoThumbnail(File reqFile, String thumbName) {
        String pathString = reqFile.getAbsolutePath();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(pathString);
            String scheme = uri.getScheme();
            retriever.setDataSource(App.shared().getApplicationContext(), uri);
            Bitmap thumb = retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST);
            FileUtils.saveBitmap(thumb, thumbName, true);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        } catch (RuntimeException exception1) {
            exception1.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException exception2) {
                exception2.printStackTrace();
            }
        }
    }

    /**
     * Uses the first attachment's full-file path. Null, an empty list, a blank path or a missing
     * file give null.
     */
    public static File getAttachmentFile(RealmList<Attachment> attachments) {
        if (attachments != null && attachments.size() != 0) {
            Attachment first = attachments.first();
            if (TextUtils.isEmpty(first.getAbsolutePath())) {
                return null;
            }

            File file = new File(first.getAbsolutePath());
            if (!file.exists()) {
                return null;
            }

            return file;
        }

        return null;
    }

    /**
     * From API 24 the tag is language-country from the first default locale, such as "en-US"; a
     * locale without a country gives a trailing dash like "en-". Lollipop uses the configuration's
     * language tag, and older versions use a string resource.
     */
    public static String getLocaleTag() {
        String localTag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = LocaleList.getDefault().get(0);
            localTag = locale.getLanguage() + "-" + locale.getCountry();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Configuration conf = App.shared().getApplicationContext().getResources().getConfiguration();
            localTag = conf.locale.toLanguageTag();

        } else {
            localTag = App.shared().getApplicationContext().getString(R.string.text_locale);
        }

        return localTag;
    }

    /**
     * Images are compressed into a new file at most 1920 on the sampled side. Every other type
     * just wraps the path unchanged.
     */
    public static File getFileForType(String path, AttachmentType type) {
        if (type == AttachmentType.IMAGE) {
            return MediaFileUtils.compressImage(path, 1920, 1920);
        } else {
            return new File(path);
        }


    }

    /**
     * The ranges end at perfect squares, so the label equals the rounded-up square root of count,
     * capped at 10. For example, 30 gives 6, 81 gives 9, and 82 or more gives 10. Zero and
     * negative counts get 1.
     */
    public static int mapToBucket(int count) {
        int label = 1;
        if (count >= 2 && count <= 4) {
            label = 2;
        } else if (count >= 5 && count <= 9) {
            label = 3;
        } else if (count >= 10 && count <= 16) {
            label = 4;
        } else if (count >= 17 && count <= 25) {
            label = 5;
        } else if (count >= 26 && count <= 36) {
            label = 6;
        } else if (count >= 37 && count <= 49) {
            label = 7;
        } else if (count >= 50 && count <= 64) {
            label = 8;
        } else if (count >= 65 && count <= 81) {
            label = 9;
        } else if (count >= 82) {
            label = 10;
        }
        return label;
    }

    public static void consume(Object o) {}
}
