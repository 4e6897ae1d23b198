// Stands in for ShareSDK's WeChat WXAppExtendObject (not on Maven Central).
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
}
