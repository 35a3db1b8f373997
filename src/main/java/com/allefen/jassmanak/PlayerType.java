package com.allefen.jassmanak;

/** How the player gets its tracks. */
enum PlayerType
{
    /**
     * The only value, so every player gets its tracks this way.
     */
    STREAM
}
