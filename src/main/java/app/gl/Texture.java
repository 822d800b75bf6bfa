package app.gl;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Protobuf lite message. GlTexture.upload reads its size.
 */
public final class Texture extends GeneratedMessageLite implements MessageLiteOrBuilder {
	
	public int getSize() {
		throw new NullPointerException();
	}
}
