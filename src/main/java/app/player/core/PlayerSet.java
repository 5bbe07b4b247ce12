/*
 * Supplies the three players that PlayerManager.init copies into its singleton.
 */
package app.player.core;

public  interface PlayerSet {

    Player2 getHlsPlayer();
    Player2 getThirdPlayer();
    Player2 getMulticastPlayer();
}
