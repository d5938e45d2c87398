/*
 * Downloads a video described by a DASH MPD manifest into two temporary files, one for video and
 * one for audio, and then muxes them into one MP4. doInBackground fetches the manifest text and
 * parseXMLConfig reads it into an MPDConfig holding segment templates and representation ids.
 * downloadSegments then writes an init segment and the numbered media segments, first for video
 * and then for audio, and mergeAudioVideo combines the two files with mp4parser. Progress goes
 * through publishProgress as VideoDownloaderProgressData to onProgressUpdate, which fills the
 * dialog and the notification. The finally block of doInBackground deletes each temporary file it
 * opened.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Utils.BufferedWritableFileByteChannel;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Relies on the base class for the cancel flag, BUFFER_SIZE, the progress dialog and notification,
 * isProgressDialogVisible and getOutputStream.
 */
public class VideoDownloaderMPD extends VideoDownloader {
    public VideoDownloaderMPD(Context context, Dialog progressDialog, String downloadPath, String outFileName) {
        super(context, progressDialog, downloadPath, outFileName);
    }

    /**
     * Describes one video track and one audio track. Empty strings and zero counts remain when the
     * manifest lacks a section, and a zero fragment count makes downloadSegments write nothing for
     * that track.
     */
    protected class MPDConfig{
        public String initializationURL = "";
        public String mediaURL = "";
        /**
         * Id of the chosen representation; doInBackground puts it in place of $RepresentationID$
         * in both video URLs after parsing.
         */
        public String RepresentationID = "";
        public int startNumber = 0;
        public int fragmentsCount = 0;

        /**
         * Audio counterparts of the fields above, read from the AdaptationSet with id "2".
         */
        public String audio_initializationURL = "";
        public String audio_mediaURL = "";
        public String audio_RepresentationID = "";
        public int audio_startNumber = 0;
        public int audio_fragmentsCount = 0;
    }

    /**
     * Streams the whole body at connectUrl into destination, which stays open because the caller
     * owns it. Returns an error text for any status other than 200, and null both on success and
     * when cancelled mid-read, so callers must check isCancelled to tell those apart.
     */
    protected String saveInitSegment(OutputStream destination, String connectUrl) throws IOException
    {
        InputStream input;
        URL url = new URL(connectUrl);

        HttpURLConnection connection;
        connection = (HttpURLConnection)url.openConnection();
        connection.connect();

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            //error
            return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
        }


        // download the file
        input = connection.getInputStream();

