/*
 * A plain JUnit test of DefaultParser.parseFormats on a player config parsed with fastjson. It
 * checks which entries become formats, plus their URL, label, type and audio quality. It also
 * checks that the older layout, where the player response is a JSON string under args, yields the
 * same formats.
 */
package com.selrirex.browserdownloader.BDVideoDownloader.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats.AudioFormat;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats.AudioVideoFormat;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats.Format;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.quality.AudioQuality;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.parser.DefaultParser;

import org.junit.Test;

import java.util.List;

public class DefaultParserTest {

    @Test
    public void readsMuxedAndAudioFormatsFromAPlayerConfig() {
        // Five entries in all: itag 18 has only a signatureCipher and 137 is video-only; the three
        // expected formats are 22, 140 and 251.
        String streamingData = "{\"streamingData\":{"
                + "\"formats\":[{\"itag\":22,\"url\":\"http://v.test/22\",\"mimeType\":\"video/mp4\",\"qualityLabel\":\"720p\","
                + "\"width\":1280,\"height\":720},{\"itag\":18,\"signatureCipher\":\"s=1\",\"mimeType\":\"video/mp4\"}],"
                + "\"adaptiveFormats\":[{\"itag\":137,\"url\":\"http://v.test/137\",\"mimeType\":\"video/mp4\"},"
                + "{\"itag\":140,\"url\":\"http://v.test/140\",\"mimeType\":\"audio/mp4\",\"audioQuality\":\"AUDIO_QUALITY_HIGH\"},"
                + "{\"itag\":251,\"url\":\"http://v.test/251\",\"mimeType\":\"audio/webm\"}]}}";

        List<Format> formats = new DefaultParser().parseFormats(JSON.parseObject(streamingData));
        assertEquals(3, formats.size());
        // The muxed format comes first, before the adaptive ones.
        AudioVideoFormat muxed = (AudioVideoFormat) formats.get(0);
        assertEquals("http://v.test/22", muxed.url());
        assertEquals("720p", muxed.qualityLabel());
        assertEquals("audio/video", muxed.type());
        // The config's audio quality wins; without one the itag's own is used.
        assertEquals(AudioQuality.high, ((AudioFormat) formats.get(1)).audioQuality());
        // Itag 251 has no audioQuality in the config, so medium comes from the itag.
        assertEquals(AudioQuality.medium, ((AudioFormat) formats.get(2)).audioQuality());
        assertEquals(AudioQuality.medium, muxed.audioQuality());

        // The older config carries the same data as a string in args.player_response.
        String older = "{\"args\":{\"player_response\":" + JSON.toJSONString(streamingData) + "}}";
        // toJSONString quotes and escapes the whole config, so the parser gets a string it must
        // parse again.
        assertEquals(3, new DefaultParser().parseFormats(JSON.parseObject(older)).size());
        // An args object without player_response gives an empty list, not an error.
        assertTrue(new DefaultParser().parseFormats(JSON.parseObject("{\"args\":{}}")).isEmpty());
    }
}
