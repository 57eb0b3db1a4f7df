/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixvonor.wdluo.redwoods.meshble.communication.Link;

public class LinkWare {

}
