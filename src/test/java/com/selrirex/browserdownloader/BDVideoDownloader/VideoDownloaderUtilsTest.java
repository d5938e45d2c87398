/*
 * Robolectric tests of the static helpers in VideoDownloaderUtils. They cover typing a URL by
 * extension, path or content type; checking content types and type names; formatting byte sizes;
 * and building output file names for a VideoURLItem. Each assertion pairs a fixed input with its
 * expected output, with no network or shared state.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderUtilsTest {

    @Test
    public void typesUrlsByNamePathAndContentType() {
        // The query string after the extension does not stop the match.
        assertEquals("mp4", VideoDownloaderUtils.getVideoFileType("http://a.test/v/clip.mp4?x=1"));
        assertEquals("m3u8", VideoDownloaderUtils.getVideoFileType("http://a.test/live/index.m3u8"));
        assertEquals("mpd", VideoDownloaderUtils.getVideoFileType("http://a.test/d/manifest.mpd"));
        // Generic names are searched in the whole URL; m4s only by its path fragment.
        assertEquals("webm", VideoDownloaderUtils.getVideoFileType("http://a.test/get.php?f=movie.webm&t=1"));
        assertEquals("m4s", VideoDownloaderUtils.getVideoFileType("http://a.test/video/1/master.json?base64"));
        assertEquals("", VideoDownloaderUtils.getVideoFileType("http://a.test/page.html"));
        // Banners and fbcdn links are never video; a video/mp4 content type wins over the URL.
        assertEquals("", VideoDownloaderUtils.getVideoFileType("http://a.test/banner/clip.mp4"));
        assertEquals("", VideoDownloaderUtils.getVideoFileType("http://video.fbcdn.net/v/clip.mp4"));
        assertEquals("mp4", VideoDownloaderUtils.getVideoFileType("http://video.fbcdn.net/v/x", "video/mp4", false));
        // The misspelled banner name is also caught, and it outweighs the video/mp4 content type.
        assertEquals("", VideoDownloaderUtils.getVideoFileType("http://a.test/baner.mp4", "video/mp4", false));

        assertTrue(VideoDownloaderUtils.isValidVideoURL("m3u8"));
        // Type names are compared case-sensitively, so upper case fails.
        assertFalse(VideoDownloaderUtils.isValidVideoURL("MP4"));
        assertTrue(VideoDownloaderUtils.isDisabledURLParts("https://www.youtube.com/watch?v=1"));
    }

    @Test
    public void acceptsVideoContentTypes() {
        assertTrue(VideoDownloaderUtils.isValidVideoLink("Video/MP4"));
        assertTrue(VideoDownloaderUtils.isValidVideoLink("application/vnd.apple.mpegurl"));
        assertTrue(VideoDownloaderUtils.isValidVideoLink("application/dash+xml"));
        // Content types are compared ignoring case, as Video/MP4 shows, but a segment type is
        // refused and so is a type carrying a charset parameter.
        assertFalse(VideoDownloaderUtils.isValidVideoLink("video/mp2t"));
        assertFalse(VideoDownloaderUtils.isValidVideoLink("application/x-mpegurl; charset=utf-8"));
        assertFalse(VideoDownloaderUtils.isValidVideoLink("text/html"));
    }

    @Test
    public void sizesAndOutFileNames() {
        // 512 / 1024 gives 0.50 Kb, and 1572864 / 1048576 = 1.5 gives 1.50 Mb, each with two
        // decimals.
        assertEquals("0.50 Kb", VideoDownloaderUtils.getStringSizeLengthFile(512));
        assertEquals("1.50 Mb", VideoDownloaderUtils.getStringSizeLengthFile(1572864));
        VideoDownloaderUtils.VideoURLItem item = new VideoDownloaderUtils.VideoURLItem(
                "http://a.test/get.php#t=1", "My Video: Part 1!", 0, "m4s", null);
        // Every character that is not a letter or digit is dropped, spaces included, and the m4s
        // type is saved with an mp4 extension.
        assertEquals("MyVideoPart1.mp4", item.getVideoOutFileNameFromTitle());
        // The last path part is kept without its extension or the fragment, then given the mp4
        // extension.
        assertEquals("get.mp4", item.getVideoOutFileName());
        // A new item reports -1 progress, meaning no progress yet.
        assertEquals(-1, item.getDownloadProgress());
        // A 30-character name keeps 11 characters at each end, joined by an ellipsis.
        assertEquals("abcdefghijk...tuvwxyz1234",
                VideoDownloaderUtils.VideoURLItem.formatOutFileName("abcdefghijklmnopqrstuvwxyz1234"));
    }
}
