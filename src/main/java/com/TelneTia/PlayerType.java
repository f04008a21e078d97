package com.TelneTia;

/**
 * How the player gets its sound: streamed from its source as it plays.
 */
public enum PlayerType {
    STREAM
}
