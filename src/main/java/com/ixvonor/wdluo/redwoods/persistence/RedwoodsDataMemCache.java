package com.ixvonor.wdluo.redwoods.persistence;

/**
 * In-memory cache of readings; SplashScreen only declares a field of this type.
 */
public class RedwoodsDataMemCache {
}