        // The finally block closes input and disconnects on a normal end, on cancel, and when a
        // read or write throws.
        try {
            byte data[] = new byte[BUFFER_SIZE];
            int count;
            while ((count = input.read(data)) != -1)
            {
                // if the user canceled the download, return
                if (isCancelled())
                {
                    input.close();
                    return null;
                }
                destination.write(data, 0, count);
            }

        }
        finally
        {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {}
            }
            connection.disconnect();
        }

        return null;
    }

    /**
     * Writes one track into destination as a single continuous stream: the init segment first,
     * then each media segment in number order, which is the form MovieCreator later opens.
     * process_type "audio" selects the audio_ fields; any other value selects the video fields.
     * Returns an error text at the first non-200 response, which stops the track there, or null on
     * success, on cancel, or when the fragment count is zero.
     */
    protected String downloadSegments(OutputStream destination, MPDConfig mpdConfig, String process_type) throws IOException
    {
        InputStream input;
        String initializationURL = mpdConfig.initializationURL;
        int fragmentsCount = mpdConfig.fragmentsCount;
        int startNumber = mpdConfig.startNumber;
        String mediaURL = mpdConfig.mediaURL;

        if(process_type.equals("audio")){
            initializationURL = mpdConfig.audio_initializationURL;
            fragmentsCount = mpdConfig.audio_fragmentsCount;
            startNumber = mpdConfig.audio_startNumber;
            mediaURL = mpdConfig.audio_mediaURL;
        }

        if (fragmentsCount > 0) {
            String res = saveInitSegment(destination, initializationURL);
            // An empty string is treated like null, as success.
            if(res!=null && !res.equals(""))
                return res;
            // fragmentsCount numbers from startNumber. For example, startNumber 1 and
            // fragmentsCount 7 request numbers 1 through 7.
            for (int i = startNumber; i < startNumber + fragmentsCount; i++) {
                // Only $Number$ is filled here; doInBackground already put the representation id
                // in place of $RepresentationID$.
                String connectUrl = mediaURL.replace("$Number$", String.valueOf(i));
                URL url = new URL(connectUrl);

                HttpURLConnection connection;
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    //error
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                try {
                    byte data[] = new byte[BUFFER_SIZE];
                    int count;
                    long total = 0;
                    while ((count = input.read(data)) != -1) {
                        // if the user canceled the download, return
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress

                        if (fileLength > 0) // only if total length is known
                        {
                            // Percent of this fragment received, e.g. 512 of 2048 bytes gives 25;
                            // because total is a long, total * 100 is computed in long arithmetic
                            // before the division.
                            int t_progress = (int) (total * 100 / fileLength);
                            // Fragment number i is reported as the current file out of
                            // fragmentsCount, so onProgressUpdate shows i * 100 / fragmentsCount;
                            // with startNumber 1 and 7 fragments, fragment 3 shows 42%. The
                            // fragment name shown is the number plus ".ts".
                            publishProgress(new VideoDownloaderProgressData(fragmentsCount, i, i, t_progress, outFileName, String.valueOf(i) + ".ts"));
                        }
                        destination.write(data, 0, count);
                    }

                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Namespace awareness makes getName return local names without a prefix, and
     * getAttributeValue(null, name) then matches attributes that have no namespace.
     */
    protected XmlPullParser prepareXpp(String xmlInput) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xmlInput));
        return xpp;
    }

    /**
     * An absent attribute gives defaultValue: a startNumber of 1, as DASH has it, or no size.
     */
    private static int parseIntAttribute(XmlPullParser xpp, String name, int defaultValue) {
        // A value that is not a plain integer makes Integer.parseInt throw NumberFormatException
        // to the caller.
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /**
     * Walks every event of the manifest once. For the AdaptationSet with id "1" it records the
     * video SegmentTemplate, segment count and chosen Representation, and for the one with id "2"
     * the audio ones. A parser or IO error stops the walk and is printed, and the config filled so
     * far is returned.
     */
    protected MPDConfig parseXMLConfig(XmlPullParser xpp){
        MPDConfig config = new MPDConfig();

        int best_video_width = 0;
        int best_video_height = 0;
        int best_audio_bandwidth = 0;
        // Each flag is true only between the start and end tags of its AdaptationSet; any
        // AdaptationSet end tag clears both.
        boolean video_section = false;
        boolean audio_section = false;

        try {
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        //video section
                        if (xpp.getName().equals("AdaptationSet")){
                            String id = xpp.getAttributeValue(null, "id");
                            // Any other id, or a missing one, clears the flag, since
                            // "1".equals(null) is false.
                            video_section = "1".equals(id);
                        }

                        if (xpp.getName().equals("SegmentTemplate") && video_section){
                            // A missing initialization or media attribute stores null here.
                            config.initializationURL = xpp.getAttributeValue(null, "initialization");
                            config.mediaURL = xpp.getAttributeValue(null, "media");
                            config.startNumber = parseIntAttribute(xpp, "startNumber", 1);
                        }

                        if (xpp.getName().equals("S") && video_section) {
                            String repeatCount = xpp.getAttributeValue(null, "r");
                            // Each S with an r attribute overwrites the count, so the last one in
                            // the set wins, and the count is r plus 2, e.g. r="5" gives 7
                            // fragments. An S without r leaves the count as it was.
                            if(repeatCount != null && !repeatCount.equals(""))
                                config.fragmentsCount = Integer.parseInt(repeatCount) + 2;
                        }
                        if (xpp.getName().equals("Representation") && video_section) {
                            int width = parseIntAttribute(xpp, "width", 0);
                            int height = parseIntAttribute(xpp, "height", 0);
                            // A representation replaces the current choice if it is larger in
                            // either dimension; without a size, the first one is taken.
                            if(width > best_video_width || height > best_video_height || config.RepresentationID.equals("")){
                                best_video_width = width;
                                best_video_height = height;
                                config.RepresentationID = xpp.getAttributeValue(null, "id");
                            }
                        }
                        //audio section
                        if (xpp.getName().equals("AdaptationSet") && !video_section){
                            // This check runs only when the video flag is not set, so a set with
                            // id "1" never also becomes the audio set.
                            String id = xpp.getAttributeValue(null, "id");
                            audio_section = "2".equals(id);
                        }

                        if (xpp.getName().equals("SegmentTemplate") && audio_section){
                            config.audio_initializationURL = xpp.getAttributeValue(null, "initialization");
                            config.audio_mediaURL = xpp.getAttributeValue(null, "media");
                            config.audio_startNumber = parseIntAttribute(xpp, "startNumber", 1);
                        }

                        if (xpp.getName().equals("S") && audio_section) {
                            String repeatCount = xpp.getAttributeValue(null, "r");
                            if(repeatCount != null && !repeatCount.equals(""))
                                config.audio_fragmentsCount = Integer.parseInt(repeatCount) + 2;
                        }
                        if (xpp.getName().equals("Representation") && audio_section) {
                            // A Representation without bandwidth makes parseInt throw
                            // NumberFormatException, which the catches below do not take; it ends
                            // the job in the catch of doInBackground.
                            int bandwidth = Integer.parseInt(xpp.getAttributeValue(null, "bandwidth"));
                            // Only a strictly larger bandwidth replaces the choice, so among equal
                            // bandwidths the first stays.
                            if(bandwidth > best_audio_bandwidth){
                                best_audio_bandwidth = bandwidth;
                                config.audio_RepresentationID = xpp.getAttributeValue(null, "id");
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (xpp.getName().equals("AdaptationSet")){
                            video_section = false;
                            audio_section = false;
                        }
                        break;
                }
                // next advances one event, and the loop head then reads the new event type.
                xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return config;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        OutputStream output_v = null;
        OutputStream output_a = null;
        InputStream mpdInput = null;
        String outFileName_v = downloadPath + outFileName+"_vt";
        String outFileName_a = downloadPath + outFileName+"_at";
        HttpURLConnection MPDconnection = null;
        String url = sUrl[0];
        URL mpdUrl;

        try {
            mpdUrl = new URL(url);

            MPDconnection = (HttpURLConnection) mpdUrl.openConnection();
            StringBuffer mpdContent;
            // downloading the mpd file
            MPDconnection.connect();

            if (MPDconnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                //error
                return "Server returned HTTP " + MPDconnection.getResponseCode() + " " + MPDconnection.getResponseMessage();
            }
            else{
                mpdContent = new StringBuffer();


                mpdInput = new BufferedInputStream(MPDconnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(mpdInput));
                String inputLine = "";
                // readLine drops line ends and the lines are joined with no separator, so the
                // parser receives the XML as one line.
                while ((inputLine = reader.readLine()) != null) {
                    mpdContent.append(inputLine);
                }

                String mpdXML = mpdContent.toString();

                // An empty body skips all work and returns null, the same as a success.
                if(!mpdXML.equals("")){
                    XmlPullParser xpp = prepareXpp(mpdXML);
                    MPDConfig mpdConfig = parseXMLConfig(xpp);

                    // Substitution waits until now because the best representation is known only
                    // after every Representation tag has been seen.
                    mpdConfig.initializationURL = mpdConfig.initializationURL.replace("$RepresentationID$", mpdConfig.RepresentationID);
                    mpdConfig.mediaURL = mpdConfig.mediaURL.replace("$RepresentationID$", mpdConfig.RepresentationID);

                    mpdConfig.audio_initializationURL = mpdConfig.audio_initializationURL.replace("$RepresentationID$", mpdConfig.audio_RepresentationID);
                    mpdConfig.audio_mediaURL = mpdConfig.audio_mediaURL.replace("$RepresentationID$", mpdConfig.audio_RepresentationID);

                    output_v = new FileOutputStream(outFileName_v);

                    // Audio is downloaded only after video succeeds. Merging starts only after
                    // both succeed. A cancel ends the task after the part it stopped.
                    String res = downloadSegments(output_v, mpdConfig, "video");
                    if(res==null && !isCancelled()){
                        output_a = new FileOutputStream(outFileName_a);
                        res = downloadSegments(output_a, mpdConfig, "audio");
                        if(res==null && !isCancelled()){
                            // mergeAudioVideo returns null on success; this block is then skipped,
                            // and control passes through the finally block to the final return
                            // null.
                            res = mergeAudioVideo(downloadPath + outFileName, outFileName_v, outFileName_a);
                            if(res!=null){
                                try {
                                    output_v.close();
                                    File temp_file_v = new File(outFileName_v);
                                    temp_file_v.delete();

                                    output_a.close();
                                    File temp_file_a = new File(outFileName_a);
                                    temp_file_a.delete();

                                    mpdInput.close();
                                } catch (IOException ignored) {}
                                if (MPDconnection != null) {
                                    MPDconnection.disconnect();
                                }

                                return res;
                            }
                        }
                        else{
                            // Reached when the audio download failed or was cancelled; res is the
                            // error text or null.
                            try {
                                output_v.close();
                                File temp_file_v = new File(outFileName_v);
                                temp_file_v.delete();

                                output_a.close();
                                File temp_file_a = new File(outFileName_a);
                                temp_file_a.delete();

                                mpdInput.close();
                            } catch (IOException ignored) {}
                            if (MPDconnection != null) {
                                MPDconnection.disconnect();
                            }

                            return res;
                        }

                    }
                    else{
                        // Reached when the video download failed or was cancelled; no audio file
                        // exists yet.
                        try {
                            output_v.close();
                            File temp_file = new File(outFileName_v);
                            temp_file.delete();

                            mpdInput.close();
                        } catch (IOException ignored) {}
                        if (MPDconnection != null) {
                            MPDconnection.disconnect();
                        }

                        return res;
                    }
                }
            }
        } catch (Exception e) {
            // return error message
            String emsg = e.toString();
            // Any exception from parsing, connecting or merging ends here, and its toString
            // becomes the result.
            try {
                if (output_v != null) {
                    output_v.close();
                    File temp_file = new File(outFileName_v);
                    temp_file.delete();
                }
                if (output_a != null) {
                    output_a.close();
                    File temp_file = new File(outFileName_a);
                    temp_file.delete();
                }

                if(mpdInput !=null){
                    mpdInput.close();
                }
            } catch (IOException ignored) {}
            if (MPDconnection != null) {
                MPDconnection.disconnect();
            }

            return emsg;
        } finally {
            // Runs after every return above as well. It closes the streams again and deletes the
            // temporary files; a file that is already gone is just not found.
            try {
                if (output_v != null) {
                    output_v.close();
                    File temp_file = new File(outFileName_v);
                    temp_file.delete();
                }
                if (output_a != null) {
                    output_a.close();
                    File temp_file = new File(outFileName_a);
                    temp_file.delete();
                }

                if(mpdInput !=null){
                    mpdInput.close();
                }
            } catch (IOException ignored) {}
            if (MPDconnection != null) {
                MPDconnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Reports a merge step as t_progress files out of 100, so onProgressUpdate shows it directly
     * as a percent, e.g. 30 shows 30%.
     */
    private void simplePublishProgress(int t_progress, String OpDescr){
        publishProgress(new VideoDownloaderProgressData(100, t_progress, 1, t_progress, outFileName, OpDescr));
    }

    /**
     * Opens both temporary files as movies, adds the audio file's first track to the video movie,
     * builds one MP4 container and writes it to the stream from getOutputStream. Returns null on
     * success or a short error text for the step that failed, and publishes 10, 30, 50, 70 and 100
     * percent as it goes.
     */
    protected String mergeAudioVideo(String SaveFileName, String fn_video, String fn_audio) {
        Movie videoMvDescr;
        Movie audioMvDescr;

        simplePublishProgress(10, "Merge");

        try {
            MovieCreator movieCreator1 = new MovieCreator();
            videoMvDescr = movieCreator1.build(fn_video);
        }catch(RuntimeException e){
            e.printStackTrace();
            return "Can not open video part (Runtime Error)!";
        } catch (IOException e) {
            e.printStackTrace();
            return "Can not open video part!";
        }

        simplePublishProgress(30, "Merge");
        try{
            MovieCreator movieCreator2 = new MovieCreator();
            audioMvDescr = movieCreator2.build(fn_audio);
        }catch (IOException e) {
            e.printStackTrace();
            return "Can not open audio part!";
        } catch (NullPointerException e) {
            e.printStackTrace();
            return "Can not open audio part (NullPointerException)!";
        }

        simplePublishProgress(50, "Merge");
        // Only the first track of the audio file is added.
        videoMvDescr.addTrack(audioMvDescr.getTracks().get(0));
        Container out = new DefaultMp4Builder().build(videoMvDescr);

        OutputStream os;
        try {
            os = getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return "Can not create output file!";
        }

        simplePublishProgress(70, "Merge");
        // The channel that wraps os is closed before os itself.
        BufferedWritableFileByteChannel byteBufferByteChannel = new BufferedWritableFileByteChannel(os);
        try {
            out.writeContainer(byteBufferByteChannel);
            byteBufferByteChannel.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "Can not write output file!";
        }

        simplePublishProgress(100, "Merge");
        return null;
    }

    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress) {
        int t_progress = 0;
        VideoDownloaderProgressData data = progress[0];

        // setting progress percentage
        if(isProgressDialogVisible && mProgressDialog !=null){
            TextView lblOutFile = mProgressDialog.findViewById(R.id.textViewOutFile);
            TextView lblCurrentFragment = mProgressDialog.findViewById(R.id.textViewCurrentFragment);
            TextView lblFragments = mProgressDialog.findViewById(R.id.textViewFragments);
            TextView totalProgressPercent = mProgressDialog.findViewById(R.id.totalProgressPercent);
            TextView totalProgressCount = mProgressDialog.findViewById(R.id.totalProgressCount);
            ProgressBar progressBarTotal = mProgressDialog.findViewById(R.id.progressBarTotal);
            ProgressBar progressBarCurrentFragment = mProgressDialog.findViewById(R.id.progressBarCurrentFragment);

            lblOutFile.setText(data.getOutFileName());
            lblCurrentFragment.setText(data.getCurrentFragmentName());
            lblFragments.setText(" ("+String.valueOf(data.getCurrentFile())+"/"+String.valueOf(data.getTotalFiles())+")");
            // Integer percent of files done, e.g. 3 of 7 gives 42.
            t_progress = data.getCurrentFile() * 100 / data.getTotalFiles();
            String text_t_progress = String.valueOf(t_progress)+"%";
            String text_t_count = String.valueOf(data.getCurrentFile())+"/"+String.valueOf(data.getTotalFiles());

            totalProgressPercent.setText(text_t_progress);
            totalProgressCount.setText(text_t_count);

            // The total bar counts files, while the fragment bar always runs from 0 to 100.
            progressBarTotal.setMax(data.getTotalFiles());
            progressBarTotal.setProgress(data.getCurrentFile());
            progressBarCurrentFragment.setMax(100);
            progressBarCurrentFragment.setProgress(data.getCurrentFragmentProgress());
        }

        // Computed again here because the value above is set only when the dialog is visible.
        t_progress = data.getCurrentFile() * 100 / data.getTotalFiles();
        mProgressNotification.downloadProgress(100, t_progress);
    }
}
