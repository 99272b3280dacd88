/*
 * Drives the app's community screens end to end through the shared harness: each test reaches a
 * screen by menu presses and waits for the text it should show. JUnit runs the tests in name order
 * on one app started in startApp and one lyrics service. f_ stops that service, so it has to stay
 * last.
 */
package com.pelvazo;

import static com.pelvazo.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Community lyrics search and charts */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
    /**
     * The two OK presses clear the dialogs left after startToHome, and the home text may take up
     * to 15 seconds to appear.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        startToHome();
        press("OK");
        press("OK");
        waitFor("Your music, with its lyrics in time.", 15000);
    }

    /**
     * Starts from home every time, so the menu path is the same whatever screen the previous test
     * left. An empty string leaves that field blank.
     */
    private static void search(String phrase, String artist, String title) throws Exception {
        goHome();
        press("Community");
        press("Search lyrics");
        type("Phrase", phrase);
        type("Artist", artist);
        type("Title", title);
        press("Search");
    }

    @Test
    public void a_aPhraseFindsLyricsWhichOpenInTheirOwnSizeAndLanguage() throws Exception {
        search("second", "", "");
        // Both lyrics containing "second" are listed, each entry shown as artist - title: matching
        // line.
        waitFor("Band - Song: And here comes the second | The Testers - Timing Test: Nor this second line | ");
        select("Band - Song: And here comes the second");
        press("Open");
        waitFor("Song\nBand: Hello, this is the first line\nAnd here comes the second\n");
        // Each size command must change the font of the lyrics item, which lyricsFontSize() reads
        // back.
        press("Small text");
        assertEquals(javax.microedition.lcdui.Font.SIZE_SMALL, lyricsFontSize());
        press("Large text");
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, lyricsFontSize());
        // Translating the opened lyrics to Spanish replaces the line text but keeps the artist
        // prefix.
        press("Translate");
        press("OK");
        select("Spanish");
        press("Open");
        waitFor("Band: Hola, esta es la primera línea\n");
    }

    /** The size of the font the lyrics are drawn in (MicroEmulator reports no item heights) */
    private static int lyricsFontSize() throws Exception {
        // Waits for the screen to settle, then takes the first item of the current Form and reads
        // its private font field by reflection. The cast fails if the current screen is not a
        // Form.
        settle();
        Object item = ((javax.microedition.lcdui.Form) javax.microedition.lcdui.Display
                .getDisplay(appkit.j2me.base.midlet.MidletHolder.getInstance()).getCurrent()).get(0);
        java.lang.reflect.Field font = item.getClass().getDeclaredField("font");
        font.setAccessible(true);
        return ((javax.microedition.lcdui.Font) font.get(item)).getSize();
    }

    @Test
    public void b_anArtistGivesAlbumsAndAnAlbumItsSongs() throws Exception {
        search("", "band", "");
        // An artist search lists that artist's albums, and Open on the first album lists its
        // songs.
        waitFor("Albums of band\nFirst Album | ");
        press("Open");
        waitFor("Song - Band | ");
    }

    @Test
    public void c_aTitleGivesSongsAndArtistWithTitleTheLyrics() throws Exception {
        search("", "", "softly");
        waitFor("Songs called softly\nSoftly - Quiet Folk | ");
        // Giving both the artist and the title opens the lyrics directly instead of a list.
        search("", "The Testers", "Timing Test");
        waitFor("The Testers: Nobody timed this first line\n");
        // With all three fields empty, the app asks for input instead of searching.
        search("", "", "");
        waitFor("Enter an artist, a title or a phrase.");
    }

    @Test
    public void d_aTranslatedSearchFindsTheOtherLanguage() throws Exception {
        // Searching a Spanish phrase finds lyrics, and translating the result list to Spanish
        // shows the match in that language.
        search("hola", "", "");
        waitFor("Lyrics found\n");
        press("Translate");
        press("OK");
        select("Spanish");
        press("Open");
        waitFor("Band - Song: Hola, esta es la primera línea | ");
    }

    @Test
    public void e_chartsFollowTheLyricsRequested() throws Exception {
        goHome();
        press("Community");
        press("Top 50 songs");
        // contains is used because the screen holds more than the first two entries.
        assertTrue(waitFor("Top 50\n").contains("1. Song - Band | 2. Timing Test - The Testers | "));
        press("Back");
        press("Top artists by country");
        waitFor("United Kingdom | United States | ");
        select("United States");
        press("Open");
        // The United States chart lists the blocked song third.
        assertTrue(waitFor("Top 50\n").contains("1. Song - Band | 2. Timing Test - The Testers | 3. Forbidden - Blocked Star | "));
        goHome();
        press("Community");
        press("Top artists by state");
        select("New York");
        press("Open");
        // The New York chart holds one entry, so the screen text ends with it.
        assertTrue(waitFor("Top 50\n").endsWith("1. Timing Test - The Testers | "));
    }

    @Test
    public void f_aNetworkOutageIsReported() throws Exception {
        // Stopping the shared service makes every later request fail, which is why this test sorts
        // last.
        service.stop();
        search("second", "", "");
        waitFor("The network is not available.");
    }
}
