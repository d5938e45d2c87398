/*
 * Fills a ListView with detected video links, plus two fixed entries (a video manager link and a
 * remove-ads link) that are recognised by their file type string rather than by URL. Each row is
 * inflated once and its child views are cached in a Holder stored in the view's tag, so recycled
 * rows skip the lookups. For ordinary videos, getView derives a display file name from the URL or
 * from the item's title, a bracketed size, and either a download icon or a circular progress bar
 * with a percentage.
 */
package com.selrirex.browserdownloader.View;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils;
import com.selrirex.browserdownloader.R;

import java.util.ArrayList;

public class DLVideosListAdapter extends BaseAdapter {
    /**
     * Used both to get the inflater and to resolve the string resources shown on the two fixed
     * entries.
     */
    Context ctx;
    LayoutInflater lInflater;
    /**
     * The caller's list is stored as given, not copied, so the count and rows follow its current
     * contents once notifyDataSetChanged is called.
     */
    ArrayList<VideoDownloaderUtils.VideoURLItem> objects;

    public DLVideosListAdapter(Context context, ArrayList<VideoDownloaderUtils.VideoURLItem> videoURLArray) {
        ctx = context;
        objects = videoURLArray;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is the row position itself, so ids shift whenever items are inserted or removed
        // before a row.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View view = convertView;
        // Only a freshly inflated row needs its views looked up; a recycled row already carries
        // its Holder in its tag, so reading the tag below works in both cases.
        if(view == null){
            view = lInflater.inflate(R.layout.videourl_list_item, parent, false);
            holder = new Holder();
            holder.ivVideoURL = view.findViewById(R.id.ivVideoURL);
            holder.ivDownloadProgress = view.findViewById(R.id.ivDownloadProgress);
            holder.tvDownloadProgress = view.findViewById(R.id.tvDownloadProgress);
            holder.tvVideoURLFileName = view.findViewById(R.id.tvVideoURLFileName);
            holder.tvVideoURLFileSize = view.findViewById(R.id.tvVideoURLFileSize);
            view.setTag(holder);
        }
        holder = (Holder) view.getTag();

        VideoDownloaderUtils.VideoURLItem videoURLItem = getVideoURLItem(position);

        String videoFileType = videoURLItem.getVideoFileType();
        // Every branch sets the icon, both texts and the typeface, because a recycled row may
        // still show values from a different kind of entry. The icon shows and the progress hides
        // unless a download's progress is shown below.
        holder.ivVideoURL.setVisibility(View.VISIBLE);
        holder.ivDownloadProgress.setVisibility(View.INVISIBLE);
        holder.tvDownloadProgress.setVisibility(View.INVISIBLE);
        // The two fixed entries are matched by exact file type string and get bold text with no
        // size line.
        if(videoFileType.equals("vui_video_manager")){
            holder.ivVideoURL.setImageResource(R.drawable.ic_video_manager1);

            String strFile = ctx.getString(R.string.sm_videomanager);
            holder.tvVideoURLFileName.setText(strFile);
            holder.tvVideoURLFileSize.setText("");
            holder.tvVideoURLFileName.setTypeface(null, Typeface.BOLD);
        }else if(videoFileType.equals("vui_remove_ads")){
            holder.ivVideoURL.setImageResource(R.drawable.rating_star_filled);

            String strFile = ctx.getString(R.string.sm_removeads);
            holder.tvVideoURLFileName.setText(strFile);
            holder.tvVideoURLFileSize.setText("");
            holder.tvVideoURLFileName.setTypeface(null, Typeface.BOLD);
        }else {
            int downloadProgress = videoURLItem.getDownloadProgress();
            // guessFileName builds a name from the URL's last path segment, and the replaces turn
            // any ".bin" or ".php" in it into ".mp4", for example "clip.bin" becomes "clip.mp4".
            String strFile = URLUtil.guessFileName(videoURLItem.getVideoURL(), null, null);
            strFile = strFile.replace(".bin", ".mp4");
            strFile = strFile.replace(".php", ".mp4");
            int pos = strFile.indexOf("#");
            // A "#" at index 0 is left in place, since cutting there would leave an empty name;
            // "a.mp4#t=5" becomes "a.mp4".
            if (pos > 0) {
                strFile = strFile.substring(0, pos);
            }
            // The size is formatted by the utility and wrapped in brackets, for example "(12 MB)"
            // if that is what it returns.
            String strSize = "(" + VideoDownloaderUtils.getStringSizeLengthFile(videoURLItem.getVideoSize()) + ")";
            String fileType = videoURLItem.getVideoFileType();
            // For playlist and segment types the size line is blanked; m3u8 keeps the URL-based
            // name with "m3u8" swapped for "mp4", while m4s and mpd use a name built from the page
            // title instead.
            if (fileType.equals("m3u8")) {
                strFile = strFile.replace("m3u8", "mp4");
                strSize = "";
            } else if (fileType.equals("m4s")) {
                strSize = "";
                strFile = videoURLItem.getVideoOutFileNameFromTitle();
            } else if (fileType.equals("mpd")) {
                strSize = "";
                strFile = videoURLItem.getVideoOutFileNameFromTitle();
            }
            // A negative progress means no download is shown for this item; from 0 upward the
            // progress bar replaces the icon, turning from green to blue once it reaches 100.
            if (downloadProgress >= 0) {
                holder.ivDownloadProgress.setColor(downloadProgress >= 100 ? R.color.blue_700 : R.color.green_500);
                holder.ivDownloadProgress.setProgressWithAnimation(downloadProgress);
                holder.tvDownloadProgress.setText(String.valueOf(downloadProgress));

                holder.ivVideoURL.setVisibility(View.INVISIBLE);
                holder.ivDownloadProgress.setVisibility(View.VISIBLE);
                holder.tvDownloadProgress.setVisibility(View.VISIBLE);
            } else {
                holder.ivVideoURL.setImageResource(R.drawable.ic_download_video);
                holder.ivVideoURL.setVisibility(View.VISIBLE);
                holder.ivDownloadProgress.setVisibility(View.INVISIBLE);
                holder.tvDownloadProgress.setVisibility(View.INVISIBLE);
            }
            holder.tvVideoURLFileName.setText(strFile);
            holder.tvVideoURLFileSize.setText(strSize);
            holder.tvVideoURLFileName.setTypeface(null, Typeface.NORMAL);
        }

        return view;
    }

    // элемент списка по позиции
    VideoDownloaderUtils.VideoURLItem getVideoURLItem(int position) {
        // Fails with IndexOutOfBoundsException for a position outside the list, as the backing
        // ArrayList does.
        return ((VideoDownloaderUtils.VideoURLItem) getItem(position));
    }

    /**
     * Holds the five child views of one row so that getView does not call findViewById again when
     * the row is reused.
     */
    private static class Holder {
        protected ImageView ivVideoURL;
        protected CircleProgressBar ivDownloadProgress;
        protected TextView tvDownloadProgress;
        protected TextView tvVideoURLFileName;
        protected TextView tvVideoURLFileSize;
    }
}
