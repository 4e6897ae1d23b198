/*
 * Holds shared constants: an enum of message kinds, short event tags, action strings under the
 * com.valvolio.wps.widget prefix, and relative cache directory paths.
 */
package com.valvolio.connect.webserver.servlets.base;

public class WpsEnv {
	public enum Msg {
		CLOSE, INSOK, UNINS, INWEB, SDCONFIRM, CLOSESDTIP
	}
	public static final String INCOMING = "INCOMING";
	public static final String CALLING = "CALLING";
	public static final String CALLEND = "CALLEND";
	public static final String NEWSMS = "NEWSMS";
	/**
	 * Its value matches the name Msg.UNINS.
	 */
	public static final String UNINSTALL = "UNINS";
	public static final String serverStarted = "com.valvolio.wps.widget.server.started";
	public static final String serverStoped = "com.valvolio.wps.widget.server.stoped";
	public static final String onclcikEvent = "com.valvolio.wps.widget.click.event";
	public static final String openClipboard = "com.valvolio.wps.widget.server.clipboard";

	/**
	 * Only some cache paths end in a slash. Code that appends a file name to cache_file_img,
	 * cache_thumb_fileimg, cache_file_video, cache_file_music or cache_thumb_apk must add the
	 * separator itself.
	 */
	public static final String cache_resource_ext = "/cachefile/resource/";
	public static final String cache_thumb_app = "/cachefile/thumb/app/";
	public static final String cache_thumb_img = "/cachefile/thumb/img/";
	public static final String cache_file_img = "/cachefile/file/img";
	public static final String cache_thumb_fileimg = "/cachefile/thumb/fileimg";
	public static final String cache_thumb_video = "/cachefile/thumb/video/";
	public static final String cache_file_video = "/cachefile/file/video";
	public static final String cache_file_music = "/cachefile/file/music";
	public static final String cache_thumb_apk = "/cachefile/thumb/apk";
	public static final String cache_thumb_contact = "/cachefile/thumb/contact/";
	
}
