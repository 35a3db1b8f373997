package com.allefen.jassmanak;

/**
 * Type the screens hold the bound cache service under (AudioCacheService implements it); they call
 * no member through it.
 */
public interface AudioCacheManager
{
}
