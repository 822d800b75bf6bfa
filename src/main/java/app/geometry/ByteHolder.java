/*
 * Wraps a byte array and returns that same array, uncopied.
 */
package app.geometry;

public class ByteHolder
{
    private final byte[] data;

    public ByteHolder(byte[] data) 
    {
        this.data = data;
    }

    public byte[] getData() 
    {
        return data;
    }
}
