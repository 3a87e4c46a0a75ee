/*
 * Pairs the picked items with the isOriginOpen flag read from the result Intent.
 */
package com.tortetra.photo_emo.activity

public class PhotoPickResult(public val list: List<PhotoPickItemInfo>, public val isOriginOpen: Boolean)
