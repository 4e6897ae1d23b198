// Stands in for ShareSDK's WeChat WXMediaMessage (not on Maven Central).
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
}
