/*
 * Collects bytes into a growable array and returns a trimmed copy. The offset field counts the
 * bytes written so far, and the data array can be longer than that because of preset capacity or
 * earlier growth.
 */
package jp.co.evrevan.framework.auth;

public class ByteBuilder {
    private int offset = 0;
    private byte []data;

    public ByteBuilder() {
	data = new byte[0];
    }

    public ByteBuilder(int capacity) {
	this(null, capacity);
    }

    public ByteBuilder(byte []arg) {
	if (arg == null) {
	    data = new byte[0];
	    offset = 0;
	} else {
	    data = new byte[arg.length];
	    System.arraycopy(arg, 0, data, 0, arg.length);
	    offset = arg.length;
	}
    }

    public ByteBuilder(byte []arg, int capacity) {
	data = new byte[capacity];
	if (arg != null) {
	    System.arraycopy(arg, 0, data, 0, arg.length);
	    offset = arg.length;
	}
    }

    public void append(byte []arg) {
	append(arg, -1);
    }

    /**
     * A negative length copies all of arg, and a null or empty arg is ignored whatever length
     * says. When the bytes don't fit, the array grows by exactly the appended length: with a
     * 4-byte array and offset 4, appending 3 bytes gives a 7-byte array and offset 7.
     */
    public void append(byte []arg, int length) {
	if (arg == null || arg.length == 0)
	    return ;
	byte []src = data;
	int src_offset = offset;

	int new_length = (length < 0) ?
	    arg.length : length;
	int new_size = offset + new_length;

	if (new_size > src.length) {
	    byte []newbuf = new byte[src.length + new_length];
	    System.arraycopy(src, 0, newbuf, 0, src.length);
	    src = newbuf;
	}

	System.arraycopy(arg, 0, src, src_offset, new_length);
	data = src;
	offset = new_size;
    }

    public void append(String arg) {
	// String.getBytes() with no argument encodes with the platform default charset.
	append(arg.getBytes());
    }

    public byte []getBytes() {
	// Only the first offset bytes are copied, so unused capacity never appears in the result.
	byte []ret = new byte[offset];
	System.arraycopy(data, 0, ret, 0, ret.length);
	return ret;
    }

    public int size() {
	return offset;
    }
}
