/*
 * Starts one radio process on a free port with the title "Nina Simone - Sinnerman" and tests
 * TrackFetcher against it. resolveStream follows .pls and .m3u playlists to the stream and reads
 * metaInt and genre, and readTrackInfo and parseMetadata split a stream title into artist and
 * title. Failures carry ERROR_HTTP or ERROR_CONNECTION.
 */
package com.briroza.freeresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TrackFetcher's parsing rules against the radio stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackFetcherTest {
    private static Process radio;
    private static String base;

    @BeforeClass
    public static void startRadio() throws Exception {
        int port = Host.freePort();
        radio = Host.startRadio(port, "Nina Simone - Sinnerman");
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopRadio() throws Exception {
        radio.destroy();
        radio.waitFor();
    }

    @Test
    public void playlistsResolveToTheirFirstStream() throws Exception {
        // These values match what RadioServer serves: File1 names /jazz, icy-metaint is 8192, and
        // icy-genre is the station name.
        FetchResult pls = TrackFetcher.resolveStream(base + "/jazz.pls", true);
        assertEquals(base + "/jazz", pls.streamUrl);
        assertEquals(8192, pls.metaInt);
        assertEquals("jazz", pls.genre);
        assertEquals(base + "/jazz", TrackFetcher.resolveStream(base + "/jazz.m3u", true).streamUrl);
    }

    @Test
    public void metadataBlockGivesArtistTitleAndGenre() throws Exception {
        TrackInfo info = TrackFetcher.readTrackInfo(TrackFetcher.resolveStream(base + "/jazz.pls", true));
        assertEquals("Nina Simone", info.artist);
        assertEquals("Sinnerman", info.title);
        assertEquals("jazz", info.genre);
        // A title with no " - " gives an empty artist and the whole text as title; empty metadata
        // gives null.
        TrackInfo untitled = TrackFetcher.parseMetadata("StreamTitle='Live from the club';StreamUrl='';", "jazz");
        assertEquals("", untitled.artist);
        assertEquals("Live from the club", untitled.title);
        assertNull(TrackFetcher.parseMetadata("", "jazz"));
    }

    @Test
    public void streamWithoutMetaintHasNoTrackInfo() throws Exception {
        // Streams under /plain/ are served without icy-metaint, so metaInt stays 0 and no track
        // info is read.
        FetchResult plain = TrackFetcher.resolveStream(base + "/plain/talk", true);
        assertEquals(0, plain.metaInt);
        assertNull(TrackFetcher.readTrackInfo(plain));
    }

    @Test
    public void errorsCarryTheirCodes() throws Exception {
        // The bare root path gets RadioServer's 404, hence ERROR_HTTP.
        assertError(base + "/", TrackFetcher.ERROR_HTTP);
        // A fresh free port has no listener, so the connection fails.
        assertError("http://127.0.0.1:" + Host.freePort() + "/jazz.pls", TrackFetcher.ERROR_CONNECTION);
    }

    /**
     * Passes on a StreamException with the expected code, or on any other IOException only when
     * ERROR_CONNECTION was expected.
     */
    private static void assertError(String url, int error) {
        try {
            TrackFetcher.resolveStream(url, true);
            fail(url);
        } catch (TrackFetcher.StreamException e) {
            assertEquals(error, e.error);
        } catch (java.io.IOException e) {
            assertEquals(error, TrackFetcher.ERROR_CONNECTION);
        }
    }
}
