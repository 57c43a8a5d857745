/*
 * Base for a codec that converts byte arrays in fixed units of a input bytes to i output
 * characters, with optional line separators. Subclasses write their output into the shared
 * growable buffer d_3, where e is the write position and k the read position, and
 * c(byte[],int,int) drains it. The whole-array methods c(byte[]) and d(byte[]) reset all state,
 * run their abstract pass once over the data and once more with length -1, then copy the buffered
 * output into a new array of exact size. Null or empty input comes back unchanged.
 */
package org.apache.commons.a.a;

public abstract class b
{
    protected final byte b;
    protected byte[] d_3;
    protected int e;
    private int k;
    protected int g;
    protected int h;
    private final int a;
    private final int i;
    protected final int c;
    private final int j;
    protected boolean f;
    
    /**
     * Example: lineLength 10 with unitChars 4 becomes 8. A non-positive line length or separator
     * length gives 0, which turns off separators in f().
     */
    protected b(final int unitBytes, final int unitChars, int lineLength, final int lineSeparatorLength) {
        this.b = 61;
        this.a = unitBytes;
        this.i = unitChars;
        // Line length is rounded down to a whole number of encoded units.
        if (lineLength > 0 && lineSeparatorLength > 0) {
            lineLength /= unitChars;
            lineLength *= unitChars;
        }
        else {
            lineLength = 0;
        }
        this.c = lineLength;
        this.j = lineSeparatorLength;
    }
    
    /**
     * The first call allocates b() bytes and resets both positions; later calls double the
     * capacity and keep the written bytes and both positions.
     */
    private void c() {
        if (this.d_3 == null) {
            this.d_3 = new byte[this.b()];
            this.e = 0;
            this.k = 0;
        }
        else {
            final byte[] buffer = new byte[this.d_3.length * 2];
            System.arraycopy(this.d_3, 0, buffer, 0, this.d_3.length);
            this.d_3 = buffer;
        }
    }
    
    private void d() {
        this.d_3 = null;
        this.e = 0;
        this.k = 0;
        this.g = 0;
        this.h = 0;
        this.f = false;
    }
    
    int a() {
        if (this.d_3 != null) {
            return this.e - this.k;
        }
        return 0;
    }
    
    // Grows the buffer when fewer than the requested bytes are free.
    protected void a(final int size) {
        if (this.d_3 == null || this.d_3.length < this.e + size) {
            this.c();
        }
    }
    
    abstract void a(final byte[] data, final int offset, final int length);
    
    protected abstract boolean a(final byte value);
    
    protected int b() {
        return 8192;
    }
    
    abstract void b(final byte[] data, final int offset, final int length);
    
    /**
     * Copies at most length unread bytes. Once all are read, the buffer is dropped so the next
     * a(int) starts fresh. Without a buffer it returns -1 once f is set, else 0.
     */
    int c(final byte[] target, final int offset, final int length) {
        if (this.d_3 != null) {
            final int min = Math.min(this.a(), length);
            System.arraycopy(this.d_3, this.k, target, offset, min);
            this.k += min;
            if (this.k >= this.e) {
                this.d_3 = null;
            }
            return min;
        }
        return this.f ? -1 : 0;
    }
    
    public byte[] c(byte[] data) {
        this.d();
        if (data != null && data.length != 0) {
            this.b(data, 0, data.length);
            this.b(data, 0, -1);
            data = new byte[this.e];
            this.c(data, 0, data.length);
        }
        return data;
    }
    
    public byte[] d(byte[] data) {
        this.d();
        if (data != null && data.length != 0) {
            this.a(data, 0, data.length);
            this.a(data, 0, -1);
            data = new byte[this.e - this.k];
            this.c(data, 0, data.length);
        }
        return data;
    }
    
    protected boolean e(final byte[] data) {
        if (data == null) {
            return false;
        }
        for (final byte value : data) {
            if (61 == value || this.a(value)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Example: 10 bytes with a=3 and i=4 gives 4 units, so 16 chars; with c=76, one separator of j
     * bytes is added.
     */
    public long f(final byte[] data) {
        long length = (long)((data.length + this.a - 1) / this.a) * this.i;
        if (this.c > 0) {
            length += (this.c + length - 1L) / this.c * this.j;
        }
        return length;
    }
}
