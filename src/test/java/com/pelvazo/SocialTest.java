/*
 * Exercises the social screens against the local test service: shout wall, videos, sharing
 * settings and status, and registration. startApp plays the single song so the player has a
 * current track, and player() returns to its screen. Tests run in name order: d_ depends on the
 * Facebook settings saved in c_. Request counts and the service's recorded request list build up
 * across the class.
 */
package com.pelvazo;

import static com.pelvazo.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelvazo.app.AppManager;

/** Shout wall, videos, sharing with its settings, registration */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {
    @BeforeClass
    public static void startApp() throws Exception {
        mp3("song.mp3", 60, "TIT2", "Song", "TPE1", "Band", "TALB", "First Album");
        startToHome();
        // The two OK presses clear the start-up dialogs. Opening the first song then starts
        // playback, whose track the post and share screens show.
        press("OK");
        press("OK");
        waitFor("Your music, with its lyrics in time.", 15000);
        press("Songs");
        press("Open");
        waitFor("Hello, this is the first line");
    }

    /**
     * Opens Now playing from home and waits for its "Played: " text, so each caller starts on the
     * player screen.
     */
    private static void player() throws Exception {
        goHome();
        press("Now playing");
        waitFor("Played: ");
    }

    @Test
    public void a_theShoutWallListsAndTakesPosts() throws Exception {
        press("Shout wall");
        // The wall starts empty, and a post with no text is refused. The new post appears under
        // Anonymous because registration only happens later, in e_.
        waitFor("No posts yet. Be the first!");
        press("New post");
        waitFor("Song - Band");
        press("Post");
        waitFor("Write something to post.");
        type("Your post", "Great song");
        press("Post");
        waitFor("Your message was posted.");
        waitFor("Anonymous: Great song | ");
        press("Back");
        press("Shout wall");
        waitFor("Anonymous: Great song | ");
    }

    @Test
    public void b_videosListAndPlayInTheApp() throws Exception {
        player();
        press("Videos");
        // Both videos fit on one page, each shown with its length in seconds.
        waitFor("Videos 1/1\nSong (official video) (215 s) | Song live (240 s) | ");
        select("Song live (240 s)");
        press("Open");
        // Opening plays the chosen video's stream, whose address points at the test service's
        // port.
        waitFor("Playing: http://127.0.0.1:" + service.port() + "/video/2/low\nStatus: started");
        press("Back");
    }

    @Test
    public void c_sharingNeedsSettingsWhichAreChecked() throws Exception {
        player();
        press("Share");
        // With sharing not set up, Yes opens the sharing settings.
        waitFor("Sharing is not set up.");
        press("Yes");
        type("E-mail", "ab");
        press("Save Facebook");
        // The short e-mail fails the check, and the message lists what a valid form needs.
        waitFor("Enter your Facebook e-mail, password (4 characters or more) and code.");
        type("E-mail", "me@example.com");
        type("Password", "secret");
        type("Code", "12");
        // Selecting Share on Facebook turns that network on, as the saved facebook.enabled flag
        // then shows.
        select("Share on Facebook");
        press("Save Facebook");
        waitFor("Facebook settings saved.");
        assertTrue(AppManager.getSettings().getBoolean("facebook.enabled"));
        press("Get a Facebook code");
        Thread.sleep(500);
        // The captured log shows the app asked the platform to open the service's auth page.
        assertTrue(log.toString().contains("handle the following URL: http://127.0.0.1:18765/facebook_auth"));
    }

    @Test
    public void d_shareSendsAStatusForEachNetwork() throws Exception {
        player();
        press("Share");
        waitFor("Song - Band on First Album");
        press("Send");
        // Sending without choosing a phrase is refused.
        waitFor("Choose what to say first.");
        select("I love it");
        press("Send");
        waitFor("Your status was sent.");
        press("OK");
        Thread.sleep(500);
        assertEquals(1, requests("social_status"));
        // Takes the first recorded social_status call. Its query carries a status built from
        // title, artist, album and the chosen phrase, the temporary user id, and the Facebook
        // values saved in c_.
        String sent = service.recorded.stream().filter(r -> r.startsWith("social_status?")).findFirst().get();
        assertTrue(sent, sent.contains("status=Listening+to+Song+by+Band+on+First+Album+and+loving+it%21&groupId=11&user=tmp-"));
        assertTrue(sent, sent.endsWith("&network=facebook&nuid=12 nuser=me%40example.com&npass=secret"));
    }

    @Test
    public void e_registrationChecksTheFormAndTheServer() throws Exception {
        goHome();
        press("Register");
        type("User name", "bob");
        type("Password", "secret1");
        type("Password again", "secret1");
        type("E-mail", "alice@example.com");
        press("Register");
        // "bob" has 3 characters, below the 4 required.
        waitFor("The user name needs at least 4 characters.");
        type("User name", "alice");
        type("Password again", "secret2");
        press("Register");
        waitFor("The passwords don't match.");
        type("Password again", "secret1");
        press("Register");
        waitFor("Welcome to Pelvazo!");
        // A successful registration sets the app's user name.
        assertEquals("alice", AppManager.getUsername());
        press("OK");
        press("Register");
        type("User name", "alice");
        type("Password", "secret1");
        type("Password again", "secret1");
        type("E-mail", "alice@example.com");
        press("Register");
        // This attempt passes every form check, so the refusal comes from the server finding the
        // name taken.
        waitFor("The user name alice is taken.");
    }
}
