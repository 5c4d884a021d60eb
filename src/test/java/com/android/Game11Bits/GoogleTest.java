/*
 * Drives the Google Play games bridge end to end under Robolectric. Each test starts a device that
 * holds player one's account and a GameActivity. It then calls the static GLHelperGoogle bridge or
 * an activity's own GoogleMultiplayer and GoogleCloud, runs the main looper, and checks what
 * reached the engine through Host.engine() and the log. Switching the device account with player()
 * and starting another GameActivity moves the bridge to the newest activity. So after
 * secondPlayer() the static calls act for that player, while `one` still reaches player one's
 * objects. Host.idle() follows each asynchronous step, because results are posted to the main
 * looper.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Google services sign-in, multiplayer, leaderboards and achievements, cloud saves. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    /**
     * Player two's account; the name the tests expect back for it is the part before '@'.
     */
    static final String TWO = "player.two@example.com";
    /**
     * Player one's activity, started in setUp while the device holds only ACCOUNT.
     */
    GameActivity one;

    @Before
    public void setUp() throws Exception {
        // Resets the static app state and installs the account, GCM package and billing service
        // before any activity is built.
        Host.device();
        one = Host.game().get();
    }

    /**
     * Asks the bridge to sign in, then runs the main looper so the sign-in result is delivered
     * before the caller asserts anything.
     */
    static void signIn() {
        assertTrue(GLHelperGoogle.googleServicesSignIn());
        Host.idle();
    }

    /**
     * Gives two lowercase hex digits per byte, the form the engine log uses, e.g. {10, 20} gives
     * "0a14"; Formatter adds 256 to a negative byte, so -1 gives "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02x", b));
        return s.toString();
    }

    @Test
    public void signInOnceWhileRequestedThenSignOutAndSkipTasksWhileSignedOut() {
        // This first request is still pending when signIn() asks again, and the count below
        // expects a single signed-in callback for both requests.
        GLHelperGoogle.googleServicesSignIn();
        signIn();
        assertEquals(1, Host.count("onGoogleServicesSignedIn(true)"));
        assertTrue(GLHelperGoogle.isGoogleAccountLoggedIn());

        assertTrue(GLHelperGoogle.googleServicesSignOut());
        assertEquals(1, Host.count("onGoogleServicesSignedOut()"));
        assertFalse(GLHelperGoogle.isGoogleAccountLoggedIn());
        // Once signed out, score reporting is refused. startAutomatch still returns true but only
        // logs that it skipped, so no room is created.
        assertFalse(GLHelperGoogle.reportScore("Global Score", 1));
        assertTrue(GLHelperGoogle.startAutomatch());
        assertTrue(Host.logged("GoogleMultiplayer", "Not signed in! Skipping"));
        assertFalse(Host.engine().contains("onMultiplayerRoomCreated()"));
    }

    @Test
    public void withoutAGoogleAccountSignInFails() {
        shadowOf(AccountManager.get(Host.app())).removeAllAccounts();
        signIn();
        assertEquals(1, Host.count("onGoogleServicesSignedIn(false)"));
        assertFalse(one.isSignedIn());
    }

    @Test
    public void eachCallIsFalseWithoutItsService() {
        signIn();
        // With the multiplayer and cloud services removed, the account stays signed in, yet
        // packets, scores and saves all return false, so scores go through the multiplayer
        // service.
        GLHelperGoogle.setGoogleMultiplayer(null);
        GLHelperGoogle.setGoogleCloud(null);
        assertTrue(GLHelperGoogle.isGoogleAccountLoggedIn());
        assertFalse(GLHelperGoogle.sendPacket((byte) 1, 1, new byte[1], 1, true));
        assertFalse(GLHelperGoogle.reportScore("Global Score", 1));
        assertFalse(GLHelperGoogle.saveToCloud("slot", new byte[1], 1, "save"));
        // Removing the sign-in service as well makes every remaining call return false.
        GLHelperGoogle.setGooglePlus(null);
        assertFalse(GLHelperGoogle.googleServicesSignIn());
        assertFalse(GLHelperGoogle.googleServicesSignOut());
        assertFalse(GLHelperGoogle.startAutomatch());
        assertFalse(GLHelperGoogle.stopAutomatch());
        assertFalse(GLHelperGoogle.startPlayWithFriend());
        assertFalse(GLHelperGoogle.isMultiplayerAvailable());
        assertFalse(GLHelperGoogle.isGooglePlusAvailable());
        assertFalse(GLHelperGoogle.sendPacket((byte) 1, 1, new byte[1], 1, true));
        assertFalse(GLHelperGoogle.readFromCloud("slot"));
    }

    /** A second player on the device: its own activity, client and GoogleMultiplayer. */
    GameActivity secondPlayer(boolean withAvatarForOne) throws Exception {
        // Player one signs in first, while the device still holds ACCOUNT.
        signIn();
        if (withAvatarForOne) {
            // A 4x3 ARGB bitmap written as PNG becomes player one's avatar, which the other side
            // later reads as 4 * 3 * 4 = 48 bytes.
            File png = new File(Host.app().getFilesDir(), "one.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Games.Players.setImageUri(Host.ACCOUNT, Uri.fromFile(png));
        }
        // From here on the bridge acts for player two.
        GameActivity two = player(TWO);
        two.googleServicesSignIn();
        Host.idle();
        return two;
    }

    /** The device's account becomes the given player's, who starts the game; the bridge now reaches it. */
    static GameActivity player(String account) {
        AccountManager accounts = AccountManager.get(Host.app());
        shadowOf(accounts).removeAllAccounts();
        shadowOf(accounts).addAccount(new Account(account, "com.google"));
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void automatchPairsTwoPlayersWhoExchangePacketsUntilOneLeaves() throws Exception {
        GameActivity two = secondPlayer(true);
        // Both sides ask for automatch before the looper runs, so one room forms; one side reports
        // onRoomConnected(true) and the other onRoomConnected(false).
        one.mMultiplayer.startAutomatch();
        two.mMultiplayer.startAutomatch();
        Host.idle();
        assertEquals(1, Host.count("onRoomConnected(true)"));
        assertEquals(1, Host.count("onRoomConnected(false)"));
        assertTrue(one.mMultiplayer.isLocalPlayerOwner());
        // The bridge speaks for player two, who does not own the room that player one owns.
        assertFalse(GLHelperGoogle.lobbyIsLocalPlayerOwner());

        // Peer 0 is the local player two and peer 1 is player one; only player one has an avatar,
        // so peer 0's size is 0.
        assertEquals("player.two", GLHelperGoogle.getPlayerNameByPeerId(0));
        assertEquals("player.one", GLHelperGoogle.getPlayerNameByPeerId(1));
        assertTrue(GLHelperGoogle.isPlayerConnected(1));
        assertEquals(0, GLHelperGoogle.getPlayerAvatarSizeInBytes(0));
        assertEquals(4 * 3 * 4, GLHelperGoogle.getPlayerAvatarSizeInBytes(1));
        int[] width = new int[1], height = new int[1];
        assertTrue(GLHelperGoogle.getPlayerAvatar(1, new byte[48], 48, width, height));
        assertEquals(4, width[0]);
        assertEquals(3, height[0]);

        byte[] payload = { 10, 20, 30 };
        // Targets 1 and -1 both reach player one. Each packet arrives with its type byte in front,
        // so type 7 with the 3 bytes {10, 20, 30} arrives as 070a141e with length 4.
        assertTrue(GLHelperGoogle.sendPacket((byte) 7, 1, payload, 3, true));
        assertTrue(GLHelperGoogle.sendPacket((byte) 8, -1, payload, 3, false));
        assertTrue(one.mMultiplayer.sendPacket((byte) 9, -1, payload, 3, true));
        // Only the first 2 payload bytes are sent, so type 6 plus 0a14 arrives as 060a14 with
        // length 3.
        assertTrue(one.mMultiplayer.sendPacket((byte) 6, 1, payload, 2, false));
        Host.idle();
        assertTrue(Host.engine().contains("onDataReceived(1, 070a141e, 4)"));
        assertTrue(Host.engine().contains("onDataReceived(1, 080a141e, 4)"));
        assertTrue(Host.engine().contains("onDataReceived(1, 090a141e, 4)"));
        assertTrue(Host.engine().contains("onDataReceived(1, 060a14, 3)"));
        // Counting the type byte, a reliable packet may total 1400 bytes (1399 of payload) and an
        // unreliable one 1168 bytes (1167 of payload); one byte more is refused.
        assertFalse(GLHelperGoogle.sendPacket((byte) 1, 1, new byte[1400], 1400, true));
        assertTrue(GLHelperGoogle.sendPacket((byte) 1, 1, new byte[1399], 1399, true));
        assertFalse(GLHelperGoogle.sendPacket((byte) 1, 1, new byte[1168], 1168, false));
        assertTrue(GLHelperGoogle.sendPacket((byte) 1, 1, new byte[1167], 1167, false));

        // Player one's side sees the leave as exactly one onPeerLeft, and after the reset no peer
        // is connected.
        assertTrue(GLHelperGoogle.stopAutomatch());
        Host.idle();
        assertEquals(1, Host.count("onPeerLeft()"));
        assertTrue(GLHelperGoogle.resetMultiplayer());
        assertFalse(GLHelperGoogle.isPlayerConnected(0));
    }

    @Test
    public void anAvatarThatFailsToLoadLeavesThePeerWithoutOne() throws Exception {
        // Player one's avatar points at a file that does not exist.
        Games.Players.setImageUri(Host.ACCOUNT, Uri.fromFile(new File(Host.app().getFilesDir(), "missing.png")));
        GameActivity two = secondPlayer(false);
        one.mMultiplayer.startAutomatch();
        two.mMultiplayer.startAutomatch();
        Host.idle();
        assertEquals(1, Host.count("onRoomConnected(false)"));
        // The room still connects, but peer 1 has no avatar bytes.
        assertEquals(0, GLHelperGoogle.getPlayerAvatarSizeInBytes(1));
    }

    @Test
    public void playWithAFriendInvitesAndTheInviteeAcceptsTheInvitation() throws Exception {
        GameActivity two = secondPlayer(false);
        // The player-selection screen is started from player two's activity, the one the bridge
        // reaches.
        assertTrue(GLHelperGoogle.startPlayWithFriend());
        assertEquals(PlatformSpecificBaseActivity.RC_SELECT_PLAYERS, shadowOf(two).getNextStartedActivityForResult().requestCode);

        // Player one's result names player two, so player one sends the invitation.
        one.onActivityResult(PlatformSpecificBaseActivity.RC_SELECT_PLAYERS, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList(TWO))));
        Host.idle();
        // An invitation alone connects no room; it waits for the invitee.
        assertFalse(Host.engine().stream().anyMatch(c -> c.startsWith("onRoomConnected")));
        // The first accept uses up the pending invitation, so the second accept returns false.
        assertTrue(two.acceptPendingInvitation());
        assertFalse(two.acceptPendingInvitation());
        Host.idle();
        assertEquals(1, Host.count("onRoomConnected(true)"));
        assertEquals(1, Host.count("onRoomConnected(false)"));
    }

    @Test
    public void anInvitationSentWhileSignedOutIsJoinedOnSignIn() throws Exception {
        // Player three has no account on the device when invited.
        String three = "player.three@example.com";
        GameActivity two = secondPlayer(false);
        // Player two invites player three while player three is signed out.
        two.onActivityResult(PlatformSpecificBaseActivity.RC_SELECT_PLAYERS, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList(three))));
        Host.idle();

        // Player three's activity becomes the bridge's, and signing in joins the waiting
        // invitation with no accept call.
        player(three);
        signIn();
        assertEquals(1, Host.count("onRoomConnected(true)"));
        assertEquals(1, Host.count("onRoomConnected(false)"));
        // Player three sends to peer 1, player two: type 7 and byte 0a arrive as 070a with length
        // 2.
        assertTrue(GLHelperGoogle.sendPacket((byte) 7, 1, new byte[] { 10 }, 1, true));
        Host.idle();
        assertTrue(Host.engine().contains("onDataReceived(1, 070a, 2)"));
    }

    @Test
    public void scoresAndAchievementsGoUnderTheirServiceIdsAndTheScreensStart() throws Exception {
        signIn();
        GoogleApiClient client = one.getApiClient();
        // "Global Score" is stored under LEADERBOARD_ID_GLOBAL_SCORE, and the board keeps the
        // better of 100 and 50. An unmapped name such as "Custom Board" is used as it stands.
        GLHelperGoogle.reportScore("Global Score", 100);
        GLHelperGoogle.reportScore("Global Score", 50);
        GLHelperGoogle.reportScore("Custom Board", 7);
        // Achievement names gain the ACHIEVEMENT_ID_ prefix, and each increment adds one step, so
        // two increments give 2.
        GLHelperGoogle.unlockAchievement("MISSIONS_5");
        GLHelperGoogle.incrementAchievement("NO_TOWER_LOST_2");
        GLHelperGoogle.incrementAchievement("NO_TOWER_LOST_2");
        assertEquals(Long.valueOf(100), Games.Leaderboards.getBestScore(client, "LEADERBOARD_ID_GLOBAL_SCORE"));
        assertEquals(Long.valueOf(7), Games.Leaderboards.getBestScore(client, "Custom Board"));
        assertTrue(Games.Achievements.isUnlocked(client, "ACHIEVEMENT_ID_MISSIONS_5"));
        assertEquals(2, Games.Achievements.getSteps(client, "ACHIEVEMENT_ID_NO_TOWER_LOST_2"));

        GLHelperGoogle.displayLeaderboards("Global Score");
        GLHelperGoogle.displayAllLeaderboards();
        GLHelperGoogle.displayAchievements();
        GLHelperGoogle.displaySnapshots();
        // The shadow hands back the screens started for a result, the newest first.
        org.robolectric.shadows.ShadowActivity screens = shadowOf(one);
        // The screens come back as displaySnapshots, displayAchievements, then the board screen
        // from displayAllLeaderboards.
        for (int code : new int[] { GoogleMultiplayer.REQUEST_SNAPSHOTS, GoogleMultiplayer.REQUEST_ACHIEVEMENTS,
                GoogleMultiplayer.REQUEST_LEADERBOARD })
            assertEquals(code, screens.getNextStartedActivityForResult().requestCode);
        // The oldest screen, from displayLeaderboards, carries the board's service id as its
        // extra.
        org.robolectric.shadows.ShadowActivity.IntentForResult board = screens.getNextStartedActivityForResult();
        assertEquals(GoogleMultiplayer.REQUEST_LEADERBOARD, board.requestCode);
        assertEquals("LEADERBOARD_ID_GLOBAL_SCORE", board.intent.getStringExtra("leaderboard_id"));

        // With both benchmark flags set, reporting and the achievements screen return false, and
        // the board records no score.
        GLHelper.sIsBenchmarkChecked = true;
        GLHelper.sIsBenchmarkBuild = true;
        assertFalse(GLHelperGoogle.reportScore("Benchmark Board", 1));
        assertFalse(GLHelperGoogle.displayAchievements());
        assertEquals(null, Games.Leaderboards.getBestScore(client, "Benchmark Board"));
    }

    @Test
    public void aSaveIsReadBackOnTheUiThreadWithItsCover() throws Exception {
        signIn();
        byte[] save = { 1, 2, 3, 4 };
        // Saves 4 bytes to slot-a; the log shows a 32x32 cover bitmap made for the save.
        assertTrue(GLHelperGoogle.saveToCloud("slot-a", save, 3, "level 3"));
        assertTrue(Host.logged("GoogleMultiplayer", "saveToCloud 2 (bitmap w: 32 h: 32)"));

        // The read runs off the UI thread and its result is posted to the main looper, so nothing
        // reaches the engine until Host.idle() runs it.
        Thread engine = new Thread(() -> GLHelperGoogle.readFromCloud("slot-a"));
        engine.start();
        engine.join();
        assertFalse(Host.engine().contains("onReadCompleted(01020304)"));
        Host.idle();
        assertTrue(Host.engine().contains("onReadCompleted(01020304)"));
        // The cover is logged with a content URI.
        assertTrue(Host.logged("GoogleCloud", "URI: content://"));
    }

    @Test
    public void aFailedReadIsTriedOnceMoreThenGivenUp() {
        // Called without signing in, so the read fails; it is retried once, then dropped, and the
        // engine gets no result.
        one.mCloud.readFromCloud("slot-b");
        assertTrue(Host.logged("GoogleCloud", "retrying..."));
        assertTrue(Host.logged("GoogleCloud", "NOT RETRYING"));
        assertFalse(Host.engine().stream().anyMatch(c -> c.startsWith("onReadCompleted")));
    }

    @Test
    public void aConflictIsMergedByTheEngineAndResolved() throws Exception {
        signIn();
        GoogleApiClient client = one.getApiClient();
        // Two opens of one slot, committed one after the other with different bytes, leave a
        // conflict for the next read.
        Snapshot here = Games.Snapshots.open(client, "slot-c", true).await().getSnapshot();
        Snapshot elsewhere = Games.Snapshots.open(client, "slot-c", true).await().getSnapshot();
        here.writeBytes(new byte[] { 0x0a });
        Games.Snapshots.commitAndClose(client, here, new SnapshotMetadataChange.Builder().build());
        elsewhere.writeBytes(new byte[] { 0x0b });
        Games.Snapshots.commitAndClose(client, elsewhere, new SnapshotMetadataChange.Builder().build());

        GLHelperGoogle.readFromCloud("slot-c");
        Host.idle();
        // The engine is handed both versions, this one first, and the merged result 0a is both
        // delivered to onReadCompleted and committed to the slot.
        assertTrue(Host.engine().contains("resolveCloudConflict(0a, 0b)"));
        assertTrue(Host.engine().contains("onReadCompleted(0a)"));
        assertArrayEquals(new byte[] { 0x0a }, Games.Snapshots.open(client, "slot-c", false).await().getSnapshot().readFully());
    }
}
