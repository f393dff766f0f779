// Stand-in for the Kakao SDK's KakaoTalkLinkMessageBuilder (sharing to KakaoTalk, a messaging host
// that cannot be had here): gathers the added text into the message KakaoLink.sendMessage sends.
package com.kakao;

public class KakaoTalkLinkMessageBuilder {

	private final StringBuilder text = new StringBuilder();

	KakaoTalkLinkMessageBuilder() {
	}

	/** Adds text; a second call starts it on a new line. */
	public KakaoTalkLinkMessageBuilder addText(String text) {
		if (this.text.length() > 0)
			this.text.append('\n');
		this.text.append(text);
		return this;
	}

	public String build() {
		return text.toString();
	}
}
