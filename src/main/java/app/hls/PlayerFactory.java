/*
 * Creates the player implementation for a PlayerType and records the chosen type in static
 * PlayProxyConfig. It first resets the shared buffer settings to -1 so the new player applies its
 * own defaults.
 */
package app.hls;

import android.content.Context;

import app.server.Logger2;
import app.stream.PlayerType;

public class PlayerFactory {
	public static MediaPlayerPlus createPlayer(Context context, boolean useHardware, PlayerType playerType) throws Exception {
		PlayProxyConfig.minBufferMs=-1;
		PlayProxyConfig.lastIndex=-1;
		if (playerType==PlayerType.MediaPlayer){
			Logger2.debug("m3u8", "player type: media player");
			PlayProxyConfig.playerType=PlayerType.MediaPlayer;
			return new MediaPlayerPlus(context, useHardware);
		}else if (playerType==PlayerType.ExoPlayer){
			Logger2.debug("m3u8", "player type: exo player");
			PlayProxyConfig.playerType=PlayerType.ExoPlayer;
			return new ExoPlayerAdapter(context, useHardware);
		}else if (playerType==PlayerType.IjkPlayer){
			Logger2.debug("m3u8", "player type: ijk player");
			PlayProxyConfig.playerType=PlayerType.IjkPlayer;
			return new MulticastIjkPlayer(context, useHardware);
		}else{
			Logger2.debug("m3u8", "player type: ijk player v2");
			PlayProxyConfig.playerType=PlayerType.IjkPlayerV2;
			return new IjkPlayerV2(context, useHardware);
		}
	}
}
