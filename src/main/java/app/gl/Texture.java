package app.gl;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Protobuf lite message. GlTexture.upload reads its size (width and height in pixels) and data (the
 * RGBA pixels, four bytes each, row by row).
 */
public final class Texture extends GeneratedMessageLite implements MessageLiteOrBuilder {
	private static final Texture DEFAULT_INSTANCE = new Texture();

	static {
		GeneratedMessageLite.registerDefaultInstance(Texture.class, DEFAULT_INSTANCE);
	}

	/** Field 1, int32. */
	private int size_;
	
	/** Field 2, bytes. */
	private ByteString data_ = ByteString.EMPTY;
	
	public int getSize() {
		return size_;
	}

	public ByteString getData() {
		return data_;
	}

	@Override
	protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
		switch (method) {
		case NEW_MUTABLE_INSTANCE:
			return new Texture();
		case BUILD_MESSAGE_INFO:
			// Proto3 message with int32 field 1 in size_ and bytes field 2 in data_.
			return newMessageInfo(DEFAULT_INSTANCE,
					"\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0004\u0002\n",
					new Object[] {"size_", "data_"});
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
