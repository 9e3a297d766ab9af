/*
 * Starts MediaPlayer playback from the prepared callback, so playback begins only once the player
 * reports it is prepared.
 */
package hu.belvator.rustproba;

import android.media.MediaPlayer;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda11 implements MediaPlayer.OnPreparedListener {
    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }
}
