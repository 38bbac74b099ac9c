/*
 * Tests drMediaPlayer against Robolectric's ShadowMediaPlayer, which prepares only data sources
 * registered with a MediaInfo. prepare returns the duration in seconds, so 2500 ms gives 2.5. It
 * takes an absolute path, a name resolved under Config.s_sdcardDir, and an asset name opened
 * through the AssetManager. Playback calls then run through play, seek, pause, stop, reset and
 * close. A player that was never opened returns 0 and logs.
 */
package com.lanvavio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.lanvavio.Game.Config;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class drMediaPlayerTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void preparesHostLocalAndAssetFilesAndPlays() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File host = m_folder.newFile("host.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.getAbsolutePath()), new MediaInfo(2500, 0));
        // The static directory is global, so it is saved here and restored in finally.
        String sdcardDir = Config.s_sdcardDir;
        Config.s_sdcardDir = m_folder.getRoot().getAbsolutePath() + "/sd/";
        new File(Config.s_sdcardDir).mkdirs();
        new File(Config.s_sdcardDir, "local.ogg").createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Config.s_sdcardDir + "local.ogg"), new MediaInfo(4000, 0));
        // Each openFd gives a new descriptor: the asset is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("silence.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new MediaInfo(1000, 0));

        drMediaPlayer player = new drMediaPlayer();
        try
        {
            player.open(activity);
            assertEquals(2.5f, player.prepare(host.getAbsolutePath()), 0.001f);
            // A bare name is resolved against s_sdcardDir, which gives the 4000 ms file, returned
            // as 4.0.
            assertEquals(4.0f, player.prepare("local.ogg"), 0.001f);
            assertEquals(1.0f, player.prepare("silence.wav"), 0.001f);

            player.play(true);
            assertTrue(player.isPlaying());
            player.seek(500);
            // Idling lets the shadow finish the seek before the position is read back as 500.
            shadowOf(Looper.getMainLooper()).idle();
            int[] position = new int[1];
            assertTrue(player.isPlaying(position));
            assertEquals(500, position[0]);
            player.setVolume(0.5f, 0.5f);
            player.loop(false);
            player.pause();
            assertFalse(player.isPlaying());
            player.play(false);
            player.stop();
            // After stop, isPlaying with a position array also returns false.
            assertFalse(player.isPlaying(position));
            player.reset();
            player.close();
            assertFalse(player.isPlaying());
        }
        finally
        {
            Config.s_sdcardDir = sdcardDir;
        }
    }

    @Test
    public void prepareWithoutOpenLogsAndReturnsZero()
    {
        // Without open there is no player, so prepare logs that and returns 0.
        assertEquals(0f, new drMediaPlayer().prepare("any.ogg"), 0f);
        assertTrue(ShadowLog.getLogsForTag("elLog").stream().anyMatch(l -> l.msg.contains("Media player has not been created")));
    }
}
