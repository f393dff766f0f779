// Stand-in for the Kakao SDK's KakaoLink (sharing to KakaoTalk, a messaging host that cannot be had
// here): sendMessage hands the built text to KakaoTalk with an ACTION_SEND intent in a new task.
package com.kakao;

import android.content.Context;
import android.content.Intent;

public class KakaoLink {

	/** KakaoTalk's package, which the send intent is addressed to. */
	public static final String KAKAOTALK_PACKAGE = "com.kakao.talk";

	private KakaoLink() {
	}

	public static KakaoLink getKakaoLink(Context context) {
		return new KakaoLink();
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder();
	}

	/** Starts KakaoTalk's share screen with linkMessage as plain text. */
	public void sendMessage(String linkMessage, Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(KAKAOTALK_PACKAGE);
		intent.putExtra(Intent.EXTRA_TEXT, linkMessage);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
