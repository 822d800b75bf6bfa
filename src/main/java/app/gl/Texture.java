package app.gl;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Protobuf lite message. GlTexture.upload reads its size.
 */
public final class Texture extends GeneratedMessageLite implements MessageLiteOrBuilder {
	private static final Texture DEFAULT_INSTANCE = new Texture();

	static {
		GeneratedMessageLite.registerDefaultInstance(Texture.class, DEFAULT_INSTANCE);
	}

	/** Field 1, int32. */
	private int size_;
	
	public int getSize() {
		return size_;
	}

	@Override
	protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
		switch (method) {
		case NEW_MUTABLE_INSTANCE:
			return new Texture();
		case BUILD_MESSAGE_INFO:
			// Proto3 message with one int32 field numbered 1, stored in size_.
			return newMessageInfo(DEFAULT_INSTANCE,
					"\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0004",
					new Object[] {"size_"});
		case GET_DEFAULT_INSTANCE:
			return DEFAULT_INSTANCE;
		case GET_PARSER:
			return new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
		case GET_MEMOIZED_IS_INITIALIZED:
			return (byte) 1;
		case SET_MEMOIZED_IS_INITIALIZED:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}
}
