package com.ixvonor.wdluo.redwoods;

/**
 * Posted on EventBus when the display language changes, so open screens set their texts again.
 */
public class ChangeLanguageEvent {
}
