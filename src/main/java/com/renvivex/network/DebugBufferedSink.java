/*
 * Collects everything written to it in one in-memory okio Buffer, so a request body can be written
 * here and then read back as text. Every write method forwards to that buffer and returns this.
 * emit, flush and close do nothing, since there is nowhere further to send the bytes, and the
 * timeout never fires. getContent reads a clone, so it leaves the collected bytes in place and can
 * be called more than once.
 */
package com.renvivex.network;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;
import okio.Source;
import okio.Timeout;

/**
 * 把请求body写入内存, 用于打印调试信息
 */
public class DebugBufferedSink implements BufferedSink {
	/**
	 * Owned by this sink for its whole life. close does not clear it, so the bytes stay readable
	 * after the writer closes the sink.
	 */
	private final Buffer buffer = new Buffer();

	/**
	 * @return 已写入内容的UTF-8文本
	 */
	public String getContent() {
		// Reads from a copy so the buffer keeps its bytes. Reading the buffer itself would drain
		// it, and a second call would then return an empty string.
		return buffer.clone().readUtf8();
	}

	@Override
	public Buffer buffer() {
		// Hands out the live buffer, so bytes a caller writes into it directly also show up in
		// getContent.
		return buffer;
	}

	@Override
	public BufferedSink write(ByteString byteString) throws IOException {
		buffer.write(byteString);
		return this;
	}

	@Override
	public BufferedSink write(byte[] source) throws IOException {
		buffer.write(source);
		return this;
	}

	@Override
	public BufferedSink write(byte[] source, int offset, int byteCount) throws IOException {
		buffer.write(source, offset, byteCount);
		return this;
	}

	@Override
	public long writeAll(Source source) throws IOException {
		// Returns the number of bytes read from source until it was exhausted.
		return buffer.writeAll(source);
	}

	@Override
	public BufferedSink write(Source source, long byteCount) throws IOException {
		buffer.write(source, byteCount);
		return this;
	}

	@Override
	public BufferedSink writeUtf8(String string) throws IOException {
		buffer.writeUtf8(string);
		return this;
	}

	@Override
	public BufferedSink writeUtf8(String string, int beginIndex, int endIndex) throws IOException {
		buffer.writeUtf8(string, beginIndex, endIndex);
		return this;
	}

	@Override
	public BufferedSink writeUtf8CodePoint(int codePoint) throws IOException {
		buffer.writeUtf8CodePoint(codePoint);
		return this;
	}

	@Override
	public BufferedSink writeString(String string, Charset charset) throws IOException {
		buffer.writeString(string, charset);
		return this;
	}

	@Override
	public BufferedSink writeString(String string, int beginIndex, int endIndex, Charset charset) throws IOException {
		buffer.writeString(string, beginIndex, endIndex, charset);
		return this;
	}

	@Override
	public BufferedSink writeByte(int b) throws IOException {
		buffer.writeByte(b);
		return this;
	}

	@Override
	public BufferedSink writeShort(int s) throws IOException {
		buffer.writeShort(s);
		return this;
	}

	@Override
	public BufferedSink writeShortLe(int s) throws IOException {
		buffer.writeShortLe(s);
		return this;
	}

	@Override
	public BufferedSink writeInt(int i) throws IOException {
		buffer.writeInt(i);
		return this;
	}

	@Override
	public BufferedSink writeIntLe(int i) throws IOException {
		buffer.writeIntLe(i);
		return this;
	}

	@Override
	public BufferedSink writeLong(long v) throws IOException {
		buffer.writeLong(v);
		return this;
	}

	@Override
	public BufferedSink writeLongLe(long v) throws IOException {
		buffer.writeLongLe(v);
		return this;
	}

	@Override
	public BufferedSink writeDecimalLong(long v) throws IOException {
		buffer.writeDecimalLong(v);
		return this;
	}

	@Override
	public BufferedSink writeHexadecimalUnsignedLong(long v) throws IOException {
		buffer.writeHexadecimalUnsignedLong(v);
		return this;
	}

	/**
	 * Nothing to emit: the bytes already sit in the buffer that getContent reads.
	 */
	@Override
	public BufferedSink emitCompleteSegments() throws IOException {
		return this;
	}

	@Override
	public BufferedSink emit() throws IOException {
		return this;
	}

	@Override
	public OutputStream outputStream() {
		// Bytes written to this stream go straight into the same buffer.
		return buffer.outputStream();
	}

	@Override
	public void write(Buffer source, long byteCount) throws IOException {
		buffer.write(source, byteCount);
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public Timeout timeout() {
		// NONE means writes to this sink never time out.
		return Timeout.NONE;
	}

	@Override
	public void close() throws IOException {
	}
}
