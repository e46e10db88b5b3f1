/*
 * Caches a creative's video file on local storage before it can be shown. The constructor finds a
 * file whose name starts with a prefix derived from the URL hash. If one exists, a background task
 * re-requests the URL to refresh the expiry encoded in the file name; otherwise a background task
 * downloads the file. Either task sets the volatile videoPath, which isReady checks and show
 * passes to VideoFragment. The fragment plays the file, treats a tap as a positive click and
 * deletes the file if playback fails.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VideoCreative extends Creative
{
    public static final String TAG = "[NN]VideoCreative";

    /**
     * Shared by all instances. It is looked up through the first instance's key; a later instance
     * looks it up again only while it is still null.
     */
    private static String _videoCacheDir;

    public final String videoUrl;
    /**
     * Written on an AsyncTask background thread and read by isReady and show on the caller's
     * thread, hence volatile. It stays null until a task finds or downloads a file.
     */
    private volatile String videoPath = null;

    public VideoCreative(Campaign campaign, JSONObject creativeJson) throws JSONException
    {
        super(Type.VIDEO, campaign, creativeJson);
        if (_videoCacheDir == null)
        {
            _videoCacheDir = NoodleNewsClient.internal(key).getVideoCacheDirectoryPath();
        }
        videoUrl = creativeJson.getString("video_url");

        if (_videoCacheDir != null)
        {
            File directory = new File(_videoCacheDir);
            File[] files = directory.listFiles();
            boolean isCached = false;
            // Cached files are named "nnvid_<url hash>_<expiry ms>". Because the suffix varies, a
            // match is found by the prefix and its separator instead of the full name.
            for(File file:files) {
                if (file.getName().startsWith(getFileNamePrefix() + "_")) {
                    isCached = true;
                    break;
                }

            }
            if (isCached) {
                // Both tasks run after the constructor returns, so isReady is false right after
                // construction.
                new VideoExpiryDateUpdateTask().execute();
            } else {
                new VideoCachingTask().execute();
            }
        }
        else
        {
            Timber.d("The video cache directory could not be found -- video creative will never be downloaded!");
        }
    }

    class VideoCachingTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... params)
        {
            // downloadFile returns null on any IOException, leaving the creative not ready.
            videoPath = downloadFile();
            return null;
        }
    }

    class VideoExpiryDateUpdateTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Date expirationDate;
            try {
                // Only the response headers are used; the cached body is kept and only its file
                // name changes.
                HttpURLConnection connection = (HttpURLConnection) new URL(videoUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                expirationDate = getExpiryDate(connection);
                connection.disconnect();

                File directory = new File(_videoCacheDir);
                File[] files = directory.listFiles();
                for (File file:files)   {
                    if (file.getName().startsWith(getFileNamePrefix() + "_")) {
                        // Example: old file "nnvid_42_1000" and new expiry 2000 ms give
                        // "nnvid_42_2000". If that name already exists, the rename is skipped and
                        // the existing file is used. Without an Expires header, the file keeps its
                        // old name.
                        if (expirationDate != null) {
                            File newFile = new File(directory.getAbsolutePath() + File.separator + getFileName(expirationDate));
                            if (!newFile.exists()) {
                                file.renameTo(newFile);
                            }
                            videoPath = newFile.getAbsolutePath();
                        } else {
                            videoPath = file.getAbsolutePath();
                        }
                        break;
                    }
                }

            } catch (IOException e) {
                // On a network failure, the first matching file is still used under its old
                // expiry, so a cached video stays showable offline.
                Log.e(TAG, "Error updating video file's expiry date, it will keep the old expiry date." + e.toString());
                File directory = new File(_videoCacheDir);
                File[] files = directory.listFiles();
                for (File file:files) {
                    if (file.getName().startsWith(getFileNamePrefix() + "_")) {
                        videoPath = file.getAbsolutePath();
                        break;
                    }
                }
            }
            return null;
        }
    }

    private String downloadFile()
    {
        try
        {
            URL url = new URL( videoUrl );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            Date expirationDate = getExpiryDate(conn);
            // Example: with no Expires header, a download made now is named with now plus one
            // calendar month, in milliseconds.
            if (expirationDate == null) {
                // default expiration to 1 month
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.MONTH, 1);
                expirationDate = c.getTime();
            }
            File localFile = new File(_videoCacheDir + File.separator + getFileName(expirationDate));
            try (FileOutputStream fos = new FileOutputStream( localFile );
                 InputStream is = conn.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while( (read = is.read(buffer)) > 0 ) {
                    fos.write(buffer,0,read);
                }
            } catch (IOException e) {
                // A partial file would count as cached on the next run.
                localFile.delete();
                // Rethrown so the outer catch logs it and the method returns null.
                throw e;
            } finally {
                // Runs on success and failure alike, so the connection is always released.
                conn.disconnect();
            }

            return localFile.getAbsolutePath();
        }

        catch( IOException e )
        {
            // Leaves videoPath null, so isReady stays false.
            Log.e(TAG, "Error downloading video file, it will not be available for use." + e.toString());
        }

        return null;
    }

    private Date getExpiryDate(HttpURLConnection connection) {
        Date expirationDate = null;
        // The pattern is the HTTP date form. Locale.US makes day and month names parse the same
        // way whatever the device locale is.
        if (connection.getHeaderFields().containsKey("Expires")) {
            String expires = connection.getHeaderField("Expires");
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            try {
                expirationDate = format.parse(expires);
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing expiry date string (" + expires + ") - video is considered expired as of now");
                // in case we couldn't parse the expire date header we expire it now (we download new video and we expire old one)
                expirationDate = new Date();
            }
        }
        return expirationDate;
    }

    private String getFileName(Date expire) {
        // getTime is milliseconds since the epoch, so prefix "nnvid_42" with expiry 5000 gives
        // "nnvid_42_5000". A negative hash gives "nnvid_-42_5000", which still matches by prefix.
        return getFileNamePrefix() + "_" + expire.getTime();
    }

    private String getFileNamePrefix() {
        // Logs on every call, and it is called once per scanned file in the directory loops.
        Log.d(TAG, "url " + videoUrl + "\n prefix: nnvid_" + videoUrl.hashCode());
        return "nnvid_" + videoUrl.hashCode();
    }

    @Override
    public boolean isReady()
    {
        // Checks only that a path was set, not that the file still exists.
        return videoPath != null;
    }

    @Override
    public void show(Activity activity)
    {

        Bundle args = new Bundle();
        // As with the text creative, startShow fills the same bundle that then carries the path.
        super.startShow(activity, args);

        args.putString("video_path", videoPath);

        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "noodlenews_video");
    }


    public static class VideoFragment extends Creative.VisualCreativeFragment
    {
        /**
         * Trimmed from the right edge of the tap area and added above its top.
         */
        static final int CLOSEBUTTON_MARGIN = 20;
        String path;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The superclass dialog is reused; only its window is adjusted.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the ugly black bar
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // remove the dimming behind
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            if (savedInstanceState != null)
            {
                parseBundle(savedInstanceState);
            }

            // inflate
            View view = super.setupDialog(inflater, R.id.news_video);

            final VideoView videoView = view.findViewById(R.id.news_video);
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {

                // Playback errors delete the cached file, falling back to deletion at JVM exit, so
                // the next run downloads it again.
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    // return true to prevent OnCompletionListener from being called
                    // if video playback could not start, the file is probably corrupted -- it is better to delete it
                    File file = new File(path);
                    boolean deleted = file.delete();
                    if (!deleted) {
                        file.deleteOnExit();
                    }
                    abortView();
                    return true;
                }
            });
            // The path comes from the arguments or from the saved state parsed above.
            videoView.setVideoURI(Uri.parse(path));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // Playback starts only once the player is prepared, not when the URI is set.
                    videoView.start();
                }
            });
            videoView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean handled = false;
                    // Both DOWN and UP are checked because a touch listener must consume DOWN to
                    // receive the later UP. Only UP counts as a click.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                        // Example: with left 0 and right 500, the rectangle spans x from 0 up to
                        // 480 (exclusive). A tap at x 485 falls outside it, so it is not consumed
                        // and other views can handle it.
                        Rect hitRect = new Rect(v.getLeft(),
                                v.getTop() - CLOSEBUTTON_MARGIN,
                                v.getRight() - CLOSEBUTTON_MARGIN,
                                v.getBottom());
                        // Event coordinates are relative to the view, so adding left and top
                        // converts them to the parent coordinates the rectangle uses.
                        if (hitRect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                positiveClicked();
                            }
                            handled = true;
                        }
                    }
                    return handled;
                }
            });
            // apply branding
            super.applyBranding(view);
            return view;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            outState.putString("video_path", path);
            super.onSaveInstanceState(outState);
        }

        @Override
        protected void parseBundle(Bundle bundle)
        {
            super.parseBundle(bundle);
            // Expects a non-null bundle. The arguments from show are never null, and saved state
            // is only parsed when it is non-null.
            path = bundle.getString("video_path");
        }

        @Override
        public void setArguments(Bundle bundle)
        {
            // Parses before storing so path and the inherited fields are set before the dialog and
            // view are created.
            parseBundle(bundle);
            super.setArguments(bundle);
        }
    }
}
